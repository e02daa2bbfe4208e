/*
 * Stand-in for the native storage SDK's request wrapper; only its name of the stream cache mode
 * namespace is used here. A cache URI with this namespace needs no namespace of its own.
 */
package com.alibaba.jboot.protocols;

public class JniRequestWrapper {

  public static final String STREAM_CACHE_MODE_NS_NAME = "stream-cache";
}
