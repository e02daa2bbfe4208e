/*
 * Stand-in for the native storage SDK's inode status (one file or directory of a namespace), as
 * read from a FileletStatus. A caller builds one with InodeStatus.create(fileId, path, directory,
 * fileSize, permission, owner, group, modificationTime, accessTime, replication, blockSize, state,
 * storagePolicy); getByteBuffer() writes it into a buffer that getRootAsInodeStatus reads back.
 *
 * fileId is empty when there is no such inode. path is the inode's full URI
 * (scheme://authority/path). state is the cache state: 0 never cached, 1 not in the cache
 * (uncached), 10 in the cache. storagePolicy is a StoragePolicy value.
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class InodeStatus implements Serializable {
  private static final long serialVersionUID = 1L;

  private String fileId;
  private String path;
  private boolean directory;
  private long fileSize;
  private short permission;
  private String owner;
  private String group;
  private long modificationTime;
  private long accessTime;
  private short replication;
  private long blockSize;
  private byte state;
  private byte storagePolicy;

  public static InodeStatus create(String fileId, String path, boolean directory, long fileSize,
      short permission, String owner, String group, long modificationTime, long accessTime,
      short replication, long blockSize, byte state, byte storagePolicy) {
    InodeStatus s = new InodeStatus();
    s.fileId = fileId;
    s.path = path;
    s.directory = directory;
    s.fileSize = fileSize;
    s.permission = permission;
    s.owner = owner;
    s.group = group;
    s.modificationTime = modificationTime;
    s.accessTime = accessTime;
    s.replication = replication;
    s.blockSize = blockSize;
    s.state = state;
    s.storagePolicy = storagePolicy;
    return s;
  }

  public static InodeStatus getRootAsInodeStatus(ByteBuffer buffer) {
    return Wire.decode(buffer, InodeStatus.class);
  }

  public ByteBuffer getByteBuffer() {
    return Wire.encode(this);
  }

  public String fileId() {
    return fileId;
  }

  public String path() {
    return path;
  }

  public boolean isDirectory() {
    return directory;
  }

  public long fileSize() {
    return fileSize;
  }

  public short permission() {
    return permission;
  }

  public String owner() {
    return owner;
  }

  public String group() {
    return group;
  }

  public long modificationTime() {
    return modificationTime;
  }

  public long accessTime() {
    return accessTime;
  }

  public short replication() {
    return replication;
  }

  public long blockSize() {
    return blockSize;
  }

  public byte state() {
    return state;
  }

  public byte storagePolicy() {
    return storagePolicy;
  }
}
