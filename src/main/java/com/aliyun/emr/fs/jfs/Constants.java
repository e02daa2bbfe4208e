package com.aliyun.emr.fs.jfs;

/**
 * Defaults of the jfs file system's settings.
 */
public final class Constants {

  /** fs.jfs.blocksize: the logical block size, 128 MiB. */
  public static final long FS_JFS_BLOCKSIZE_DEFAULT = 128L * 1024 * 1024;

  private Constants() {
  }
}
