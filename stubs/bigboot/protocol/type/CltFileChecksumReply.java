/*
 * Stand-in for the native storage SDK's file checksum reply: the MD5 of the blocks' MD5s of the
 * chunk CRCs, and the CRC of the whole file (a composite CRC), with the chunk size, the CRC type
 * (Hadoop's DataChecksum type id) and the file size. Built with CltFileChecksumReply.create(...).
 */
package bigboot.protocol.type;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class CltFileChecksumReply implements Serializable {
  private static final long serialVersionUID = 1L;

  private byte[] md5Crc;
  private int bytesPerCrc;
  private long fileSize;
  private int compositeCrc;
  private byte crcType;
  private transient ByteBuffer buffer;

  public static CltFileChecksumReply create(byte[] md5Crc, int bytesPerCrc, long fileSize,
      int compositeCrc, byte crcType) {
    CltFileChecksumReply r = new CltFileChecksumReply();
    r.md5Crc = md5Crc.clone();
    r.bytesPerCrc = bytesPerCrc;
    r.fileSize = fileSize;
    r.compositeCrc = compositeCrc;
    r.crcType = crcType;
    r.buffer = Wire.encode(r);
    return r;
  }

  public ByteBuffer md5CrcAsByteBuffer() {
    return ByteBuffer.wrap(md5Crc).asReadOnlyBuffer();
  }

  public int bytesPerCrc() {
    return bytesPerCrc;
  }

  public long fileSize() {
    return fileSize;
  }

  public int compositeCrc() {
    return compositeCrc;
  }

  public byte crcType() {
    return crcType;
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }
}
