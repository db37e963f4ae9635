package unnamed;

/**
 * <p>
 * MD5 password hashing/verification utility class. It can be used to generate
 * password hashes compatible with Linux/Unix system passwords hashes
 * generated, for example, using the `crypt` system function.
 * </p>
 *
 * <p>
 * This class uses the {@link Md5Digest} class' methods.
 * </p>
 *
 * <p>
 * The formule used is:
 * </p>
 *
 * <pre>
 * $1$<salt>$<variant payload>
 * </pre>
 *
 */
public final class Md5Crypt
{
    /**
     * Index is a 6-bit value. The character order fixes the encoding of every hash.
     */
    public static final byte[] ALPHABET =
        "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".getBytes();


    /**
     * Emits moves characters of 6 bits each, least significant first. Four cover 24 bits, and two
     * cover the final 8.
     */
    private static void appendEncoded (StringBuffer buffer, int shifted, int moves) 
    {
        while (--moves >= 0) 
        {
            buffer.append ((char) ALPHABET[shifted & 0x3f]);
            shifted >>= 6;
        }
    }


    /**
     * <p>
     * Performs a MD5 hash calculation using the supplied plain text password
     * and the supplied salt string and outputs a string that can be saved to a
     * password file or directly compared to an existing hash.
     * </p>
     *
     * @param password
     *            the password to be hashed
     * @param salt
     *            specially formatted salt data
     * @return a crypt(3) formatted MD5 string
     */
    public static String crypt (String password, String salt)
    {
        // The first '$'-separated token is skipped and the second is used as salt ("$1$ab$..."
        // gives "ab"). A missing salt throws NoSuchElementException.
        Tokenizer t = new Tokenizer (salt, "$");
        t.nextToken();

        // Uses the platform default encoding, so non-ASCII passwords hash differently across
        // platforms.
        byte[] pwbytes = password.getBytes();
        byte[] saltbytes = t.nextToken().getBytes();

        Md5Digest ctx = new Md5Digest();
        ctx.update (pwbytes);
        ctx.update ("$1$".getBytes());
        ctx.update (saltbytes);

        Md5Digest ctx1 = new Md5Digest();
        ctx1.update (pwbytes);
        ctx1.update (saltbytes);
        ctx1.update (pwbytes);
        byte[] finalState = ctx1.digest ();

        // Adds 16 bytes of the side digest per 16 password bytes. A 20-byte password adds 16, then
        // 4.
        for (int i = pwbytes.length; i > 0; i -= 16)
            ctx.update (finalState, 0, i > 16 ? 16 : i);

        byte[] clearbits = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};

        // Walks the length's bits from lowest upward: a set bit adds a zero byte, a clear bit adds
        // the first password byte. Length 5 (101) adds zero, pw[0], zero.
        for (int i = pwbytes.length; i != 0; i >>>= 1)
            if ((i & 1) == 1)
                ctx.update (clearbits, 0, 1);
            else
                ctx.update (pwbytes, 0, 1);

        StringBuffer result = new StringBuffer();
        result.append("$1$");
        result.append(new String(saltbytes));
        result.append('$');

        finalState= ctx.digest ();

        // The 1000 rounds and their exact ordering are part of the format. Any change alters every
        // hash.
        for (int k = 0; k < 1000; k++)
        {
            Md5Digest ctx2 = new Md5Digest();
            if ((k & 1) != 0)
                ctx2.update (pwbytes);
            else
                ctx2.update (finalState);

            if ((k % 3) != 0)
                ctx2.update (saltbytes);

            if ((k % 7) != 0)
                ctx2.update (pwbytes);

            if ((k & 1) != 0)
                ctx2.update (finalState);
            else
                ctx2.update (pwbytes);

            finalState = ctx2.digest ();
        }

        // Equivalent to & 0xff, turning the signed byte into 0..255 (byte -1 becomes 255).
        int[] ubuf = new int[] 
        {
            finalState[0] & (0x7f | (finalState[0] & 0x80)),
            finalState[1] & (0x7f | (finalState[1] & 0x80)),
            finalState[2] & (0x7f | (finalState[2] & 0x80)),
            finalState[3] & (0x7f | (finalState[3] & 0x80)),
            finalState[4] & (0x7f | (finalState[4] & 0x80)),
            finalState[5] & (0x7f | (finalState[5] & 0x80)),
            finalState[6] & (0x7f | (finalState[6] & 0x80)),
            finalState[7] & (0x7f | (finalState[7] & 0x80)),
            finalState[8] & (0x7f | (finalState[8] & 0x80)),
            finalState[9] & (0x7f | (finalState[9] & 0x80)),
            finalState[10] & (0x7f | (finalState[10] & 0x80)),
            finalState[11] & (0x7f | (finalState[11] & 0x80)),
            finalState[12] & (0x7f | (finalState[12] & 0x80)),
            finalState[13] & (0x7f | (finalState[13] & 0x80)),
            finalState[14] & (0x7f | (finalState[14] & 0x80)),
            finalState[15] & (0x7f | (finalState[15] & 0x80))
        };

        // This byte grouping is fixed by the output format and gives 22 characters in total.
        appendEncoded (result, (ubuf[0]  << 16) 
                     |  (ubuf[6]  << 8) 
                     |  (ubuf[12]), 4);

        appendEncoded (result, (ubuf[1]  << 16) 
                     |  (ubuf[7]  << 8) 
                     |  (ubuf[13]), 4);

        appendEncoded (result, (ubuf[2]  << 16) 
                     |  (ubuf[8]  << 8) 
                     |  (ubuf[14]), 4);

        appendEncoded (result, (ubuf[3]  << 16) 
                     |  (ubuf[9]  << 8) 
                     |  (ubuf[15]), 4);

        appendEncoded (result, (ubuf[4]  << 16) 
                     |  (ubuf[10]  << 8) 
                     |  (ubuf[5]), 4);

        appendEncoded (result,  ubuf[11], 2);
        
        return result.toString();
    }
}
