package com.aliyun.emr.fs.internal.jfs;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.aliyun.emr.compatibility.StopWatch;
import com.aliyun.emr.fs.common.AbstractJindoShimsFileSystem;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a file through its blocklet reader, one buffer of bufferSize bytes at a time (positional
 * reads go to the reader directly). Each reader call adds its time to the read counters of the
 * store and of the file system: the remote ones when the stream reads from the backing store
 * only, the cache ones otherwise.
 */
public class JindoBlockletReaderInputStream extends JfsInputStream {
  static final Logger LOG = LoggerFactory.getLogger(JindoBlockletReaderInputStream.class);

  private final JfsReadContext context;
  private ByteBuffer buffer;
  // File offset of the buffer's first byte; -1 while it holds nothing.
  private long bufferStart = -1;
  private long pos;
  private boolean closed;

  public JindoBlockletReaderInputStream(JfsReadContext context) {
    this.context = context;
    this.buffer = JbootBufferFactory.allocateBuffer(context.bufferSize);
  }

  @Override
  public synchronized int read() throws IOException {
    byte[] one = new byte[1];
    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
  }

  @Override
  public synchronized int read(byte[] b, int off, int len) throws IOException {
    checkOpen();
    if (len == 0) {
      return 0;
    }
    if (pos >= context.fileSize) {
      return -1;
    }
    int n = 0;
    while (n < len && pos < context.fileSize) {
      long id = pos / context.bufferSize;
      if (bufferStart != id * context.bufferSize) {
        bufferStart = -1;
        buffer.clear();
        long start = id * context.bufferSize;
        randomRead(start, (int) Math.min(context.bufferSize, context.fileSize - start), buffer);
        bufferStart = start;
      }
      ByteBuffer view = buffer.duplicate();
      view.position(buffer.position() + (int) (pos - bufferStart));
      int m = Math.min(len - n, view.remaining());
      view.get(b, off + n, m);
      n += m;
      pos += m;
    }
    addBytesRead(n);
    return n;
  }

  @Override
  public int read(long position, byte[] b, int off, int len) throws IOException {
    checkOpen();
    if (position < 0) {
      throw new EOFException("Negative position " + position + " in " + context.path);
    }
    if (position >= context.fileSize) {
      return len == 0 ? 0 : -1;
    }
    int n = (int) Math.min(len, context.fileSize - position);
    if (n > 0) {
      randomRead(position, n, ByteBuffer.wrap(b, off, n));
    }
    addBytesRead(n);
    return n;
  }

  @Override
  public synchronized void seek(long target) throws IOException {
    checkOpen();
    if (target < 0 || target > context.fileSize) {
      throw new EOFException("Cannot seek to " + target + " in " + context.path + " of "
          + context.fileSize + " bytes");
    }
    pos = target;
  }

  @Override
  public synchronized long getPos() {
    return pos;
  }

  @Override
  public boolean seekToNewSource(long targetPos) {
    return false;
  }

  @Override
  public synchronized int available() throws IOException {
    checkOpen();
    return (int) Math.min(Integer.MAX_VALUE, context.fileSize - pos);
  }

  @Override
  public synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    context.blockletReader.close();
    JbootBufferFactory.returnBuffer(buffer);
    buffer = null;
  }

  private void randomRead(long position, int len, ByteBuffer dst) throws IOException {
    StopWatch sw = new StopWatch().start();
    context.blockletReader.randomRead(position, len, dst, context.readOssOnly);
    long micros = sw.stop().now() / 1000;
    if (context.readOssOnly) {
      JfsStore.totalOssReadTime.addAndGet(micros);
      JfsStore.ossReadCount.incrementAndGet();
      AbstractJindoShimsFileSystem.totalOssReadTime.addAndGet(micros);
      AbstractJindoShimsFileSystem.ossReadCount.incrementAndGet();
    } else {
      JfsStore.totalCacheReadTime.addAndGet(micros);
      JfsStore.cacheReadCount.incrementAndGet();
      AbstractJindoShimsFileSystem.totalCacheReadTime.addAndGet(micros);
      AbstractJindoShimsFileSystem.cacheReadCount.incrementAndGet();
    }
    if (context.stats != null) {
      context.stats.incrementReadOps(1);
    }
  }

  private void addBytesRead(int n) {
    if (context.stats != null && n > 0) {
      context.stats.incrementBytesRead(n);
    }
  }

  private void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream of " + context.path + " is closed");
    }
  }
}
