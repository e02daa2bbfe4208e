package com.aliyun.emr.fs.proxy;

import java.net.URI;

/**
 * What a stream knows of the file it reads: the file system it comes from, its key in the cache,
 * and the size of the buffers it reads in. Stream hooks are handed it.
 */
public class FileContext {
  public long bufferSize;
  public URI nameService;
  public String pathKey;
}
