/*
 * Stand-in for the native storage SDK's loader (a JNI library that can't be had here). It loads
 * nothing: it hands out the one JbootSupport of this process.
 */
package com.alibaba.jboot;

public class JbootNative {

  private static final JbootNative INSTANCE = new JbootNative();

  private final JbootSupport jbootSupport = new JbootSupport();

  public static JbootNative instance() {
    return INSTANCE;
  }

  public JbootSupport getJbootSupport() {
    return jbootSupport;
  }
}
