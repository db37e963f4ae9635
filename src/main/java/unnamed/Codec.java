/*
 * Static byte helpers: a Base64-style encoder with its own alphabet, hashing that passes bytes to
 * Md5Digest, and encode, which returns the default-charset bytes of Md5Crypt.crypt on a string and
 * password.
 */
package unnamed;

public class Codec {

    public static Md5Digest digest = new Md5Digest();

    public static String encodeBase64(byte[] input) {
        // Index 0-63 maps a 6-bit group to a character, with '.' and '_' as the last two; '-'
        // fills out a short final group.
        final String normalCharsStr = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
        String output = "";
        int index = 0;
        int firstByte;
        int secondByte;
        int thirdByte;
        int[] inputInts = new int[input.length];
        for (int i = 0; i < input.length; i++) {
            // Masking to 0-255 stops negative bytes from sign-extending, which would push the
            // shifted indexes outside the 64-entry table.
            inputInts[i] = input[i] & 0xff;
        }

        // Each whole 3-byte group gives four characters; a leftover 1 or 2 bytes is handled below,
        // and empty input returns "".
        while (index < inputInts.length - inputInts.length % 3) {
            firstByte = inputInts[index];
            secondByte = inputInts[index + 1];
            thirdByte = inputInts[index + 2];

            output += normalCharsStr.charAt(firstByte >> 2);
            output += normalCharsStr.charAt((firstByte << 4) & 48 | secondByte >> 4);
            output += normalCharsStr.charAt((secondByte << 2) & 60 | thirdByte >> 6);
            output += normalCharsStr.charAt(thirdByte & 63);
            index += 3;
        }

        // One leftover byte, e.g. 0xFF: 0xFF>>2 = 63 gives '_', (0xFF<<4)&48 = 48 gives 'w', so
        // the tail is "_w--".
        if (inputInts.length - index == 1) {
            firstByte = inputInts[index];
            output += normalCharsStr.charAt(firstByte >> 2);
            output += normalCharsStr.charAt((firstByte << 4) & 48);
            output += "--";
        } else if (inputInts.length - index == 2) {
            firstByte = inputInts[index];
            secondByte = inputInts[index + 1];
            output += normalCharsStr.charAt(firstByte >> 2);
            output += normalCharsStr.charAt((firstByte << 4) & 48 | secondByte >> 4);
            output += normalCharsStr.charAt((secondByte << 2) & 60);
            output += "-";
        }
        return output;
    }

    public static byte[] hashString(String inputData) {
        return hash(inputData.getBytes());
    }

    public static byte[] hash(byte[] b) {
        return Md5Digest.digest(b);
    }

    public static byte[] seedAndHash(byte[] data) {
        digest.reset();
        return Md5Digest.digest(data);
    }

    public static byte[] encode(String s, String password) {
        String result = Md5Crypt.crypt(s, password);
        return result.getBytes();
    }
}
