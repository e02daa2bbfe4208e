/*
 * Serves reads of a source file through a block cache and falls back to the wrapped source stream,
 * filling the cache behind it. init decides whether a file qualifies, splits its length into read
 * buffers (1 MiB by default) and 8 MiB cache blocks, and builds a JindoCacheReader bound to the
 * stream cache. Sequential reads move one read buffer at a time through bufferMore, and positional
 * reads go through readFromPostion with a temporary buffer. Both try the cache first and, on a
 * failed cache read, count the failure and read from the source, which asks for a background task
 * that writes the enclosing cache block. Once the failure count passes its limit, every read goes
 * straight to the source.
 */
package com.aliyun.emr.fs.proxy;

import bigboot.protocol.type.FileletStatus;
import bigboot.protocol.type.NamespaceInfo;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.protocols.JniRequestWrapper;
import com.alibaba.jfs.JfsStreamCache;
import com.aliyun.emr.compatibility.StopWatch;
import com.aliyun.emr.fs.common.FsStats;
import com.aliyun.emr.fs.proxy.task.CloseStreamTask;
import com.aliyun.emr.fs.proxy.task.WriteBlockletTask;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.ByteBufferUtil;
import org.apache.hadoop.fs.CanSetDropBehind;
import org.apache.hadoop.fs.CanSetReadahead;
import org.apache.hadoop.fs.FSFilterInputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.HasFileDescriptor;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.ReadOption;
import org.apache.hadoop.hdfs.shortcircuit.ClientMmap;
import org.apache.hadoop.io.ByteBufferPool;
import org.apache.hadoop.util.IdentityHashStore;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JindoInputStream extends FSFilterInputStream {
  public static final Logger LOG = LoggerFactory.getLogger(JindoInputStream.class);
  /**
   * Unit of cache writes: a source read asks for the whole 8 MiB block holding its buffer to be
   * written, not just the buffer read.
   */
  public static final int CACHE_BLOCK_SIZE = 8 * 1024 * 1024;
  /**
   * Maps each buffer handed out by the pooled read to the pool it came from, so releaseBuffer can
   * return it; created lazily.
   */
  private IdentityHashStore<ByteBuffer, Object> extendedReadBuffers;

  private synchronized IdentityHashStore<ByteBuffer, Object>
      getExtendedReadBuffers() {
    if (extendedReadBuffers == null) {
      extendedReadBuffers = new IdentityHashStore<ByteBuffer, Object>(0);
    }
    return extendedReadBuffers;
  }

  /**
   * Per-stream sizes and keys, filled in by init before the cache reader is built, because the
   * reader's constructor reads pathKey and etag.
   */
  public static class InputContext extends FileContext {
    // compute field
    long totalBuffers = 0;
    /**
     * Number of CACHE_BLOCK_SIZE blocks, rounded up; the last one may be short.
     */
    long totalBlocks = 0;
    long fileSize = 0;

    // remote file status
    String etag = null;
  }

  /**
   * Set only when init returns true; the read methods assume it is non-null.
   */
  InputContext context;
  private JindoCacheReader reader;
  /**
   * Index of the read buffer now held in readBuffer; -1 means none has been loaded yet.
   */
  private long currentBufferId = -1;
  private boolean closed = false;
  /**
   * Holds the current read buffer; init sets its limit to 0 so the first read finds nothing
   * remaining and calls bufferMore.
   */
  private ByteBuffer readBuffer;
  private final byte[] oneByteBuf = new byte[1];
  /**
   * Limit for ossFailCount; once the count exceeds it, reads skip the cache and go to the source.
   */
  private int maxOssFailCount = 20;
  /**
   * Counts failed cache reads from both the sequential and positional paths; the reader's
   * constructor may preset it to 999 or 0.
   */
  private AtomicInteger ossFailCount = new AtomicInteger(0);
  private long closeCacheTimeoutInMS = 300000;
  private boolean usePread = true;
  private boolean prefLog = false;
  private boolean ossOnly = false;
  /**
   * Non-null only when this stream won one of the shared write slots in init; without it,
   * submitCacheTask submits nothing.
   */
  private AtomicInteger inputCounter = null;
  /**
   * Write tasks still in flight; closed ones are pruned before each submit, which caps how many
   * run at once.
   */
  Set<WriteBlockletTask> runningWriteTasks = new HashSet<>();
  /**
   * Cache block ids already submitted; it is never cleared, so each block is submitted at most
   * once per stream.
   */
  private Set<Long> submitedWriteTasks = new HashSet<>();

  /**
   * Shared zero-length result for zero-length pooled reads; releaseBuffer recognises it by
   * identity and ignores it.
   */
  private static final ByteBuffer EMPTY_BUFFER =
      ByteBuffer.allocateDirect(0).asReadOnlyBuffer();

  private JindoStreamHook hook;

  public JindoInputStream() throws IOException {
  }

  /**
   * Takes the text after the first colon of the file checksum's string form; with split set, it
   * inserts slashes after the 4th and 8th characters, so "abcdef0123" becomes "abcd/ef01/23".
   * Returns null when the file system gives no checksum, and wraps any Error in an IOException.
   */
  private String getEtag(boolean split) throws IOException {
    try {
      FileChecksum fileChecksum = FileSystem.get(namenode, conf)
          .getFileChecksum(new Path(src));

      if (fileChecksum == null) {
        return null;
      }
      String etag = fileChecksum.toString().split(":")[1];
      if (!split) {
        return etag;
      }
      return etag.substring(0, 4) + "/" + etag.substring(4, 8) + "/"
          + etag.substring(8);
    } catch (Error e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns false, leaving the stream unset up, when the file needs no caching; on true, context,
   * reader and readBuffer are ready. Counts round up: a 2.5 MiB file with 1 MiB buffers has 3
   * buffers and 1 cache block.
   */
  @Override
  public boolean init(
      FSInputStream in,
      FileStatus status,
      int streamTaskMaxSize,
      int writeTaskMaxSize,
      AtomicInteger inputCounter, JfsStreamCache streamCache) throws IOException {
    if (!JindoCacheUtils.needReadCache(conf, namenode.toString(), src, in, status)) {
      return false;
    }

    // The default minimum of 1 byte keeps empty files out of the cache.
    if (status.getLen() < conf.getLong("fs.proxy.cache.files.min.size", 1)) {
      // this file not need to cache
      return false;
    }
    // Called only after both checks pass, so rejected files never set up the base stream.
    super.init(in, status, streamTaskMaxSize, writeTaskMaxSize, inputCounter, streamCache);

    // init local status
    context = new InputContext();
    context.bufferSize = conf.getLong("fs.proxy.cache.buffer.size", 1048576L);
    context.fileSize = status.getLen();

    context.nameService = namenode;
    context.pathKey = encodeFsPath(src);

    int bufferNum = (int) (context.fileSize / context.bufferSize);
    context.totalBuffers =  context.fileSize % context.bufferSize == 0L ? bufferNum : bufferNum + 1;
    int blockNum = (int) (context.fileSize / CACHE_BLOCK_SIZE);
    context.totalBlocks = (context.fileSize % CACHE_BLOCK_SIZE == 0L) ? blockNum : blockNum + 1;

    String readCachePrefix = "fs.proxy.cache.backend";
    String backendType = conf.get(readCachePrefix, "jindo");
    // When enabled, the file's checksum string is passed with the status to the stream cache as a
    // tag.
    boolean enableTag = conf.getBoolean("fs.proxy.cache.check-file-hash", false);
    if ("jindo".equalsIgnoreCase(backendType)) {
      if (enableTag) {
        context.etag = getEtag(false);
      }
      reader = new JindoCacheReader(status, streamCache);
    } else {
      throw new IllegalArgumentException(
          readCachePrefix + "=" + backendType + " is invalid.");
    }

    // Allocated after the reader is built; the reader's methods fill this outer buffer later.
    readBuffer = JbootBufferFactory.allocateBuffer((int) context.bufferSize);
    readBuffer.limit(0);
    prefLog = conf.getBoolean("fs.proxy.cache.pref.log", false);
    closeCacheTimeoutInMS =
        conf.getLong("fs.proxy.cache.input.close-cache.timeout-in-ms", 300000);
    // Read after the reader's constructor may have preset ossFailCount to 999, so a limit set at
    // or above 999 would cancel that preset.
    maxOssFailCount = conf.getInt("fs.proxy.cache.input.max.oss-fail-count", 20);

    initStreamHook();

    // getAndUpdate raises the shared counter only while it is below 10, so at most ten streams
    // sharing one counter hold a write slot; a stream that gets 10 back gets no slot and caches
    // nothing. The slot is released in JindoCacheReader.close.
    if (conf.getBoolean("jindo.fs.cache.enable.oss.write", true)
        && inputCounter.getAndUpdate(n -> n < 10 ? n + 1 : n) < 10) {
      this.inputCounter = inputCounter;
    }

    return true;
  }

  private String encodeFsPath(String src) {
    return src.replace("//", "_")
        .replace("/", "-")
        .replace(":", "_");
  }

  /**
   * The hook class is optional; when configured, it is created with the configuration and called
   * before each source read of a buffer.
   */
  private void initStreamHook() {
    Class<? extends JindoStreamHook> klass =
        conf.getClass("fs.proxy.cache.hook.impl", null, JindoStreamHook.class);
    if (klass != null) {
      this.hook = ReflectionUtils.newInstance(klass, conf);
    }
  }

  /**
   * Heap buffers are filled in place through their backing array; direct buffers are filled
   * through a temporary array of the remaining size. The position advances only by the bytes read.
   */
  @Override
  public int read(ByteBuffer buf) throws IOException {
    checkStream();
    int n = 0;
    if (buf.hasArray()) {
      n = read(buf.array(), buf.position(), buf.remaining());
      if (n > 0) {
        buf.position(buf.position() + n);
      }
    } else {
      byte[] tmp = new byte[buf.remaining()];
      n = read(tmp);
      if (n > 0) {
        buf.put(tmp, 0, n);
      }
    }
    return n;
  }

  /**
   * Delegates to the wrapped source stream, and turns its lack of support into
   * UnsupportedOperationException.
   */
  @Override
  public void setDropBehind(Boolean dropCache)
      throws IOException, UnsupportedOperationException {
    try {
      CanSetDropBehind canst = (CanSetDropBehind)fsIn;
      canst.setDropBehind(dropCache);
    } catch (ClassCastException e) {
      throw new UnsupportedOperationException("This stream does not support "
          + "setting the drop-behind caching setting.");
    }
  }

  @Override
  public void setReadahead(Long readahead)
      throws IOException, UnsupportedOperationException {
    try {
      CanSetReadahead canst = (CanSetReadahead)fsIn;
      canst.setReadahead(readahead);
    } catch (ClassCastException e) {
      throw new UnsupportedOperationException("This stream does not support "
          + "setting the drop-behind caching setting.");
    }
  }

  /**
   * Copies up to maxLength bytes into a buffer from the pool through Hadoop's fallback read, and
   * records which pool it came from. A caller must hand the result back through releaseBuffer.
   */
  @Override
  public ByteBuffer read(ByteBufferPool bufferPool,
                         int maxLength, EnumSet<ReadOption> opts)
      throws IOException, UnsupportedOperationException {
    checkStream();
    if (maxLength == 0) {
      return EMPTY_BUFFER;
    } else if (maxLength < 0) {
      throw new IllegalArgumentException("can't read a negative " +
          "number of bytes.");
    }
    ByteBuffer buffer = ByteBufferUtil.fallbackRead(this, bufferPool, maxLength);
    if (buffer != null) {
      getExtendedReadBuffers().put(buffer, bufferPool);
    }
    return buffer;
  }

  /**
   * Buffers not recorded by the pooled read are rejected; recorded ones go back to their pool, or
   * are closed if the recorded value is a mapping.
   */
  @Override
  public void releaseBuffer(ByteBuffer buffer) {
    if (buffer == EMPTY_BUFFER) {
      return;
    }
    Object val = getExtendedReadBuffers().remove(buffer);
    if (val == null) {
      throw new IllegalArgumentException("Tried to release a buffer " +
          "that was not created by this stream, " + buffer);
    }
    if (val instanceof ClientMmap) {
      JindoCacheUtils.closeQuietly((ClientMmap)val);
    } else if (val instanceof ByteBufferPool) {
      ((ByteBufferPool)val).putBuffer(buffer);
    }
  }

  @Override
  public FileDescriptor getFileDescriptor() throws IOException {
    if (fsIn instanceof HasFileDescriptor) {
      return ((HasFileDescriptor) fsIn).getFileDescriptor();
    } else {
      return null;
    }
  }

  /**
   * Positional read that leaves the sequential position and readBuffer untouched.
   */
  @Override
  public int read(long position, byte[] buffer, int offset, int length)
      throws IOException {
    return readFromPostion(position, buffer, offset, length);
  }

  /**
   * Each readFromPostion call stops at a read-buffer boundary, so reading across boundaries takes
   * several passes of this loop.
   */
  @Override
  public void readFully(long position, byte[] buffer, int offset, int length)
      throws IOException {
    checkStream();
    int nread = 0;
    // check when reading
    while (nread < length) {
      int nbytes = readFromPostion(position + nread, buffer, offset + nread, length - nread);
      // readFromPostion gives -1 once the position reaches the file size.
      if (nbytes < 0) {
        throw new EOFException("End of file reached before reading fully.");
      }
      nread += nbytes;
    }
  }

  @Override
  public void readFully(long position, byte[] buffer) throws IOException {
    readFully(position, buffer, 0, buffer.length);
  }

  /**
   * Only positions from 0 to the file size are valid; seeking to the file size is allowed and
   * leaves nothing to read.
   */
  @Override
  public void seek(long newPos) throws IOException {
    checkStream();
    // check error / exceptional cases
    if (newPos < 0 || newPos > context.fileSize) {
      throw new EOFException("Cannot seek to a negative offset: Pos = " + newPos);
    }
    if (getPos() == newPos) {
      return;
    }
    // the end of a file of whole buffers is the end of its last buffer, not a buffer past it
    int newBufferId = (int) ((newPos == context.fileSize ? newPos - 1 : newPos) / context.bufferSize);
    // For a 2 MiB file with 1 MiB buffers, seeking to 2 MiB picks buffer 1 with offset 1 MiB, its
    // limit, so the next read calls bufferMore, which returns -1.
    long newOffset = newPos - newBufferId * context.bufferSize;

    // on buffer switch, load the buffer containing the new position
    if (newBufferId != currentBufferId) {
      currentBufferId = newBufferId;
      // bufferMore increments before loading, so stepping back one makes it load newBufferId
      // itself.
      currentBufferId--; // go back one buffer and read it
      // trigger bufferMore to load buffer
      bufferMore();
    }
    // Only reached after the target buffer is loaded, or when it already was, so the offset falls
    // within the buffer's limit.
    this.readBuffer.position((int) newOffset);
  }

  /**
   * Before any load, readBuffer's position is 0, so the position is 0.
   */
  @Override
  public long getPos() throws IOException {
    checkStream();
    // before the first buffer is loaded, the position is the offset in readBuffer
    return currentBufferId < 0 ? readBuffer.position() : currentBufferId * context.bufferSize + readBuffer.position();
  }

  @Override
  public boolean seekToNewSource(long targetPos) throws IOException {
    return false;
  }

  @Override
  public synchronized int available() throws IOException {
    checkStream();
    // remaining file size is reported as available, at most Integer.MAX_VALUE
    return (int) Math.min(context.fileSize - getPos(), Integer.MAX_VALUE);
  }

  /**
   * Past the end, it seeks to the end and returns only the bytes it skipped: for a 100-byte file
   * at position 90, skip(20) returns 10.
   */
  @Override
  public synchronized long skip(long n) throws IOException {
    checkStream();
    if (n <= 0) {
      return 0;
    }
    if (getPos() + n < context.fileSize) {
      seek(getPos() + n);
      return n;
    } else {
      long curPos = getPos();
      seek(context.fileSize);
      return context.fileSize - curPos;
    }
  }

  /**
   * Retries while zero bytes come back, and masks the byte to 0 to 255 so -1 stays free to mean
   * end of file.
   */
  @Override
  public int read() throws IOException {
    int n;
    while ((n = read(oneByteBuf, 0, 1)) == 0) {}
    return (n == -1) ? -1 : oneByteBuf[0] & 0xff;
  }

  private void checkStream() throws IOException {
    if (closed) {
      throw new IOException("Stream closed");
    }
  }

  @Override
  public synchronized int read(byte[] buff, int off, int len)
      throws IOException {
    return readBuffer(buff, off, len);
  }

  /**
   * Returns at most what is left in the current buffer, loading the next buffer only when the
   * current one is empty; a read never spans two buffers.
   */
  public int readBuffer(byte[] buff, int off, int len)
      throws IOException {
    checkStream();
    if (buff == null) {
      throw new NullPointerException();
    } else if (off < 0 || len < 0 || len > buff.length - off) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    }

    int remaining = readBuffer.remaining();
    if (remaining <= 0) {
      // Passes on bufferMore's -1 at end of file, or 0 from an empty loaded buffer.
      int ret = bufferMore();
      if (ret == 0 || ret == -1) {
        return ret;
      }
    }

    int n = Math.min(len, readBuffer.remaining());
    readBuffer.get(buff, off, n);
    return n;
  }

  /**
   * sq counters cover buffer loads through bufferMore and rd counters cover positional reads;
   * JindoCacheReader.close logs them when prefLog is set.
   */
  private long sqReadCount = 0L;
  private long rdReadCount = 0L;
  private long sqByteReaded = 0L;
  private long rdByteReaded = 0L;
  private long sqReadElapsedNanos = 0L;
  private long rdReadElapsedNanos = 0L;

  /**
   * Loads the buffer after currentBufferId into readBuffer and returns how many bytes it holds, or
   * -1 when there is no next buffer.
   */
  private int bufferMore()
      throws IOException {
    // check error / exceptional cases
    if (currentBufferId + 1 >= context.totalBuffers) {
      return -1;
    }
    // late buffer: increment only when buffer issued
    currentBufferId++;

    StopWatch sw = new StopWatch().start();

    // Past the failure limit the cache is skipped; otherwise a failed cache read raises the count
    // and falls back to the source for the same buffer.
    if (ossFailCount.get() > maxOssFailCount) {
      reader.readBlockletAndCache(currentBufferId);
    } else {
      boolean readed = reader.readBlockletBuffer(currentBufferId);
      if (!readed) {
        ossFailCount.incrementAndGet();
        reader.readBlockletAndCache(currentBufferId);
      }
    }
    sqByteReaded += readBuffer.remaining();
    sqReadCount++;
    sqReadElapsedNanos += sw.stop().now();

    return readBuffer.remaining();
  }

  /**
   * Clips a read so it ends within its buffer. With 1 MiB buffers and a 2.5 MiB file, a 1 MiB read
   * at 2 MiB + 100 gives 0.5 MiB − 100, and a 2 MiB read at 100 gives 1 MiB − 100.
   */
  private int getActualLength(long blockletIndex, int length, long offsetInBlocklet) {
    int totalBlockletNum = context.fileSize % context.bufferSize == 0L
        ? (int)(context.fileSize / context.bufferSize)
        : (int)(context.fileSize / context.bufferSize) + 1;
    long actualLen;
    if (blockletIndex == totalBlockletNum - 1) {
      long remainingLen = context.fileSize - (blockletIndex * context.bufferSize + offsetInBlocklet);
      actualLen = Math.min(remainingLen, length);
    } else {
      long remainingLen = context.bufferSize - offsetInBlocklet;
      actualLen = Math.min(remainingLen, length);
    }
    return (int) actualLen;
  }

  /**
   * Serves one positional read from the cache, or from the source when the cache read fails or the
   * failure limit is passed, and never touches the sequential buffer.
   */
  public int readFromPostion(long position, byte[] buffer, int offset, int length)
      throws IOException {
    // at or past the end there is nothing to read, from the cache or the source
    if (position >= context.fileSize) {
      return -1;
    }
    StopWatch sw = new StopWatch().start();
    // Reduces the absolute position to a buffer index and an offset within that buffer; with 1 MiB
    // buffers, position 2 MiB + 100 gives index 2 and offset 100.
    int newBufferId = (int) (position / context.bufferSize);
    long offsetInBlocklet = position % context.bufferSize;
    int actualReaded = getActualLength(newBufferId, length, offsetInBlocklet);

    boolean remoteRead = false;
    if (ossFailCount.get() > maxOssFailCount) {
      actualReaded = fsIn.read(position, buffer, offset, length);
      reader.cachePositionBlocklet(newBufferId);
    } else {
      // Sized to the clipped length; its limit tells readBufferFromPosition how many bytes to
      // fetch, and finally returns it to the factory on every path.
      ByteBuffer randomBuffer = JbootBufferFactory.allocateBuffer(actualReaded);
      try {
        randomBuffer.limit(actualReaded);
        if (reader.readBufferFromPosition(position, randomBuffer)) {
          randomBuffer.get(buffer, offset, actualReaded);
          remoteRead = true;
        } else {
          // This fall-back also asks for the block's cache write, so later reads of the block can
          // be served from the cache.
          ossFailCount.incrementAndGet();
          actualReaded = fsIn.read(position, buffer, offset, length);
          reader.cachePositionBlocklet(newBufferId);
        }
      } finally {
        JbootBufferFactory.returnBuffer(randomBuffer);
      }
    }
    rdByteReaded += actualReaded;
    rdReadCount++;
    rdReadElapsedNanos += sw.stop().now();
    return actualReaded;
  }

  @Override
  public boolean isOpen() {
    return !closed;
  }

  /**
   * Repeated calls do nothing; the reader is closed after the base stream and set to null, so it
   * is released only once.
   */
  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }

    super.close();
    JindoCacheUtils.closeQuietly(reader);
    reader = null;

    closed = true;
  }

  /**
   * Every buffer is bufferSize long except the last, which holds the rest: a 2.5 MiB file's buffer
   * 2 is 0.5 MiB.
   */
  private int getBufferLength(long currentBufferId) {
    return (int) ((currentBufferId != context.totalBuffers - 1) ?
        context.bufferSize
        : context.fileSize - (currentBufferId * context.bufferSize));
  }

  /**
   * Maps a read buffer to the cache block holding its start; with 1 MiB buffers, buffer 9 starts
   * at 9 MiB and falls in block 1.
   */
  private int getCacheBlockletId(long currentBufferId) {
    long currentPosition = currentBufferId * context.bufferSize;
    return (int) (currentPosition / CACHE_BLOCK_SIZE);
  }

  /**
   * Every block is 8 MiB except the last: a 20 MiB file has 3 blocks, and block 2 is 4 MiB.
   */
  private int getCacheBlockletSize(long cacheBlockletId) {
    return (int) ((cacheBlockletId != context.totalBlocks - 1) ?
        CACHE_BLOCK_SIZE
        : context.fileSize - (cacheBlockletId * CACHE_BLOCK_SIZE));
  }

  /**
   * The stream-cache-mode namespace passes without a lookup; any other namespace must exist and
   * report mode 3, or an IOException is thrown. The lookup's buffer goes back to the factory on
   * every path.
   */
  private static void checkNamespaceInfo(String ns, JfsStreamCache streamCache) throws IOException {
    NamespaceInfo nsInfo = null;
    try {
      if (JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME.equals(ns)) {
        return;
      }

      nsInfo = streamCache.getNamespaceInfo(ns);

      if (nsInfo == null) {
        throw new IOException("Namespace " + ns + " is not found in JFS ");
      }

      if (nsInfo.mode() != 3) {
        throw new IOException("Namespace " + ns + " mode is invalid: " + nsInfo.mode());
      }
    } finally {
      if (nsInfo != null && nsInfo.getByteBuffer() != null) {
        JbootBufferFactory.returnBuffer(nsInfo.getByteBuffer());
      }
    }
  }

  /**
   * Inner class bound to this stream: it fills the outer readBuffer, moves the outer failure
   * count, and uses the outer context, source stream and write slot.
   */
  public class JindoCacheReader implements JindoReader, Closeable {
    String cacheUri;
    JbootBlockletReader blockletReader;
    JbootBlockletWriter blockletWriter;

    public JindoCacheReader(FileStatus fileStatus, JfsStreamCache streamCache) throws IOException {
      String cacheNS = conf.get("fs.proxy.cache.backend.jindo.ns",
          JindoStreamCacheConfigKeys.JindoCache.CACHE_BACKEND_JINDO_NS_DEFAULT);
      checkNamespaceInfo(cacheNS, streamCache);
      // True for any namespace other than the stream-cache-mode one; it is passed to every cache
      // read and chooses how the writer is closed.
      ossOnly = !JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME.equals(cacheNS);

      cacheUri = "jsc://" + cacheNS + "/" + context.pathKey;
      // Changes the caller's FileStatus, so its path is the cache URI from here on.
      fileStatus.setPath(new Path(cacheUri));
      blockletReader = new JbootBlockletReader(streamCache.getUgi(), cacheUri);
      FileletStatus fileletStatus = streamCache
          .createStreamCacheReader(cacheUri, JindoCacheUtils.toFsBuffer(fileStatus, context.etag), blockletReader);

      blockletWriter = new JbootBlockletWriter(streamCache.getUgi(), cacheUri);
      streamCache.createStreamCacheWriter(cacheUri, fileletStatus.getByteBuffer(), false, blockletWriter);
      // When the config turns cache reads off, or the cache reports state 1, the count jumps to
      // 999, above the default limit of 20, so reads go to the source; state 10 clears earlier
      // failures.
      if (!conf.getBoolean("jindo.fs.cache.enable.oss.read", true)
          || 1 == fileletStatus.inodeAsInodeStatus().state()) {
        ossFailCount.set(999);
      } else if (10 == fileletStatus.inodeAsInodeStatus().state()) {
        ossFailCount.set(0);
      }
    }

    /**
     * Reads one whole buffer from the cache into the outer readBuffer, sized by getBufferLength;
     * returns false instead of throwing, leaving readBuffer cleared with the requested limit.
     */
    @Override
    public boolean readBlockletBuffer(long currentBufferId) {
      int reqBuffferSize = getBufferLength(currentBufferId);
      readBuffer.clear();
      readBuffer.limit(reqBuffferSize);

      try {
        blockletReader.randomRead(currentBufferId * context.bufferSize, readBuffer.limit(), readBuffer, ossOnly);
        LOG.info("Succeed to read local buffer id {} for {}, cache_size:{}, total:{}",
            currentBufferId, src, readBuffer.limit(), context.fileSize);
        return true;
      } catch (Exception e) {
        LOG.info("Failed to readBlockletBuffer {} for {}, cache_size:{}, total:{}",
            cacheUri, src, readBuffer.limit(), context.fileSize);
        readBuffer.clear();
        readBuffer.limit(reqBuffferSize);
        return false;
      }
    }

    /**
     * The parameter hides the outer readBuffer; its limit on entry is the number of bytes to fetch
     * from position.
     */
    @Override
    public boolean readBufferFromPosition(long position, ByteBuffer readBuffer) {
      int actualReadedLen = readBuffer.limit();
      readBuffer.clear();
      try {
        blockletReader.randomRead(position, actualReadedLen, readBuffer, ossOnly);
        LOG.debug("Succeed to read random local cache {} for {}, cache_size:{}, total:{}",
            cacheUri, src, readBuffer.limit(), context.fileSize);
        return true;
      } catch (Exception e) {
        LOG.debug("Failed to readBufferFromPosition {} for {}, cache_size:{}, total:{}",
            cacheUri, src, readBuffer.limit(), context.fileSize);
        // Restores the requested length so the caller still sees the intended size after a
        // failure.
        readBuffer.clear();
        readBuffer.limit(actualReadedLen);
        return false;
      }
    }

    /**
     * Fills the outer readBuffer with the whole buffer from the source, flips it so reading starts
     * at offset 0, then asks for the enclosing cache block to be written.
     */
    @Override
    public void readBlockletAndCache(long currentBufferId) throws IOException {
      int reqBuffferSize = getBufferLength(currentBufferId);
      // The hook sees the limit left by the previous buffer, as this runs before readBuffer is
      // cleared.
      if (hook != null) {
        hook.doBeforeRead(context, readBuffer.limit());
      }

      readBuffer.clear();
      if (!usePread) {
        if (fsIn.getPos() != currentBufferId * context.bufferSize) {
          fsIn.seek(currentBufferId * context.bufferSize);
        }
        int readed = 0;
        byte[] tempBuffer = new byte[512];
        while (reqBuffferSize > readed) {
          int ret = fsIn.read(readed, tempBuffer, 0,
              (reqBuffferSize - readed) > 512 ? 512 : (reqBuffferSize - readed));
          if (ret == -1) {
            // EOF
            return;
          }
          readed += ret;
          readBuffer.put(tempBuffer, 0, ret);
        }
      } else {
        // readFully throws on a short source, so readBuffer always ends up holding the full buffer
        // length.
        byte[] tempBuffer = new byte[reqBuffferSize];
        fsIn.readFully(currentBufferId * context.bufferSize, tempBuffer);
        readBuffer.put(tempBuffer);
      }

      readBuffer.flip();

      //write to Cache Backend
      submitCacheTask(currentBufferId);

      LOG.debug("RemoteStream cached for {}, No.{} buffer with size {}, file size:{}",
          src, currentBufferId, readBuffer.limit(), context.fileSize);
    }

    @Override
    public void cachePositionBlocklet(long currentBufferId) throws IOException {
      submitCacheTask(currentBufferId);
    }

    /**
     * Synchronized on the reader, as both read paths may call it. It keeps at most four tasks in
     * flight and needs a write slot. A cache block id is recorded only after a successful submit,
     * so a failed submit can be retried later.
     */
    private synchronized void submitCacheTask(long currentBufferId) {
      runningWriteTasks.removeIf(WriteBlockletTask::isClosed);
      if (runningWriteTasks.size() > 3) {
        LOG.debug("Failed to submit CacheTask on {}, blk {}, Stream already have {} task(s).",
            src, currentBufferId, runningWriteTasks.size());
        return;
      }
      // Streams without a write slot still read from the source but never write to the cache.
      if (inputCounter == null) {
        return;
      }

      long cacheBlockletId = getCacheBlockletId(currentBufferId);
      int cacheBlockletSize = getCacheBlockletSize(cacheBlockletId);
      // Several buffers share one 8 MiB block, so only the first source read of a block submits
      // its write.
      if (submitedWriteTasks.contains(cacheBlockletId)) {
        return;
      }
      WriteBlockletTask writeTask = null;
      try {
        writeTask = new WriteBlockletTask(src, blockletWriter,
            cacheBlockletId, cacheBlockletSize, conf);
        getWriteTaskEngine().submit(writeTask);
        runningWriteTasks.add(writeTask);
        submitedWriteTasks.add(cacheBlockletId);
      } catch (Exception e) {
        LOG.debug("Failed to submit CacheTask on {}, blk {}, {}",
            src, currentBufferId, e.getMessage());
        // A task that was built but not submitted is closed here, as nothing else would close it.
        if (writeTask != null) {
          writeTask.close();
        }
      }
    }

    /**
     * Releases the hook, the write slot, the writer, the cache reader and the outer readBuffer, in
     * that order.
     */
    @Override
    public void close() {
      JindoCacheUtils.closeQuietly(hook);
      if (inputCounter != null) {
        inputCounter.decrementAndGet();
      }
      if (blockletWriter != null) {
        CloseStreamTask closeTask = new CloseStreamTask(blockletWriter, src, closeCacheTimeoutInMS);
        // Outside the stream-cache-mode namespace, the writer is closed on the stream task engine,
        // with the configured timeout, so close need not wait; if that submit fails, it is closed
        // at once.
        if (ossOnly) {
          try {
            getStreamTaskEngine().submit(closeTask);
          } catch (Exception e) {
            closeTask.closeWriter(0L);
          }
        } else {
          closeTask.closeWriter(0L);
        }
      }
      JindoCacheUtils.closeQuietly(this.blockletReader);
      this.blockletReader = null;

      // readBuffer is returned here, inside the reader's close, not in the outer close.
      if (readBuffer != null) {
        JbootBufferFactory.returnBuffer(readBuffer);
      }
      // Elapsed times are logged in milliseconds, divided down from nanoseconds; the total is
      // passed on in nanoseconds.
      if (prefLog) {
        FsStats.logStats("download", src, null, context.fileSize,
            "sq/byteReaded/time " + sqReadCount
                + "/" + sqByteReaded
                + "/" + (sqReadElapsedNanos / 1_000_000)
                + ","
                + "rd/byteReaded/time " + rdReadCount
                + "/" + rdByteReaded
                + "/" + (rdReadElapsedNanos / 1_000_000)
            , sqReadElapsedNanos + rdReadElapsedNanos, "3.1.1");
      }
    }
  }
}
