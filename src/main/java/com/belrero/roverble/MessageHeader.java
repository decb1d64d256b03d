/*
 * Builds the 6-byte header used by the packets here. It holds the start byte, the type, and the
 * subtype shifted left three bits into the flags. Then come the length, high byte first, and a
 * one-byte checksum: the low eight bits of the sum of the other five bytes.
 */
package com.belrero.roverble;

class MessageHeader
{
    private byte startByte = (byte) 0xFE;
    private byte type;
    private byte flags;
    private short length;
    private byte checksum;

    public MessageHeader(byte type, byte subtype, short length)
    {
        this.type = type;
        this.flags = (byte) (subtype << 3);
        this.length = length;
        this.checksum = (byte) ((startByte + this.type + this.flags + (byte)(this.length & 0xFF) + (byte)(this.length >>> 8)) & 0xFF);
    }

    public byte[] toBytes()
    {
        byte[] bytes = new byte[6];

        bytes[0] = startByte;
        bytes[1] = type;
        bytes[2] = flags;
        bytes[3] = (byte) (length >>> 8);
        bytes[4] = (byte) (length & 0xFF);
        bytes[5] = checksum;

        return bytes;
    }
}
