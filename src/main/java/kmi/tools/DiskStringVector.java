package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**

  This class mimics part of the Vector class, except the data is kept on
  disk.  The file is read lazily on first access.

 */
public class DiskStringVector
{
    private String _fileName = null;
    private java.util.Vector _vector = null;
    private boolean _deferredWrite = false;
    /**
     * The file is read at most once per object. Later changes made to it by others are not seen.
     */
    private boolean _dataHasBeenRead = false;

////////////////////////////////////////////////////////////////////////////
//// CONSTRUCTORS 
////////////////////////////////////////////////////////////////////////////
    /**
       Creates DiskStringVector with the specified file name.
       @param fileName file name to associate with this DiskStringVector.
     */
    public DiskStringVector(String fileName)
    {
	_fileName = fileName;
	_vector = new java.util.Vector();
	_dataHasBeenRead = false;
	_deferredWrite = false;
    }
    
    /**
       @return file name 
     */
    public String getFileName()
    {
        return _fileName;
    }

////////////////////////////////////////////////////////////////////////////
//// PUBLIC METHODS 
////////////////////////////////////////////////////////////////////////////
    /**
       Adds an element to the Vector 
       @param s element to add
     */
    public synchronized void put(String s)
    {
	conditionalRead();
	_vector.add(s);
	conditionalWrite();
    }

    /**
       @return the index'th entry in Vector.  Returns null if not found
     */
    public synchronized String get(int i)
    {
	conditionalRead();
	String ret = null;
	// An out-of-range index gives null instead of throwing.
	if (i >= 0 && i < _vector.size())
	    ret = (String) _vector.get(i);
	return ret;
    }

    /**
       Removes the index'th entry in Vector.
       @return the removed entry.  
       (Returns null if not found.)
     */
    public synchronized String remove(int i)
    {
	conditionalRead();
	String ret = null;
	if (i >= 0 && i < _vector.size()) {
	    ret = (String) _vector.remove(i);
	    // The file is rewritten only when something was actually removed.
	    conditionalWrite();
	}
	return ret;
    }

    /**
       Deferred writes update the contents in memory, but do not force the
       file out.
       @param df deferred write flag

     */
    public void setDeferredWrite(boolean df)
    {
	// With deferred writes on, the caller must call write() to save changes.
	_deferredWrite = df;
    }

    /**
       Read Vector lines from disk
     */
    private void conditionalRead()
    {
	if (_dataHasBeenRead)  {
	    return;
	}
	
	// A missing file gives an empty vector. After an error mid-read the file counts as unread, so
	// the next access reads it again and write() leaves it as it is.
	_vector = new java.util.Vector();
	BufferedReader r = null;
	try {
	    r = new BufferedReader(new FileReader(_fileName));
	    String line;
	    while ((line = r.readLine()) != null) {
		_vector.add(line);
	    }
	} catch (java.io.FileNotFoundException e){
	    // fall through on missing files
	} catch (java.io.IOException e){
	    return;
	} finally {
	    try {
		if (r != null) {
		    r.close();
		    r = null;
		}
	    } catch (java.io.IOException ee) {}
	}
	// Set after a full read or a missing file, so the read is not repeated.
	_dataHasBeenRead = true;
    }

    /**
       Force out change only if the deferred write is turned off.
     */
    private void conditionalWrite()
    {
	if (!_deferredWrite) {
	    write();
	}
    }

    /**
       Write contents of this object to the file. Will overwrite
       contents; an empty vector deletes the file.
     */
    public synchronized void write()
    {
	// size() loads the file first; a file that could not be read is not overwritten. An empty
	// vector deletes the file instead of writing an empty one.
	int n = size();
	if (!_dataHasBeenRead)
	    return;
	if (n == 0){
	    (new File(_fileName)).delete();
	    return;
	}

	BufferedWriter w = null;
	try {
	    // FileWriter truncates the file. Write errors are ignored, so the caller cannot tell if
	    // the file was saved.
	    w = new BufferedWriter(new FileWriter(_fileName));
	    if (w != null) {
		for (int i = 0; i < _vector.size(); ++i) {
		    w.write((String)_vector.get(i));
		    w.newLine();
		}
		w.close();
	    }
	} catch (java.io.IOException e){
	    // write errors are ignored
	} finally {
	    try {
		if (w != null)
		    w.close();
	    } catch (java.io.IOException ee) {}
	}
    }

    /**
       @return number of elements in the vector
     */
    public synchronized int size()
    {
	conditionalRead();
	return _vector.size();
    }
}
