package com.aliyun.emr.fs.proxy.task;

import com.alibaba.jboot.JbootBlockletWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closes a stream's cache writer once its cache writes (WriteBlockletTask) are done, which makes
 * what they wrote readable from the cache. Run on a task engine it waits for them at most
 * timeoutMs; writes still pending then are given up.
 */
public class CloseStreamTask implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(CloseStreamTask.class);

  private final JbootBlockletWriter writer;
  private final String src;
  private final long timeoutMs;

  public CloseStreamTask(JbootBlockletWriter writer, String src, long timeoutMs) {
    this.writer = writer;
    this.src = src;
    this.timeoutMs = timeoutMs;
  }

  @Override
  public void run() {
    closeWriter(timeoutMs);
  }

  /** Waits for the writer's cache writes at most timeoutMs (0: no limit), then closes it. */
  public void closeWriter(long timeoutMs) {
    try {
      if (!WriteBlockletTask.awaitClosed(writer, timeoutMs)) {
        LOG.warn("Cache writes of {} not done in {} ms, closing its cache writer", src, timeoutMs);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    try {
      writer.close();
    } catch (IOException e) {
      LOG.warn("Failed to close the cache writer of {}: {}", src, e.toString());
    }
  }
}
