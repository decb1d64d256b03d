/*
 * Converts a signed byte to its unsigned value: -1 becomes 255.
 */
package com.belrero.roverble;

public class ByteUtils
{
    static int toUnsigned(byte b)
    {
        return (b < 0) ? b + 256 : b;
    }
}
