/*
 * Keeps a cyclic log of variable-length byte records in fixed storage: a file when a name is
 * given, memory otherwise. A 24-byte header holds the oldest-record offset, the next-write offset
 * and the creation time, and record offsets count from the data area after it. Each record is a
 * 2-byte length, a 2-byte checksum of absolute position plus length, then the data; readers stop
 * where the checksum fails. writeRecord evicts the oldest record when space runs short. Readers
 * walk from getOldestDataOffset through getNextRecordOffset, or through the buffered scan begun by
 * initScanBuffer.
 */
package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/** This class provides a ring buffer file where a cyclic list of
 * variable length entries is stored.
 */
public class RingBufferFile {
    /**
     * An existing file is reused only when its length minus the header equals ringfilelen, e.g. a
     * 1024-byte file for ringfilelen 1000, and its header is then read back. Any other length
     * deletes and recreates the file, and a null name gives a memory-backed ring.
     */
    public RingBufferFile(long ringfilelen, String ringfilename)
	throws IOException {
	_ringSize = ringfilelen;
	_fname = ringfilename;
	_fp = null;
	boolean createRing = false;
	if (_fname != null) {
	    File f = new File(_fname);
	    _fname = f.getAbsolutePath();
	    if (f.exists()) {
		_ringSize = f.length() - HEADER_SIZE;
		if (ringfilelen != _ringSize) {
		    f.delete();
		    createRing = true;
		    _ringSize = ringfilelen;
		    UserMsg.info("Ring file deleted for recreation " +
		    			   "because size has changed");
		} else {
		    _fp = new RandomAccessStorageFile(_fname, _ringSize + HEADER_SIZE);
		    _fp.seek(OLDEST_OFFS);
		    _oldestDataPosition = _fp.readLong();
		    _nextDataPosition = _fp.readLong();
		    _ringBufferCreation = _fp.readLong();
		}
	    } else {
		createRing = true;
	    }
	} else {
	    createRing = true;
	}
	if (createRing) {
	    if (_fname != null) {
		_fp = new RandomAccessStorageFile(_fname, _ringSize + HEADER_SIZE);
	    } else {
		_fp = new RandomAccessStorageRAM(_ringSize + HEADER_SIZE);
	    }
	    // A new ring starts empty with both offsets 0; the three longs end at offset 24, so the
	    // end marker lands on the first data bytes.
	    _fp.seek(OLDEST_OFFS);
	    _oldestDataPosition = 0;
	    _nextDataPosition = 0;
	    _ringBufferCreation =
		Calendar.getInstance().getTime().getTime();
	    _fp.writeLong(_oldestDataPosition);
	    _fp.writeLong(_nextDataPosition);
	    _fp.writeLong(_ringBufferCreation);
	    _fp.writeShort(0xffff); // write end of list
	}
    }

