package com.belrero.roverble;

/**
 * The instrument's 6-byte answer to a firmware packet, laid out like MessageHeader: 0xFE, type,
 * flags, length (high byte first), checksum. The top five bits of flags carry the sequence of the
 * packet answered, and the low three bits the reply code: 1 is an ack, 2 asks for the same packet
 * again.
 */
class OadReply
{
    private static final int ACK = 1;
    private static final int RESEND = 2;

    private byte sequence;
    private byte[] bytes = new byte[6];

    OadReply(byte sequence, byte[] buffer)
    {
        this.sequence = sequence;
        System.arraycopy(buffer, 0, bytes, 0, 6);
    }

    boolean isValid()
    {
        // The checksum is the low byte of the sum of the five bytes before it.
        int sum = 0;
        for (int i = 0; i < 5; i++)
            sum += bytes[i];

        return bytes[0] == (byte) 0xFE
                && bytes[5] == (byte) sum
                && ((bytes[2] >> 3) & 0x1F) == sequence;
    }

    boolean isAck()
    {
        return (bytes[2] & 0x07) == ACK;
    }

    boolean isResendRequest()
    {
        return (bytes[2] & 0x07) == RESEND;
    }
}
