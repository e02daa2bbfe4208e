/*
 * Stand-in helper for the native storage SDK's reply types (bigboot.protocol.type), which the SDK
 * hands over as buffers it wrote. The stand-in's reply types are plain serializable objects; this
 * writes one into a buffer and reads it back, so that getByteBuffer() and getRootAsX(ByteBuffer)
 * work as the callers use them.
 */
package bigboot.protocol.type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

final class Wire {

  private Wire() {
  }

  static ByteBuffer encode(Serializable value) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(value);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return ByteBuffer.wrap(bytes.toByteArray());
  }

  /** Reads what encode wrote, from the buffer's position on, leaving the buffer as it was. */
  static <T> T decode(ByteBuffer buffer, Class<T> type) {
    ByteBuffer src = buffer.duplicate();
    byte[] bytes = new byte[src.remaining()];
    src.get(bytes);
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
      return type.cast(in.readObject());
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalArgumentException("Not a " + type.getSimpleName() + " buffer", e);
    }
  }
}
