/**
 * Sequential reader over a byte array: big-endian primitives, plus a length-checked block read
 * into a caller-supplied array.
 */
public final class ByteReader {

    public byte[] data;
    public int position;

    public ByteReader(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    private int readUnsignedByte() {
        // Reading past the end of data throws ArrayIndexOutOfBoundsException.
        return this.data[this.position++] & 255;
    }

    public final int readInt() {
        // Big-endian: bytes 00 00 01 02 give 258.
        return (this.readUnsignedByte() << 24) | (this.readUnsignedByte() << 16) | (this.readUnsignedByte() << 8) | this.readUnsignedByte();
    }

    /** Reads a 2-byte big-endian UTF-16 code unit, returned as a char. */
    public final char readChar() {
        return (char) ((this.readUnsignedByte() << 8) | this.readUnsignedByte());
    }

    public final int readInto(byte[] dest) {
        // Copies at most the bytes remaining and returns that count. position is not advanced.
        int copyLength = Math.min(dest.length, this.data.length - this.position);
        System.arraycopy(this.data, this.position, dest, 0, copyLength);
        return copyLength;
    }

    /** Drops the reference to the source data. */
    public final void release() {
        // Any read after this fails because data is null.
        this.data = null;
    }
}
