package com.aliyun.emr.fs.proxy;

import com.alibaba.jboot.protocols.JniRequestWrapper;

/** Defaults of the fs.proxy.cache settings of the caching input stream. */
public class JindoStreamCacheConfigKeys {

  /** The default cache backend: the storage SDK's stream cache. */
  public static class JindoCache {
    /**
     * Default of fs.proxy.cache.backend.jindo.ns: the SDK's stream cache mode, which needs no
     * namespace of its own.
     */
    public static final String CACHE_BACKEND_JINDO_NS_DEFAULT =
        JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME;
  }
}
