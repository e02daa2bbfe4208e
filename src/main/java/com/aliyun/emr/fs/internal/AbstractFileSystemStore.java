package com.aliyun.emr.fs.internal;

import bigboot.protocol.type.FileletStatus;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

/**
 * The operations a file system hands to its store.
 */
public abstract class AbstractFileSystemStore {

  /**
   * What the file system tells its store: its URI, working directory, statistics and log name.
   */
  public static class Context {
    public URI uri;
    public Path workingDir;
    public FileSystem.Statistics statistics;
    public String logName;
  }

  protected FileSystem fs;
  protected Configuration conf;
  private final Context context;

  public AbstractFileSystemStore(FileSystem fs, Configuration conf, Context context)
      throws IOException {
    this.fs = fs;
    this.conf = conf;
    this.context = context;
  }

  public void setStatistics(FileSystem.Statistics statistics) {
    context.statistics = statistics;
  }

  public void close() throws IOException {
  }

  public abstract FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
      int bufferSize, short replication, long blockSize, Progressable progress,
      String storageOption) throws IOException;

  public abstract boolean delete(Path f, boolean recursive, boolean ignoreHidden)
      throws IOException;

  public abstract FileStatus getFileStatus(Path f) throws IOException;

  public abstract ContentSummary getContentSummaryCore(Path qualifiedPath) throws IOException;

  public abstract FileChecksum getFileChecksum(Path path) throws IOException;

  public abstract FileChecksum getFileChecksum(long blockSize, Path path) throws IOException;

  public abstract FileStatus[] listStatus(Path f, boolean recursive, boolean isCmd)
      throws IOException;

  public abstract RemoteIterator<LocatedFileStatus> listLocatedStatus(Path f, PathFilter filter)
      throws IOException;

  public abstract boolean mkdirs(Path f, FsPermission permission) throws IOException;

  public abstract FSDataInputStream open(Path f, int bufferSize) throws IOException;

  public abstract boolean rename(Path src, Path dst, boolean appendName, boolean ignoreHidden)
      throws IOException;

  public abstract BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len)
      throws IOException;

  public abstract byte[] getXAttr(Path path, String name) throws IOException;

  public abstract Map<String, byte[]> getXAttrs(Path path) throws IOException;

  public abstract Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException;

  public abstract void setXAttr(Path path, String name, byte[] value) throws IOException;

  public abstract List<String> listXAttrs(Path path) throws IOException;

  public abstract void removeXAttr(Path path, String name) throws IOException;

  public abstract void checkPermission(Path path, FsAction mode) throws IOException;

  public abstract void setPermission(Path path, FsPermission permission) throws IOException;

  public abstract void processPermissionDelta(Path path, short permission, short permissionDelta,
      boolean recursive) throws IOException;

  public abstract void setOwner(Path path, String username, String groupName) throws IOException;

  public abstract void setOwner(Path path, String username, String groupName, boolean recursive)
      throws IOException;

  public abstract Boolean isMagicCommitEnabled();

  public abstract void cache(Path path, boolean shouldPin, boolean shouldLoadMemory, boolean sync,
      boolean smallfile) throws IOException;

  public abstract void uncache(Path path) throws IOException;

  public abstract void archive(Path path, Byte policy) throws IOException;

  public abstract void unarchive(Path path, Byte policy) throws IOException;

  public abstract FileletStatus[] checkProgress(Path path, boolean detailed);
}
