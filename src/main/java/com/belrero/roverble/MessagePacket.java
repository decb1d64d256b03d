/*
 * Builds a variable-length packet. It starts with a 6-byte header and a kind byte of 2, with bit 2
 * set when a response is awaited. Next come a 32-bit id and a 16-bit payload length, both low byte
 * first, then the payload. It ends with a 16-bit sum of all preceding bytes, high byte first.
 */
package com.belrero.roverble;

public class MessagePacket
{
    public short length;
    private byte[] data;
    public MessagePacket(byte subType, boolean awaitResp, int id, short length, byte[] data)
    {
        // Thirteen leading bytes, the payload and two checksum bytes: a 5-byte payload gives 20,
        // and the header length of 7 + 5 = 12 counts bytes 6 to 17.
        this.length = (short) (13 + length + 2);
        this.data = new byte[this.length];

        byte[] header = new MessageHeader((byte) 12, subType, (short) (7 + length)).toBytes();

        System.arraycopy(header, 0, this.data, 0, 6);

        this.data[6] = 2;

        if(awaitResp)
            this.data[6] |= (1 << 2);

        this.data[7] = (byte) (id & 0xFF);
        this.data[8] = (byte) ((id >>> 8) & 0xFF);
        this.data[9] = (byte) ((id >>> 16) & 0xFF);
        this.data[10] = (byte) ((id >>> 24) & 0xFF);

        this.data[11] = (byte) (length & 0xFF);
        this.data[12] = (byte) ((length >>> 8) & 0xFF);

        System.arraycopy(data, 0, this.data, 13, length);

        long cSum = 0;

        for(int i = 0; i < 13 + length; i++)
            cSum += (this.data[i] < 0) ? this.data[i] + 256 : this.data[i];

        this.data[13 + length] = (byte) ((cSum >>> 8) & 0xFF);
        this.data[14 + length] = (byte) (cSum & 0xFF);

    }

    byte[] getData()
    {
        return this.data;
    }
}
