/*
 * Stand-in for the native storage SDK's list of extended attributes. Built with
 * FileletXattributeList.create(List<Xattribute>).
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FileletXattributeList implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<Xattribute> xattributes;
  private transient ByteBuffer buffer;

  public static FileletXattributeList create(List<Xattribute> xattributes) {
    FileletXattributeList l = new FileletXattributeList();
    l.xattributes = new ArrayList<>(xattributes);
    l.buffer = Wire.encode(l);
    return l;
  }

  public int xattributesLength() {
    return xattributes.size();
  }

  public Xattribute xattributes(int i) {
    return xattributes.get(i);
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