    /** Return the old record in the ringbuffer if we over write
     * an existing record in the ringbufer
     */
    public synchronized byte[] writeRecord(byte[] buf)
	throws IOException {
	// A non-null return means buf was not stored by this call: only the oldest record was dropped
	// and handed back, and buf is written only by a call that returns null.
	boolean updateOldest = false;
	// first determine if we overwrite an existing record
	if (_nextDataPosition != _oldestDataPosition) {
	    // Free space is oldest minus next when the write position is behind the oldest record,
	    // otherwise the ring size minus the used span; buf needs its length plus twice
	    // RECORD_OFFSET. With a ring of 1000, oldest 100 and next 900, free space is 200, so a
	    // 192-byte buf causes an eviction.
	    if (_oldestDataPosition > _nextDataPosition) {
		if ((buf.length + RECORD_OFFSET + RECORD_OFFSET) >=
		    (_oldestDataPosition - _nextDataPosition)) {
		    updateOldest = true;
		}
	    } else {
		if ((buf.length + RECORD_OFFSET + RECORD_OFFSET) >=
		    (_ringSize - (_nextDataPosition - _oldestDataPosition))) {
		    updateOldest = true;
		}
	    }
	    if (updateOldest) {
		// drop the oldest entry and hand it back to the caller
		byte[] oldestData = readRecord(_oldestDataPosition);
		_oldestDataPosition = getNextRecordOffset(_oldestDataPosition);
		_fp.seek(OLDEST_OFFS);
		_fp.writeLong(_oldestDataPosition);
		return(oldestData);
	    }
	}
	// wrap the write position at the end of the ring
	if (_nextDataPosition >= _ringSize) {
	    _nextDataPosition = 0;
	}
	long writePos = _nextDataPosition + HEADER_SIZE;
	// Keeps only the low 16 bits: a 10-byte record at data offset 100 sits at absolute 124 and
	// stores 134.
	int checksum = (int) (writePos + buf.length) & 0xffff;
	_fp.seek(writePos);
	// The bulk write is used only when the header and data end before the ring end. Otherwise
	// bytes go one by one through carefulWrite: with a ring of 1000, next 990 and 10 data bytes,
	// the header and 6 data bytes fill 990..999 and the last 4 land at 0..3.
	if ((_nextDataPosition + buf.length + RECORD_OFFSET) < _ringSize) {
	    _fp.writeShort(buf.length);
	    _fp.writeShort(checksum);
	    _fp.write(buf);
	    _nextDataPosition += buf.length + RECORD_OFFSET;
	} else {
	    // need to be more careful to handle rollover
	    int reclen = buf.length;
	    int lenHi = (reclen >> 8) & 0xff;
	    int lenLo = reclen & 0xff;
	    int sumHi = (checksum >> 8) & 0xff;
	    int sumLo = (checksum) & 0xff;
	    carefulWrite(lenHi);
	    carefulWrite(lenLo);
	    carefulWrite(sumHi);
	    carefulWrite(sumLo);
	    for (int i = 0; i < buf.length; i++) {
		carefulWrite(buf[i]);
	    }
	}
	// The two 0xff bytes form the end marker and wrap like the data. Restoring the saved position
	// makes the next record overwrite them, and only then is the new offset stored in the header.
	long regPos = _nextDataPosition;
	// write next writer data position not to endanger the readers
	carefulWrite(0xff);
	carefulWrite(0xff);
	_nextDataPosition = regPos;
	_fp.seek(WRITE_OFFS);
	_fp.writeLong(_nextDataPosition);
	return(null);
    }

    /**
     * Assumes the storage pointer sits at HEADER_SIZE plus _nextDataPosition, and moves it back to
     * the first data byte on reaching the ring end.
     */
    private void carefulWrite(int val) throws IOException {
	if (_nextDataPosition >= _ringSize) {
	    _nextDataPosition = 0;
	    _fp.seek(HEADER_SIZE);
	} 
	_fp.writeByte(val);
	++_nextDataPosition;
    }

    private int carefulRead() throws IOException {
	if (_tempPosition >= _ringSize) {
	    _tempPosition = 0;
	    _fp.seek(HEADER_SIZE);
	}
	++_tempPosition;
	return(_fp.readByte() & 0xff);
    }

    /**
     * Each chunk is at most SCAN_BUFFER_SIZE bytes and never crosses the ring end: at offset 80000
     * of a 100000-byte ring it reads 20000 bytes. A chunk is refilled only when absent or used up,
     * so bytes are right only when reading continues where the previous buffered read stopped.
     */
    private int carefulBufferedRead() throws IOException {
	if ((_scanBuffer == null) || (_scanIx >= _scanBuffer.length)) {
	    // we need to read in buffer;
	    long toRead = _ringSize - _scanOffs;
	    if (toRead > SCAN_BUFFER_SIZE) {
		_scanBuffer = new byte[SCAN_BUFFER_SIZE];
	    } else if (toRead > 0) {
		_scanBuffer = new byte[(int) toRead];
	    } else {
		_scanBuffer = new byte[SCAN_BUFFER_SIZE];
		_scanOffs = 0;
	    }
	    _fp.seek(HEADER_SIZE + _scanOffs);
	    _fp.read(_scanBuffer);
	    _scanIx = 0;
	}
	++_scanOffs;
	return(_scanBuffer[_scanIx++] & 0xff);
    }
    
    public synchronized long getOldestDataOffset() {
	return(_oldestDataPosition);
    }

    public synchronized long getNextDataOffset() {
	return(_nextDataPosition);
    }

    public synchronized long getRingBufferStartTime() {
	return(_ringBufferCreation);
    }

    public long getRingBufferSize() {
	return(_ringSize);
    }

    /**
     * Returns the first len data bytes of a record, or null when its header fails the check;
     * getRecordLength leaves the pointer and _tempPosition at the data start.
     */
    public synchronized byte[] sneakPeek(long recordPos, int len)
    	throws IOException {
	if (getRecordLength(recordPos) == 0xffff) {
	    return(null);
	}
	byte[] sBuf = new byte[len];
	if ((_tempPosition + len) < _ringSize) {
	    _fp.read(sBuf);
	} else {
	    for (int i = 0; i < len; i++) {
		sBuf[i] = (byte) carefulRead();
	    }
	}
	return(sBuf);
    }

