/*
 * Implements a Hadoop FileSystem base class that resolves each incoming path against a
 * JindoPathResolver before doing any work. When the resolver returns a mapping, the call is
 * forwarded to the mapped target filesystem and path, and listed paths are rewritten back into
 * this filesystem's namespace. Otherwise the path is usually qualified against the filesystem URI
 * and working directory and handed to an abstract *Core hook that subclasses implement, with
 * FsStats timing recorded in a finally block. initialize must run before any operation, because it
 * sets uri, workingDir, uMask and pathResolver. Static counters shared by all instances feed the
 * average and percentage helpers.
 */
package com.aliyun.emr.fs.common;

import bigboot.protocol.type.FileletStatus;

import com.alibaba.jboot.JbootNative;
import com.alibaba.jboot.JbootSupport;
import com.aliyun.emr.compatibility.StopWatch;
import com.aliyun.emr.fs.internal.AbstractFileSystemStore;
import com.aliyun.emr.fs.internal.JindoPathResolver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.QuotaUsage;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSS Abstract Hadoop Filesystem access layer.
 */
public abstract class AbstractJindoShimsFileSystem extends FileSystem {

  static final Logger LOG = LoggerFactory.getLogger(AbstractJindoShimsFileSystem.class);

  /**
   * Guards the one-time log-level adjustment for the whole class; it is set even when that
   * adjustment throws, so the adjustment is attempted at most once per class load.
   */
  private static boolean logLevelInitialized = false;

  /**
   * Process-wide accumulators, static and therefore shared by every instance; the helpers below
   * derive averages and percentages from them.
   */
  public static AtomicLong totalOssReadTime = new AtomicLong(0);
  public static AtomicLong ossReadCount = new AtomicLong(0);

  public static AtomicLong totalCacheReadTime = new AtomicLong(0);
  public static AtomicLong cacheReadCount = new AtomicLong(0);

  /**
   * Integer mean of accumulated time per read, truncated: a total of 250 over 3 reads gives 83. It
   * returns -1 rather than dividing when no reads were counted; the two counters are read
   * separately, not as one atomic snapshot.
   */
  public static long getOssAverage() {
    long time = totalOssReadTime.get();
    long count = ossReadCount.get();
    if (count <= 0) {
      return -1;
    }
    return time / count;
  }

  public static long getCacheAverage() {
    long time = totalCacheReadTime.get();
    long count = cacheReadCount.get();
    if (count <= 0) {
      return -1;
    }
    return time / count;
  }

  /**
   * Share of counted reads that went through the OSS counter, as a truncated integer percentage: 1
   * OSS read and 2 cache reads give 100*1/3 = 33. Multiplying before dividing keeps the integer
   * result from collapsing to 0, and 0 is returned when nothing was counted.
   */
  public static long getOssPercent() {
    long ossCount = ossReadCount.get();
    long cacheCount = cacheReadCount.get();
    long totalCount = ossCount + cacheCount;
    if (totalCount <= 0) {
      return 0;
    }
    return 100 * ossCount / (totalCount);
  }

  /**
   * Static, so every initialize call overwrites it for all instances.
   */
  protected static JbootSupport jbootSupport;

  /**
   * Subclass-provided backend used by the default checksum hook, listLocatedStatus, setStatistics
   * and close; close sets it back to null.
   */
  protected AbstractFileSystemStore store;
  protected Path workingDir;
  protected URI uri;
  protected JindoPathResolver pathResolver;
  protected Configuration conf;

  /**
   * Stays null when the native support call in initialize throws.
   */
  protected String logName;

  protected boolean isCmd;

  /**
   * Taken from the configuration in initialize and applied only to create and mkdirs on unmapped
   * paths.
   */
  private FsPermission uMask;

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    this.conf = conf;
    if (uri.getAuthority() != null) {
      this.uri = URI.create(uri.getScheme() + "://" + uri.getAuthority());
    } else {
      this.uri = URI.create(uri.getScheme() + ":///");
    }
    // The base class receives the caller's original URI, not the trimmed one stored in this.uri.
    super.initialize(uri, conf);

    // The native singleton is obtained before the log levels are adjusted; this result is
    // discarded, and the support object is fetched from it again just below.
    JbootNative.instance();
    initLogLevel();

