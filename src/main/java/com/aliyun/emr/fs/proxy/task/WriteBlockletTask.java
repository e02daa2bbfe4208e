package com.aliyun.emr.fs.proxy.task;

import com.alibaba.jboot.JbootBlockletWriter;
import com.aliyun.emr.fs.proxy.JindoInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts one cache block of src into the cache: reads its size bytes from the source file system and
 * writes them through the writer at the block's offset. The task is closed once it has run, failed
 * or been given up; until then it counts as pending on its writer (see CloseStreamTask).
 */
public class WriteBlockletTask implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(WriteBlockletTask.class);

  /** Tasks not yet closed, per writer. */
  private static final Map<JbootBlockletWriter, Integer> PENDING = new IdentityHashMap<>();

  private final String src;
  private final JbootBlockletWriter writer;
  private final long cacheBlockletId;
  private final int size;
  private final Configuration conf;
  private volatile boolean closed = false;

  public WriteBlockletTask(String src, JbootBlockletWriter writer, long cacheBlockletId,
      int size, Configuration conf) {
    this.src = src;
    this.writer = writer;
    this.cacheBlockletId = cacheBlockletId;
    this.size = size;
    this.conf = conf;
    synchronized (PENDING) {
      PENDING.merge(writer, 1, Integer::sum);
    }
  }

  @Override
  public void run() {
    if (closed) {
      return;
    }
    long offset = cacheBlockletId * JindoInputStream.CACHE_BLOCK_SIZE;
    try {
      Path path = new Path(src);
      byte[] bytes = new byte[size];
      try (FSDataInputStream in = path.getFileSystem(conf).open(path)) {
        in.readFully(offset, bytes);
      }
      writer.write(offset, ByteBuffer.wrap(bytes));
      LOG.debug("Cached block {} of {}, {} bytes", cacheBlockletId, src, size);
    } catch (IOException e) {
      LOG.debug("Failed to cache block {} of {}: {}", cacheBlockletId, src, e.toString());
    } finally {
      close();
    }
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    synchronized (PENDING) {
      if (closed) {
        return;
      }
      closed = true;
      PENDING.computeIfPresent(writer, (w, n) -> n == 1 ? null : n - 1);
      PENDING.notifyAll();
    }
  }

  /**
   * Waits until every task of the writer is closed, at most timeoutMs (0: no limit); false where
   * some are still pending.
   */
  static boolean awaitClosed(JbootBlockletWriter writer, long timeoutMs)
      throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMs;
    synchronized (PENDING) {
      while (PENDING.containsKey(writer)) {
        long left = deadline - System.currentTimeMillis();
        if (timeoutMs > 0 && left <= 0) {
          return false;
        }
        PENDING.wait(timeoutMs > 0 ? left : 0);
      }
    }
    return true;
  }
}
