/*
 * Stand-in for the native storage SDK's filelet system, whose namespace servers can't be had here.
 * It keeps each namespace (one per URI authority) in a local folder, so that separate processes
 * see the same files: <dir>/<authority>/namespace holds every inode (type, size, permission,
 * owner, times, extended attributes, cache and storage-policy state), <dir>/<authority>/data/<id>
 * the bytes of each file. The folder <dir> is the setting fs.jfs.stub.dir (default
 * <java.io.tmpdir>/jfs-stub); listings give block locations per fs.jfs.blocksize bytes. Every
 * call takes the namespace's lock (waiting at most its timeout), reads the namespace, does its
 * work and writes the namespace back.
 *
 * Paths are URIs (scheme://authority/path). Where the SDK keeps a file in a cache or in a backing
 * store, this stand-in has one copy: ossOnly reads and cached reads give the same bytes, and
 * cache, uncache, archive and unarchive change only the state that statuses report.
 */
package com.alibaba.jfs;

import bigboot.protocol.type.BlockInfo;
import bigboot.protocol.type.BlockInfoList;
import bigboot.protocol.type.CltFileChecksumReply;
import bigboot.protocol.type.FileletStatus;
import bigboot.protocol.type.FileletStatusList;
import bigboot.protocol.type.FileletSummary;
import bigboot.protocol.type.FileletXattributeList;
import bigboot.protocol.type.InodeStatus;
import bigboot.protocol.type.StoragePolicy;
import bigboot.protocol.type.StringList;
import bigboot.protocol.type.Xattribute;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32C;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;

public class JfsFileletSystem {

  /** The setting that names the folder holding the namespaces. */
  public static final String DIR_KEY = "fs.jfs.stub.dir";

  // InodeStatus.state() values.
  private static final byte UNCACHED = 1;
  private static final byte CACHED = 10;
  private static final int BYTES_PER_CRC = 512;
  // Hadoop's DataChecksum.Type.CRC32C id.
  private static final byte CRC32C_TYPE = 2;

  private static final Map<String, Object> MONITORS = new ConcurrentHashMap<>();

  private final String ugi;
  private final List<String> groups;
  private final Path root;
  private final long blockSize;

  public JfsFileletSystem(Configuration conf, UserGroupInformation user) {
    this.ugi = user.getShortUserName();
    this.groups = Arrays.asList(user.getGroupNames());
    this.root = Paths.get(conf.get(DIR_KEY,
        Paths.get(System.getProperty("java.io.tmpdir"), "jfs-stub").toString()));
    this.blockSize = conf.getLong("fs.jfs.blocksize", 128L * 1024 * 1024);
  }

  public String getUgi() {
    return ugi;
  }

  /**
   * Creates the file or, where the status is a directory's, the directory and its missing parents
   * (an existing directory is kept). A file gets the writer bound to it: what the writer writes is
   * the file's content once it is closed. Returns the inode id.
   */
  public String create(String path, boolean overwrite, ByteBuffer statusBuffer,
      JbootBlockletWriter writer, int timeoutInSecond) throws IOException {
    InodeStatus status = InodeStatus.getRootAsInodeStatus(statusBuffer);
    return call(path, timeoutInSecond, true, (ns, key) -> {
      if (status.isDirectory()) {
        return ns.mkdirs(key, status, status.permission()).fileId;
      }
      Inode old = ns.inodes.get(key);
      if (old != null && (old.dir || !overwrite)) {
        throw new FileAlreadyExistsException(path, null, old.dir ? "is a directory" : "exists");
      }
      // Parents get the file's permission with x where it has r (0644 gives 0755).
      short perm = status.permission();
      ns.mkdirs(parent(key), status, (short) (perm | ((perm & 0444) >> 2)));
      Inode n = ns.newInode(status, false);
      n.replication = status.replication();
      n.blockSize = status.blockSize();
      ns.inodes.put(key, n);
      Files.write(ns.data(n.fileId), new byte[0]);
      if (old != null) {
        Files.deleteIfExists(ns.data(old.fileId));
      }
      if (writer != null) {
        writer.attach(new FileSink(path, ns.data(n.fileId), n.fileId, timeoutInSecond));
      }
      return n.fileId;
    });
  }

