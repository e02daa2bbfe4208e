package com.aliyun.emr.fs.common;

import java.io.IOException;
import java.util.function.Function;

import org.apache.hadoop.fs.RemoteIterator;

/**
 * A RemoteIterator that hands out each element of another one as the function makes it.
 */
public class WrappedRemoteIterator<T> implements RemoteIterator<T> {

  private final RemoteIterator<T> iterator;
  private final Function<T, T> function;

  public WrappedRemoteIterator(RemoteIterator<T> iterator, Function<T, T> function) {
    this.iterator = iterator;
    this.function = function;
  }

  @Override
  public boolean hasNext() throws IOException {
    return iterator.hasNext();
  }

  @Override
  public T next() throws IOException {
    return function.apply(iterator.next());
  }
}
