package com.aliyun.emr.fs.internal;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Mount paths: maps path prefixes of one file system (by its authority) to folders of other file
 * systems. The setting fs.jfs.mount.&lt;authority&gt; lists them as
 * "&lt;prefix&gt;=&lt;target URI&gt;[,...]", e.g. "/local=file:///tmp/local"; the longest prefix
 * that a path equals or lies under wins.
 */
public class JindoPathResolver {

  public static final String MOUNT_KEY_PREFIX = "fs.jfs.mount.";

  private final Configuration conf;
  private final String authority;
  private final Map<String, Path> mounts = new TreeMap<>();

  public JindoPathResolver(Configuration conf, String authority) {
    this.conf = conf;
    this.authority = authority;
    for (String mount : conf.getTrimmedStrings(MOUNT_KEY_PREFIX + authority)) {
      int eq = mount.indexOf('=');
      if (eq <= 0) {
        throw new IllegalArgumentException("Bad mount " + mount + " in "
            + MOUNT_KEY_PREFIX + authority + ": not <prefix>=<target URI>");
      }
      String prefix = new Path(mount.substring(0, eq).trim()).toUri().getPath();
      mounts.put(prefix, new Path(mount.substring(eq + 1).trim()));
    }
  }

  /** Where the path is mounted, or null where it is not (or is relative). */
  public JindoShimsPath getJindoShimsPath(Path path) {
    URI uri = path.toUri();
    if (mounts.isEmpty() || !path.isUriPathAbsolute()
        || (uri.getAuthority() != null && !uri.getAuthority().equals(authority))) {
      return null;
    }
    String p = uri.getPath();
    String best = null;
    for (String prefix : mounts.keySet()) {
      if ((p.equals(prefix) || p.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"))
          && (best == null || prefix.length() > best.length())) {
        best = prefix;
      }
    }
    if (best == null) {
      return null;
    }
    String rest = p.substring(best.length());
    Path target = mounts.get(best);
    Path targetPath = rest.isEmpty() || rest.equals("/") ? target
        : new Path(target, rest.startsWith("/") ? rest.substring(1) : rest);
    return new JindoShimsPath(best, target, targetPath);
  }

  /**
   * A mounted path: the file system it is mounted on and its path there.
   */
  public class JindoShimsPath {
    private final String prefix;
    private final Path target;
    private final Path targetPath;

    JindoShimsPath(String prefix, Path target, Path targetPath) {
      this.prefix = prefix;
      this.target = target;
      this.targetPath = targetPath;
    }

    public FileSystem getTargetFS() throws IOException {
      return targetPath.getFileSystem(conf);
    }

    public Path getTargetPath() {
      return targetPath;
    }

    /** A path of the target file system under this mount, as the source file system names it. */
    public Path rewriteToSrcPath(Path path, URI srcUri) {
      String base = target.toUri().getPath();
      String p = path.toUri().getPath();
      String rest = p.startsWith(base) ? p.substring(base.length()) : p;
      String src = prefix.endsWith("/") || rest.isEmpty() || rest.startsWith("/")
          ? prefix + rest : prefix + "/" + rest;
      return new Path(srcUri.getScheme(), srcUri.getAuthority(), src.replace("//", "/"));
    }
  }
}
