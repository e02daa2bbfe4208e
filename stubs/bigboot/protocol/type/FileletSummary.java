/*
 * Stand-in for the native storage SDK's content summary reply. Built with
 * FileletSummary.create(fileLength, fileCount, directoryCount).
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class FileletSummary implements Serializable {
  private static final long serialVersionUID = 1L;

  private long fileLength;
  private long fileCount;
  private long directoryCount;
  private transient ByteBuffer buffer;

  public static FileletSummary create(long fileLength, long fileCount, long directoryCount) {
    FileletSummary s = new FileletSummary();
    s.fileLength = fileLength;
    s.fileCount = fileCount;
    s.directoryCount = directoryCount;
    s.buffer = Wire.encode(s);
    return s;
  }

  public long fileLength() {
    return fileLength;
  }

  public long fileCount() {
    return fileCount;
  }

  public long directoryCount() {
    return directoryCount;
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
