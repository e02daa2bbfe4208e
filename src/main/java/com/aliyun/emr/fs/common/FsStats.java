package com.aliyun.emr.fs.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One log line per file system operation: what it was, on which paths, how many bytes, and how
 * long it took. The paths are a Path in the file system and a String in the input stream.
 */
public class FsStats {

  private static final Logger LOG = LoggerFactory.getLogger(FsStats.class);

  public static void logStats(String op, Object src, Object dst, long size, String extra,
      long elapsedNanos, String version) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("op: {}, src: {}, dst: {}, size: {}, {}, time: {} us, version: {}",
          op, src, dst, size, extra, elapsedNanos / 1000, version);
    }
  }
}
