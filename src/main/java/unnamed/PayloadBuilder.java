/*
 * Accumulates fields for a packet body in a buffer of 1 KB initial size, writing each key and then
 * its value through appendString. toBytes returns a copy of everything written so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

final public class PayloadBuilder
{
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
    private static final int[] separators = new int[]{192, 128};

    // Writes the UTF-8 bytes of the string followed by the 0xC0 0x80 field separator.
    private void appendString(String s)
    {
        try {
            buffer.write(s.getBytes("UTF-8"));
        } catch (Exception e) {
            // If encoding fails, the separator is still written, leaving an empty field in its
            // place.
            e.printStackTrace();
        }
        buffer.write(separators[0]);
        buffer.write(separators[1]);
    }

    public final void addField(String key, String value)
    {
        appendString(key);
        appendString(value);
    }

    public synchronized final byte[] toBytes() {
        return buffer.toByteArray();
    }
}
