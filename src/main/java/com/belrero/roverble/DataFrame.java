package com.belrero.roverble;

/**
 * Wraps a raw frame, which must be at least 27 bytes long: the header of a firmware image, with its
 * version, build number and image length. The array is kept as given, and getRaw returns that same
 * array.
 */
public class DataFrame
{
    private byte[] raw;

    public byte majorVersion;
    public byte minorVersion;
    public long buildNumber;
    public int imageLength;

    public DataFrame(byte[] raw)
    {
        this.raw = raw;

        this.majorVersion = raw[0];
        this.minorVersion = raw[1];
        this.buildNumber = ByteUtils.toUnsigned(raw[2]) + (ByteUtils.toUnsigned(raw[3]) << 8);
        // A little-endian 32-bit value, where bytes 01 00 00 00 give 1. Values above 2^31-1 come
        // out negative.
        this.imageLength = ByteUtils.toUnsigned(raw[4]) + (ByteUtils.toUnsigned(raw[5]) << 8) + (ByteUtils.toUnsigned(raw[6]) << 16) + (ByteUtils.toUnsigned(raw[7]) << 24);
    }

    public byte[] getRaw() {
        return this.raw;
    }
}
