/*
 * Plain JUnit checks, run without Robolectric, of the app's byte-level classes. They cover
 * ByteReader parsing and its limit, the bytes that MessageHeader, MessagePacket and ConfigPacket
 * build, DataFrame fields, OadReply decoding and RingBuffer wrap-around.
 */
package com.belrero.roverble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The byte-level rules the jobs rest on: parsing, packets, replies and buffering. */
public class RulesTest
{
    private static ByteReader reader(String text)
    {
        // A \r sits just past the limit, so a reader that stops at the limit never sees it.
        byte[] bytes = (text + "\r").getBytes(StandardCharsets.US_ASCII);
        return new ByteReader(bytes, text.length());
    }

    @Test
    public void byteReaderParsesNumbersAndTokens()
    {
        ByteReader r = reader("12.5 x7 1F");
        assertEquals(12.5f, r.readFloat().value, 0.0001f);
        r.skipSpace();
        assertEquals("x7", r.readToken());
        r.skipSpace();
        assertEquals(31, r.readRadix(16).value);
        // At the limit, readDecimal gives status 0.
        assertEquals(0, r.readDecimal().status);

        ByteReader decimal = reader("42,");
        ByteReader.ParsedInt parsed = decimal.readDecimal();
        // Status 1 means a number was read; the comma after it gives 2, as does the v that starts
        // "v1", while "7" reads as a float with status 1.
        assertEquals(1, parsed.status);
        assertEquals(42, parsed.value);
        assertEquals(2, decimal.readDecimal().status);
        assertEquals(1, reader("7").readFloat().status);
        assertEquals(2, reader("v1").readFloat().status);
    }

    @Test
    public void byteReaderExpectsAndSkips()
    {
        ByteReader r = reader("Hw:2.1 SN=9");
        assertTrue(r.expectString("Hw:"));
        // A failed expect leaves the position where it was, so "2.1" is still read next.
        assertFalse(r.expectString("3"));
        assertEquals("2.1", r.readToken());
        r.skipSpace();
        assertTrue(r.expectByte((byte) 'S'));
        // Only "N=9" is left before the limit, so a longer match fails.
        assertFalse(r.expectString("N=99"));
        assertEquals("", reader("").readToken());
    }

    @Test
    public void byteReaderStopsAtTheLimit()
    {
        byte[] data = "12 7.5 ab  v".getBytes(StandardCharsets.US_ASCII);
        assertEquals(12, new ByteReader(Arrays.copyOf(data, 2), 2).readDecimal().value);
        // The limit cuts "7.5" to "7".
        assertEquals(7f, new ByteReader(Arrays.copyOfRange(data, 3, 4), 1).readFloat().value, 0f);
        assertEquals(7.5f, new ByteReader(Arrays.copyOfRange(data, 3, 6), 3).readFloat().value, 0.0001f);
        assertEquals("ab", new ByteReader(Arrays.copyOfRange(data, 7, 9), 2).readToken());
        ByteReader r = new ByteReader(Arrays.copyOf(data, 10), 10);
        r.position = 7;
        r.skipSpace();
        // skipSpace stops at the limit, 10, and never goes past it.
        assertEquals(10, r.position);
        r = new ByteReader(data, 11);
        r.position = 11;
        // A 'v' lies at index 11, but the position equals the limit, so nothing is matched.
        assertFalse(r.expectByte((byte) 'v'));
    }

    @Test
    public void messageHeaderAndPacketBytes()
    {
        byte[] header = new MessageHeader((byte) 12, (byte) 3, (short) 0x0102).toBytes();
        // Sequence 3 sits in the top five flag bits (3 << 3 = 24); length 0x0102 goes high byte
        // first, and the last byte is the low byte of the sum of the other five.
        assertArrayEquals(new byte[] {(byte) 0xFE, 12, 24, 1, 2, (byte) (0xFE + 12 + 24 + 1 + 2)}, header);

        byte[] p = new MessagePacket((byte) 3, true, 0x01020304, (short) 4, new byte[] {1, 2, 3, 4}).getData();
        assertEquals(19, p.length);
        // The length byte, 11, counts byte 6 plus 4 offset, 2 length and 4 data bytes, which is 19
        // less the 6 header and 2 checksum bytes.
        assertEquals(11, p[4]);
        assertEquals(6, p[6]);
        // Offset 0x01020304 and length 4 follow little-endian, then the four data bytes.
        assertArrayEquals(new byte[] {4, 3, 2, 1, 4, 0, 1, 2, 3, 4}, java.util.Arrays.copyOfRange(p, 7, 17));
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += p[i] & 0xFF;
        // A 16-bit sum of bytes 0 to 16, stored high byte then low.
        assertEquals((byte) (sum >> 8), p[17]);
        assertEquals((byte) sum, p[18]);
        assertEquals(2, new MessagePacket((byte) 0, false, 0, (short) 0, new byte[0]).getData()[6]);
    }

