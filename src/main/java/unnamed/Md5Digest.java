/*
 * Computes MD5 digests incrementally: update copies bytes into a 64-byte block buffer and
 * compresses each filled block into the four state words. digest sends the padding and the 64-bit
 * message length through that same update path, writes the state out little-endian and resets, so
 * the object can be reused; the static digest does one whole-array pass.
 */
package unnamed;

/**
 * MD5 (RFC 1321) over bytes fed through update, in plain Java since CLDC has no java.security.
 */
public final class Md5Digest {

    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Each constant is the low 32 bits of |sin(i+1)| scaled by 2^32; the long cast comes
            // first because the product can exceed the int range.
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private int[] state = new int[4];
    private byte[] buffer = new byte[64];
    /**
     * Counts every byte fed, padding included; its low six bits give the next write position in
     * buffer.
     */
    private long byteCount;

    public Md5Digest() {
        reset();
    }

    public static byte[] digest(byte[] input) {
        Md5Digest md5 = new Md5Digest();
        md5.update(input);
        return md5.digest();
    }

    public final void reset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        byteCount = 0;
    }

    public final void update(byte[] input) {
        update(input, 0, input.length);
    }

    public final void update(byte[] input, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            buffer[(int) (byteCount & 63)] = input[i];
            if ((++byteCount & 63) == 0) {
                processBlock();
            }
        }
    }

    public final byte[] digest() {
        long bits = byteCount * 8;
        // Pads so the eight length bytes end on a block boundary: after 3 bytes, (55-3)&63 + 1 =
        // 53 bytes make 56, and the length makes 64; after 56 bytes, 64 more are added, making 120
        // plus 8.
        byte[] padding = new byte[(int) ((55 - byteCount) & 63) + 1];
        padding[0] = (byte) 0x80;
        update(padding);
        byte[] length = new byte[8];
        for (int i = 0; i < 8; i++) {
            length[i] = (byte) (bits >>> (8 * i));
        }
        update(length);
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
        }
        reset();
        return out;
    }

    private void processBlock() {
        int[] words = new int[16];
        for (int i = 0; i < 64; i++) {
            words[i / 4] |= (buffer[i] & 0xff) << (8 * (i % 4));
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) % 16;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) % 16;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) % 16;
            }
            int rotated = a + f + SINES[i] + words[g];
            // Each 16-step round uses four shifts in turn; step 17 is in round 1 at position 1, so
            // it takes SHIFTS[5] = 9.
            int shift = SHIFTS[(i / 16) * 4 + i % 4];
            a = d;
            d = c;
            c = b;
            b += (rotated << shift) | (rotated >>> (32 - shift));
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
