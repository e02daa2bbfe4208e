/*
 * Stand-in for the native storage SDK's storage policy values: the storage class a file's data is
 * kept in. archive moves a file to a colder one, unarchive brings it back to STANDARD.
 */
package bigboot.protocol.type;

public final class StoragePolicy {
  public static final byte STANDARD = 0;
  public static final byte IA = 1;
  public static final byte ARCHIVE = 2;
  public static final byte COLD_ARCHIVE = 3;

  private static final String[] NAMES = {"STANDARD", "IA", "ARCHIVE", "COLD_ARCHIVE"};

  private StoragePolicy() {
  }

  /** The policy's name, or null for a value that is no policy. */
  public static String name(byte policy) {
    return policy >= 0 && policy < NAMES.length ? NAMES[policy] : null;
  }
}
