/*
 * Stand-in for the native storage SDK's list reply: the statuses of a listing or a progress check.
 * Built with FileletStatusList.create(List<FileletStatus>); getByteBuffer() holds it written into
 * a buffer.
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FileletStatusList implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<FileletStatus> files;
  private transient ByteBuffer buffer;

  public static FileletStatusList create(List<FileletStatus> files) {
    FileletStatusList l = new FileletStatusList();
    l.files = new ArrayList<>(files);
    l.buffer = Wire.encode(l);
    return l;
  }

  public int filesLength() {
    return files.size();
  }

  public FileletStatus files(int i) {
    return files.get(i);
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
