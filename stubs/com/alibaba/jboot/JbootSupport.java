/*
 * Stand-in for the native storage SDK's support handle. The native library names the log it
 * writes to; this stand-in writes no log of its own and names the process instead.
 */
package com.alibaba.jboot;

public class JbootSupport {

  public String getLogName() {
    return "jboot-" + ProcessHandle.current().pid();
  }
}
