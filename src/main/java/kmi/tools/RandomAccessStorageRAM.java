/*
 * Keeps the storage in one byte array of fixed size, with an int position that seek sets and every
 * read and write moves on. Unlike a file, it never grows: writes past the end throw.
 */
package kmi.tools;

import java.io.EOFException;
import java.io.IOException;

/**
 * RandomAccessStorageBase kept in memory, of a fixed size.
 */
public class RandomAccessStorageRAM extends RandomAccessStorageBase
{
    public RandomAccessStorageRAM(long size)
    {
	_data = new byte[(int)size];
    }

    public void seek(long pos) throws IOException
    {
	// pos may equal the array length, which leaves the position at the end. A later read of a
	// non-empty array then returns -1, and any write of one or more bytes throws.
	if (pos < 0 || pos > _data.length)
	    throw new IOException("Seek outside storage: " + pos);
	_pos = (int)pos;
    }

    /** Like a file, returns -1 at the end and fewer bytes near it. */
    public int read(byte [] b) throws IOException
    {
	// With 10 bytes, position 8 and a 4-byte buffer, n is 2, so the read copies 2 bytes and
	// returns 2. The next read has n = 0 and returns -1. An empty buffer always gets 0.
	int n = Math.min(b.length, _data.length - _pos);
	if (n <= 0 && b.length > 0)
	    return -1;
	System.arraycopy(_data, _pos, b, 0, n);
	_pos += n;
	return n;
    }

    public void write(byte [] b) throws IOException
    {
	// A write is all or nothing. With 10 bytes, position 8 and 3 bytes to write, it throws, and
	// neither the array nor the position changes.
	if (_pos + b.length > _data.length)
	    throw new IOException("Write past end of storage");
	System.arraycopy(b, 0, _data, _pos, b.length);
	_pos += b.length;
    }

    public byte readByte() throws IOException
    {
	if (_pos >= _data.length)
	    throw new EOFException();
	return _data[_pos++];
    }

    public void writeByte(int v) throws IOException
    {
	write(new byte[] {(byte)v});
    }

    private byte [] _data;
    private int     _pos = 0;
}
