/*
 * Maps the jfs scheme onto one JfsStore. initialize builds the store's context from the inherited
 * fields and a filelet system made for the current user, and each later hook hands its arguments
 * to that store. setPermission and setOwner are overridden whole: they first ask the path resolver
 * whether the path maps to another file system, and act there instead of on the store. store is
 * assigned only in initialize, so initialize must be called before any other method.
 */
package com.aliyun.emr.fs.jfs;

import bigboot.protocol.type.FileletStatus;

import com.alibaba.jfs.JfsFileletSystem;
import com.aliyun.emr.fs.common.AbstractJindoShimsFileSystem;
import com.aliyun.emr.fs.internal.JindoPathResolver;
import com.aliyun.emr.fs.internal.jfs.JfsStore;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;

/**
 * The file system of scheme jfs: jfs://&lt;namespace&gt;/path, every operation handed to a
 * JfsStore over the SDK's filelet system. Its settings are the fs.jfs.* keys.
 */
public class JfsFileSystem extends AbstractJindoShimsFileSystem {

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    // This runs first because the context below reads the inherited uri, workingDir, statistics
    // and logName fields.
    super.initialize(name, conf);
    JfsStore.Context context = new JfsStore.Context();
    context.uri = uri;
    context.workingDir = workingDir;
    context.statistics = statistics;
    context.logName = logName;
    // The filelet system gets the UserGroupInformation that is current when initialize runs, and
    // this one instance serves every later call.
    context.fileletSystem = new JfsFileletSystem(conf, UserGroupInformation.getCurrentUser());
    context.bucket = name.getAuthority();
    store = new JfsStore(this, conf, context);
  }

  @Override
  public String getScheme() {
    return "jfs";
  }

  @Override
  protected FSDataInputStream openCore(Path path, int bufferSize) throws IOException {
    return store.open(path, bufferSize);
  }

  @Override
  protected FSDataOutputStream createCore(Path path, FsPermission permission, boolean overwrite,
      int bufferSize, short replication, long blockSize, Progressable progress)
      throws IOException {
    // The store's create takes one more argument than this hook, and this class always passes null
    // for it.
    return store.create(path, permission, overwrite, bufferSize, replication, blockSize, progress,
        null);
  }

  @Override
  protected FileStatus getFileStatusCore(Path path) throws IOException {
    return store.getFileStatus(path);
  }

  /** Into an existing directory dst, src moves under its own name. */
  @Override
  protected boolean renameCore(Path src, Path dst) throws IOException {
    return store.rename(src, dst, true, false);
  }

  @Override
  protected boolean deleteCore(Path path, boolean recursive) throws IOException {
    // The store's third argument is fixed at false for every delete made through this class.
    return store.delete(path, recursive, false);
  }

  @Override
  protected FileStatus[] listStatusCore(Path path) throws IOException {
    // The inherited isCmd flag is passed through to the store unchanged, with false before it.
    return store.listStatus(path, false, isCmd);
  }

  @Override
  protected boolean mkdirsCore(Path path, FsPermission permission) throws IOException {
    return store.mkdirs(path, permission);
  }

  @Override
  protected BlockLocation[] getFileBlockLocationsCore(FileStatus file, long start, long len)
      throws IOException {
    return store.getFileBlockLocations(file, start, len);
  }

  @Override
  protected byte[] getXAttrCore(Path path, String name) throws IOException {
    return store.getXAttr(path, name);
  }

  @Override
  protected Map<String, byte[]> getXAttrsCore(Path path) throws IOException {
    return store.getXAttrs(path);
  }

  @Override
  protected Map<String, byte[]> getXAttrsCore(Path path, List<String> names) throws IOException {
    return store.getXAttrs(path, names);
  }

  @Override
  protected void setXAttrCore(Path path, String name, byte[] value) throws IOException {
    store.setXAttr(path, name, value);
  }

  @Override
  protected List<String> listXAttrsCore(Path path) throws IOException {
    return store.listXAttrs(path);
  }

  @Override
  protected void removeXAttrCore(Path path, String name) throws IOException {
    store.removeXAttr(path, name);
  }

  @Override
  protected void checkPermissionCore(Path path, FsAction mode) throws IOException {
    store.checkPermission(path, mode);
  }

  @Override
  protected ContentSummary getContentSummaryCore(Path path) throws IOException {
    return store.getContentSummaryCore(path);
  }

  @Override
  public void setPermission(Path path, FsPermission permission) throws IOException {
    // Unlike the Core hooks, this override resolves the path itself. A non-null JindoShimsPath
    // means the change is applied on its target file system at its target path, and the store is
    // never called.
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      jindoPath.getTargetFS().setPermission(jindoPath.getTargetPath(), permission);
      return;
    }
    // Only paths that the resolver does not map reach the store.
    store.setPermission(path, permission);
  }

  @Override
  public void setOwner(Path path, String username, String groupName) throws IOException {
    // The path is resolved the same way as in setPermission, with the user and group passed on
    // unchanged.
    JindoPathResolver.JindoShimsPath jindoPath = pathResolver.getJindoShimsPath(path);
    if (jindoPath != null) {
      jindoPath.getTargetFS().setOwner(jindoPath.getTargetPath(), username, groupName);
      return;
    }
    store.setOwner(path, username, groupName);
  }

  /** The namespace keeps the files; they are not a cache of another store. */
  @Override
  public Boolean isCacheMode() {
    return false;
  }

  @Override
  public Boolean isMagicCommitEnabled() {
    // The store answers this on each call, unlike isCacheMode, which is fixed.
    return store.isMagicCommitEnabled();
  }

  @Override
  protected void unCacheCore(Path path) throws IOException {
    store.uncache(path);
  }

  @Override
  protected void cacheCore(Path path, boolean shouldPin, boolean shouldLoadMemory, boolean sync,
      boolean smallfile) throws IOException {
    store.cache(path, shouldPin, shouldLoadMemory, sync, smallfile);
  }

  @Override
  protected void archiveCore(Path path, Byte policy) throws IOException {
    store.archive(path, policy);
  }

  @Override
  protected void unArchiveCore(Path path, Byte policy) throws IOException {
    store.unarchive(path, policy);
  }

  @Override
  protected FileletStatus[] checkProgressCore(Path path, boolean detailed) {
    // This hook declares no IOException, so it returns whatever the store's checkProgress gives.
    return store.checkProgress(path, detailed);
  }
}
