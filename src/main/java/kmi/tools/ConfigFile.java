package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
  <p>
  This class implements a file that can be read into a Parameters class
  object.  This simplifies reading/writing configuration and parameter
  files, since the file name is tied to the file contents.
  <p>

  <p>The file must be explicitly read, e.g., when a component starts up.<p>

  <p>This class uses the synchronize java construct, which is a layer of
  safety when multiple threads update the file name or the contents of the
  config file.
  </p>
 */
public class ConfigFile extends Parameters
{
    private String _fileName = null;    ///< name of the config file
    /**
     * When false, every setValue() rewrites the whole file at once.
     */
    private boolean _deferredWrite = false;

////////////////////////////////////////////////////////////////////////////
//// CONSTRUCTORS 
////////////////////////////////////////////////////////////////////////////
    /**
       Creates an empty ConfigFile.
     */
    public ConfigFile()
    {
    }

    /**
       Creates an empty ConfigFile with the name fileName.
       @param fn file name to associate with this ConfigFile.
     */
    public ConfigFile(String fn)
    {
	_fileName = fn;
    }

////////////////////////////////////////////////////////////////////////////
//// PUBLIC METHODS 
////////////////////////////////////////////////////////////////////////////
    /**
       @return true if the file exists
     */
    public synchronized boolean exists()
    {
	// With no file name this returns false instead of failing. A directory at the path also counts
	// as not existing.
	if (_fileName == null) 
	    return false;

	return (new File(_fileName).isFile());
    }

    /**
       Deletes the file associated with this object.
       @return true if the file is gone afterwards, false if it could not
       be deleted or is not a regular file.
     */
    public synchronized boolean delete()
    {
	// Returns true when there is no name or nothing at the path. Returns false for a directory.
	if (_fileName != null) {
	    File cf = new File(_fileName);
	    if (cf.exists()) {
		if (cf.isFile()){
		    return cf.delete();
		} else {
		    return false;
		}
	    }
	}
	return true;
    }

    /**
       Reads the file associated with this object.  Replaces the current
       contents of the file, if necessary.
       @exception IOException upon file system read violations
     */
    public synchronized void read()
	throws java.io.IOException
    {
	// Clearing first drops keys that are no longer in the file. If append() throws, the contents
	// stay cleared. A null file name makes new File() throw NullPointerException.
	clear();    
	append(new File(_fileName));
    }

    /**
       Appends file to the contents of the config file.  
     */
    public synchronized void append(File f)
	throws java.io.IOException
    {
	FileInputStream in = null;
	try {
	    in = new FileInputStream(f.getPath());
	    append(in);
	} finally {
	    if  (in != null) {
		// Close errors are ignored, but a read error from append(in) still propagates.
		try { in.close(); } catch (IOException e) {}
	    }
	}
    }

    /**
       Puts a name/value pair in config file and writes to file (if not
       deferred write).
       @param n name
       @param v value
       @return true if successful
     */
    public synchronized boolean setValue(String n, String v)
    {
	// Memory is updated even when the write below fails. False is returned only on an IOException.
	super.setValue(n,v);
	if (!_deferredWrite && _fileName != null) {
	    try {
		write();
		return true;
	    } catch (IOException e) {
		return false;
	    }
	}  
	// Returns true without writing when writes are deferred or no file name is set.
	return true;
    }

    /**
       @return Associated file name.
     */
    public synchronized String getFileName()
    {
	return _fileName;
    }

    /**
       Sets file name.
       (This might be useful when the file is initially not associated with 
       this object, or when the file is renamed.)
     */
    public synchronized void setFileName(String fileName)
    {
	_fileName = fileName;
    }

    /**
       Write contents of this object to a config file. Will overwrite
       contents.
       @exception IOException
     */
    public synchronized void write()
	throws java.io.IOException
    {
	if (_fileName == null) { 
	    throw new IOException("Null filename.");
	}

	FileOutputStream fos = null;
	try {
	    // Opening the stream truncates an existing file, so the store must finish to keep any
	    // data.
	    fos = new FileOutputStream(_fileName);
	    store( fos, _fileName );
	} finally {
	    if  (fos != null) {
		try { fos.close(); } catch (Exception e) {}
	    }
	}

    }

    /**
       Deferred writes update the config contents, but do not force the file
       out.
       @param df deferred write flag
     */
    public synchronized void setDeferredWrite(boolean df)
    {
	_deferredWrite = df;
    }

}
