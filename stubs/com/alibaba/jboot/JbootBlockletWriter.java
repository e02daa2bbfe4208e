/*
 * Stand-in for the native storage SDK's blocklet writer. The SDK binds a writer to a file when it
 * is handed to a create call (JfsFileletSystem.create, JfsStreamCache.createStreamCacheWriter);
 * this stand-in does the same through attach, and writes go to the sink that was attached.
 */
package com.alibaba.jboot;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JbootBlockletWriter implements Closeable {

  /** What a create call binds to the writer: where the bytes of one file go. */
  public interface Sink {
    /** Writes the remaining bytes of src at pos. */
    void write(long pos, ByteBuffer src) throws IOException;

    /** Makes what was written visible to readers; the writer takes no more bytes after it. */
    void close() throws IOException;
  }

  private final String path;
  private Sink sink;
  private long length;
  private boolean closed;

  public JbootBlockletWriter(String ugi, String path) {
    this.path = path;
  }

  public void attach(Sink sink) {
    this.sink = sink;
  }

  /** Appends the remaining bytes of src at the end of what this writer wrote so far. */
  public void write(ByteBuffer src) throws IOException {
    int n = src.remaining();
    write(length, src);
    length += n;
  }

  /** Writes the remaining bytes of src at pos. */
  public synchronized void write(long pos, ByteBuffer src) throws IOException {
    if (closed) {
      throw new IOException("Writer of " + path + " is closed");
    }
    if (sink == null) {
      throw new IOException("Writer of " + path + " is not created");
    }
    sink.write(pos, src);
  }

  public boolean isClosed() {
    return closed;
  }

  @Override
  public synchronized void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    if (sink != null) {
      sink.close();
    }
  }
}
