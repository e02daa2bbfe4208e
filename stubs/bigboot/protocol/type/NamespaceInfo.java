/*
 * Stand-in for the native storage SDK's namespace info reply. A caller builds one with
 * NamespaceInfo.create(mode); getByteBuffer() holds it written into a buffer. mode 3 is a
 * namespace that caches the files of other file systems.
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class NamespaceInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private byte mode;
  private transient ByteBuffer buffer;

  public static NamespaceInfo create(byte mode) {
    NamespaceInfo s = new NamespaceInfo();
    s.mode = mode;
    s.buffer = Wire.encode(s);
    return s;
  }

  public byte mode() {
    return mode;
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
