/*
 * Stand-in for the native storage SDK's block list reply. Built with
 * BlockInfoList.create(List<BlockInfo>); getRootAsBlockInfoList reads what getByteBuffer() holds.
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BlockInfoList implements Serializable {
  private static final long serialVersionUID = 1L;

  private List<BlockInfo> blocks;
  private transient ByteBuffer buffer;

  public static BlockInfoList create(List<BlockInfo> blocks) {
    BlockInfoList l = new BlockInfoList();
    l.blocks = new ArrayList<>(blocks);
    l.buffer = Wire.encode(l);
    return l;
  }

  public static BlockInfoList getRootAsBlockInfoList(ByteBuffer buffer) {
    BlockInfoList l = Wire.decode(buffer, BlockInfoList.class);
    l.buffer = buffer;
    return l;
  }

  public int blocksLength() {
    return blocks.size();
  }

  public BlockInfo blocks(int i) {
    return blocks.get(i);
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
