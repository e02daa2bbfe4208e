/*
 * Tests JindoInputStream on local files, with a Hadoop Configuration and a JfsStreamCache kept in
 * a temporary directory for each test. Every test opens streams through open(), which fills in the
 * stream's conf, namenode URI and src and then passes the wrapped FSInputStream to init.
 * CountingHook is configured by class rather than passed as an object, so its counts go through
 * static fields; the tests read each doBeforeRead call as one read from the source. rewrite()
 * changes a file's bytes but keeps its length and modification time. The tests can then tell
 * cached bytes from source bytes by their content and by SOURCE_READS.
 */
package com.aliyun.emr.fs.proxy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.jfs.JfsStreamCache;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.MD5MD5CRC32CastagnoliFileChecksum;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.ReadOption;
import org.apache.hadoop.io.ElasticByteBufferPool;
import org.apache.hadoop.io.MD5Hash;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JindoInputStreamTest {
  /**
   * Reset in setUp, while HOOKS_CLOSED is reset only by the test that checks it.
   */
  static final AtomicInteger SOURCE_READS = new AtomicInteger();
  static final AtomicInteger HOOKS_CLOSED = new AtomicInteger();

  public static class CountingHook implements JindoStreamHook {
    @Override
    public void doBeforeRead(FileContext context, int size) {
      SOURCE_READS.incrementAndGet();
    }

    @Override
    public void close() {
      HOOKS_CLOSED.incrementAndGet();
    }
  }

  /** The local file system, giving the MD5 of a file's bytes as its checksum. */
  public static class Md5FileSystem extends LocalFileSystem {
    @Override
    public FileChecksum getFileChecksum(Path f) throws IOException {
      // The whole file is read on every call, so the checksum changes whenever the bytes change,
      // even when rewrite() has kept the length and mtime.
      byte[] bytes = Files.readAllBytes(pathToFile(f).toPath());
      // In Hadoop's MD5MD5CRC32 checksum the 512 and 0 are bytesPerCRC and crcPerBlock; only the
      // MD5 digest of all the bytes varies between files.
      return new MD5MD5CRC32CastagnoliFileChecksum(512, 0, MD5Hash.digest(bytes));
    }
  }

  @TempDir
  File dir;
  Configuration conf = new Configuration();
  AtomicInteger counter = new AtomicInteger();
  JfsStreamCache cache;

  @BeforeEach
  void setUp() {
    // @TempDir gives each test method a new directory, so no test sees another test's cached
    // blocks.
    cache = new JfsStreamCache(new File(dir, "cache").getPath());
    // Many expected numbers come from this 4096-byte buffer, for example a single read(ByteBuffer)
    // returning 4096 into a 6000-byte buffer.
    conf.setLong("fs.proxy.cache.buffer.size", 4096);
    conf.setClass("fs.proxy.cache.hook.impl", CountingHook.class, JindoStreamHook.class);
    SOURCE_READS.set(0);
  }

  /** Wraps the file's stream as a caller does; null where the caller keeps its own stream. */
  JindoInputStream open(File file) throws IOException {
    Path path = new Path(file.toURI());
    FileSystem fs = path.getFileSystem(conf);
    JindoInputStream in = new JindoInputStream();
    in.conf = conf;
    in.namenode = fs.getUri();
    in.src = path.toString();
    // getWrappedStream strips the FSDataInputStream wrapper so that init gets the underlying
    // FSInputStream.
    FSInputStream fsIn = (FSInputStream) fs.open(path).getWrappedStream();
    // counter is shared by every stream of a test. The ten-streams test shows it rising on open
    // and falling once on close.
    return in.init(fsIn, fs.getFileStatus(path), 2, 4, counter, cache) ? in : null;
  }

  byte[] readAll(File file) throws IOException {
    // Used only with files that open() caches, since a null stream would fail at readAllBytes.
    try (JindoInputStream in = open(file)) {
      return in.readAllBytes();
    }
  }

  static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    // A fixed seed makes bytes(n, seed) repeatable, so a test can rebuild a file's expected
    // content without keeping it.
    new Random(seed).nextBytes(b);
    return b;
  }

  File write(String name, byte[] data) throws IOException {
    File f = new File(dir, name);
    Files.write(f.toPath(), data);
    return f;
  }

  /** Changes the file's bytes but not its length or modification time. */
  static void rewrite(File f, int seed) throws IOException {
    long mtime = f.lastModified();
    Files.write(f.toPath(), bytes((int) f.length(), seed));
    // Restoring mtime leaves the length and time equal, so only a hash check can notice the
    // change.
    f.setLastModified(mtime);
  }

  @Test
  void initKeepsTheCallersStreamWhereNotCachedAndRefusesUnknownBackends() throws Exception {
    File f = write("a", bytes(5000, 1));
    // The file is 5000 bytes, below the 5001 minimum, so it is not cached. At 5000 it passes,
    // which shows the bound is inclusive.
    conf.setLong("fs.proxy.cache.files.min.size", 5001);
    assertNull(open(f));
    conf.setLong("fs.proxy.cache.files.min.size", 5000);
    conf.setBoolean("jindo.fs.cache.enable.oss.read", false);
    conf.setBoolean("jindo.fs.cache.enable.oss.write", false);
    // With both oss.read and oss.write off, the stream is not used either.
    assertNull(open(f));
    conf.setBoolean("jindo.fs.cache.enable.oss.write", true);
    conf.set("fs.proxy.cache.backend", "other");
    assertThrows(IllegalArgumentException.class, () -> open(f));
  }

  @Test
  void sequentialReadsSeeksAndBufferReads() throws Exception {
    byte[] data = bytes(5 * 4096, 1);
    try (JindoInputStream in = open(write("a", data))) {
      assertArrayEquals(data, in.readAllBytes());
      assertEquals(-1, in.read());
      in.seek(5000);
      assertEquals(data[5000] & 0xff, in.read());
      // After the byte at 5000 the position is 5001, so 20480 - 5001 = 15479 bytes remain.
      assertEquals(data.length - 5001, in.available());
      assertEquals(100, in.skip(100));
      // skip is clamped to what is left: 20480 - 5101 = 15379 bytes, which ends at EOF.
      assertEquals(data.length - 5101, in.skip(1 << 20));
      assertEquals(data.length, in.getPos());
      assertEquals(-1, in.read());

      in.seek(0);
      ByteBuffer heap = ByteBuffer.allocate(6000);
      assertEquals(4096, in.read(heap));
      ByteBuffer direct = ByteBuffer.allocateDirect(100);
      assertEquals(100, in.read(direct));
      assertEquals(ByteBuffer.wrap(data, 0, 4096), heap.flip());
      assertEquals(ByteBuffer.wrap(data, 4096, 100), direct.flip());
      ByteBuffer pooled =
          in.read(new ElasticByteBufferPool(), 50, EnumSet.noneOf(ReadOption.class));
      assertEquals(ByteBuffer.wrap(data, 4196, 50), pooled);
      in.releaseBuffer(pooled);
      ByteBuffer foreign = ByteBuffer.allocate(50);
      // A buffer that the stream did not hand out is refused on release.
      assertThrows(IllegalArgumentException.class, () -> in.releaseBuffer(foreign));
    }
  }

  @Test
  void positionalReads() throws Exception {
    byte[] data = bytes(5 * 4096 - 100, 1);
    File f = write("a", data);
    byte[] b = new byte[10000];
    try (JindoInputStream in = open(f)) {
      assertEquals(data[0] & 0xff, in.read());
      in.readFully(4000, b);
      assertArrayEquals(Arrays.copyOfRange(data, 4000, 14000), b);
      // A read of 20 bytes starting 10 bytes before the end cannot be filled.
      assertThrows(EOFException.class, () -> in.readFully(data.length - 10, new byte[20]));
      // a positional read leaves the stream where it was
      assertEquals(1, in.getPos());
      assertEquals(data[1] & 0xff, in.read());
      assertThrows(EOFException.class, () -> in.readFully(data.length + 10, new byte[5]));
    }
    // served from the cache now, a positional read stops at the end of its buffer
    SOURCE_READS.set(0);
    try (JindoInputStream in = open(f)) {
      // 4096 - 4000 = 96 bytes: the read stops at the end of the first 4096-byte buffer.
      assertEquals(96, in.read(4000, b, 0, 500));
      in.readFully(6000, b);
      assertArrayEquals(Arrays.copyOfRange(data, 6000, 16000), b);
    }
    // The first stream cached whole buffers. Its reads around 4000..14000 covered buffers 0..3
    // (bytes 0..16383), so 6000..16000 needs no source read.
    assertEquals(0, SOURCE_READS.get());
  }

  @Test
  void secondStreamReadsFromTheCacheWhatTheFirstCached() throws Exception {
    conf.setLong("fs.proxy.cache.buffer.size", 1 << 16);
    byte[] a = bytes(5 << 16, 1);
    File fa = write("a", a);
    assertArrayEquals(a, readAll(fa));
    // One source read for each of the five 64 KiB buffers.
    assertEquals(5, SOURCE_READS.getAndSet(0));
    rewrite(fa, 2);
    // the bytes cached by the first stream, not the source's
    assertArrayEquals(a, readAll(fa));
    assertEquals(0, SOURCE_READS.get());
    conf.setBoolean("jindo.fs.cache.enable.oss.read", false);
    // With oss.read off, the stream reads the rewritten bytes from the source again.
    assertArrayEquals(bytes(a.length, 2), readAll(fa));
    assertEquals(5, SOURCE_READS.getAndSet(0));

    // a file of two cache blocks, the second one cached by a positional read
    conf.setBoolean("jindo.fs.cache.enable.oss.read", true);
    byte[] b = bytes(JindoInputStream.CACHE_BLOCK_SIZE + (8 << 16), 3);
    File fb = write("b", b);
    try (JindoInputStream in = open(fb)) {
      in.read(JindoInputStream.CACHE_BLOCK_SIZE + 10, new byte[100], 0, 100);
    }
    conf.setBoolean("jindo.fs.cache.enable.oss.write", false);
    conf.setInt("fs.proxy.cache.input.max.oss-fail-count", 1000);
    assertArrayEquals(b, readAll(fb));
    // 136 - 128 = 8, the number of 64 KiB buffers in the second block. Here that block comes from
    // the cache, which the positional read filled.
    assertEquals(128, SOURCE_READS.getAndSet(0));
    conf.setInt("fs.proxy.cache.input.max.oss-fail-count", 2);
    assertArrayEquals(b, readAll(fb));
    // With the fail count at 2, all 136 buffers come from the source, the second block included.
    assertEquals(136, SOURCE_READS.get());
  }

  @Test
  void tenStreamsWriteTheCacheAndClosingGivesTheSlotBack() throws Exception {
    File fa = write("a", bytes(3 * 4096, 1));
    File fb = write("b", bytes(3 * 4096, 2));
    File fc = write("c", bytes(3 * 4096, 3));
    List<JindoInputStream> ten = new ArrayList<>();
    for (int i = 0; i < 10; i++) {
      ten.add(open(fa));
    }
    readAll(fb);
    // readAll(fb) opened and closed a stream without changing the count left by the ten open
    // streams of fa.
    assertEquals(10, counter.get());
    ten.get(0).close();
    ten.get(0).close();
    // Closing twice gives the slot back only once.
    assertEquals(9, counter.get());
    assertThrows(IOException.class, () -> ten.get(0).read());
    readAll(fc);
    SOURCE_READS.set(0);
    readAll(fb);
    // fb was not cached while all ten slots were taken, so its three buffers are read from the
    // source again.
    assertEquals(3, SOURCE_READS.getAndSet(0));
    readAll(fc);
    // fc was read after a slot was freed, so it was cached.
    assertEquals(0, SOURCE_READS.get());
    for (JindoInputStream in : ten) {
      in.close();
    }
    // Closing ten[0] a third time leaves the count unchanged. The nine other streams bring it to
    // zero.
    assertEquals(0, counter.get());
  }

  @Test
  void hookIsClosedWithTheStreamAndFileHashFindsChangedBytes() throws Exception {
    conf.setClass("fs.file.impl", Md5FileSystem.class, FileSystem.class);
    // Without this, Hadoop's FileSystem cache could return a plain LocalFileSystem and ignore
    // fs.file.impl.
    conf.setBoolean("fs.file.impl.disable.cache", true);
    byte[] a = bytes(3 * 4096, 1);
    File f = write("a", a);
    HOOKS_CLOSED.set(0);
    readAll(f);
    // One hook per stream, closed when the stream closes.
    assertEquals(1, HOOKS_CLOSED.get());
    rewrite(f, 2);
    assertArrayEquals(a, readAll(f));
    conf.setBoolean("fs.proxy.cache.check-file-hash", true);
    // With the hash check on, the cached bytes that differ from the source are replaced by the
    // source's.
    assertArrayEquals(bytes(a.length, 2), readAll(f));
    rewrite(f, 3);
    assertArrayEquals(bytes(a.length, 3), readAll(f));
    SOURCE_READS.set(0);
    assertArrayEquals(bytes(a.length, 3), readAll(f));
    // The bytes read after the hash check were cached, so a further read makes no source reads.
    assertEquals(0, SOURCE_READS.get());
  }
}
