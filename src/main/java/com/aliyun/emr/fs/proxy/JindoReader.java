package com.aliyun.emr.fs.proxy;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The cache side of a caching input stream: reads of its buffers from the cache, and reads from the
 * source that also fill the cache.
 */
public interface JindoReader {

  /** Reads the buffer from the cache into the stream's read buffer; false where not cached. */
  boolean readBlockletBuffer(long currentBufferId);

  /** Reads buffer's limit of bytes at position from the cache; false where they are not cached. */
  boolean readBufferFromPosition(long position, ByteBuffer buffer);

  /** Reads the buffer from the source into the stream's read buffer and has it cached. */
  void readBlockletAndCache(long currentBufferId) throws IOException;

  /** Has the cache block holding the buffer cached. */
  void cachePositionBlocklet(long currentBufferId) throws IOException;
}
