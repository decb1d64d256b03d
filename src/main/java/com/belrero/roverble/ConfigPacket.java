/*
 * Builds a fixed 36-byte config message. It holds a 6-byte header of type 12 and length 28, a 1 at
 * byte 6, and the first 27 frame bytes. It ends with a 16-bit sum of bytes 0 to 33, high byte
 * first.
 */
package com.belrero.roverble;

public class ConfigPacket
{
    private byte[] data = new byte[36];

    public ConfigPacket(DataFrame dataFrame, byte configChange)
    {
        byte[]  header = new MessageHeader((byte) 12, configChange, (byte) 28).toBytes();
        System.arraycopy(header, 0, this.data, 0, 6);

        this.data[6] = 1;

        System.arraycopy(dataFrame.getRaw(), 0, this.data, 7, 27);

        short checksum = 0;

        for(int i = 0; i < 34; i++)
            checksum += (this.data[i] < 0) ? this.data[i] + 256 : this.data[i];

        this.data[34] = (byte) ((checksum >>> 8) & 0xFF);
        this.data[35] = (byte) (checksum & 0xFF);
    }

    public byte[] getData()
    {
        return this.data;
    }
}
