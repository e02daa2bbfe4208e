/*
 * Stand-in for the native storage SDK's buffer factory. The SDK hands out direct buffers, from a
 * pool when one is asked for; this stand-in keeps returned buffers for reuse when the pool is on.
 */
package com.alibaba.jboot.buffer;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

public class JbootBufferFactory {

  private static volatile boolean usePool;
  private static final Deque<ByteBuffer> POOL = new ArrayDeque<>();

  public static void setUsePool(boolean pool) {
    usePool = pool;
    if (!pool) {
      synchronized (POOL) {
        POOL.clear();
      }
    }
  }

  /** A buffer of the given capacity, cleared: position 0 and limit at its capacity. */
  public static ByteBuffer allocateBuffer(int size) {
    if (usePool) {
      synchronized (POOL) {
        for (ByteBuffer buffer : POOL) {
          if (buffer.capacity() == size) {
            POOL.remove(buffer);
            buffer.clear();
            return buffer;
          }
        }
      }
    }
    return ByteBuffer.allocateDirect(size);
  }

  public static void returnBuffer(ByteBuffer buffer) {
    if (usePool && buffer != null && buffer.isDirect()) {
      synchronized (POOL) {
        POOL.add(buffer);
      }
    }
  }
}
