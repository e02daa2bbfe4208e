/*
 * Adapts Hadoop file system calls onto a JfsFileletSystem held in the store's context. Almost
 * every operation qualifies the Hadoop path against the context URI and working directory, turns
 * it into a backend path with Utils.pathToJindoPath, and calls the filelet system with the
 * configured timeout. It then converts the flat-buffer reply into Hadoop types such as FileStatus,
 * BlockLocation, ContentSummary and FileChecksum. Replies are backed by buffers from
 * JbootBufferFactory, which are handed back once the needed values have been read, mostly in
 * finally blocks. Settings read once in the constructor shape the output and input streams built
 * by create and open, and static counters of OSS and cache read times feed averages logged on open
 * and close.
 */
package com.aliyun.emr.fs.internal.jfs;

import bigboot.protocol.type.BlockInfo;
import bigboot.protocol.type.BlockInfoList;
import bigboot.protocol.type.CltFileChecksumReply;
import bigboot.protocol.type.FileletStatus;
import bigboot.protocol.type.FileletStatusList;
import bigboot.protocol.type.FileletSummary;
import bigboot.protocol.type.FileletXattributeList;
import bigboot.protocol.type.StoragePolicy;
import bigboot.protocol.type.StringList;
import bigboot.protocol.type.Xattribute;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JfsFileletSystem;
import com.aliyun.emr.fs.common.Utils;
import com.aliyun.emr.fs.internal.AbstractFileSystemStore;
import com.aliyun.emr.fs.jfs.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.MD5MD5CRC32CastagnoliFileChecksum;
import org.apache.hadoop.fs.MD5MD5CRC32GzipFileChecksum;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JfsStore extends AbstractFileSystemStore {
  static final Logger LOG = LoggerFactory.getLogger(JfsStore.class);

  /**
   * Static, so these four counters are shared by every JfsStore in the JVM; the getters below only
   * read them and derive averages and ratios from them.
   */
  public static AtomicLong totalOssReadTime = new AtomicLong(0);
  public static AtomicLong ossReadCount = new AtomicLong(0);
  public static AtomicLong totalCacheReadTime = new AtomicLong(0);
  public static AtomicLong cacheReadCount = new AtomicLong(0);

  public static String getOssAverage() {
    long time = totalOssReadTime.get();
    long count = ossReadCount.get();
    if (count <= 0) return "<none>";
    return Long.toString(time / count) + " us";
  }

  public static String getCacheAverage() {
    long time = totalCacheReadTime.get();
    long count = cacheReadCount.get();
    if (count <= 0) return "<none>";
    return Long.toString(time / count) + " us";
  }

  public static String getOssPercent() {
    long ossCount = ossReadCount.get();
    long cacheCount = cacheReadCount.get();
    long totalCount = ossCount + cacheCount;
    if (totalCount <= 0) return "<none>";
    return Long.toString(100 * ossCount / totalCount) + "%";
  }

  /**
   * Extends the shared store context with the filelet system handle that every operation here goes
   * through; the inherited uri, workingDir, statistics and logName are used for path
   * qualification, counters and log lines.
   */
  public static class Context extends AbstractFileSystemStore.Context {
    public JfsFileletSystem fileletSystem;
    public String bucket;
  }

  /**
   * Kept with its JfsStore-specific type, beside the copy given to the superclass, so
   * fileletSystem can be reached without a cast.
   */
  private Context context;

  private boolean enableBlockLocation;
  private int jbootWriterBufferSize;
  private int jbootReaderBufferSize;
  private boolean enableDirectUpload;
  private boolean readOssOnly;
  private int timeoutInSecond;
  private int getSummaryTimeoutInSecond;
  /**
   * Block size used when asking the backend for block locations and to cap each reported block
   * length; it is separate from the blockSize argument of getFileChecksum.
   */
  private long logicBlockSize;
  private boolean reCacheLocation;
  /**
   * Combine mode sent with each checksum request: 0 for MD5MD5CRC, 1 for COMPOSITE_CRC, chosen
   * once in the constructor.
   */
  private byte checksumAlgorithm;
  private boolean dataVerify;
  /**
   * Percentage, held in 0..100, of opened streams that read from OSS only when readOssOnly is off.
   */
  private int readOssPercent;
  private Random rand;

  public JfsStore(org.apache.hadoop.fs.FileSystem fs,
                  Configuration conf,
                  Context context) throws IOException {
    super(fs, conf, context);

    this.context = context;

    enableBlockLocation = conf.getBoolean("fs.jfs.block.location.enable", true);
    // The write buffer is held within 64 KiB..8 MiB; values in range that divide 8 MiB are kept as
    // given, e.g. 1 MiB or 512 KiB.
    jbootWriterBufferSize = conf.getInt("fs.jfs.write.buffer.size", 1024 * 1024);
    // Normalize as 2^N
    if (jbootWriterBufferSize > 8 * 1024 * 1024) {
      jbootWriterBufferSize = 8 * 1024 * 1024;
    } else if (jbootWriterBufferSize < 64 * 1024) {
      jbootWriterBufferSize = 64 * 1024;
    } else if (8 * 1024 * 1024 % jbootWriterBufferSize != 0) {
      // Floor of log2 turns a size that does not divide 8 MiB into the power of two below it, e.g.
      // 3 MiB (3145728) gives log2 about 21.58, exp 21 and 2 MiB.
      int exp = (int)(Math.log(jbootWriterBufferSize) / Math.log(2.0));
      jbootWriterBufferSize = 1 << exp;
    }

    // The read buffer is fixed at 1 MiB and not configurable; open uses it to work out how many
    // buffers cover a file.
    jbootReaderBufferSize = 1024 * 1024;
    readOssOnly = conf.getBoolean("fs.jfs.read.oss-only", false);
    enableDirectUpload = conf.getBoolean("fs.jfs.direct.upload.enable", false);
    timeoutInSecond = conf.getInt("fs.jfs.timeout.second", 600);
    getSummaryTimeoutInSecond = conf.getInt("fs.jfs.summary.timeout.second", 3600);
    logicBlockSize = conf.getLong("fs.jfs.blocksize", Constants.FS_JFS_BLOCKSIZE_DEFAULT);
    dataVerify = conf.getBoolean("fs.jfs.data.verify.enable", true);
    reCacheLocation = conf.getBoolean("fs.jfs.list-located.recache.enable", true);

    // Out-of-range values are clamped rather than rejected, so -5 becomes 0 and 150 becomes 100.
    readOssPercent = conf.getInt("fs.jfs.read.oss.percent", 0);
    if (readOssPercent < 0) {
      readOssPercent = 0;
    } else if (readOssPercent > 100) {
      readOssPercent = 100;
    }
    rand = new Random();

    // Only the two exact strings are recognised, case-sensitively; anything else logs a warning
    // and falls back to mode 0.
    String checksumValue = conf.get("fs.jfs.checksum.combine.mode", "MD5MD5CRC");
    if (checksumValue.equals("MD5MD5CRC")) {
      checksumAlgorithm = 0;
    } else if (checksumValue.equals("COMPOSITE_CRC")) {
      checksumAlgorithm = 1;
    } else {
      LOG.warn("Invaild checksum mode configured {}, use default mode {}",
          checksumValue, "MD5MD5CRC");
      checksumAlgorithm = 0;
    }

    // Set through a static call on JbootBufferFactory, so the setting applies at the factory level
    // rather than to this store alone.
    boolean usePool = conf.getBoolean("fs.jfs.buffer.pool", false);
    JbootBufferFactory.setUsePool(usePool);

    LOG.info("Write buffer size {}, logic block size {}",
        jbootWriterBufferSize, logicBlockSize);
  }

  @Override
  public void close() throws IOException {
    // Logs the process-wide read statistics before the superclass releases its resources.
    LOG.info("Read total statistics: oss read average {}, cache read average {}, read oss percent {}",
      getOssAverage(), getCacheAverage(), getOssPercent());
    super.close();
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
                                   short replication, long blockSize, Progressable progress, String storageOption) throws IOException {
    // The file status is built and serialized first because the backend receives it with the
    // create request, together with the writer built below.
    JfsFileStatus status = JfsFileStatus.createStatus(f, permission, overwrite,
        bufferSize, replication, blockSize, conf);
    ByteBuffer statusBuffer = JfsFileStatus.toBuffer(status);

    Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
    String pathStr = Utils.pathToJindoPath(qualifiedPath);

    // The writer is created before the backend create call because create takes it as an argument;
    // the same writer then goes to the output stream.
    JbootBlockletWriter jbootWriter = new JbootBlockletWriter(context.fileletSystem.getUgi(), pathStr);

    // The returned file id becomes the stream's iNodeId, tying later writes to the inode just
    // created.
    String fid = context.fileletSystem.create(
        pathStr, overwrite, statusBuffer, jbootWriter, timeoutInSecond);

    // Carries everything the output stream needs: the inode id, qualified path, normalized buffer
    // size, timeout, direct-upload flag, filelet system and writer.
    JfsOutputStream.WriteContext writeContext = new JfsOutputStream.WriteContext();
    writeContext.iNodeId = fid;
    writeContext.path = qualifiedPath;
    writeContext.bufferSize = jbootWriterBufferSize;
    writeContext.timeoutInSecond = timeoutInSecond;
    writeContext.enableDirectUpload = enableDirectUpload;
    writeContext.fileletSystem = context.fileletSystem;
    writeContext.jbootWriter = jbootWriter;

    JfsOutputStream outputStream = new JfsOutputStream(writeContext);

    // Wrapping with the context statistics lets the FileSystem counters see bytes written through
    // this stream.
    return new FSDataOutputStream(outputStream, context.statistics);
  }

  @Override
  public boolean delete(Path f, boolean recursive, boolean ignoreHidden) throws IOException {
    Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
    String path = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("Delete Filelet start. path: {}, isRecursive {}. Log name: {}",
          path, recursive, context.logName);

      // If the backend call throws, result stays false for the log line in finally and the
      // exception reaches the caller unchanged.
      result = context.fileletSystem.delete(path, recursive, ignoreHidden, timeoutInSecond);
    } finally {
      LOG.debug("Delete Filelet end. path: {}, isRecursive: {}, result:{}.",
          path, recursive, result);
    }
    return result;
  }

  @Override
  public JfsFileStatus getFileStatus(Path f) throws IOException {
    FileletStatus status = null;
    try {
      Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
      String pathStr = Utils.pathToJindoPath(qualifiedPath);

      LOG.debug("Get FileletStatus start. path: {}. Log name: {}", pathStr, context.logName);

      // A null reply or one whose inode has an empty file id both count as not found and fall
      // through to the FileNotFoundException below.
      status = context.fileletSystem.getFileStatus(pathStr, timeoutInSecond);

      LOG.debug("Get FileletStatus end. path: {}, fid: {}.", pathStr,
        (status != null) ? status.inodeAsInodeStatus().fileId() : null);

      if (status != null && !status.inodeAsInodeStatus().fileId().isEmpty()) {
        return new JfsFileStatus(status.inodeAsInodeStatus(), fs, conf);
      }
    } finally {
      // Runs after the JfsFileStatus has been built from the reply, so nothing reads the reply
      // after its buffer is handed back.
      if (status != null && status.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(status.getByteBuffer());
      }
    }

    // The message carries only the last path component, e.g. "b.txt" for /a/b.txt.
    throw new FileNotFoundException(f.getName());
  }

  @Override
  public ContentSummary getContentSummaryCore(Path qualifiedPath) throws IOException {
    String pathStr = Utils.pathToJindoPath(qualifiedPath);
    FileletSummary fileletSummary = null;

    try {
      // Uses the separate summary timeout, 3600 seconds by default against 600 for other calls,
      // since a summary can cover a whole tree.
      fileletSummary = context.fileletSystem.getContentSummary(pathStr, getSummaryTimeoutInSecond);
      if (fileletSummary != null) {
        // Quota and space quota are reported as -1, and space consumed equals the file length, so
        // no replication factor is applied.
        return new ContentSummary(fileletSummary.fileLength(), fileletSummary.fileCount(),
            fileletSummary.directoryCount(), -1, fileletSummary.fileLength(), -1);
      } else {
        return new ContentSummary();
      }
    } catch (Exception e) {
      // Every exception is wrapped, IOExceptions included, so callers see an IOException whose
      // cause is the original error.
      throw new IOException(e);
    } finally {
      if (fileletSummary != null && fileletSummary.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(fileletSummary.getByteBuffer());
      }
    }
  }

  @Override
  public FileChecksum getFileChecksum(Path path) throws IOException {
    // The default 128 MiB block size is used when the caller gives none.
    return this.getFileChecksum(Constants.FS_JFS_BLOCKSIZE_DEFAULT, path);
  }

  @Override
  public FileChecksum getFileChecksum(long blockSize, Path path) throws IOException {
    // The block size passed here goes to the backend and into the per-block CRC count below; it is
    // not the store's logicBlockSize.
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String pathStr = Utils.pathToJindoPath(qualifiedPath);

    CltFileChecksumReply reply = null;
    try {
      reply = context.fileletSystem.getFileChecksum(pathStr,
          checksumAlgorithm, blockSize, timeoutInSecond);
      // Mode 0 builds an MD5-of-MD5-of-CRC checksum from the reply's digest bytes.
      if (checksumAlgorithm == 0) {
        ByteBuffer crcByteBuffer = reply.md5CrcAsByteBuffer();
        byte[] crcBytes = new byte[crcByteBuffer.remaining()];
        crcByteBuffer.get(crcBytes);
        MD5Hash fileMD5 = new MD5Hash(crcBytes);
        // A reply with bytesPerCrc of 0 carries no CRC layout, so the MD5 is wrapped in a Gzip
        // checksum with both parameters set to 0. That also keeps the division below from ever
        // running with a zero divisor.
        if (reply.bytesPerCrc() == 0) {
          return new MD5MD5CRC32GzipFileChecksum(0, 0, fileMD5);
        } else {
          long fileSize = reply.fileSize();
          // Ceiling division for the number of blocks, e.g. 300 MiB with 128 MiB blocks gives
          // 314572799 / 134217728 = 2, plus 1 = 3; a zero-length file gives -1 / blockSize = 0,
          // plus 1 = 1.
          long blockNum = (fileSize - 1) / blockSize + 1;
          long crcPerBlock = 0;
          if (blockNum > 1) {
            // Left at 0 for a single-block file; otherwise e.g. 128 MiB blocks with 512 bytes per
            // CRC give 262144 CRCs per block.
            crcPerBlock = blockSize / reply.bytesPerCrc();
          }
          return new MD5MD5CRC32CastagnoliFileChecksum(reply.bytesPerCrc(), crcPerBlock, fileMD5);
        }
      } else if (checksumAlgorithm == 1) {
        // Mode 1 passes the composite CRC, its type and bytes per CRC straight through to
        // CompositeCrcFileChecksum.
        return new CompositeCrcFileChecksum(reply.compositeCrc(), reply.crcType(), reply.bytesPerCrc());
      } else {
        return null;
      }
    } finally {
      if (reply != null && reply.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(reply.getByteBuffer());
      }
    }
  }

  @Override
  public FileStatus[] listStatus(Path f, boolean recursive, boolean isCmd) throws IOException {
    Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
    String pathStr = Utils.pathToJindoPath(qualifiedPath);

    LOG.debug("List Filelet start: {}, isRecursive: {}. Log name: {}",
        pathStr, recursive, context.logName);

    // Non-recursive or recursive listing without locations; isCmd is passed through from the
    // caller and the location-recache flag stays off.
    FileletStatusList list = context.fileletSystem.list(
        pathStr, recursive, false, isCmd, false, timeoutInSecond);

    LOG.debug("List Filelet end: {}, isRecursive: {}, list size: {}",
        pathStr, recursive, list.filesLength());

    // Each entry's inode is converted into a JfsFileStatus, and the result array has exactly one
    // slot per returned entry.
    FileStatus[] fileStatuses = new FileStatus[list.filesLength()];
    for (int i = 0; i < list.filesLength(); ++i) {
      fileStatuses[i] = new JfsFileStatus(
          list.files(i).inodeAsInodeStatus(), fs, conf);
    }

    // Handed back only after every entry has been converted, since the entries are read from this
    // list.
    JbootBufferFactory.returnBuffer(list.getByteBuffer());

    return fileStatuses;
  }

  @Override
  public RemoteIterator<LocatedFileStatus> listLocatedStatus(Path f,
                                                             PathFilter filter) throws IOException {
    Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
    String pathStr = Utils.pathToJindoPath(qualifiedPath);

    LOG.debug("List located Filelet start: {}, isRecursive: false. Log name: {}",
        pathStr, context.logName);

    // Non-recursive listing that asks for block locations, with reCacheLocation taken from
    // fs.jfs.list-located.recache.enable.
    FileletStatusList list = context.fileletSystem.list(
        pathStr, false, true, false, reCacheLocation, timeoutInSecond);

    LOG.debug("List located Filelet end: {}, isRecursive: false, list size: {}",
        pathStr, list.filesLength());

    final ArrayList<LocatedFileStatus> results = new ArrayList<>();
    for (int i = 0; i < list.filesLength(); ++i) {
      BlockInfoList blkList = null;
      try {
        // Each file's locations are parsed separately, so a failure for one file leaves blkList
        // null and only that file gets the localhost fallback.
        blkList = BlockInfoList.getRootAsBlockInfoList(list.files(i).locationsAsByteBuffer());
      } catch (Throwable e) {
        // No location info available, fall back to the default location
      }
      LocatedFileStatus status = new LocatedFileStatus(
          new JfsFileStatus(list.files(i).inodeAsInodeStatus(), fs, conf),
          getBlockLocation(blkList, list.files(i).inodeAsInodeStatus().fileSize()));
      // The filter is applied after locations are resolved, so rejected entries have still paid
      // for host lookups.
      if (filter.accept(status.getPath())) {
        results.add(status);
      }
    }

    // Returned only after the loop, so every read of list.files(i) happens before the buffer goes
    // back.
    JbootBufferFactory.returnBuffer(list.getByteBuffer());

    // Iterates a snapshot taken in this call; later changes to the directory are not seen, and
    // next past the end throws NoSuchElementException naming the path.
    return new RemoteIterator<LocatedFileStatus>() {
      private final LocatedFileStatus[] stats =
          results.toArray(new LocatedFileStatus[results.size()]);
      private int i = 0;

      @Override
      public boolean hasNext() {
        return i < stats.length;
      }

      @Override
      public LocatedFileStatus next() throws IOException {
        if (!hasNext()) {
          throw new NoSuchElementException("No more entry in " + f);
        }
        return stats[i++];
      }
    };
  }

  @Override
  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    LOG.debug("Making dir '" + f + "' in JFS");
    Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    // The directory status is built from the backend path string rather than the caller's Path.
    JfsFileStatus status = JfsFileStatus.createStatusForDir(new Path(key), permission, conf);
    ByteBuffer statusBuffer = JfsFileStatus.toBuffer(status);

    try {
      LOG.debug("Create Filelet start: {}, Buffer: {}/{}. Log name: {}",
          key, statusBuffer.position(), statusBuffer.limit(), context.logName);

      // Directories are created with overwrite set and no writer; an existing directory does not
      // fail the call here.
      String fid = context.fileletSystem.create(key, true, statusBuffer, null, timeoutInSecond);

      LOG.debug("Create Filelet end: {}, Buffer: {}/{}, fid: {}.",
          key, statusBuffer.position(), statusBuffer.limit(), fid);

      // Counted only after a successful create, so a failed mkdirs adds no write op.
      context.statistics.incrementWriteOps(1);

      return true;
    } catch (FileAlreadyExistsException e) {
      throw new org.apache.hadoop.fs.FileAlreadyExistsException(
          "Cannot make dir for path " + f.toString() + " since it is a file");
    }
  }

  @Override
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    FileletStatus fileletStatus = null;
    try {
      Path qualifiedPath = f.makeQualified(context.uri, context.workingDir);
      String pathStr = Utils.pathToJindoPath(qualifiedPath);

      JbootBlockletReader jbootBlockletReader = new JbootBlockletReader(context.fileletSystem.getUgi(), pathStr);
      boolean ossOnly;
      // A global OSS-only setting wins; otherwise each open draws independently, so the choice can
      // differ between two opens of the same file.
      if (readOssOnly) {
        ossOnly = readOssOnly;
      } else {
        // nextInt(100) gives 0..99, so the draw succeeds for exactly readOssPercent of the 100
        // values: 0 never reads OSS only, 100 always does, and 25 does so for dice 0..24.
        int dice = rand.nextInt(100);
        if (dice < readOssPercent) {
          ossOnly = true;
        } else {
          ossOnly = false;
        }
      }
      fileletStatus = context.fileletSystem.open(pathStr, jbootBlockletReader,
          ossOnly, dataVerify, timeoutInSecond);

      JfsFileStatus status = new JfsFileStatus(
          fileletStatus.inodeAsInodeStatus(), fs, conf);

      JfsInputStream.JfsReadContext readContext = new JfsInputStream.JfsReadContext();
      readContext.path = qualifiedPath;
      readContext.bufferSize = jbootReaderBufferSize;
      readContext.fileSize = status.getLen();
      readContext.iNodeId = status.getINodeId();
      // Ceiling of size over buffer, e.g. 2.5 MiB over 1 MiB gives bufferNum 2 with a remainder,
      // so totalBuffers is 3; an empty file gives 0.
      int bufferNum = (int)(readContext.fileSize / readContext.bufferSize);
      readContext.totalBuffers = (readContext.fileSize % readContext.bufferSize) == 0 ? bufferNum : bufferNum + 1;
      readContext.timeoutInSecond = timeoutInSecond;
      readContext.fileletSystem = context.fileletSystem;
      readContext.stats = context.statistics;
      readContext.blockletReader = jbootBlockletReader;
      readContext.readOssOnly = ossOnly;

      // Logged at info on every open, with the OSS-only choice made for this stream.
      LOG.info("Average read statistics: oss read average {}, cache read average {}," +
        " current read oss only {}, read oss percent {}",
        getOssAverage(), getCacheAverage(), ossOnly, getOssPercent());

      // The stream takes the reader set up for this open; the reply buffer released below is not
      // part of the read context.
      FSInputStream fsInputStream = new JindoBlockletReaderInputStream(readContext);

      return new FSDataInputStream(fsInputStream);
    } finally {
      // Released after the read context has taken the length and inode id it needs from the
      // status.
      if (fileletStatus != null && fileletStatus.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(fileletStatus.getByteBuffer());
      }
    }
  }

  @Override
  public boolean rename(Path src, Path dst, boolean appendName, boolean ignoreHidden) throws IOException {
    // An empty key means the source is the root, which cannot be renamed.
    String srcKey = Utils.pathToKey(src);

    if (srcKey.length() == 0) {
      // Cannot rename root of file system
      return false;
    }

    // Refuse to rename a path into its own subtree
    Path parent = dst.getParent();
    // Walks up from dst's parent looking for src, e.g. src /a and dst /a/b/c reach /a, so the
    // rename is refused; dst /x/y walks to null and continues.
    while (parent != null && !src.equals(parent)) {
      parent = parent.getParent();
    }

    if (parent != null) {
      return false;
    }

    Path qualifiedSrcPath = src.makeQualified(context.uri, context.workingDir);
    Path qualifiedDstPath = dst.makeQualified(context.uri, context.workingDir);

    String srcPath = Utils.pathToJindoPath(qualifiedSrcPath);
    String dstPath = Utils.pathToJindoPath(qualifiedDstPath);

    // Figure out final destination
    try {
      // A missing source is not fatal here; the backend rename below decides, and its
      // FileNotFoundException turns into false.
      FileStatus srcFileStatus = this.getFileStatus(qualifiedSrcPath);
      boolean srcIsFile = srcFileStatus.isFile();

      // Renaming a path onto itself succeeds for a file and reports false for a directory.
      if (qualifiedSrcPath.equals(qualifiedDstPath)) {
        return srcIsFile;
      }
    } catch (FileNotFoundException e) {
      LOG.debug("src is not found, maybe an *");
    }

    String dstKey;
    try {
      // Renaming onto an existing file is refused with false rather than overwriting it.
      boolean dstIsFile = this.getFileStatus(qualifiedDstPath).isFile();
      if (dstIsFile) {
        return false;
      } else {
        // Destination is a directory, build full path.
        dstKey = new Path(qualifiedDstPath, qualifiedSrcPath.getName()).toString();
        Path dstName = new Path(qualifiedDstPath, qualifiedSrcPath.getName());
        qualifiedDstPath = Utils.qualifyPath(dstName, context.uri, context.workingDir);
      }
    } catch (FileNotFoundException e) {
      // Either dst precised the path, or file does not exist.
      dstKey = qualifiedDstPath.toString();
      // Parent of dst must exist and must not be a file.
      try {
        // A dst whose parent is a file raises an error, while a dst whose parent is missing
        // returns false.
        if (this.getFileStatus(qualifiedDstPath.getParent()).isFile()) {
          throw new IOException("Dst parent exists and is a file");
        }
      } catch (FileNotFoundException ex) {
        return false;
      }
    }

    // Comparing with a trailing slash on both sides treats "/d/f" and "/d/f/" as the same, and
    // returns true without calling the backend.
    if (Utils.maybeAddTrailingSlash(srcPath).equals(Utils.maybeAddTrailingSlash(dstKey))) {
      return true;
    }

    boolean result = false;
    try {
      LOG.debug("Rename Filelet start. oldPath: {}, newPath {}. Log name: {}",
          srcPath, dstPath, context.logName);

      // The backend receives the caller's dst path and the appendName flag; the directory-expanded
      // dstKey above serves only the same-path check.
      result = context.fileletSystem.rename(srcPath, dstPath, appendName, ignoreHidden, timeoutInSecond);
    } catch (FileAlreadyExistsException e) {
      // For rename, if dst file is already exists, hadoop API will return false;
      LOG.debug("File alreadey exist for rename {} to {}", srcPath, dstPath);
      // Hadoop's rename contract reports an existing target as false rather than as an exception.
      return false;
    } catch (FileNotFoundException e) {
      // For rename, if srcFile or dstParent doesn't exist, return false;
      LOG.debug("File not found for rename {} to {}", srcPath, dstPath);
      return false;
    } finally {
      LOG.debug("Rename Filelet end. oldPath: {}, newPath: {}, result: {}.",
          srcPath, dstPath, result);
    }
    return result;
  }

  @Override
  public BlockLocation[] getFileBlockLocations(FileStatus file, long start, long len) throws IOException {
    // With locations disabled, callers get null instead of the localhost fallback.
    if (! enableBlockLocation) {
      return null;
    }

    if (file == null) {
      LOG.debug("getFileBlockLocations({}, {}, {}) returned null", file, start, len);
      return null;
    }

    Path qualifiedPath = file.getPath().makeQualified(context.uri, context.workingDir);
    String path = Utils.pathToJindoPath(qualifiedPath);

    LOG.debug("GetFileBlockLocations file start : {}, {}, {}, {}", path, start, len, logicBlockSize);

    BlockInfoList list = null;
    try {
      list = context.fileletSystem.getFileBlockLocations(path, start, len,
          logicBlockSize, timeoutInSecond);
      // Block lengths are computed against the length stored in the given FileStatus, not a fresh
      // status.
      BlockLocation[] blockLocations = getBlockLocation(list, file.getLen());
      LOG.debug("GetFileBlockLocations file end : {}, {}, {}, {} returned {}", path, start, len,
          logicBlockSize, Arrays.deepToString(blockLocations));
      return blockLocations;
    } finally {
      if (list != null) {
        JbootBufferFactory.returnBuffer(list.getByteBuffer());
      }
    }
  }

  /**
   * Turns backend block entries into Hadoop locations: one BlockLocation per block, each naming
   * every host that holds it. A null or empty list yields a single localhost block spanning the
   * whole file.
   */
  private BlockLocation[] getBlockLocation(BlockInfoList list, long fileSize) {
    if (list != null && list.blocksLength() > 0) {
      BlockLocation[] blockLocations = new BlockLocation[list.blocksLength()];
      for (int i = 0; i < list.blocksLength(); ++i) {
        BlockInfo info = list.blocks(i);
        List<String> hosts = new ArrayList<>();
        List<String> names = new ArrayList<>();

        StringList blockHosts = StringList.getRootAsStringList(info.locationsAsByteBuffer());

        // Each location is "host" or "host:port"; port defaults to 6101
        for (int j = 0; j < blockHosts.stringsLength(); ++j) {
          String hostAndPort = blockHosts.strings(j);
          // The host is always element 0; any text after the first colon is taken as the port.
          String[] hostPort = hostAndPort.split(":");
          String hostName = hostPort[0];
          String port = hostPort.length > 1 ? hostPort[1] : "6101";

          String host;
          String ip;
          try {
            // Resolution gives both the numeric address for names and the host name for hosts; if
            // it fails, the raw string is used for both so the block still gets a location.
            InetAddress addr = InetAddress.getByName(hostName);
            ip = addr.getHostAddress();
            host = addr.getHostName();
          } catch (Exception e) {
            host = hostName;
            ip = hostName;
          }
          String ipAndPort = ip + ":" + port;
          hosts.add(host);
          names.add(ipAndPort);
        }

        long blockOffset = info.start();
        long remainingSize = fileSize - blockOffset;
        // Each block is capped at logicBlockSize, and the last one ends at the file end, e.g. a
        // 300 MiB file with 128 MiB blocks and a block at 256 MiB gives length 44 MiB.
        long blockLength = Math.min(remainingSize, logicBlockSize);

        // Both arrays are sized to the location count, matching the one entry added per location
        // above.
        blockLocations[i] = new BlockLocation(names.toArray(new String[blockHosts.stringsLength()]),
            hosts.toArray(new String[blockHosts.stringsLength()]), blockOffset, blockLength);

        LOG.debug("Location for block " + i + " : " + hosts.toString());
      }
      LOG.debug("Got location for " + list.blocksLength() + " blocks.");
      return blockLocations;
    }

    // Fallback with one block from 0 to fileSize on localhost, so callers always get a non-empty
    // array.
    String[] name = {"localhost:6101"};
    String[] host = {"localhost"};
    return new BlockLocation[]{new BlockLocation(name, host, 0, fileSize)};
  }

  @Override
  public byte[] getXAttr(Path path, String name) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    Xattribute attr = null;
    try {
      LOG.debug("Get Filelet attr {} of path {}", name, key);
      attr = context.fileletSystem.getXattr(key, name, timeoutInSecond);
      // The stored value is a string, turned into bytes with the platform default charset.
      return attr.value().getBytes();
    } finally {
      LOG.debug("Get Filelet attr {} of path {} value {}", name, key,
          attr != null ? attr.value() : null);
      if (attr != null && attr.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(attr.getByteBuffer());
      }
    }
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    FileletXattributeList attrs = null;
    Map<String, byte[]> result = new HashMap<>();
    try {
      LOG.debug("Get Filelet attrs of path {}", key);
      attrs = context.fileletSystem.listXattrs(key, timeoutInSecond);
      // Every attribute the backend lists goes into the map under its name; a repeated name keeps
      // the last value.
      for (int i=0;i<attrs.xattributesLength();++i) {
        result.put(attrs.xattributes(i).name(), attrs.xattributes(i).value().getBytes());
      }
      return result;
    } finally {
      LOG.debug("Get Filelet attrs of path {} size {}", key, result.size());
      if (attrs != null && attrs.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(attrs.getByteBuffer());
      }
    }
  }

  @Override
  public Map<String, byte[]> getXAttrs(Path path, List<String> names) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    FileletXattributeList attrs = null;
    Map<String, byte[]> result = new HashMap<>();
    try {
      LOG.debug("Get Filelet attrs of path {} with names size {}", key, names.size());
      attrs = context.fileletSystem.listXattrs(key, timeoutInSecond);
      for (int i=0;i<attrs.xattributesLength();++i) {
        // The backend returns all attributes and the filter runs here; requested names with no
        // attribute are simply absent from the map.
        if (names.contains(attrs.xattributes(i).name())) {
          result.put(attrs.xattributes(i).name(), attrs.xattributes(i).value().getBytes());
        }
      }
      return result;
    } finally {
      LOG.debug("Get Filelet attrs of path {} with names size {}", key, result.size());
      if (attrs != null && attrs.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(attrs.getByteBuffer());
      }
    }
  }

  @Override
  public void setXAttr(Path path, String name, byte[] value) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("Set attr {} with {} of path {}", name, new String(value), key);
      // The value bytes become a string with the platform default charset; the backend's boolean
      // result is only logged, not returned or thrown.
      result = context.fileletSystem.setXattr(key, name, new String(value), timeoutInSecond);
    } finally {
      LOG.debug("Set attr {} with {} of path {} result {}", name, new String(value), key, result);
    }
  }

  @Override
  public List<String> listXAttrs(Path path) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    List<String> result = new ArrayList<>();
    FileletXattributeList attrs = null;
    try {
      LOG.debug("List Filelet attrs of path {}", key);
      attrs = context.fileletSystem.listXattrs(key, timeoutInSecond);
      for (int i=0;i<attrs.xattributesLength();++i) {
        // Only names are kept, in the order the backend lists them.
        result.add(attrs.xattributes(i).name());
      }
      return result;
    } finally {
      LOG.debug("List Filelet attrs of path {} size {}", key, result.size());
      if (attrs != null && attrs.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(attrs.getByteBuffer());
      }
    }
  }

  @Override
  public void removeXAttr(Path path, String name) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("Remove attr {} of path {}", name, key);
      // Non-recursive removal; the three-argument overload further down passes a caller-chosen
      // recursive flag.
      result = context.fileletSystem.removeXattr(key, name, false, timeoutInSecond);
    } finally {
      LOG.debug("Remove attr {} of path {} result {}", name, key, result);
    }
  }

  @Override
  public void checkPermission(Path path, FsAction mode) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("checkPermission for path {}", key);
      // The FsAction ordinal is sent as the mode, and its enum order NONE..ALL matches the rwx
      // bits, e.g. READ_WRITE is 6.
      result = context.fileletSystem.checkPermission(
          key, false, (short)0, (short)mode.ordinal(), timeoutInSecond);
    } finally {
      // A false result is only logged at info; no exception is raised here for it.
      LOG.info("checkPermission for path {} result {}", key, result);
    }
  }

  public void removeXAttr(Path path, String name, boolean recursive) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("Remove attr {} of path {}", name, key);
      result = context.fileletSystem.removeXattr(key, name, recursive, timeoutInSecond);
    } finally {
      LOG.debug("Remove attr {} of path {} recursive {} result {}", name, key, recursive, result);
    }
  }

  @Override
  public void setPermission(Path path, FsPermission permission) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("setPermission for path {}", key);
      // Sets the full permission bits with a zero delta and no recursion.
      result = context.fileletSystem.setPermission(
          key, permission.toShort(), (short)0, false, timeoutInSecond);
    } finally {
      LOG.info("setPermission for path {} result {}", key, result);
    }
  }

  @Override
  public void processPermissionDelta(Path path, short permission,
                                     short permissionDelta, boolean recursive) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("processPermissionDelta for path {}", key);
      // Permission and delta pass through unchanged, together with the caller's recursive flag.
      result = context.fileletSystem.setPermission(key, permission, permissionDelta, recursive, timeoutInSecond);
    } finally {
      LOG.info("processPermissionDelta for path {} result {}", key, result);
    }
  }

  @Override
  public void setOwner(Path path, String username, String groupName) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("setOwner for path {}, {}:{}", key, username, groupName);
      // Non-recursive owner change; the overload below passes the caller's recursive flag instead.
      result = context.fileletSystem.setOwner(key, username, groupName, false, timeoutInSecond);
    } finally {
      LOG.debug("setOwner for path {}, {}:{}, result {}", key, username, groupName, result);
    }
  }

  @Override
  public void setOwner(Path path, String username, String groupName, boolean recursive) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    boolean result = false;
    try {
      LOG.debug("setOwner for path {}, {}:{}", key, username, groupName);
      result = context.fileletSystem.setOwner(key, username, groupName, recursive, timeoutInSecond);
    } finally {
      LOG.debug("setOwner for path {}, {}:{}, result {}", key, username, groupName, result);
    }
  }

  @Override
  public Boolean isMagicCommitEnabled() {
    return false;
  }

  @Override
  public void cache(Path path, boolean shouldPin, boolean shouldLoadMemory,
                    boolean sync, boolean smallfile) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    try {
      // Uses a fixed 10000 timeout rather than the configured timeoutInSecond, as do uncache,
      // archive, unarchive and checkProgress.
      context.fileletSystem.cache(key, shouldPin, shouldLoadMemory, sync, smallfile, 10000L);
    } catch (IOException e) {
      // Failure is printed, logged and rethrown, so callers still see the original IOException.
      e.printStackTrace();
      LOG.warn("Failed to cache " + key);
      throw e;
    }
  }

  @Override
  public void uncache(Path path) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    try {
      context.fileletSystem.uncache(key, 10000L);
    } catch (IOException e) {
      e.printStackTrace();
      LOG.warn("Failed to uncache " + key);
      throw e;
    }
  }

  @Override
  public void archive(Path path, Byte policy) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    try {
      context.fileletSystem.archive(key, policy, 10000L);
    } catch (IOException e) {
      e.printStackTrace();
      // The warning names the policy through StoragePolicy.name on the byte value.
      LOG.warn("Failed to archive " + key + " policy " + StoragePolicy.name(policy.byteValue()));
      throw e;
    }
  }

  @Override
  public void unarchive(Path path, Byte policy) throws IOException {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);

    try {
      context.fileletSystem.unarchive(key, policy, 10000L);
    } catch (IOException e) {
      e.printStackTrace();
      LOG.warn("Failed to unarchive " + key + " policy " + StoragePolicy.name(policy.byteValue()));
      throw e;
    }
  }
  
  @Override
  public FileletStatus[] checkProgress(Path path, boolean detailed) {
    Path qualifiedPath = path.makeQualified(context.uri, context.workingDir);
    String key = Utils.pathToJindoPath(qualifiedPath);
    
    try {
      // Statuses are returned as the list's own entries rather than converted into Hadoop types.
      FileletStatusList list = context.fileletSystem.checkProgress(key, detailed, 10000L);
      FileletStatus[] fileStatuses = new FileletStatus[list.filesLength()];
      for (int i = 0; i < list.filesLength(); ++i) {
        fileStatuses[i] = list.files(i);
      }
      // The statuses in the array read from this list's buffer, so it goes back to the pool only
      // when there are none; otherwise it stays with them.
      if (fileStatuses.length == 0) {
        JbootBufferFactory.returnBuffer(list.getByteBuffer());
      }
      return fileStatuses;
    } catch (IOException e) {
      e.printStackTrace();
      LOG.warn("Failed to checkProgress " + key);
      // On failure this returns null rather than throwing, so callers must check for null before
      // reading the array.
      return null;
    }
  }
}