    public synchronized byte[] readRecord(long recordPos)
	throws IOException {
	int reclen = getRecordLength(recordPos);
	if (reclen == 0xffff) {
	    return(null);
	}
	byte[] rBuf = new byte[reclen];
	if ((_tempPosition + reclen) < _ringSize) {
	    _fp.read(rBuf);
	} else {
	    for (int i = 0; i < reclen; i++) {
		rBuf[i] = (byte) carefulRead();
	    }
	}
	return(rBuf);
    }

    /**
     * Both cursors at MAX_VALUE with a null buffer force a fresh chunk on the first buffered read.
     */
    public synchronized void initScanBuffer() {
	_scanBuffer = null;
	_scanIx = Integer.MAX_VALUE;
	_scanOffs = Integer.MAX_VALUE;
    }

    public synchronized byte[] readBufferedRecord(long recordPos)
	throws IOException {
	int reclen = getBufferedRecordLength(recordPos);
	if (reclen == 0xffff) {
	    _scanBuffer = null;
	    return(null);
	}
	byte[] rBuf = new byte[reclen];
	for (int i = 0; i < reclen; i++) {
	    rBuf[i] = (byte) carefulBufferedRead();
	}
	return(rBuf);
    }

    /**
     * Returns 0xffff whenever the stored checksum differs from the one derived from position and
     * length.
     */
    private int getRecordLength(long recordPos) throws IOException {
	_fp.seek(recordPos + HEADER_SIZE);
	_tempPosition = recordPos;
	int reclen = (carefulRead() << 8);
	reclen += carefulRead();
	// see if the checksum is correct - this is how we check for the end of list
	int checksum = (int) (recordPos + HEADER_SIZE + reclen) & 0xffff;
	int rec = ((carefulRead() << 8) + carefulRead());
	if (rec != checksum) {
	    return(0xffff);
	}
	return(reclen);
    }

    private int getBufferedRecordLength(long recordPos) throws IOException {
	_scanOffs = recordPos;
	int reclen = (carefulBufferedRead() << 8);
	reclen += carefulBufferedRead();
	// see if the checksum is correct - this is how we check for the end of list
	int checksum = (int) (recordPos + HEADER_SIZE + reclen) & 0xffff;
	int rec = ((carefulBufferedRead() << 8) + carefulBufferedRead());
	if (rec != checksum) {
	    return(0xffff);
	}
	return(reclen);
    }

    /**
     * Returns -1 at the end of the list; otherwise the offset past this record, wrapped by the
     * ring size, so a 10-byte record at 990 in a 1000-byte ring gives 4.
     */
    public synchronized long getNextRecordOffset(long baseData)
	throws IOException {
	int reclen = getRecordLength(baseData);
	if (reclen == 0xffff) {
	    return(-1);
	}
	if ((baseData + reclen + RECORD_OFFSET) < _ringSize) {
	    return(baseData + reclen + RECORD_OFFSET);
	}
	return(baseData + reclen + RECORD_OFFSET - _ringSize);
    }

    public synchronized long getBufferedNextRecordOffset(long baseData,
							 int reclen)
	throws IOException {
	if (reclen == 0xffff) {
	    return(-1);
	}
	if ((baseData + reclen + RECORD_OFFSET) < _ringSize) {
	    return(baseData + reclen + RECORD_OFFSET);
	}
	return(baseData + reclen + RECORD_OFFSET - _ringSize);
    }

    /**
     * Size of the data area only; the storage holds HEADER_SIZE more bytes.
     */
    long _ringSize;
    String _fname;
    RandomAccessStorageBase _fp;
    long _oldestDataPosition;
    long _nextDataPosition;
    long _tempPosition;
    long _ringBufferCreation;
    byte[] _scanBuffer = null;
    long _scanOffs = 0;
    int _scanIx = 0;
    int SCAN_BUFFER_SIZE = 64000;
    /**
     * Header positions of the three longs; HEADER_SIZE is their 24-byte total, and RECORD_OFFSET
     * is the 2-byte length plus 2-byte checksum.
     */
    long OLDEST_OFFS = 0;
    long WRITE_OFFS = 8;
    long CREATE_OFFS = 16;
    long HEADER_SIZE = 24;
    long RECORD_OFFSET = 4;
}
