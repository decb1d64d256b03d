/*
 * Fixed-size FIFO queue of bytes in an array: head marks the oldest byte, count how many follow,
 * and writes go to head + count, wrapping to the start.
 */
package com.belrero.roverble;

public class RingBuffer 
{
    private byte[] buffer;
    private int capacity;
    private int count;
    private int head;
    
    RingBuffer(int capacity)
    {
        buffer = new byte[capacity];
        this.capacity = capacity;
        head = 0;
    }
    
    /**
     * Expects at least one byte; it does not check count.
     */
    public byte read()
    {
        byte result = buffer[head];
        head = head + 1;
        if (head == capacity)
            head = 0;
        count = count - 1;
        return result;
    }

    public boolean write(byte value)
    {
        if (capacity == count)
            return false;

        // Capacity 8, head 6, count 3: index 9 wraps to 1.
        int index = head + count;
        if (index >= capacity)
            index -= capacity;
        buffer[index] = value;
        count = count + 1;
        return true;
    }

    public boolean isEmpty()
    {
        return count == 0;
    }
    
    public void clear()
    {
        head = 0;
        count = 0;
    }

    public int size()
    {
        return count;
    }
}
