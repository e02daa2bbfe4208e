package com.aliyun.emr.fs.proxy;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.WritableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JindoCacheUtils {
  private static final Logger LOG = LoggerFactory.getLogger(JindoCacheUtils.class);

  /**
   * Whether reads of the file go through the cache: only a file read through a stream, and only
   * where the cache is read (jindo.fs.cache.enable.oss.read) or written
   * (jindo.fs.cache.enable.oss.write) at all.
   */
  public static boolean needReadCache(Configuration conf, String ns, String src,
      FSInputStream in, FileStatus status) {
    if (in == null || status == null || !status.isFile()
        || !(conf.getBoolean("jindo.fs.cache.enable.oss.read", true)
            || conf.getBoolean("jindo.fs.cache.enable.oss.write", true))) {
      LOG.debug("Not caching {} of {}: {}", src, ns, status);
      return false;
    }
    return true;
  }

  public static void closeQuietly(Closeable... closeables) {
    IOUtils.cleanupWithLogger(LOG, closeables);
  }

  /**
   * The file status the stream cache keeps a file's cached copy for: path, length, modification
   * time and etag (null where there is none). A copy made for another status is out of date.
   */
  public static ByteBuffer toFsBuffer(FileStatus status, String etag) {
    DataOutputBuffer out = new DataOutputBuffer();
    try {
      WritableUtils.writeString(out, status.getPath().toString());
      out.writeLong(status.getLen());
      out.writeLong(status.getModificationTime());
      WritableUtils.writeString(out, etag);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return ByteBuffer.wrap(out.getData(), 0, out.getLength());
  }
}
