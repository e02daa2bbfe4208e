package com.aliyun.emr.fs.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JfsFileSystemTest {

  @TempDir
  java.nio.file.Path dir;

  Configuration conf;

  @BeforeEach
  void setUp() {
    conf = new Configuration();
    // The store's files go under ns in the temp directory, so each test starts with an empty
    // namespace.
    conf.set("fs.jfs.stub.dir", dir.resolve("ns").toString());
    // Without this, FileSystem.get would hand back a cached instance and ignore conf changes made
    // after the first call.
    conf.setBoolean("fs.jfs.impl.disable.cache", true);
  }

  AbstractJindoShimsFileSystem fs() throws IOException {
    return (AbstractJindoShimsFileSystem) FileSystem.get(URI.create("jfs://t1/"), conf);
  }

  static void write(FileSystem fs, String path, byte[] data) throws IOException {
    try (FSDataOutputStream out = fs.create(new Path(path))) {
      out.write(data);
    }
  }

  static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  void writesAndReadsBack() throws Exception {
    // Default file mode 0666 masked by 077 gives 0600, checked after the write.
    conf.set("fs.permissions.umask-mode", "077");
    FileSystem fs = fs();
    // 2.5 MiB filled with (i * 31) cut to a byte; as 31 is odd the pattern repeats only every 256
    // bytes, so a shifted read shows up.
    byte[] data = new byte[2 * 1024 * 1024 + 512 * 1024];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 31);
    }
    Path f = new Path("/w/a");
    write(fs, "/w/a", bytes("old"));
    // f already exists, so create without overwrite fails, and so does createNonRecursive without
    // OVERWRITE.
    assertThrows(IOException.class, () -> fs.create(f, false));
    assertThrows(IOException.class, () -> fs.createNonRecursive(f, null,
        EnumSet.of(CreateFlag.CREATE), 4096, (short) 1, 1024, null));
    try (FSDataOutputStream out = fs.createNonRecursive(f, null,
        EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE), 4096, (short) 1, 1024, null)) {
      out.write(data);
    }
    assertEquals(new FsPermission((short) 0600), fs.getFileStatus(f).getPermission());
    long cacheReads = AbstractJindoShimsFileSystem.cacheReadCount.get();
    try (FSDataInputStream in = fs.open(f)) {
      byte[] all = new byte[data.length];
      in.readFully(all);
      assertArrayEquals(data, all);
      // After readFully the stream is at the end, so read returns -1.
      assertEquals(-1, in.read());
      in.seek(1500000);
      // read returns 0 to 255 while the array holds signed bytes, hence the mask.
      assertEquals(data[1500000] & 0xff, in.read());
      byte[] part = new byte[10];
      // The positional read fetches bytes at 2000000 without moving the stream: the position stays
      // at 1500001, just past the byte read after the seek.
      assertEquals(10, in.read(2000000L, part, 0, 10));
      assertArrayEquals(Arrays.copyOfRange(data, 2000000, 2000010), part);
      assertEquals(1500001, in.getPos());
    }
    assertTrue(AbstractJindoShimsFileSystem.cacheReadCount.get() >= cacheReads + 4);
    assertTrue(AbstractJindoShimsFileSystem.getCacheAverage() >= 0);
    assertTrue(AbstractJindoShimsFileSystem.getOssPercent() < 100);
  }

  /** oss-only and a percent over 100 read the backing store; a negative percent never does. */
  @Test
  void readPathFollowsSettings() throws Exception {
    write(fs(), "/p", bytes("abc"));
    String[][] settings = {{"fs.jfs.read.oss-only", "true"}, {"fs.jfs.read.oss.percent", "150"},
        {"fs.jfs.read.oss.percent", "-5"}};
    for (String[] s : settings) {
      // Each setting is applied alone and removed at the end of its pass, and fs() builds a fresh
      // instance that reads it.
      conf.set(s[0], s[1]);
      long oss = AbstractJindoShimsFileSystem.ossReadCount.get();
      long cache = AbstractJindoShimsFileSystem.cacheReadCount.get();
      try (FSDataInputStream in = fs().open(new Path("/p"))) {
        assertEquals('a', in.read());
      }
      // Only the -5 case is expected on the cache path; the other two add one backing-store read
      // instead.
      boolean toOss = !s[1].equals("-5");
      assertEquals(oss + (toOss ? 1 : 0), AbstractJindoShimsFileSystem.ossReadCount.get());
      assertEquals(cache + (toOss ? 0 : 1), AbstractJindoShimsFileSystem.cacheReadCount.get());
      conf.unset(s[0]);
    }
  }

  @Test
  void writeBufferIsPowerOfTwo() throws Exception {
    // Requested size to expected field value: 3 MiB gives 2 MiB, 20 MiB gives 8 MiB, 1 KiB gives
    // 64 KiB and 4 MiB stays as it is.
    long[][] cases = {{3 << 20, 2 << 20}, {20 << 20, 8 << 20}, {1 << 10, 64 << 10},
        {4 << 20, 4 << 20}};
    for (long[] c : cases) {
      conf.setLong("fs.jfs.write.buffer.size", c[0]);
      Object store = fs().getStore();
      Field size = store.getClass().getDeclaredField("jbootWriterBufferSize");
      size.setAccessible(true);
      assertEquals((int) c[1], size.get(store));
    }
  }

  @Test
  void namespaceAndLocations() throws Exception {
    // A 4-byte block size splits the 10-byte file /d/f into blocks at 0, 4 and 8, the last one 2
    // bytes long.
    conf.setLong("fs.jfs.blocksize", 4);
    AbstractJindoShimsFileSystem fs = fs();
    assertTrue(fs.mkdirs(new Path("/d/e")));
    write(fs, "/d/f", bytes("0123456789"));
    // mkdirs on an existing file path throws instead of returning false.
    assertThrows(FileAlreadyExistsException.class, () -> fs.mkdirs(new Path("/d/f")));
    assertThrows(FileNotFoundException.class, () -> fs.getFileStatus(new Path("/nope")));
    FileStatus[] list = fs.listStatus(new Path("/d"));
    assertEquals(2, list.length);
    assertEquals("jfs://t1/d/e", list[0].getPath().toString());
    assertTrue(list[0].isDirectory() && list[1].isFile());

    BlockLocation[] blocks = fs.getFileBlockLocations(list[1], 0, 10);
    assertEquals(3, blocks.length);
    assertEquals(8, blocks[2].getOffset());
    assertEquals(2, blocks[2].getLength());

    // The filter keeps only f, and its status carries the same three block locations.
    RemoteIterator<LocatedFileStatus> it =
        fs.listLocatedStatus(new Path("/d"), p -> p.getName().equals("f"));
    LocatedFileStatus located = it.next();
    assertFalse(it.hasNext());
    assertEquals(3, located.getBlockLocations().length);

    conf.setBoolean("fs.jfs.block.location.enable", false);
    conf.setBoolean("fs.jfs.list-located.enable", false);
    // With both switches off, block locations come back as one entry for the whole file and
    // listing goes through the generic code.
    AbstractJindoShimsFileSystem off = fs();
    assertEquals(1, off.getFileBlockLocations(list[1], 0, 10).length);
    it = off.listLocatedStatus(new Path("/d"), p -> true);
    // Skips e, so the next entry is the file f.
    it.next();
    // The generic listing puts a file on Hadoop's default port, the store on its own.
    assertTrue(it.next().getBlockLocations()[0].getNames()[0].endsWith(":9866"));
    assertTrue(located.getBlockLocations()[0].getNames()[0].endsWith(":6101"));
  }

  @Test
  void renamesAndDeletes() throws Exception {
    FileSystem fs = fs();
    fs.mkdirs(new Path("/r/b"));
    write(fs, "/r/a/f", bytes("x"));
    // Renaming a directory onto an existing directory moves it inside, giving /r/b/a/f.
    assertTrue(fs.rename(new Path("/r/a"), new Path("/r/b")));
    assertTrue(fs.exists(new Path("/r/b/a/f")));
    assertFalse(fs.exists(new Path("/r/a")));
    // Renaming to itself succeeds; moving a directory into its own subtree and renaming a missing
    // path both return false.
    assertTrue(fs.rename(new Path("/r/b/a/f"), new Path("/r/b/a/f")));
    assertFalse(fs.rename(new Path("/r/b"), new Path("/r/b/a/x")));
    assertFalse(fs.rename(new Path("/r/none"), new Path("/r/z")));
    assertTrue(fs.rename(new Path("/r/b/a/f"), new Path("/r/g")));
    assertEquals(1, fs.getFileStatus(new Path("/r/g")).getLen());

    // A non-empty directory is refused without recursion, and deleting a path that no longer
    // exists returns false.
    assertThrows(IOException.class, () -> fs.delete(new Path("/r/b"), false));
    assertTrue(fs.delete(new Path("/r/b"), true));
    assertTrue(fs.delete(new Path("/r/g"), false));
    assertFalse(fs.delete(new Path("/r/g"), false));
    assertEquals(0, fs.listStatus(new Path("/r")).length);
  }

  @Test
  void extendedAttributes() throws Exception {
    FileSystem fs = fs();
    Path f = new Path("/x");
    write(fs, "/x", bytes(""));
    fs.setXAttr(f, "user.a", bytes("1"));
    fs.setXAttr(f, "user.b", bytes("2"));
    assertArrayEquals(bytes("2"), fs.getXAttr(f, "user.b"));
    assertEquals(2, fs.getXAttrs(f).size());
    // A name asked for but missing, here user.c, is left out of the map rather than failing the
    // call.
    assertEquals(Collections.singleton("user.a"),
        fs.getXAttrs(f, Arrays.asList("user.a", "user.c")).keySet());
    fs.removeXAttr(f, "user.a");
    assertEquals(Collections.singletonList("user.b"), fs.listXAttrs(f));
    assertThrows(IOException.class, () -> fs.getXAttr(f, "user.a"));
  }

  @Test
  void summaryChecksumsAndPermissions() throws Exception {
    FileSystem fs = fs();
    write(fs, "/c/x", bytes("abc"));
    write(fs, "/c/y", bytes("abc"));
    write(fs, "/c/z", bytes("abd"));
    ContentSummary summary = fs.getContentSummary(new Path("/c"));
    // Three files of 3 bytes make 9; the directory count covers /c itself.
    assertEquals(9, summary.getLength());
    assertEquals(3, summary.getFileCount());
    assertEquals(1, summary.getDirectoryCount());

    for (String mode : new String[] {"MD5MD5CRC", "COMPOSITE_CRC", "BOGUS"}) {
      conf.set("fs.jfs.checksum.combine.mode", mode);
      FileSystem m = fs();
      // COMPOSITE_CRC picks the composite CRC, while MD5MD5CRC and an unknown value such as BOGUS
      // both give the MD5-of-CRC algorithm.
      assertEquals(mode.equals("COMPOSITE_CRC") ? "COMPOSITE-CRC32C" : "MD5-of-0MD5-of-512CRC32C",
          m.getFileChecksum(new Path("/c/x")).getAlgorithmName());
      // In each mode equal content gives equal checksums and a one-byte difference gives different
      // ones.
      assertEquals(m.getFileChecksum(new Path("/c/x")), m.getFileChecksum(new Path("/c/y")));
      assertNotEquals(m.getFileChecksum(new Path("/c/x")), m.getFileChecksum(new Path("/c/z")));
    }

    Path x = new Path("/c/x");
    fs.setPermission(x, new FsPermission((short) 0400));
    fs.access(x, FsAction.READ);
    // Mode 0400 grants the owner read and nothing else.
    assertThrows(AccessControlException.class, () -> fs.access(x, FsAction.WRITE));
    fs.setOwner(x, "someone", "grp");
    FileStatus st = fs.getFileStatus(x);
    assertEquals("someone", st.getOwner());
    assertEquals("grp", st.getGroup());
    assertEquals(new FsPermission((short) 0400), st.getPermission());
    // The calling user, no longer the owner, is denied even read, while the mode itself stays
    // 0400.
    assertThrows(AccessControlException.class, () -> fs.access(x, FsAction.READ));
    assertThrows(IOException.class, () -> fs.append(x));
  }

  @Test
  void cacheAndArchiveState() throws Exception {
    AbstractJindoShimsFileSystem fs = fs();
    write(fs, "/k/a", bytes("a"));
    write(fs, "/k/b", bytes("b"));
    Path a = new Path("/k/a");
    fs.cache(new Path("/k"), true, false, true, false);
    // A recursive progress check on /k returns three entries: the directory and its two files.
    assertEquals(3, fs.checkProgress(new Path("/k"), true).length);
    assertEquals(10, fs.checkProgress(new Path("/k/b"), false)[0].inodeAsInodeStatus().state());
    fs.unCache(a);
    // unCache moves a's state from 10 to 1 while b keeps 10, so it acts on the given path only.
    assertEquals(1, fs.checkProgress(a, false)[0].inodeAsInodeStatus().state());
    assertEquals(10, fs.checkProgress(new Path("/k/b"), false)[0].inodeAsInodeStatus().state());
    // archive sets the storage policy to the given byte, and unArchive returns it to 0.
    fs.archive(a, (byte) 2);
    assertEquals(2, fs.checkProgress(a, false)[0].inodeAsInodeStatus().storagePolicy());
    fs.unArchive(a, (byte) 2);
    assertEquals(0, fs.checkProgress(a, false)[0].inodeAsInodeStatus().storagePolicy());
    // A missing path yields null, not an exception.
    assertNull(fs.checkProgress(new Path("/k/none"), false));
  }

  @Test
  void mountedPathsGoToTheTarget() throws Exception {
    java.nio.file.Path local = Files.createDirectories(dir.resolve("local"));
    conf.set("fs.jfs.mount.t1", "/mnt=" + local.toUri() + ",/jm=jfs://t2/x");
    FileSystem fs = fs();
    write(fs, "/mnt/sub/m", bytes("mm"));
    write(fs, "/jm/c", bytes("mm"));
    FileSystem t2 = FileSystem.get(URI.create("jfs://t2/"), conf);
    // The same checksum as t2's /x/c shows the write under /jm landed there.
    assertEquals(t2.getFileChecksum(new Path("/x/c")), fs.getFileChecksum(new Path("/jm/c")));
    fs.setPermission(new Path("/jm/c"), new FsPermission((short) 0600));
    fs.setOwner(new Path("/jm/c"), "u2", "g2");
    // Permission and owner changes made through the mount reach the file on t2; 0600 prints as
    // rw-------.
    assertEquals("rw------- u2 g2", t2.getFileStatus(new Path("/x/c")).getPermission() + " "
        + t2.getFileStatus(new Path("/x/c")).getOwner() + " " + t2.getFileStatus(new Path("/x/c")).getGroup());
    // The write under /mnt lands in the local directory with the prefix removed.
    assertArrayEquals(bytes("mm"), Files.readAllBytes(local.resolve("sub/m")));
    FileStatus[] list = fs.listStatus(new Path("jfs://t1/mnt/sub"));
    // Listings under a mount report paths in t1's namespace, not the target's.
    assertEquals("jfs://t1/mnt/sub/m", list[0].getPath().toString());
    assertEquals(2, fs.getFileStatus(new Path("/mnt/sub/m")).getLen());
    // The prefix-stripped path does not appear in t1's own namespace.
    assertFalse(fs.exists(new Path("/sub/m")));
    write(fs, "/own", bytes("o"));
    // Renaming from t1's own namespace into a mount is refused, while a rename inside one mount
    // succeeds and moves the local file.
    assertThrows(UnsupportedOperationException.class,
        () -> fs.rename(new Path("/own"), new Path("/mnt/own")));
    assertTrue(fs.rename(new Path("/mnt/sub/m"), new Path("/mnt/n")));
    assertTrue(Files.exists(local.resolve("n")));
    List<String> names = new ArrayList<>();
    for (FileStatus s : fs.listStatus(new Path("/mnt"))) {
      names.add(s.getPath().getName());
    }
    Collections.sort(names);
    assertEquals(Arrays.asList("n", "sub"), names);
  }
}
