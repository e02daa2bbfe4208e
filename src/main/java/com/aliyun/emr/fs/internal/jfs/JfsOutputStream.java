package com.aliyun.emr.fs.internal.jfs;

import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.JfsFileletSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a file created by JfsFileletSystem.create through the blocklet writer bound to it, a
 * buffer of bufferSize bytes at a time; close makes the file's content visible.
 */
public class JfsOutputStream extends OutputStream {
  static final Logger LOG = LoggerFactory.getLogger(JfsOutputStream.class);

  /**
   * The file being written and the writer the create call bound to it.
   */
  public static class WriteContext {
    public String iNodeId;
    public Path path;
    public int bufferSize;
    public int timeoutInSecond;
    public boolean enableDirectUpload;
    public JfsFileletSystem fileletSystem;
    public JbootBlockletWriter jbootWriter;
  }

  private final WriteContext context;
  private ByteBuffer buffer;
  private boolean closed;

  public JfsOutputStream(WriteContext context) {
    this.context = context;
    this.buffer = JbootBufferFactory.allocateBuffer(context.bufferSize);
  }

  @Override
  public synchronized void write(int b) throws IOException {
    write(new byte[] {(byte) b}, 0, 1);
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) throws IOException {
    checkOpen();
    while (len > 0) {
      int n = Math.min(len, buffer.remaining());
      buffer.put(b, off, n);
      off += n;
      len -= n;
      if (!buffer.hasRemaining()) {
        writeBuffer();
      }
    }
  }

  /** Hands what is buffered to the writer. */
  @Override
  public synchronized void flush() throws IOException {
    checkOpen();
    writeBuffer();
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) {
      return;
    }
    try {
      writeBuffer();
      context.jbootWriter.close();
      LOG.debug("Closed {} (inode {})", context.path, context.iNodeId);
    } finally {
      closed = true;
      JbootBufferFactory.returnBuffer(buffer);
      buffer = null;
    }
  }

  private void writeBuffer() throws IOException {
    if (buffer.position() > 0) {
      buffer.flip();
      context.jbootWriter.write(buffer);
      buffer.clear();
    }
  }

  private void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("Stream of " + context.path + " is closed");
    }
  }
}
