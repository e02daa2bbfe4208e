package com.aliyun.emr.fs.common;

import java.net.URI;

import org.apache.hadoop.fs.Path;

/**
 * Path helpers shared by the file system and its store.
 */
public final class Utils {

  private Utils() {
  }

  /** The path made absolute against the working directory and given the file system's URI. */
  public static Path qualifyPath(Path path, URI uri, Path workingDir) {
    return path.makeQualified(uri, workingDir);
  }

  /** The path as the SDK names it: its full URI, e.g. "jfs://ns/a/b", "jfs://ns/" for the root. */
  public static String pathToJindoPath(Path path) {
    return path.toUri().toString();
  }

  /** The path without its leading slash: "a/b" for "/a/b", "" for the root. */
  public static String pathToKey(Path path) {
    String key = path.toUri().getPath();
    return key.startsWith("/") ? key.substring(1) : key;
  }

  public static String maybeAddTrailingSlash(String key) {
    return key.isEmpty() || key.endsWith("/") ? key : key + "/";
  }
}
