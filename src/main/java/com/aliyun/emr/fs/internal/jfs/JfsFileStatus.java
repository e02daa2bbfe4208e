package com.aliyun.emr.fs.internal.jfs;

import bigboot.protocol.type.InodeStatus;

import com.aliyun.emr.fs.jfs.Constants;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * A FileStatus read from the SDK's inode status, with the inode id; or one made here for a file or
 * directory about to be created, which toBuffer hands to the SDK.
 */
public class JfsFileStatus extends FileStatus {
  private static final long serialVersionUID = 1L;

  private final String iNodeId;

  public JfsFileStatus(InodeStatus inode, FileSystem fs, Configuration conf) {
    super(inode.fileSize(), inode.isDirectory(), inode.replication(),
        inode.isDirectory() ? 0 : blockSize(inode.blockSize(), conf), inode.modificationTime(),
        inode.accessTime(), new FsPermission(inode.permission()), inode.owner(), inode.group(),
        new Path(URI.create(inode.path())).makeQualified(fs.getUri(), fs.getWorkingDirectory()));
    this.iNodeId = inode.fileId();
  }

  private JfsFileStatus(boolean isDir, short replication, long blockSize,
      FsPermission permission, Path path) throws IOException {
    super(0, isDir, replication, blockSize, System.currentTimeMillis(),
        System.currentTimeMillis(), permission,
        UserGroupInformation.getCurrentUser().getShortUserName(), primaryGroup(), path);
    this.iNodeId = "";
  }

  /**
   * The status of a file to be created. overwrite and bufferSize are no part of a status: they go
   * to the SDK with the create call and the output stream.
   */
  public static JfsFileStatus createStatus(Path f, FsPermission permission, boolean overwrite,
      int bufferSize, short replication, long blockSize, Configuration conf) throws IOException {
    return new JfsFileStatus(false, replication, blockSize(blockSize, conf), permission, f);
  }

  public static JfsFileStatus createStatusForDir(Path f, FsPermission permission,
      Configuration conf) throws IOException {
    return new JfsFileStatus(true, (short) 0, 0, permission, f);
  }

  public static ByteBuffer toBuffer(JfsFileStatus status) {
    return InodeStatus.create(status.iNodeId, status.getPath().toUri().toString(),
        status.isDirectory(), status.getLen(), status.getPermission().toShort(),
        status.getOwner(), status.getGroup(), status.getModificationTime(),
        status.getAccessTime(), status.getReplication(), status.getBlockSize(), (byte) 0,
        (byte) 0).getByteBuffer();
  }

  public String getINodeId() {
    return iNodeId;
  }

  /** A file's block size, fs.jfs.blocksize where none is given. */
  private static long blockSize(long blockSize, Configuration conf) {
    return blockSize > 0 ? blockSize
        : conf.getLong("fs.jfs.blocksize", Constants.FS_JFS_BLOCKSIZE_DEFAULT);
  }

  private static String primaryGroup() throws IOException {
    String[] groups = UserGroupInformation.getCurrentUser().getGroupNames();
    return groups.length > 0 ? groups[0] : "";
  }
}
