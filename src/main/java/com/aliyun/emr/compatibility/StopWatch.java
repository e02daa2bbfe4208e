package com.aliyun.emr.compatibility;

/**
 * Hadoop's StopWatch, with start and stop returning this type so that callers keep it; now() is
 * the elapsed time in nanoseconds.
 */
public class StopWatch extends org.apache.hadoop.util.StopWatch {

  @Override
  public StopWatch start() {
    super.start();
    return this;
  }

  @Override
  public StopWatch stop() {
    super.stop();
    return this;
  }
}
