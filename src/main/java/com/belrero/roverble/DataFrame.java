package com.belrero.roverble;

/**
 * Wraps a raw frame, which must be at least 27 bytes long. The array is kept as given, and getRaw
 * returns that same array.
 */
public class DataFrame
{
    private byte[] raw;

    public byte typeCode;
    public byte subType;
    public long sequence;
    public int timestamp;

    public DataFrame(byte[] raw)
    {
        this.raw = raw;

        this.typeCode = raw[0];
        this.subType = raw[1];
        this.sequence = ByteUtils.toUnsigned(raw[2]) + (ByteUtils.toUnsigned(raw[3]) << 8);
        // A little-endian 32-bit value, where bytes 01 00 00 00 give 1. Values above 2^31-1 come
        // out negative.
        this.timestamp = ByteUtils.toUnsigned(raw[4]) + (ByteUtils.toUnsigned(raw[5]) << 8) + (ByteUtils.toUnsigned(raw[6]) << 16) + (ByteUtils.toUnsigned(raw[7]) << 24);

        byte b8 = raw[8];
        byte b9 = raw[9];
        byte b10 = raw[10];
        byte b11 = raw[11];

        byte b12 = raw[12];
        byte b13 = raw[13];
        byte b14 = raw[14];
        byte b15 = raw[15];

        byte b19 = raw[19];
        byte b20 = raw[20];
        byte b21 = raw[21];
        byte b22 = raw[22];
        byte b23 = raw[23];

        byte b24 = raw[24];
        byte b25 = raw[24];
        byte b26 = raw[26];
    }

    public byte[] getRaw() {
        return this.raw;
    }
}
