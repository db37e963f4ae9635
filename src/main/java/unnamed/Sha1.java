/*
 * Computes a SHA-1 digest incrementally. update packs input bytes big-endian into 32-bit words and
 * runs processBlock on each full 64-byte block. digest then appends the padding and the bit
 * length, reads out the 20-byte result and resets. The state words, the partial block and the bit
 * count all live in fields, so an instance handles one message at a time.
 */
package unnamed;

public final class Sha1 {

    private int[] state;
    private int[] block;
    private int blockLength;
    public long bitCount;
    private static final byte[] PAD_HEAD = { (byte) 0x80 };
    private static final byte[] PAD_ZERO = { (byte) 0 };

    public Sha1() {
        this.state = new int[5];
        // 80 words: 16 taken from the input plus 64 expanded in processBlock.
        this.block = new int[80];
        this.blockLength = 0;
        this.bitCount = 0L;
        this.initState();
        this.clearBlock();
    }

    public final void reset() {
        this.bitCount = 0L;
        this.blockLength = 0;
        this.initState();
        this.clearBlock();
    }

    public final void update(byte[] inputData) {
        this.update(inputData, 0, inputData.length);
    }

    private void update(byte[] input, int start, int end) {
        for (int i = start; i < end; ++i) {
            // Shifting a word left before ORing in each byte fills it big-endian, and four bytes
            // push out the previous block's contents, so no clearing is needed between blocks.
            this.block[this.blockLength / 4] <<= 8;
            this.block[this.blockLength / 4] |= input[i] & 0xff;
            if (++this.blockLength % 64 == 0) {
                this.processBlock();
                this.blockLength = 0;
            }
            // bitCount also grows for padding bytes, which is why digest captures the length
            // first.
            this.bitCount += 8L;
        }
    }

    public final byte[] digest() {
        byte[] lengthBytes = new byte[8];
        lengthBytes[0] = (byte) (this.bitCount >> 56 & 255L);
        lengthBytes[1] = (byte) (this.bitCount >> 48 & 255L);
        lengthBytes[2] = (byte) (this.bitCount >> 40 & 255L);
        lengthBytes[3] = (byte) (this.bitCount >> 32 & 255L);
        lengthBytes[4] = (byte) (this.bitCount >> 24 & 255L);
        lengthBytes[5] = (byte) (this.bitCount >> 16 & 255L);
        lengthBytes[6] = (byte) (this.bitCount >> 8 & 255L);
        lengthBytes[7] = (byte) (this.bitCount >> 0 & 255L);
        this.update(PAD_HEAD, 0, 1);
        // If the 0x80 byte leaves the block past 56 bytes, zeros run on to 64, the block is
        // processed and filling restarts up to 56. A 55-byte message needs no zeros.
        while (this.blockLength != 56) {
            this.update(PAD_ZERO, 0, 1);
        }
        // The 8 length bytes bring the block to exactly 64, which processes the final block.
        this.update(lengthBytes, 0, 8);
        byte[] result = new byte[20];
        int i = 0;
        while (i < 20) {
            // Each state word is read high byte first and then shifted, which consumes the state;
            // reset follows, so a second call returns the digest of empty input.
            result[i] = (byte) (this.state[i / 4] >> 24);
            this.state[i / 4] <<= 8;
            ++i;
        }
        this.reset();
        return result;
    }

    private void initState() {
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.state[4] = -1009589776;
    }

    private void clearBlock() {
        int i = 0;
        while (i < this.block.length) {
            this.block[i] = 0;
            ++i;
        }
    }

    private static int rotateLeft(int number, int shiftAmount) {
        // The unsigned shift brings the high bits in at the bottom without sign fill.
        return number << shiftAmount | number >>> 32 - shiftAmount;
    }

    private void processBlock() {
        int i = 16;
        // Expand the 16 input words to 80, each one the XOR of four earlier words rotated left by
        // one.
        while (i <= 79) {
            this.block[i] = Sha1.rotateLeft(this.block[i - 3] ^ this.block[i - 8]
                    ^ this.block[i - 14] ^ this.block[i - 16], 1);
            ++i;
        }
        int w = this.state[0];
        int x = this.state[1];
        int y = this.state[2];
        int z = this.state[3];
        int k2 = this.state[4];
        int temp;
        // Four stages of 20 rounds follow, each with its own mixing function and added constant;
        // k2 is the fifth working word.
        for (i = 0; i <= 19; ++i) {
            temp = Sha1.rotateLeft(w, 5) + ((y ^ z) & x ^ z) + k2
                    + this.block[i] + 1518500249;
            k2 = z;
            z = y;
            y = Sha1.rotateLeft(x, 30);
            x = w;
            w = temp;
        }
        i = 20;
        while (i <= 39) {
            temp = Sha1.rotateLeft(w, 5) + (x ^ y ^ z) + k2 + this.block[i] + 1859775393;
            k2 = z;
            z = y;
            y = Sha1.rotateLeft(x, 30);
            x = w;
            w = temp;
            ++i;
        }
        i = 40;
        while (i <= 59) {
            temp = Sha1.rotateLeft(w, 5) + (x & y | z & (x | y)) + k2
                    + this.block[i] - 1894007588;
            k2 = z;
            z = y;
            y = Sha1.rotateLeft(x, 30);
            x = w;
            w = temp;
            ++i;
        }
        i = 60;
        while (i <= 79) {
            temp = Sha1.rotateLeft(w, 5) + (x ^ y ^ z) + k2 + this.block[i] - 899497514;
            k2 = z;
            z = y;
            y = Sha1.rotateLeft(x, 30);
            x = w;
            w = temp;
            ++i;
        }
        // Adding the working words back into the state carries the result on to the next block.
        this.state[0] += w;
        this.state[1] += x;
        this.state[2] += y;
        this.state[3] += z;
        this.state[4] += k2;
    }
}
