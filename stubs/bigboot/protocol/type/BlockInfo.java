/*
 * Stand-in for the native storage SDK's block info: where a block of a file starts and the hosts
 * holding it (a StringList buffer). Built with BlockInfo.create(long start, ByteBuffer locations).
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class BlockInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  private long start;
  private byte[] locations;

  public static BlockInfo create(long start, ByteBuffer locations) {
    BlockInfo b = new BlockInfo();
    b.start = start;
    ByteBuffer src = locations.duplicate();
    b.locations = new byte[src.remaining()];
    src.get(b.locations);
    return b;
  }

  public long start() {
    return start;
  }

  public ByteBuffer locationsAsByteBuffer() {
    return ByteBuffer.wrap(locations).asReadOnlyBuffer();
  }
}
