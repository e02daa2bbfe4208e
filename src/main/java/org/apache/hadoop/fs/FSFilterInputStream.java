package org.apache.hadoop.fs;

import com.alibaba.jfs.JfsStreamCache;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;

/**
 * An input stream that stands in front of the input stream of a file in another file system
 * (fsIn). The caller sets conf, namenode (the URI of that file system) and src (the file's
 * qualified path: background work opens it by itself) and then calls init; where init returns
 * false the caller keeps its own stream. Once initialised, closing this stream closes fsIn.
 *
 * Background work of all such streams runs on two shared task engines: writes to the cache, and
 * work on whole streams (closing them). Each runs at most as many tasks at once as the first init
 * asked for and refuses more.
 */
public abstract class FSFilterInputStream extends FSInputStream implements ByteBufferReadable,
    CanSetDropBehind, CanSetReadahead, HasEnhancedByteBufferAccess, HasFileDescriptor {

  private static ExecutorService writeTaskEngine;
  private static ExecutorService streamTaskEngine;

  protected FSInputStream fsIn;
  public Configuration conf;
  public URI namenode;
  public String src;

  public boolean init(
      FSInputStream in,
      FileStatus status,
      int streamTaskMaxSize,
      int writeTaskMaxSize,
      AtomicInteger inputCounter, JfsStreamCache streamCache) throws IOException {
    this.fsIn = in;
    synchronized (FSFilterInputStream.class) {
      if (writeTaskEngine == null) {
        writeTaskEngine = newEngine("write-task", writeTaskMaxSize);
        streamTaskEngine = newEngine("stream-task", streamTaskMaxSize);
      }
    }
    return true;
  }

  private static ExecutorService newEngine(String name, int maxSize) {
    AtomicInteger threads = new AtomicInteger();
    int size = Math.max(1, maxSize);
    ThreadPoolExecutor engine = new ThreadPoolExecutor(size, size, 60, TimeUnit.SECONDS,
        new SynchronousQueue<>(), r -> {
          Thread t = new Thread(r, name + "-" + threads.incrementAndGet());
          t.setDaemon(true);
          return t;
        });
    engine.allowCoreThreadTimeOut(true);
    return engine;
  }

  protected ExecutorService getWriteTaskEngine() {
    return writeTaskEngine;
  }

  protected ExecutorService getStreamTaskEngine() {
    return streamTaskEngine;
  }

  public abstract boolean isOpen();

  @Override
  public void close() throws IOException {
    if (fsIn != null) {
      fsIn.close();
    }
  }
}
