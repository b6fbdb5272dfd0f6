package kmi.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.Date;

/**
 * A text log file that is appended to. append() writes a line with the GMT time and the source;
 * appendPreFormatted() writes text as given. After setMaxSize the oldest lines are dropped, a
 * given number at a time, whenever the file grows past the size.
 */
public class LogFile
{
    public LogFile(String fileName)
	throws IOException
    {
	_fileName = fileName;
	_out = new FileWriter(fileName, true);
    }

    /** Keeps the file within maxBytes by dropping its oldest lines, dropLines at a time. */
    public void setMaxSize(long maxBytes, int dropLines)
    {
	_maxBytes = maxBytes;
	_dropLines = dropLines;
    }

    public synchronized void append(String source, String msg)
    {
	appendPreFormatted(Misc.dateToGMTString(new Date())
			   + (source != null? " " + source: "") + ": " + msg + Misc.EOL);
    }

    public synchronized void appendPreFormatted(String text)
    {
	try
	{
	    _out.write(text);
	    if (_maxBytes > 0)
	    {
		_out.flush();
		if (new File(_fileName).length() > _maxBytes)
		    trim();
	    }
	}
	catch (IOException e)
	{
	    UserMsg.error("LogFile " + _fileName + ": " + e);
	}
    }

    public synchronized void flush()
    {
	try
	{
	    _out.flush();
	}
	catch (IOException e)
	{
	    UserMsg.error("LogFile " + _fileName + ": " + e);
	}
    }

    public synchronized void close()
    {
	try
	{
	    _out.close();
	}
	catch (IOException e)
	{
	    UserMsg.error("LogFile " + _fileName + ": " + e);
	}
    }

    /** Drops the oldest lines, _dropLines at a time, until the file fits _maxBytes. */
    private void trim() throws IOException
    {
	RandomAccessFile f = new RandomAccessFile(_fileName, "rw");
	try
	{
	    byte [] b = new byte[(int)f.length()];
	    f.readFully(b);
	    int start = 0;
	    while (b.length - start > _maxBytes)
	    {
		for (int n = 0; n < _dropLines && start < b.length; start++)
		    if (b[start] == '\n')
			n++;
	    }
	    f.seek(0);
	    f.write(b, start, b.length - start);
	    f.setLength(b.length - start);
	}
	finally
	{
	    f.close();
	}
    }

    private String _fileName;
    private Writer _out;
    private long   _maxBytes = 0;
    private int    _dropLines = 1;
}
