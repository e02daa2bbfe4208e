/*
 * Stand-in for the native storage SDK's stream cache, whose cache servers can't be had here. It
 * keeps the cached copy of each file in a local folder it is given, so that later streams and
 * later processes on the same file see it: the cache URI jsc://<ns>/<key> is the folder
 * <folder>/<ns>/<key>, holding "status" (the file status the copy is of, as the caller gave it),
 * "data" (the cached bytes at their offsets in the file) and "ranges" (the cached ranges of the
 * file, one "start end" a line). A copy made for another status of the file is out of date and is
 * dropped when a reader is opened. Every namespace is served as a cache namespace (mode 3), and
 * ossOnly reads read the cached copy like others.
 */
package com.alibaba.jfs;

import bigboot.protocol.type.FileletStatus;
import bigboot.protocol.type.InodeStatus;
import bigboot.protocol.type.NamespaceInfo;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.WritableUtils;

public class JfsStreamCache {

  // InodeStatus.state() values.
  private static final byte NEVER_CACHED = 0;
  private static final byte UNCACHED = 1;
  private static final byte CACHED = 10;

  private final Path root;

  public JfsStreamCache(String folder) {
    this.root = Paths.get(folder);
  }

  public String getUgi() {
    return System.getProperty("user.name");
  }

  public NamespaceInfo getNamespaceInfo(String ns) {
    return NamespaceInfo.create((byte) 3);
  }

  /**
   * Opens the cached copy of the file with status fsStatus (path, length, modification time and
   * etag, as the caller wrote them) and binds the reader to it: a read of a range not all cached
   * fails. The reply's state: 0 nothing was ever cached of the file, 1 an out-of-date copy was
   * just dropped, 10 some of the file is cached.
   */
  public FileletStatus createStreamCacheReader(String uri, ByteBuffer fsStatus,
      JbootBlockletReader reader) throws IOException {
    Path dir = folderOf(uri);
    byte[] status = new byte[fsStatus.remaining()];
    fsStatus.duplicate().get(status);
    byte state;
    synchronized (JfsStreamCache.class) {
      Path statusFile = dir.resolve("status");
      if (Files.exists(statusFile) && Arrays.equals(Files.readAllBytes(statusFile), status)) {
        state = readRanges(dir).isEmpty() ? NEVER_CACHED : CACHED;
      } else {
        state = Files.exists(statusFile) ? UNCACHED : NEVER_CACHED;
        Files.createDirectories(dir);
        drop(dir);
        Files.write(statusFile, status);
      }
    }
    reader.attach((pos, len, dst, ossOnly) -> read(dir, pos, len, dst));

    DataInputBuffer in = new DataInputBuffer();
    in.reset(status, status.length);
    WritableUtils.readString(in);
    long length = in.readLong();
    long mtime = in.readLong();
    return FileletStatus.create(InodeStatus.create(uri, uri, false, length, (short) 0644,
        getUgi(), getUgi(), mtime, mtime, (short) 1, 0L, state, (byte) 0), null);
  }

  /**
   * Binds the writer to the cached copy of the file whose reader was opened last (overwrite drops
   * what is cached of it first). What the writer writes is cached once it is closed, unless the
   * copy was dropped as out of date meanwhile.
   */
  public void createStreamCacheWriter(String uri, ByteBuffer fileletStatus, boolean overwrite,
      JbootBlockletWriter writer) throws IOException {
    Path dir = folderOf(uri);
    byte[] status;
    synchronized (JfsStreamCache.class) {
      status = Files.readAllBytes(dir.resolve("status"));
      if (overwrite) {
        drop(dir);
      }
    }
    List<long[]> written = new ArrayList<>();
    writer.attach(new JbootBlockletWriter.Sink() {
      @Override
      public void write(long pos, ByteBuffer src) throws IOException {
        long end = pos + src.remaining();
        try (FileChannel data = FileChannel.open(dir.resolve("data"),
            StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
          for (long at = pos; src.hasRemaining(); ) {
            at += data.write(src, at);
          }
        }
        written.add(new long[] {pos, end});
      }

      @Override
      public void close() throws IOException {
        synchronized (JfsStreamCache.class) {
          Path statusFile = dir.resolve("status");
          if (!Files.exists(statusFile)
              || !Arrays.equals(Files.readAllBytes(statusFile), status)) {
            return;
          }
          List<long[]> ranges = readRanges(dir);
          ranges.addAll(written);
          ranges.sort((a, b) -> Long.compare(a[0], b[0]));
          StringBuilder text = new StringBuilder();
          long[] last = null;
          for (long[] r : ranges) {
            if (last != null && r[0] <= last[1]) {
              last[1] = Math.max(last[1], r[1]);
              continue;
            }
            if (last != null) {
              text.append(last[0]).append(' ').append(last[1]).append('\n');
            }
            last = r.clone();
          }
          if (last != null) {
            text.append(last[0]).append(' ').append(last[1]).append('\n');
          }
          Path tmp = dir.resolve("ranges.tmp");
          Files.write(tmp, text.toString().getBytes(StandardCharsets.UTF_8));
          Files.move(tmp, dir.resolve("ranges"), StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE);
        }
      }
    });
  }

  private Path folderOf(String uri) {
    return root.resolve(uri.substring(uri.indexOf("://") + 3));
  }

  private static void drop(Path dir) throws IOException {
    Files.deleteIfExists(dir.resolve("ranges"));
    Files.deleteIfExists(dir.resolve("data"));
  }

  private static List<long[]> readRanges(Path dir) throws IOException {
    List<long[]> ranges = new ArrayList<>();
    Path file = dir.resolve("ranges");
    if (Files.exists(file)) {
      for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
        String[] r = line.split(" ");
        ranges.add(new long[] {Long.parseLong(r[0]), Long.parseLong(r[1])});
      }
    }
    return ranges;
  }

  /** Reads len bytes at pos into dst from its position on, where pos starts a cached range. */
  private static void read(Path dir, long pos, int len, ByteBuffer dst) throws IOException {
    boolean cached = false;
    synchronized (JfsStreamCache.class) {
      for (long[] r : readRanges(dir)) {
        cached |= r[0] <= pos && pos < r[1] && pos + len <= r[1];
      }
    }
    if (!cached) {
      throw new IOException("Not cached: " + len + " bytes at " + pos + " of " + dir);
    }
    ByteBuffer part = dst.duplicate();
    part.limit(part.position() + len);
    try (FileChannel data = FileChannel.open(dir.resolve("data"), StandardOpenOption.READ)) {
      while (part.hasRemaining()) {
        if (data.read(part, pos + part.position() - dst.position()) < 0) {
          throw new IOException("Cached data of " + dir + " ends before " + (pos + len));
        }
      }
    }
    dst.position(dst.position() + len);
  }
}
