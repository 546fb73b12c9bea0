/**
 * Packs a byte array into big-endian shorts or ints, with the first byte highest, so bytes 0x01
 * 0x02 give the short 258. Results hold length/2 or length/4 entries, and in toShortArray a
 * trailing odd byte is ignored.
 */
public final class ByteArrayConverter {

    public static short[] toShortArray(byte[] bytes) {
        short[] shorts = new short[bytes.length >> 1];

        for (int i = 0; i < bytes.length - 1; i += 2) {
            shorts[i >> 1] = (short) (((bytes[i] & 255) << 8) | (bytes[i + 1] & 255));
        }

        return shorts;
    }

    public static int[] toIntArray(byte[] bytes) {
        int[] ints = new int[bytes.length >> 2];

        for (int i = 0; i < bytes.length - 1; i += 4) {
            ints[i >> 2] =
                    ((bytes[i] & 255) << 24)
                            | ((bytes[i + 1] & 255) << 16)
                            | ((bytes[i + 2] & 255) << 8)
                            | (bytes[i + 3] & 255);
        }

        return ints;
    }
}
