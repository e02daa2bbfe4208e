/*
 * Stand-in for the native storage SDK's string list (the hosts of a block). Built with
 * StringList.create(List<String>); getRootAsStringList reads what getByteBuffer() holds.
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class StringList implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<String> strings;
  private transient ByteBuffer buffer;

  public static StringList create(List<String> strings) {
    StringList l = new StringList();
    l.strings = new ArrayList<>(strings);
    l.buffer = Wire.encode(l);
    return l;
  }

  public static StringList getRootAsStringList(ByteBuffer buffer) {
    StringList l = Wire.decode(buffer, StringList.class);
    l.buffer = buffer;
    return l;
  }

  public int stringsLength() {
    return strings.size();
  }

  public String strings(int j) {
    return strings.get(j);
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
