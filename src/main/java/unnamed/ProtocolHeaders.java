/*
 * Holds two fixed four-byte header arrays and a flag set true at interface initialization.
 */
package unnamed;

public interface ProtocolHeaders {
    byte[] magic = new byte[]{(byte) 89, (byte) 77, (byte) 83, (byte) 71};
    byte[] versionHeader = new byte[]{(byte) 10, (byte) 0, (byte) 0, (byte) 0};
    public static boolean initialized = initialize();

    static boolean initialize() {
        return true;
    }
}
