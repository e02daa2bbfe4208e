package com.aliyun.emr.fs.internal.jfs;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jfs.JfsFileletSystem;

import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Base of the input streams over a file opened by JfsFileletSystem.open.
 */
public abstract class JfsInputStream extends FSInputStream {

  /**
   * The file being read, the reader the open call bound to it, and how to read it.
   */
  public static class JfsReadContext {
    public Path path;
    public int bufferSize;
    public long fileSize;
    public String iNodeId;
    public long totalBuffers;
    public int timeoutInSecond;
    public JfsFileletSystem fileletSystem;
    public FileSystem.Statistics stats;
    public JbootBlockletReader blockletReader;
    public boolean readOssOnly;
  }
}
