package com.aliyun.emr.fs.proxy;

import java.io.Closeable;
import java.io.IOException;

/**
 * Called by a caching input stream before each read from the source file system, and closed with
 * the stream. The class is named by fs.proxy.cache.hook.impl and made with its no-argument
 * constructor (given the configuration where it is Configurable).
 */
public interface JindoStreamHook extends Closeable {

  /** Called before size bytes of the file are read from the source. */
  void doBeforeRead(FileContext context, int size) throws IOException;
}
