package kmi.tools;

import java.io.IOException;

/**
 * Storage read and written like a RandomAccessFile: a position set by seek, and reads and writes
 * that move it on. Multi-byte values are big-endian.
 */
public abstract class RandomAccessStorageBase
{
    public abstract void seek(long pos) throws IOException;

    public abstract int read(byte [] b) throws IOException;

    public abstract void write(byte [] b) throws IOException;

    public abstract byte readByte() throws IOException;

    public abstract void writeByte(int v) throws IOException;

    public long readLong() throws IOException
    {
	byte [] b = new byte[8];
	if (read(b) < 8)
	    throw new java.io.EOFException();
	return ByteUtil.toLong(b, 0, 8);
    }

    public void writeLong(long v) throws IOException
    {
	byte [] b = new byte[8];
	ByteUtil.stuffLong(v, b, 0);
	write(b);
    }

    public void writeShort(int v) throws IOException
    {
	byte [] b = new byte[2];
	ByteUtil.stuff2ByteInt(v, b, 0);
	write(b);
    }
}
