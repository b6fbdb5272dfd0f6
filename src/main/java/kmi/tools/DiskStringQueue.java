package kmi.tools;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**

  <p>A file that stores a collection of position sensitive strings.
  The file works as a queue where entries keep their order. There is no
  random access.  Entries that have been taken from the queue are marked
  in the file by overwriting their first byte with a zero byte; the file
  is truncated once no unread entries remain.</p>
   
  <p>(No binary safety here.)</p>
 */

public class DiskStringQueue
{
    private String _fileName = null; ///< name of file
    private Vector _entries = new Vector(); ///< convenience buffer
    /**
     * Byte offset of the first unconsumed line. It assumes one byte per char and a '\n'
     * terminator. Example: after get() returns "abc" from offset 0, this becomes 4.
     */
    private long _markPos = 0;
        
////////////////////////////////////////////////////////////////////////////
//// CONSTRUCTORS
////////////////////////////////////////////////////////////////////////////
    /**
       Constructor.
       @param fileName queue data is stored in this file.  This file
       does not have to exist.
     */
    public DiskStringQueue(String fileName){
	_fileName=fileName;
    }
  
    /**
       @return file name
     */
    public String getFileName()
    {
	return _fileName;
    }
  
////////////////////////////////////////////////////////////////////////////
//// Public Methods 
////////////////////////////////////////////////////////////////////////////
    /**
       Returns and removes the top entry
       @return top string entry. Returns null if nothing is there.

     */
    public synchronized String get(){
	// buffer entries to reduce disk thrashing
	if (_entries.size() < 1) {
	    // Refills only when the buffer is empty. Entries put() later are seen only after the
	    // buffered ones are taken.
	    readHead();
	}
  	
	if (_entries.size() > 0) { 
	    String ret = (String) _entries.elementAt(0);

	    // Marks the first byte of the entry being returned, then moves past it and its newline.
	    markFile(_markPos);
	    _markPos += ret.length() + 1;
	    _entries.removeElementAt(0);
	
	    return ret;
	}
	return null;
    }

    /**
       Peek function look at top entry.  The entry is not removed. 
       @return top string entry. Returns null if nothing is there.
       @see get
     */
    public synchronized String peek(){
	// buffer entries to reduce disk thrashing
	if (_entries.size() < 1) {
	    readHead();
	}
  	
	if (_entries.size() > 0) { 
	    return (String) _entries.elementAt(0);
	}

	return null;
    }

    /**
       Appends an entry to the end of the file.
       @param s entry
     */
    public synchronized void put(String s){
	appendFile(s);
    }

    /**
       Returns the number of entries currently buffered (at most 100 are
       read from the file at a time)
       @return number
     */
    public synchronized int nQueued(){
	if (_entries.size() < 1)
	    readHead();
	return _entries.size();
    }

    /**
       @return if DiskStringQueue has data
     */
    public synchronized boolean hasData(){
	if (_entries.size() < 1)
	    readHead();
	return _entries.size() > 0;
    }

    /**
       Wipes out all entries
     */
    public synchronized void purge(){
	// Resets the buffer and offset together with the file, so later reads start at the top.
	_entries.clear();
	_markPos = 0;
	
	RandomAccessFile raf = null;
	try {  
	    raf = new RandomAccessFile(_fileName, "rw");
	    raf.setLength(0);
	}catch (IOException e) {
	    UserMsg.error(e);
	} finally {
	    try{
		if (raf != null){
		    raf.close();
		    raf = null;
		}
	    } catch (IOException e)  {}
	}
    }

////////////////////////////////////////////////////////////////////////////
//// PRIVATE METHODS 
////////////////////////////////////////////////////////////////////////////
    /**
       Buffers up to 100 unread entries from the file, skipping marked ones.
     */
    private void readHead(){
	// dump input to in memory vector
	RandomAccessFile raf = null;
	try {  
	    // "rw" creates the file if it is missing.
	    raf = new RandomAccessFile(_fileName, "rw");
	    raf.seek(_markPos);
	
	    // At most 100 entries per refill. The decrement keeps skipped lines from counting toward
	    // that limit.
	    for (int i = 0; i < 100; ++i) {
		String val = raf.readLine();
		if (val == null) 
		    break;
		else if (val.length() < 1 || val.charAt(0) == 0){
		    --i;
		    _markPos += val.length() + 1;
		} else {
		    _entries.add(val);
		}
	    }
	} catch (FileNotFoundException e) {
	} catch (EOFException e) {
	} catch (IOException e) {
	    UserMsg.error(e);
	} finally {
	    // zero out the file at the end, recycling next iteration starts
	    // back at the top of the file
	    if (raf != null){
		// With nothing left to read, the file is truncated and the offset reset, so the next put()
		// starts at the top.
		if (_entries.size() < 1) {
		    try {
			_markPos = 0;
			raf.setLength(0);
		    } catch (IOException e) {}
		}
		try{
		    raf.close();
		} catch (IOException e)  {}
	    }
  		
	}
    }

    /**
       Marks file as already read.
     */
    private void markFile(long pos){
	RandomAccessFile raf = null;
	try {  
	    raf = new RandomAccessFile(_fileName, "rw");
	    raf.seek(pos);
	    raf.writeByte(0);
	} catch (IOException e) {
	    UserMsg.error(e);
	} finally {
	    try{
		if (raf != null){
		    raf.close();
		    raf = null;
		}
	    } catch (IOException e)  {}
	}
    }

    /**
       Append an entry to file
     */
    private void appendFile(String s) {
	RandomAccessFile raf = null;
	try {  
	    raf = new RandomAccessFile(_fileName, "rw");
	    raf.seek(raf.length()); // move the file pointer to the end
	    // Only the low byte of each char is written. A string containing '\n' comes back as
	    // several entries.
	    raf.writeBytes(s);
	    raf.writeByte('\n');
	} catch (IOException e) {
	    UserMsg.error(e);
	} finally {
	    try{
		if (raf != null){
		    raf.close();
		    raf = null;
		}
	    } catch (IOException e)  {}
	}
    }
}
