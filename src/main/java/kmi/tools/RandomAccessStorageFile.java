/*
 * Stores the big-endian storage data in a RandomAccessFile opened read-write. Each method passes
 * straight through to that file. The file's length is fixed once, in the constructor, and reads
 * and writes then move the file's own pointer.
 */
package kmi.tools;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessStorageBase kept in a file, whose length is set to the storage size.
 */
public class RandomAccessStorageFile extends RandomAccessStorageBase
{
    public RandomAccessStorageFile(String fileName, long size)
	throws IOException
    {
	_file = new RandomAccessFile(fileName, "rw");
	// setLength grows or cuts an existing file to exactly size bytes. RandomAccessFile leaves the
	// contents of any grown part undefined.
	_file.setLength(size);
    }

    public void seek(long pos) throws IOException
    {
	_file.seek(pos);
    }

    public int read(byte [] b) throws IOException
    {
	return _file.read(b);
    }

    public void write(byte [] b) throws IOException
    {
	_file.write(b);
    }

    public byte readByte() throws IOException
    {
	return _file.readByte();
    }

    public void writeByte(int v) throws IOException
    {
	_file.writeByte(v);
    }

    private RandomAccessFile _file;
}