    jbootSupport = JbootNative.instance().getJbootSupport();
    // Throwable is caught so that a missing native library, which can surface as an Error rather
    // than an exception, does not abort initialization; logName then remains null.
    try{
      logName = jbootSupport.getLogName();
      LOG.info("Jboot log name is {}", logName);
    } catch (Throwable e) {
      LOG.info("NativeLibrary of Jindo is not available, you can ignore if you are not using jindo fs and cache.");
    }

    // The working directory starts at /user/ plus the JVM user.name property, qualified against
    // the trimmed URI. The path is absolute, so the second argument, still null on first
    // initialization, is not needed to resolve it.
    this.workingDir =
          new Path("/user", System.getProperty("user.name")).makeQualified(this.uri, this.getWorkingDirectory());

    setConf(conf);
    this.uMask = FsPermission.getUMask(conf);
    this.isCmd = conf.getBoolean("fs.jfs.isCmd", false);
    this.pathResolver = new JindoPathResolver(conf, uri.getAuthority());
  }

  /**
   * Uses double-checked locking on the class. When any frame of the current call stack belongs to
   * Hadoop's FsShell, it raises the threshold of two logger hierarchies to WARN, which hides their
   * info output during shell commands.
   */
  private static void initLogLevel() {
    if(!logLevelInitialized) {
      synchronized (AbstractJindoShimsFileSystem.class) {
        if(!logLevelInitialized) {
          try {
            boolean interactive = false;
            StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
            for (StackTraceElement caller : stacks) {
              if (caller.getClassName().equals("org.apache.hadoop.fs.FsShell")) {
                interactive = true;
                break;
              }
            }

            if (interactive) {
              LogManager.getLogger("com.aliyun.emr").setLevel(Level.WARN);
              LogManager.getLogger("com.alibaba.jboot").setLevel(Level.WARN);
            }
          } catch (Throwable e) {
            // Failures are only printed; the finally block still marks the work as done, so it is
            // never retried.
            e.printStackTrace();
          } finally {
            logLevelInitialized = true;
          }
        }
      }
    }
  }

  /**
   * The hooks below are reached from the public methods. Open, create, status, rename, delete,
   * list, mkdirs and content-summary hooks get qualified paths, while the xattr, checksum,
   * permission, cache and archive hooks get the path as the caller gave it.
   */
  protected abstract FSDataInputStream openCore(Path path, int bufferSize) throws IOException;

  protected abstract FSDataOutputStream createCore(Path path, FsPermission permission, boolean overwrite, int bufferSize,
                                                   short replication, long blockSize, Progressable progress) throws IOException;

  protected abstract FileStatus getFileStatusCore(Path path) throws IOException;

  protected abstract boolean renameCore(Path src, Path dst) throws IOException;

  protected abstract boolean deleteCore(Path path, boolean recursive) throws IOException;

  protected abstract FileStatus[] listStatusCore(Path path) throws IOException;

  protected abstract boolean mkdirsCore(Path path, FsPermission permission) throws IOException;

  protected abstract BlockLocation[] getFileBlockLocationsCore(FileStatus file, long start, long len)
      throws IOException;

  protected abstract byte[] getXAttrCore(Path path, String name) throws IOException;

  protected abstract Map<String, byte[]> getXAttrsCore(Path path) throws IOException;

  protected abstract Map<String, byte[]> getXAttrsCore(Path path, List<String> names) throws IOException;

  protected abstract void setXAttrCore(Path path, String name, byte[] value) throws IOException;

  protected abstract List<String> listXAttrsCore(Path path) throws IOException;

  protected abstract void removeXAttrCore(Path path, String name) throws IOException;

  protected abstract void checkPermissionCore(Path path, FsAction mode) throws IOException;

  /**
   * Default checksum hook, which subclasses may override; it needs store to have been set,
   * otherwise it fails with a NullPointerException.
   */
  protected FileChecksum getFileChecksumCore(Path path) throws IOException {
    return store.getFileChecksum(path);
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
      int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    // Mapped paths go straight to the target filesystem with the permission unmasked and no stats;
    // only the local branch applies this filesystem's umask.
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(f);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().create(jindoPath.getTargetPath(), permission, overwrite, bufferSize, replication, blockSize, progress);
    }
    // Timing covers qualification and the hook call; the finally block logs stats even when
    // createCore throws.
    StopWatch sw = new StopWatch().start();
    Path qualifiedPath = Utils.qualifyPath(f, uri, workingDir);
    try {
      FsPermission masked = applyUMask(permission);
      return createCore(qualifiedPath, masked, overwrite, bufferSize, replication, blockSize, progress);
    } finally {
      FsStats.logStats("create", qualifiedPath, null, 0L, null,
          sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public FSDataOutputStream createNonRecursive(Path f, FsPermission permission,
      EnumSet<CreateFlag> flags, int bufferSize, short replication, long blockSize,
      Progressable progress) throws IOException {
    // On a mapped path the full flag set reaches the target's create, so every flag keeps its
    // meaning there; on a local path the flags are reduced to one overwrite boolean.
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(f);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().create(jindoPath.getTargetPath(), permission, flags, bufferSize, replication, blockSize, progress);
    }
    // overwrite only when flags contain both CREATE and OVERWRITE
    EnumSet<CreateFlag> createflags = EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE);
    // {CREATE, OVERWRITE} gives true; {CREATE} alone or {OVERWRITE} alone gives false.
    boolean overwrite = flags.containsAll(createflags);

    // Goes through the public create, so the path is resolved again (again unmapped), qualified,
    // masked and logged there.
    return create(f, permission, overwrite, bufferSize,
        replication, blockSize, progress);
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().open(jindoPath.getTargetPath(), bufferSize);
    }
    StopWatch sw = new StopWatch().start();
    Path qualifyPath = Utils.qualifyPath(path, uri, workingDir);
    // Stays null when openCore throws, so the logged size becomes -1; otherwise the log records
    // the stream's available() count.
    FSDataInputStream inputStream = null;
    try {
      inputStream = openCore(qualifyPath, bufferSize);
      return inputStream;
    } finally {
      FsStats.logStats("open",
          qualifyPath, null,
          inputStream != null ? inputStream.available() : -1,
          null,
          sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(f);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().append(jindoPath.getTargetPath(), bufferSize, progress);
    }
    // Append works only on mapped paths; locally it always throws.
    throw new IOException("Not supported append operation");
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    // Both ends are resolved. Both mapped requires the two targets to share an authority, neither
    // mapped renames locally, and a mix is rejected. For example, src mapped to a target with
    // authority a and dst mapped to authority b throws, and the check compares authority only, not
    // scheme.
    JindoPathResolver.JindoShimsPath jindoPathSrc = pathResolver.getJindoShimsPath(src);
    JindoPathResolver.JindoShimsPath jindoPathDst = pathResolver.getJindoShimsPath(dst);
    if (jindoPathSrc != null && jindoPathDst != null) {
      if (!Objects.equals(jindoPathSrc.getTargetFS().getUri().getAuthority(), jindoPathDst.getTargetFS().getUri().getAuthority())) {
        throw new UnsupportedOperationException("can not support rename across filesystem. srcfs: " +
                jindoPathSrc.getTargetFS().getUri() + ", dstfs: " + jindoPathDst.getTargetFS().getUri());
      }
      return jindoPathSrc.getTargetFS().rename(jindoPathSrc.getTargetPath(), jindoPathDst.getTargetPath());
    } else if (jindoPathSrc == null && jindoPathDst == null) {
      StopWatch sw = new StopWatch().start();
      Path srcQualifyPath = Utils.qualifyPath(src, uri, workingDir);
      Path dstQualifyPath = Utils.qualifyPath(dst, uri, workingDir);

      try {
        return renameCore(srcQualifyPath, dstQualifyPath);
      } finally {
        FsStats.logStats("rename", srcQualifyPath, dstQualifyPath, 0L, "", sw.stop().now(), "3.1.1");
      }
    } else {
      throw new UnsupportedOperationException("can not support rename across filesystem");
    }
  }

  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(f);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().delete(jindoPath.getTargetPath(), recursive);
    }
    StopWatch sw = new StopWatch().start();
    Path qualifyPath = Utils.qualifyPath(f, uri, workingDir);

    try {
      return deleteCore(qualifyPath, recursive);
    } finally {
      FsStats.logStats("delete", qualifyPath, null, 0L, "recurse:" + recursive,
          sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public FileStatus[] listStatus(Path f) throws FileNotFoundException, IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(f);
    if (jindoPath != null) {
      // The target returns target-side paths; each entry is modified in place so that its path is
      // rewritten back under this filesystem's URI before the array is returned.
      FileStatus[] fileStatuses = jindoPath.getTargetFS().listStatus(jindoPath.getTargetPath());
      for (int i = 0; i < fileStatuses.length; i++) {
        fileStatuses[i].setPath(jindoPath.rewriteToSrcPath(fileStatuses[i].getPath(), getUri()));
      }
      return fileStatuses;
    }
    StopWatch sw = new StopWatch().start();
    Path qualifyPath = Utils.qualifyPath(f, uri, workingDir);

    FileStatus[] filelist = null;
    try {
      filelist = listStatusCore(qualifyPath);
      return filelist;
    } finally {
      // Logs the entry count, or 0 when listStatusCore threw.
      FsStats.logStats("listStatus", qualifyPath, null,
          filelist != null ? filelist.length : 0, "", sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(f);
    if (jindoPath != null) {
      FileStatus fileStatus = jindoPath.getTargetFS().getFileStatus(jindoPath.getTargetPath());
      // The status carries the caller's path, qualified like those listStatus gives, not the
      // target path.
      fileStatus.setPath(makeQualified(f));
      return fileStatus;
    }
    StopWatch sw = new StopWatch().start();
    Path qualifiedPath = Utils.qualifyPath(f, uri, workingDir);
    FileStatus status = null;
    try {
      status = getFileStatusCore(qualifiedPath);
      return status;
    } finally {
      // Logs the file length, or -1 when the hook threw.
      FsStats.logStats("getFileStatus", qualifiedPath, null,
          status == null ? -1 : status.getLen(), null, sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(f);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().mkdirs(jindoPath.getTargetPath(), permission);
    }
    StopWatch sw = new StopWatch().start();
    Path qualifiedPath = Utils.qualifyPath(f, uri, workingDir);
    try {
      // The hook gets the umask-applied permission, while the stats line records the unmasked one
      // the caller passed.
      FsPermission masked = applyUMask(permission);
      return mkdirsCore(qualifiedPath, masked);
    } finally {
      FsStats.logStats("mkdirs", qualifiedPath, null, 0L,
          "FsPermission:" + permission, sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException {
    // The mapping is decided from the status's path, and the forwarded call uses the path-based
    // overload with the target path.
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(file.getPath());
    if (jindoPath != null) {
      return jindoPath.getTargetFS().getFileBlockLocations(jindoPath.getTargetPath(), start, len);
    }
    StopWatch sw = new StopWatch().start();
    BlockLocation[] locations = null;
    try {
      // A null or empty result from the hook, or an IOException from it, falls back to the base
      // FileSystem implementation. The logged count reflects only the hook's result, so it is -1
      // when the hook threw even though the fallback answered.
      locations = getFileBlockLocationsCore(file, start, len);
      if (locations != null && locations.length > 0) {
        return locations;
      }
      return super.getFileBlockLocations(file, start, len);
    } catch (IOException e) {
      return super.getFileBlockLocations(file, start, len);
    } finally {
      FsStats.logStats("getFileBlockLocations", file.getPath(), null,
          locations == null ? -1 : locations.length,
          "", sw.stop().now(), "3.1.1");
    }
  }

  /**
   * The xattr methods pass the path to the hook unqualified. An UnsupportedOperationException from
   * the hook is answered by the base FileSystem method instead, while other exceptions propagate
   * after stats are logged.
   */
  @Override
  public byte[] getXAttr(Path path, String name) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().getXAttr(jindoPath.getTargetPath(), name);
    }
    StopWatch sw = new StopWatch().start();
    try {
      return getXAttrCore(path, name);
    } catch (UnsupportedOperationException e) {
      return super.getXAttr(path, name);
    } finally {
      FsStats.logStats("getXAttr", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().getXAttrs(jindoPath.getTargetPath());
    }
    StopWatch sw = new StopWatch().start();
    try {
      return getXAttrsCore(path);
    } catch (UnsupportedOperationException e) {
      return super.getXAttrs(path);
    } finally {
      FsStats.logStats("getXAttrs", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().getXAttrs(jindoPath.getTargetPath(), names);
    }
    StopWatch sw = new StopWatch().start();
    try {
      return getXAttrsCore(path, names);
    } catch (UnsupportedOperationException e) {
      return super.getXAttrs(path, names);
    } finally {
      FsStats.logStats("getXAttrs", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }


  /**
   * Void, so the method returns right after forwarding and no stats are recorded for mapped paths.
   */
  @Override
  public void setXAttr(Path path, String name, byte[] value) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      jindoPath.getTargetFS().setXAttr(jindoPath.getTargetPath(), name, value);
      return;
    }
    StopWatch sw = new StopWatch().start();
    try {
      setXAttrCore(path, name, value);
    } catch (UnsupportedOperationException e)  {
      super.setXAttr(path, name, value);
    } finally {
      FsStats.logStats("setXAttr", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public List<String> listXAttrs(Path path) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().listXAttrs(jindoPath.getTargetPath());
    }
    StopWatch sw = new StopWatch().start();
    try {
      return listXAttrsCore(path);
    } catch (UnsupportedOperationException e) {
      return super.listXAttrs(path);
    } finally {
      FsStats.logStats("listXAttrs", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public void removeXAttr(Path path, String name) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      jindoPath.getTargetFS().removeXAttr(jindoPath.getTargetPath(), name);
      return;
    }
    StopWatch sw = new StopWatch().start();
    try {
      removeXAttrCore(path, name);
    } catch (UnsupportedOperationException e) {
      super.removeXAttr(path, name);
    } finally {
      FsStats.logStats("removeXAttr", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public ContentSummary getContentSummary(Path path) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().getContentSummary(jindoPath.getTargetPath());
    }
    StopWatch sw = new StopWatch().start();
    // Unlike the xattr and checksum methods, this one qualifies the path and has no fallback, so
    // any exception from the hook propagates.
    Path qualifyPath = Utils.qualifyPath(path, uri, workingDir);
    try {
      return getContentSummaryCore(qualifyPath);
    } finally {
      FsStats.logStats("getContentSummary", qualifyPath, null, 0L, "",
          sw.stop().now(), "3.1.1");
    }
  }

  @Override
  public FileChecksum getFileChecksum(Path path) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      return jindoPath.getTargetFS().getFileChecksum(jindoPath.getTargetPath());
    }
    StopWatch sw = new StopWatch().start();
    try {
      // The hook's default asks the store; a hook that throws UnsupportedOperationException hands
      // the request to the base class.
      return getFileChecksumCore(path);
    } catch(UnsupportedOperationException e) {
      return super.getFileChecksum(path);
    } finally {
      FsStats.logStats("getFileChecksum", path, null, 0L, "", sw.stop().now(),
          "3.1.1");
    }
  }

  /**
   * Any exception from the permission hook propagates, and the stats line is logged under the name
   * checkPermission.
   */
  @Override
  public void access(Path path, FsAction mode) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      jindoPath.getTargetFS().access(jindoPath.getTargetPath(), mode);
      return;
    }
    StopWatch sw = new StopWatch().start();
    try {
      checkPermissionCore(path, mode);
    } finally {
      FsStats.logStats("checkPermission", path, null, 0L, "", sw.stop().now(),
          "3.1.1");
    }
  }

  /**
   * Records no stats; unmapped paths use the base class's quota computation.
   */
  @Override
  public QuotaUsage getQuotaUsage(Path f) throws IOException {
    final JindoPathResolver.JindoShimsPath newPath = pathResolver.getJindoShimsPath(f);
    if (newPath == null) {
      return super.getQuotaUsage(f);
    } else {
      return newPath.getTargetFS().getQuotaUsage(newPath.getTargetPath());
    }
  }


  /**
   * Unmapped paths use the store unless fs.jfs.list-located.enable is set to false; the path
   * reaches the store unqualified.
   */
  @Override
  protected RemoteIterator<LocatedFileStatus> listLocatedStatus(Path f, PathFilter filter)
          throws IOException {
    final JindoPathResolver.JindoShimsPath newPath = pathResolver.getJindoShimsPath(f);
    if (newPath == null) {
      if (!conf.getBoolean("fs.jfs.list-located.enable", true)) { // fallback
        return super.listLocatedStatus(f, filter);
      }

      return store.listLocatedStatus(f, filter);
    } else {
      // The target's method is protected, so it is looked up by reflection. getDeclaredMethod only
      // finds a method declared directly on the target's concrete class, so a class that merely
      // inherits it ends in UnsupportedOperationException.
      final Class<?> classType = newPath.getTargetFS().getClass();
      Method method = null;
      try {
        method = classType.getDeclaredMethod("listLocatedStatus", Path.class, PathFilter.class);
      } catch (NoSuchMethodException e) {
        throw new UnsupportedOperationException("Not implemented listLocatedStatus(Path p, final PathFilter filter)", e);
      }
      // Required because the protected method is invoked from outside the target's class.
      method.setAccessible(true);
      try {
        // Each status the wrapper hands out passes through the function, which rewrites its path
        // from the target namespace back under this filesystem's URI.
        return new WrappedRemoteIterator<>((RemoteIterator<LocatedFileStatus>)method.invoke(newPath.getTargetFS(), newPath.getTargetPath(), filter), locatedFileStatus -> {
          Path originPath = newPath.rewriteToSrcPath(locatedFileStatus.getPath(), getUri());
          locatedFileStatus.setPath(originPath);
          return locatedFileStatus;
        });
      } catch (IllegalAccessException e) {
        throw new UnsupportedOperationException("Not implemented listLocatedStatus(Path p, final PathFilter filter)", e);
      } catch (InvocationTargetException e) {
        // An IOException thrown inside the target is unwrapped and rethrown unchanged; any other
        // cause becomes UnsupportedOperationException.
        if (e.getTargetException() instanceof IOException) {
          throw (IOException) e.getTargetException();
        } else {
          throw new UnsupportedOperationException("Not implemented listLocatedStatus(Path p, final PathFilter filter)", e);
        }
      }
    }

  }
  /**
   * Get the current user's home directory in this filesystem,
   * "/user/$USER" qualified against this filesystem.
   */
  @Override
  public Path getHomeDirectory() {
    // Uses the Hadoop login user's short name, unlike the initial working directory, which uses
    // the JVM user.name property; if the user lookup throws an IOException, the warning is logged
    // and the base home directory is returned.
    try {
      UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
      return this.makeQualified(new Path("/user/" + ugi.getShortUserName()));
    } catch (IOException e) {
      LOG.warn("", e);
      return super.getHomeDirectory();
    }
  }

  private FsPermission applyUMask(FsPermission permission) {
    // A null permission becomes Hadoop's file default of 0666 before masking; with umask 022 that
    // yields 0644.
    if (permission == null) {
      permission = FsPermission.getFileDefault();
    }
    return permission.applyUMask(uMask);
  }

  protected abstract ContentSummary getContentSummaryCore(Path path) throws IOException;

  @Override
  abstract public String getScheme();

  @Override
  public URI getUri() {
    return this.uri;
  }

  @Override
  public void setWorkingDirectory(Path newDir) {
    // Stored exactly as given, with no qualification.
    this.workingDir = newDir;
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  /**
   * The base close runs first, then the store is closed once and cleared, so a second close skips
   * it; after close, getStore returns null.
   */
  @Override
  public void close() throws IOException {
    super.close();
    if (store != null) {
      store.close();
      store = null;
    }
  }

  public AbstractFileSystemStore getStore() { return store; }

  /**
   * Requires a non-null store, so it fails after close or before a subclass sets the store.
   */
  public void setStatistics(FileSystem.Statistics statistics) {
    this.store.setStatistics(statistics);
  }

  abstract public Boolean isCacheMode();

  abstract public Boolean isMagicCommitEnabled();

  abstract protected void unCacheCore(Path path)  throws IOException;

  abstract protected void cacheCore(Path path, boolean shouldPin, boolean shouldLoadMemory, boolean sync, boolean smallfile) throws IOException;

  abstract protected void  archiveCore(Path path, Byte policy) throws IOException;

  abstract protected void  unArchiveCore(Path path, Byte policy) throws IOException;

  abstract protected FileletStatus[] checkProgressCore(Path path, boolean detailed);

  /**
   * Mapped paths require the target to be another instance of this class family. The target's
   * public unCache is called, so the target resolves the path again and logs its own stats. An
   * IOException from obtaining the target or from that call is rethrown as an unchecked
   * UnsupportedOperationException.
   */
  public void unCache(Path path) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      FileSystem targetFS = null;
      try {
        targetFS = jindoPath.getTargetFS();
        if (!(targetFS instanceof AbstractJindoShimsFileSystem)) {
          throw new UnsupportedOperationException("unCache only support for JindoFS, the target path is " + jindoPath.getTargetPath());
        }
        ((AbstractJindoShimsFileSystem) targetFS).unCache(jindoPath.getTargetPath());
      } catch (IOException e) {
        throw new UnsupportedOperationException("unCache only support for JindoFS, the target path is " + jindoPath.getTargetPath(), e);
      }
      return;
    }
    // Local branch: the path is passed to the hook unqualified, and stats are logged even on
    // failure.
    StopWatch sw = new StopWatch().start();
    try {
      unCacheCore(path);
    } finally {
      FsStats.logStats("unCache", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  /**
   * Unlike unCache, a mapped path calls the target's cacheCore hook directly, bypassing the
   * target's own path resolution and stats logging.
   */
  public void cache(Path path, boolean shouldPin, boolean shouldLoadMemory, boolean sync, boolean smallfile) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      FileSystem targetFS = null;
      try {
        targetFS = jindoPath.getTargetFS();
        if (!(targetFS instanceof AbstractJindoShimsFileSystem)) {
          throw new UnsupportedOperationException("cache only support for JindoFS, the target path is " + jindoPath.getTargetPath());
        }
        ((AbstractJindoShimsFileSystem) targetFS).cacheCore(jindoPath.getTargetPath(), shouldPin, shouldLoadMemory, sync, smallfile);
      } catch (IOException e) {
        throw new UnsupportedOperationException("cache only support for JindoFS, the target path is " + jindoPath.getTargetPath(), e);
      }
      return;
    }

    StopWatch sw = new StopWatch().start();
    try {
      cacheCore(path, shouldPin, shouldLoadMemory, sync, smallfile);
    } finally {
      FsStats.logStats("cache", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  /**
   * Same routing as cache: a mapped target must belong to this class family and gets its
   * archiveCore hook called directly; I/O failures become UnsupportedOperationException.
   */
  public void archive(Path path, Byte policy) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      FileSystem targetFS = null;
      try {
        targetFS = jindoPath.getTargetFS();
        if (!(targetFS instanceof AbstractJindoShimsFileSystem)) {
          throw new UnsupportedOperationException("archive only support for JindoFS, the target path is " + jindoPath.getTargetPath());
        }
        ((AbstractJindoShimsFileSystem) targetFS).archiveCore(jindoPath.getTargetPath(), policy);
      } catch (IOException e) {
        throw new UnsupportedOperationException("archive only support for JindoFS, the target path is " + jindoPath.getTargetPath(), e);
      }
      return;
    }

    StopWatch sw = new StopWatch().start();
    try {
      archiveCore(path, policy);
    } finally {
      FsStats.logStats("archive", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  /**
   * Mirrors archive, calling the target's unArchiveCore hook directly for mapped paths.
   */
  public void unArchive(Path path, Byte policy) throws IOException {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      FileSystem targetFS = null;
      try {
        targetFS = jindoPath.getTargetFS();
        if (!(targetFS instanceof AbstractJindoShimsFileSystem)) {
          throw new UnsupportedOperationException("unArchive only support for JindoFS, the target path is " + jindoPath.getTargetPath());
        }
        ((AbstractJindoShimsFileSystem) targetFS).unArchiveCore(jindoPath.getTargetPath(), policy);
      } catch (IOException e) {
        throw new UnsupportedOperationException("unArchive only support for JindoFS, the target path is " + jindoPath.getTargetPath(), e);
      }
      return;
    }

    StopWatch sw = new StopWatch().start();
    try {
      unArchiveCore(path, policy);
    } finally {
      FsStats.logStats("unArchive", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }

  /**
   * Declares no checked exceptions. The mapped branch returns the target hook's result directly,
   * and the local branch returns this instance's hook result while logging stats in finally.
   */
  public FileletStatus[] checkProgress(Path path, boolean detailed) {
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      FileSystem targetFS = null;
      try {
        targetFS = jindoPath.getTargetFS();
        if (!(targetFS instanceof AbstractJindoShimsFileSystem)) {
          throw new UnsupportedOperationException("checkProgress only support for JindoFS, the target path is " + jindoPath.getTargetPath());
        }
        return ((AbstractJindoShimsFileSystem) targetFS).checkProgressCore(jindoPath.getTargetPath(), detailed);
      } catch (IOException e) {
        throw new UnsupportedOperationException("checkProgress only support for JindoFS, the target path is " + jindoPath.getTargetPath(), e);
      }
    }

    StopWatch sw = new StopWatch().start();
    try {
      return checkProgressCore(path, detailed);
    } finally {
      FsStats.logStats("checkProgress", path, null, 0L, "", sw.stop().now(), "3.1.1");
    }
  }
}
