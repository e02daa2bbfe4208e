/*
 * Stand-in for the native storage SDK's filelet status reply: an inode status and, where the call
 * asked for them, the block locations of the file (a BlockInfoList buffer). A caller builds one
 * with FileletStatus.create(InodeStatus, ByteBuffer locations), locations null where there are
 * none; getByteBuffer() holds it written into a buffer.
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class FileletStatus implements Serializable {
  private static final long serialVersionUID = 1L;

  private InodeStatus inode;
  private byte[] locations;
  private transient ByteBuffer buffer;

  public static FileletStatus create(InodeStatus inode, ByteBuffer locations) {
    FileletStatus s = new FileletStatus();
    s.inode = inode;
    if (locations != null) {
      ByteBuffer src = locations.duplicate();
      s.locations = new byte[src.remaining()];
      src.get(s.locations);
    }
    s.buffer = Wire.encode(s);
    return s;
  }

  public InodeStatus inodeAsInodeStatus() {
    return inode;
  }

  /** The locations buffer, or null where the reply carries none. */
  public ByteBuffer locationsAsByteBuffer() {
    return locations == null ? null : ByteBuffer.wrap(locations).asReadOnlyBuffer();
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
