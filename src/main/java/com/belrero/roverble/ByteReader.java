/*
 * Parses text held in a byte array with a moving cursor. Each read, expect or skip call starts at
 * position, stops at limit, and leaves position just past what it consumed, so callers chain calls
 * in the order the fields appear. Numeric reads return a status with the value: 0 when the cursor
 * is already at limit, 2 when the byte there is not a digit, and 1 on success.
 */
package com.belrero.roverble;

import java.io.UnsupportedEncodingException;

public class ByteReader
{
    /**
     * Result of an integer read; value means something only when status is 1.
     */
    public class ParsedInt
    {
        public int status;
        public int value;

        ParsedInt(int status, int value)
        {
            this.status = status;
            this.value = value;
        }
    }

    public class ParsedFloat
    {
        public int status;
        public float value;

        ParsedFloat(int status, float value)
        {
            this.status = status;
            this.value = value;
        }
    }

    public byte[] buffer;
    public int position;
    /**
     * Exclusive end of the readable data, which may be below buffer.length.
     */
    public int limit;

    public ByteReader(byte[] buffer, int limit)
    {
        this.buffer = buffer;
        this.position = 0;
        this.limit = limit;
    }

    /**
     * Up to radix 10 only ASCII '0' to '9' pass; above 10, 'A' to 'F' and 'a' to 'f' also pass,
     * whatever the radix.
     */
    private boolean isDigitInRadix(byte val, int radix)
    {
        if(radix <= 10)
        {
            if(48 <= val && val <= 57)
                return true;

            return false;
        }

        if(48 <= val && val <= 57)
            return true;

        if(65 <= val && val <= 70)
            return true;

        if(97 <= val && val <= 102)
            return true;

        return false;
    }

    private int digitToValue(byte b)
    {
        // The low four bits of '0' to '9' are the digit itself; 'A' and 'a' have low bits 1, so
        // adding 9 gives 10, and 'F' gives 6 + 9 = 15.
        return 48 <= b && b <= 57 ? b & 0xF : (b & 0xF) + 9;
    }

    public ParsedFloat readFloat()
    {
        int value = 0;
        float valueFloat = 0.0f;

        if (position == limit)
            return new ParsedFloat(0, 0);

        if (!isDigitInRadix(buffer[position], 10))
            return new ParsedFloat(2, 0);

        // Integer part first: for "12.5x" this builds 12 and stops on the dot.
        while (position < limit && isDigitInRadix(buffer[position], 10)) {
            value = value * 10 + (buffer[position] & 0xF);
            position++;
        }

        // With no dot the integer comes back as a float, still with status 1.
        if (position == limit || buffer[position] != '.')
            return new ParsedFloat(1, value);

        valueFloat = value;

        int factor = 10;
        position++;

        // Each fraction digit is divided by the next power of ten, so "12.5x" adds 5/10 for 12.5
        // and leaves position on 'x'.
        while (position < limit && isDigitInRadix(buffer[position], 10)) {
            valueFloat += (buffer[position] & 0xF) / (float)factor;
            factor *= 10;
            position++;
        }

        return new ParsedFloat(1, valueFloat);
    }

    public ParsedInt readRadix(int radix)
    {
        int value = 0;

        if(position == limit)
            return new ParsedInt(0, 0);

        if(!isDigitInRadix(buffer[position], radix))
            return new ParsedInt(2, 0);

        // Digits accumulate most significant first: "1f" in radix 16 gives 1 * 16 + 15 = 31.
        while(position < limit && isDigitInRadix(buffer[position], radix))
        {
            value = (value * radix) + digitToValue(buffer[position]);
            position++;
        }

        return new ParsedInt(1, value);
    }

    public String readStringUntil(byte b, String charEncoding)
    {
        int cnt = 0;
        int pos = position;

        // The delimiter is not consumed; position stops on it, or at limit if it never appears.
        while(position < limit && buffer[position] != b)
        {
            cnt++;
            position++;
        }

        if(cnt == 0)
            return "";

        try
        {
            return new String(buffer, pos, cnt, charEncoding);
        }
        catch (UnsupportedEncodingException uee)
        {
            // Position has already moved past the text, so an unknown encoding still consumes it.
            return "";
        }
    }

    public boolean expectByte(byte b)
    {
        if (position < limit && buffer[position] == b) {
            position += 1;
            return true;
        } else {
            return false;
        }
    }

    public boolean expectString(String str)
    {
        return expectStringIn(str, "UTF-8");
    }

    public boolean expectStringIn(String str, String charEncoding)
    {
        byte[] strBuffer;

        try
        {
            strBuffer = str.getBytes(charEncoding);
        }
        catch (UnsupportedEncodingException uee)
        {
            return false;
        }

        return expectBytes(strBuffer);
    }

    public boolean expectBytes(byte[] expected)
    {
        int i;
        // Advances only over matching bytes. On a mismatch, position stays on the differing byte.
        // If data ends early, the loop stops at limit and the method returns false.
        for (i = 0; i < expected.length && position < limit; i++, position++) {
            if (buffer[position] != expected[i])
                return false;
        }

        if (i == expected.length)
            return true;
        else
            return false;
    }

    public ParsedInt readDecimal()
    {
        return readRadix(10);
    }

    /**
     * Moves to the first b, then past the whole run of b; if b never appears, position ends at
     * limit.
     */
    public void skipUntil(byte b)
    {
        while(position < limit && buffer[position] != b)
            position++;

        if(position >= limit)
            return;

        while(position < limit && buffer[position] == b)
            position++;
    }

    public String readToken()
    {
        // The space after the token is left in place for skipSpace.
        return readStringUntil((byte)' ', "UTF-8");
    }

    public void skipSpace()
    {
        // Skips to the next space and then past consecutive spaces, so from "ab  cd" at 'a' it
        // lands on 'c', passing over the token as well.
        skipUntil((byte)' ');
    }
}