    @Test
    public void configPacketBytes()
    {
        byte[] frame = new byte[27];
        frame[0] = 1;
        frame[1] = 30;
        frame[4] = (byte) 0xFF;
        byte[] p = new ConfigPacket(new DataFrame(frame), (byte) 31).getData();
        assertEquals(36, p.length);
        // Sequence 31 is the largest value five bits can hold; it gives flags 248, which as a byte
        // is -8.
        assertEquals((byte) (31 << 3), p[2]);
        // 28 is byte 6 plus the 27 frame bytes at indexes 7 to 33.
        assertEquals(28, p[4]);
        assertEquals(1, p[6]);
        assertEquals(30, p[8]);
        int sum = 0;
        for (int i = 0; i < 34; i++)
            sum += p[i] & 0xFF;
        assertEquals((byte) (sum >> 8), p[34]);
        assertEquals((byte) sum, p[35]);
        // Frame bytes from index 4 on are read unsigned, so 0xFF gives 255, not -1.
        assertEquals(255, new DataFrame(frame).imageLength);
        frame[3] = (byte) 0x80;
        // Bytes 2 and 3 make the build number low byte first; 0x80 at byte 3 gives 0x8000, not a
        // negative value.
        assertEquals(0x8000, new DataFrame(frame).buildNumber);
    }

    private static byte[] reply(int sequence, int code)
    {
        byte[] r = {(byte) 0xFE, 12, (byte) ((sequence << 3) | code), 0, 0, 0};
        // Bytes 3 and 4 are zero, so the first three bytes alone make the checksum.
        r[5] = (byte) (r[0] + r[1] + r[2]);
        return r;
    }

    @Test
    public void oadReplyAckResendAndInvalid()
    {
        OadReply ack = new OadReply((byte) 31, reply(31, 1));
        assertTrue(ack.isValid());
        assertTrue(ack.isAck());
        assertFalse(ack.isResendRequest());

        OadReply resend = new OadReply((byte) 4, reply(4, 2));
        assertTrue(resend.isValid());
        assertTrue(resend.isResendRequest());
        assertFalse(resend.isAck());

        // A reply for sequence 4 is rejected when sequence 5 is expected.
        assertFalse(new OadReply((byte) 5, reply(4, 1)).isValid());
        byte[] badSum = reply(4, 1);
        badSum[5]++;
        assertFalse(new OadReply((byte) 4, badSum).isValid());
        byte[] badStart = reply(4, 1);
        badStart[0] = 0;
        assertFalse(new OadReply((byte) 4, badStart).isValid());
        // Code 3 passes the checks but is neither an ack nor a resend request.
        OadReply other = new OadReply((byte) 4, reply(4, 3));
        assertFalse(other.isAck() || other.isResendRequest());
    }

    @Test
    public void ringBufferWrapsAndFills()
    {
        RingBuffer ring = new RingBuffer(3);
        assertTrue(ring.isEmpty());
        assertTrue(ring.write((byte) 1) && ring.write((byte) 2) && ring.write((byte) 3));
        // At capacity 3 the ring is full, so this write fails.
        assertFalse(ring.write((byte) 4));
        assertEquals(1, ring.read());
        // After one read the fourth byte fits, and the reads that follow return 2, 3 and 4 in
        // order.
        assertTrue(ring.write((byte) 4));
        assertEquals(3, ring.size());
        assertEquals(2, ring.read());
        assertEquals(3, ring.read());
        assertEquals(4, ring.read());
        assertTrue(ring.isEmpty());
    }
}
