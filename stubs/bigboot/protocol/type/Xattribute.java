/*
 * Stand-in for the native storage SDK's extended attribute reply. Built with
 * Xattribute.create(name, value).
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Name-value pair whose create also fills the buffer getByteBuffer returns.
 */
public class Xattribute implements Serializable {
  private static final long serialVersionUID = 1L;

  private String name;
  private String value;
  private transient ByteBuffer buffer;

  public static Xattribute create(String name, String value) {
    Xattribute x = new Xattribute();
    x.name = name;
    x.value = value;
    x.buffer = Wire.encode(x);
    return x;
  }

  public String name() {
    return name;
  }

  public String value() {
    return value;
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