  /**
   * Deletes the path and, when recursive, what is under it. With ignoreHidden a directory whose
   * only entries are hidden (names starting with '.' or '_') counts as empty. The root stays.
   */
  public boolean delete(String path, boolean recursive, boolean ignoreHidden, int timeoutInSecond)
      throws IOException {
    return call(path, timeoutInSecond, true, (ns, key) -> {
      Inode n = ns.inodes.get(key);
      if (n == null || key.equals("/")) {
        return false;
      }
      NavigableMap<String, Inode> below = ns.below(key);
      if (!recursive && below.keySet().stream()
          .anyMatch(k -> !ignoreHidden || !isHidden(k.substring(key.length() + 1)))) {
        throw new IOException("Directory " + path + " is not empty");
      }
      for (Inode d : below.values()) {
        ns.dropData(d);
      }
      below.clear();
      ns.dropData(ns.inodes.remove(key));
      return true;
    });
  }

  /** The path's status; its inode id is empty where there is no such path. */
  public FileletStatus getFileStatus(String path, int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      Inode n = ns.inodes.get(key);
      if (n == null) {
        return FileletStatus.create(InodeStatus.create("", ns.uri(key), false, 0, (short) 0, "", "",
            0, 0, (short) 0, 0, (byte) 0, (byte) 0), null);
      }
      return ns.status(key, n, false);
    });
  }

  public FileletSummary getContentSummary(String path, int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      Inode n = ns.get(key);
      long length = n.dir ? 0 : n.size;
      long files = n.dir ? 0 : 1;
      long dirs = n.dir ? 1 : 0;
      for (Inode d : ns.below(key).values()) {
        length += d.dir ? 0 : d.size;
        files += d.dir ? 0 : 1;
        dirs += d.dir ? 1 : 0;
      }
      return FileletSummary.create(length, files, dirs);
    });
  }

  /**
   * The checksums of a file as HDFS makes them: a CRC32C of each 512-byte chunk, the MD5 of each
   * block's CRCs, the MD5 of those MD5s; and the CRC32C of the whole file. Both are given whatever
   * the algorithm (0 for the MD5, 1 for the composite CRC).
   */
  public CltFileChecksumReply getFileChecksum(String path, byte algorithm, long blockSize,
      int timeoutInSecond) throws IOException {
    Path data = call(path, timeoutInSecond, false, (ns, key) -> {
      Inode n = ns.get(key);
      if (n.dir) {
        throw new FileNotFoundException(path + " is not a file");
      }
      return ns.data(n.fileId);
    });
    MessageDigest fileMd5 = md5();
    MessageDigest blockMd5 = md5();
    CRC32C whole = new CRC32C();
    long size = 0;
    try (InputStream in = new BufferedInputStream(Files.newInputStream(data))) {
      byte[] chunk = new byte[BYTES_PER_CRC];
      int n;
      while ((n = in.readNBytes(chunk, 0, BYTES_PER_CRC)) > 0) {
        CRC32C crc = new CRC32C();
        crc.update(chunk, 0, n);
        whole.update(chunk, 0, n);
        blockMd5.update(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        size += n;
        if (size % blockSize == 0) {
          fileMd5.update(blockMd5.digest());
        }
      }
    }
    if (size % blockSize != 0) {
      fileMd5.update(blockMd5.digest());
    }
    return CltFileChecksumReply.create(fileMd5.digest(), BYTES_PER_CRC, size,
        (int) whole.getValue(), CRC32C_TYPE);
  }

  /**
   * The statuses of a directory's entries (all below it when recursive), or of the file itself;
   * with withLocation each file's status carries its block locations, one per fs.jfs.blocksize
   * bytes. isCmd and reCacheLocation
   * change nothing here: the listing is always sorted by path, and no locations are cached.
   */
  public FileletStatusList list(String path, boolean recursive, boolean withLocation,
      boolean isCmd, boolean reCacheLocation, int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      Inode n = ns.get(key);
      List<FileletStatus> result = new ArrayList<>();
      if (!n.dir) {
        result.add(ns.status(key, n, withLocation));
      }
      for (Map.Entry<String, Inode> e : ns.below(key).entrySet()) {
        if (recursive || e.getKey().indexOf('/', key.length() + 1) < 0) {
          result.add(ns.status(e.getKey(), e.getValue(), withLocation));
        }
      }
      return FileletStatusList.create(result);
    });
  }

  /**
   * Binds the reader to the file's bytes and returns its status. dataVerify changes nothing here:
   * the bytes are read from a local file as they are.
   */
  public FileletStatus open(String path, JbootBlockletReader reader, boolean ossOnly,
      boolean dataVerify, int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      Inode n = ns.get(key);
      if (n.dir) {
        throw new FileNotFoundException(path + " is a directory");
      }
      Path data = ns.data(n.fileId);
      reader.attach((pos, len, dst, oss) -> {
        ByteBuffer view = dst.duplicate();
        view.limit(dst.position() + len);
        try (FileChannel ch = FileChannel.open(data)) {
          while (view.hasRemaining()) {
            if (ch.read(view, pos + view.position() - dst.position()) < 0) {
              throw new EOFException("Read past the end of " + path);
            }
          }
        }
        dst.position(view.position());
      });
      return ns.status(key, n, false);
    });
  }

  /**
   * Moves src and what is under it to dst; with appendName an existing directory dst takes src
   * under src's name. ignoreHidden changes nothing here: all of src moves.
   */
  public boolean rename(String src, String dst, boolean appendName, boolean ignoreHidden,
      int timeoutInSecond) throws IOException {
    URI dstUri = parse(dst);
    return call(src, timeoutInSecond, true, (ns, key) -> {
      if (!String.valueOf(ns.authority).equals(String.valueOf(dstUri.getAuthority()))) {
        throw new IOException("Cannot rename " + src + " to another namespace: " + dst);
      }
      Inode n = ns.get(key);
      String target = key(dstUri);
      Inode existing = ns.inodes.get(target);
      if (existing != null && existing.dir && appendName) {
        target = child(target, key.substring(key.lastIndexOf('/') + 1));
        existing = ns.inodes.get(target);
      }
      if (target.equals(key)) {
        return true;
      }
      if (key.equals("/") || target.startsWith(key + "/")) {
        throw new IOException("Cannot rename " + src + " into itself: " + dst);
      }
      if (existing != null) {
        throw new FileAlreadyExistsException(ns.uri(target));
      }
      Inode parent = ns.get(parent(target));
      if (!parent.dir) {
        throw new NotDirectoryException(ns.uri(parent(target)));
      }
      NavigableMap<String, Inode> below = ns.below(key);
      Map<String, Inode> moved = new TreeMap<>();
      for (Map.Entry<String, Inode> e : below.entrySet()) {
        moved.put(target + e.getKey().substring(key.length()), e.getValue());
      }
      below.clear();
      ns.inodes.remove(key);
      ns.inodes.put(target, n);
      ns.inodes.putAll(moved);
      return true;
    });
  }

  /** One block per blockSize bytes of the file that [start, start + len) touches. */
  public BlockInfoList getFileBlockLocations(String path, long start, long len, long blockSize,
      int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      Inode n = ns.get(key);
      return blocks(n.dir ? 0 : n.size, start, len, blockSize);
    });
  }

  public Xattribute getXattr(String path, String name, int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      String value = ns.get(key).xattrs.get(name);
      if (value == null) {
        throw new IOException("No attribute " + name + " on " + path);
      }
      return Xattribute.create(name, value);
    });
  }

  public FileletXattributeList listXattrs(String path, int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      List<Xattribute> list = new ArrayList<>();
      ns.get(key).xattrs.forEach((k, v) -> list.add(Xattribute.create(k, v)));
      return FileletXattributeList.create(list);
    });
  }

  public boolean setXattr(String path, String name, String value, int timeoutInSecond)
      throws IOException {
    return call(path, timeoutInSecond, true, (ns, key) -> {
      ns.get(key).xattrs.put(name, value);
      return true;
    });
  }

  /** Removes the attribute from the path (and, when recursive, from what is under it). */
  public boolean removeXattr(String path, String name, boolean recursive, int timeoutInSecond)
      throws IOException {
    return call(path, timeoutInSecond, true, (ns, key) -> {
      if (ns.get(key).xattrs.remove(name) == null && !recursive) {
        throw new IOException("No attribute " + name + " on " + path);
      }
      if (recursive) {
        ns.below(key).values().forEach(d -> d.xattrs.remove(name));
      }
      return true;
    });
  }

  /**
   * Checks that this process's user may do access (FsAction bits: 4 read, 2 write, 1 execute) on
   * the path and, with checkParent, parentAccess on its parent; throws AccessControlException if
   * not.
   */
  public boolean checkPermission(String path, boolean checkParent, short parentAccess,
      short access, int timeoutInSecond) throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      ns.check(key, access);
      if (checkParent && !key.equals("/")) {
        ns.check(parent(key), parentAccess);
      }
      return true;
    });
  }

  /**
   * Sets the permission; with a non-zero delta only the bits in delta change (to those of
   * permission). When recursive, so for what is under the path too.
   */
  public boolean setPermission(String path, short permission, short delta, boolean recursive,
      int timeoutInSecond) throws IOException {
    return each(path, recursive, timeoutInSecond, n ->
        n.perm = delta == 0 ? permission : (short) ((n.perm & ~delta) | (permission & delta)));
  }

  /** Sets owner and group; a null one is left as it is. */
  public boolean setOwner(String path, String user, String group, boolean recursive,
      int timeoutInSecond) throws IOException {
    return each(path, recursive, timeoutInSecond, n -> {
      n.owner = user != null ? user : n.owner;
      n.group = group != null ? group : n.group;
    });
  }

  /** Puts the files at or under the path in the cache (pinned, in memory, as asked). */
  public void cache(String path, boolean shouldPin, boolean shouldLoadMemory, boolean sync,
      boolean smallfile, long timeoutInSecond) throws IOException {
    each(path, true, timeoutInSecond, n -> {
      n.state = n.dir ? n.state : CACHED;
      n.pinned = !n.dir && shouldPin;
      n.memory = !n.dir && shouldLoadMemory;
    });
  }

  public void uncache(String path, long timeoutInSecond) throws IOException {
    each(path, true, timeoutInSecond, n -> {
      n.state = n.dir ? n.state : UNCACHED;
      n.pinned = false;
      n.memory = false;
    });
  }

  /** Moves the files at or under the path to the storage policy. */
  public void archive(String path, byte policy, long timeoutInSecond) throws IOException {
    if (StoragePolicy.name(policy) == null) {
      throw new IOException("Unknown storage policy " + policy);
    }
    each(path, true, timeoutInSecond, n -> n.policy = n.dir ? n.policy : policy);
  }

  /** Brings the files at or under the path that are in the storage policy back to STANDARD. */
  public void unarchive(String path, byte policy, long timeoutInSecond) throws IOException {
    each(path, true, timeoutInSecond,
        n -> n.policy = n.policy == policy ? StoragePolicy.STANDARD : n.policy);
  }

  /** The status of the path and, when detailed, of everything under it. */
  public FileletStatusList checkProgress(String path, boolean detailed, long timeoutInSecond)
      throws IOException {
    return call(path, timeoutInSecond, false, (ns, key) -> {
      List<FileletStatus> result = new ArrayList<>();
      result.add(ns.status(key, ns.get(key), false));
      if (detailed) {
        for (Map.Entry<String, Inode> e : ns.below(key).entrySet()) {
          result.add(ns.status(e.getKey(), e.getValue(), false));
        }
      }
      return FileletStatusList.create(result);
    });
  }

  private static BlockInfoList blocks(long size, long start, long len, long blockSize) {
    List<BlockInfo> blocks = new ArrayList<>();
    ByteBuffer hosts = StringList.create(Collections.singletonList("localhost")).getByteBuffer();
    for (long b = Math.max(0, start) / blockSize * blockSize; b < Math.min(size, start + len);
        b += blockSize) {
      blocks.add(BlockInfo.create(b, hosts));
    }
    return BlockInfoList.create(blocks);
  }

  private static boolean isHidden(String name) {
    return name.startsWith(".") || name.startsWith("_");
  }

  private static MessageDigest md5() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static URI parse(String path) throws IOException {
    try {
      return new URI(path);
    } catch (URISyntaxException e) {
      throw new IOException("Bad path " + path, e);
    }
  }

  /** The absolute path of a URI, without a trailing slash ("/" for the root). */
  private static String key(URI uri) {
    String key = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
    while (key.length() > 1 && key.endsWith("/")) {
      key = key.substring(0, key.length() - 1);
    }
    return key;
  }

  private static String parent(String key) {
    int i = key.lastIndexOf('/');
    return i <= 0 ? "/" : key.substring(0, i);
  }

  private static String child(String key, String name) {
    return key.equals("/") ? "/" + name : key + "/" + name;
  }

  private interface Op<T> {
    T run(Namespace ns, String key) throws IOException;
  }

  private interface Change {
    void apply(Inode n);
  }

  private boolean each(String path, boolean recursive, long timeoutInSecond, Change change)
      throws IOException {
    return call(path, timeoutInSecond, true, (ns, key) -> {
      change.apply(ns.get(key));
      if (recursive) {
        ns.below(key).values().forEach(change::apply);
      }
      return true;
    });
  }

  /** Runs op on the path's namespace under its lock, and writes the namespace back if write. */
  private <T> T call(String path, long timeoutInSecond, boolean write, Op<T> op)
      throws IOException {
    URI uri = parse(path);
    String folder = uri.getAuthority() == null ? "_"
        : uri.getAuthority().replaceAll("[^A-Za-z0-9._-]", "_");
    Path dir = root.resolve(folder);
    Files.createDirectories(dir.resolve("data"));
    synchronized (MONITORS.computeIfAbsent(dir.toString(), k -> new Object())) {
      try (FileChannel ch = FileChannel.open(dir.resolve("lock"), StandardOpenOption.CREATE,
          StandardOpenOption.WRITE)) {
        long deadline = System.currentTimeMillis() + timeoutInSecond * 1000;
        FileLock lock;
        while ((lock = ch.tryLock()) == null) {
          if (System.currentTimeMillis() > deadline) {
            throw new IOException("Timed out waiting for the namespace lock of " + path);
          }
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for the namespace lock of " + path);
          }
        }
        try {
          Namespace ns = new Namespace(uri.getScheme(), uri.getAuthority(), dir);
          T result = op.run(ns, key(uri));
          if (write) {
            ns.save();
          }
          return result;
        } finally {
          lock.release();
        }
      }
    }
  }

  /** One file or directory. */
  private static class Inode implements Serializable {
    private static final long serialVersionUID = 1L;
    String fileId;
    boolean dir;
    long size;
    short perm;
    String owner;
    String group;
    long mtime;
    long atime;
    short replication;
    long blockSize;
    byte state;
    byte policy;
    boolean pinned;
    boolean memory;
    Map<String, String> xattrs = new TreeMap<>();
  }

  private final class Namespace {
    final String scheme;
    final String authority;
    final Path dir;
    final TreeMap<String, Inode> inodes;

    @SuppressWarnings("unchecked")
    Namespace(String scheme, String authority, Path dir) throws IOException {
      this.scheme = scheme;
      this.authority = authority;
      this.dir = dir;
      Path file = dir.resolve("namespace");
      if (Files.exists(file)) {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
          inodes = (TreeMap<String, Inode>) in.readObject();
        } catch (ClassNotFoundException e) {
          throw new IOException("Bad namespace file " + file, e);
        }
      } else {
        inodes = new TreeMap<>();
        inodes.put("/", newInode(InodeStatus.create("", "", true, 0, (short) 0755, "", "",
            0, 0, (short) 0, 0, (byte) 0, (byte) 0), true));
      }
    }

    void save() throws IOException {
      Path tmp = dir.resolve("namespace." + UUID.randomUUID());
      try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(tmp))) {
        out.writeObject(inodes);
      }
      Files.move(tmp, dir.resolve("namespace"), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    }

    Path data(String fileId) {
      return dir.resolve("data").resolve(fileId);
    }

    void dropData(Inode n) throws IOException {
      if (!n.dir) {
        Files.deleteIfExists(data(n.fileId));
      }
    }

    String uri(String key) {
      try {
        return new URI(scheme, authority, key, null, null).toString();
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(e);
      }
    }

    Inode get(String key) throws FileNotFoundException {
      Inode n = inodes.get(key);
      if (n == null) {
        throw new FileNotFoundException(uri(key) + " does not exist");
      }
      return n;
    }

    /** Everything under the directory key (a view: changes go to the namespace). */
    NavigableMap<String, Inode> below(String key) {
      String prefix = key.equals("/") ? "/" : key + "/";
      return inodes.subMap(prefix, !key.equals("/"), key.equals("/") ? "0" : key + "0", false);
    }

    Inode newInode(InodeStatus status, boolean dir) {
      Inode n = new Inode();
      n.fileId = UUID.randomUUID().toString();
      n.dir = dir;
      n.perm = status.permission();
      n.owner = status.owner() == null || status.owner().isEmpty() ? ugi : status.owner();
      n.group = status.group() == null || status.group().isEmpty()
          ? (groups.isEmpty() ? ugi : groups.get(0)) : status.group();
      n.mtime = System.currentTimeMillis();
      n.atime = n.mtime;
      return n;
    }

    /** Makes the directory key and its missing parents; a file on the way is refused. */
    Inode mkdirs(String key, InodeStatus status, short perm) throws IOException {
      Inode n = inodes.get("/");
      String at = "/";
      for (String name : key.substring(1).split("/")) {
        if (name.isEmpty()) {
          continue;
        }
        at = child(at, name);
        n = inodes.get(at);
        if (n == null) {
          n = newInode(status, true);
          n.perm = perm;
          inodes.put(at, n);
        } else if (!n.dir) {
          throw new FileAlreadyExistsException(uri(at), null, "is a file");
        }
      }
      return n;
    }

    void check(String key, short access) throws IOException {
      Inode n = get(key);
      int shift = ugi.equals(n.owner) ? 6 : groups.contains(n.group) ? 3 : 0;
      if ((((n.perm >> shift) & 7) & access) != access) {
        throw new AccessControlException("Permission denied: user=" + ugi + ", access="
            + access + ", path=" + uri(key) + ", owner=" + n.owner + ", group=" + n.group
            + ", permission=" + Integer.toOctalString(n.perm));
      }
    }

    FileletStatus status(String key, Inode n, boolean withLocation) {
      InodeStatus inode = InodeStatus.create(n.fileId, uri(key), n.dir, n.size, n.perm, n.owner,
          n.group, n.mtime, n.atime, n.replication, n.blockSize, n.state, n.policy);
      ByteBuffer locations = null;
      if (withLocation && !n.dir) {
        locations = blocks(n.size, 0, n.size, blockSize).getByteBuffer();
      }
      return FileletStatus.create(inode, locations);
    }
  }

  /** Where a writer's bytes go: a part file that becomes the file's data when it is closed. */
  private final class FileSink implements JbootBlockletWriter.Sink {
    private final String path;
    private final Path data;
    private final Path part;
    private final String fileId;
    private final int timeoutInSecond;
    private FileChannel channel;

    FileSink(String path, Path data, String fileId, int timeoutInSecond) {
      this.path = path;
      this.timeoutInSecond = timeoutInSecond;
      this.data = data;
      this.part = data.resolveSibling(fileId + ".part");
      this.fileId = fileId;
    }

    @Override
    public void write(long pos, ByteBuffer src) throws IOException {
      if (channel == null) {
        channel = FileChannel.open(part, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING);
      }
      while (src.hasRemaining()) {
        pos += channel.write(src, pos);
      }
    }

    @Override
    public void close() throws IOException {
      if (channel != null) {
        channel.force(false);
        channel.close();
      }
      call(path, timeoutInSecond, true, (ns, key) -> {
        for (Inode n : ns.inodes.values()) {
          if (fileId.equals(n.fileId)) {
            if (channel != null) {
              Files.move(part, data, StandardCopyOption.REPLACE_EXISTING,
                  StandardCopyOption.ATOMIC_MOVE);
            }
            n.size = Files.size(data);
            n.mtime = System.currentTimeMillis();
            return null;
          }
        }
        // The file was deleted or overwritten while it was written.
        Files.deleteIfExists(part);
        return null;
      });
    }
  }
}
