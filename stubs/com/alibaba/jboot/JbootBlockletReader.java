/*
 * Stand-in for the native storage SDK's blocklet reader. The SDK binds a reader to a file when it
 * is handed to an open call (JfsFileletSystem.open, JfsStreamCache.createStreamCacheReader); this
 * stand-in does the same through attach, and reads go to the source that was attached.
 */
package com.alibaba.jboot;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JbootBlockletReader implements Closeable {

  /** What an open call binds to the reader: the bytes of one file. */
  public interface Source {
    /** Reads exactly len bytes at pos into dst, or throws when they are not all there. */
    void read(long pos, int len, ByteBuffer dst, boolean ossOnly) throws IOException;
  }

  private final String path;
  private Source source;
  private boolean closed;

  public JbootBlockletReader(String ugi, String path) {
    this.path = path;
  }

  public void attach(Source source) {
    this.source = source;
  }

  /**
   * Reads len bytes at pos into buf from its position on; the bytes read are then between buf's
   * position and its limit, as the SDK leaves them.
   */
  public void randomRead(long pos, int len, ByteBuffer buf, boolean ossOnly) throws IOException {
    if (closed) {
      throw new IOException("Reader of " + path + " is closed");
    }
    if (source == null) {
      throw new IOException("Reader of " + path + " is not opened");
    }
    int start = buf.position();
    source.read(pos, len, buf, ossOnly);
    buf.limit(buf.position());
    buf.position(start);
  }

  @Override
  public void close() {
    closed = true;
    source = null;
  }
}
