/*
 * Keeps string settings in one Properties table and offers typed reads with defaults. Tags are
 * trimmed on every read and write, and values are trimmed when set or read. A value that is empty
 * after trimming reads as null, so the typed getters fall back to their default. Streams and
 * strings are parsed in Properties text format: load replaces all entries, while append merges and
 * lets later tags win. Every method that touches the table, except getTags, synchronizes on this
 * object.
 */
package kmi.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/** Flat data dictionary of "tag=value" pairs backed by
 * {@link java.util.Properties}. Values can be read from and written to
 * streams or strings and converted to common data types on access.
 * Tags and values are trimmed; empty values are treated as missing.
 */
public class Parameters
    implements Cloneable, Serializable {
    /**
     * The copy gets its own table, so a later setValue or clear on either object leaves the other
     * unchanged.
     */
    public Object clone() {
	Parameters p = new Parameters();
	p._properties = (Properties)_properties.clone();
	return(p);
    }
    
    public synchronized void clear() {
	_properties.clear();
    }

    public synchronized void load(InputStream istream) throws IOException {
	_properties.clear();
	_properties.load(istream);
    }

    public synchronized void append(InputStream istream) throws IOException {
	_properties.load(istream);
    }
    
    /**
     * Clears first, so the result holds only the tags parsed from parmString.
     */
    public synchronized void load(String parmString) {
	_properties.clear();
	append(parmString);
    }

    public synchronized void append(String parmString) {
	Reader istream = null;
	try {
	    istream = new StringReader(parmString);
	    _properties.load(istream);
	} catch (IOException e) {

	} finally {
	    try {
		if (istream != null) {
		    istream.close();
		}
	    } catch (IOException e2) {

	    }
	}
    }

    public synchronized void load(Parameters parms) {
	_properties.clear();
	append(parms);
    }

    /**
     * Copies through getValue and setValue, so a tag whose value is blank in parms is removed here
     * rather than copied; for example "a= " in parms deletes a from this table.
     */
    public synchronized void append(Parameters parms) {
	Enumeration e = parms.getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    String val = parms.getValue(tag);
	    setValue(tag, val);
	}
    }

    /**
     * Returns null both for an absent tag and for one whose value is only whitespace.
     */
    public synchronized String getValue(String tag) {
	String val = _properties.getProperty(tag.trim());
	if (val == null) {
	    return(null);
	}
	val = val.trim();
	if (val.length() < 1) {
	    val = null;
	}
	return(val);
    }

    public synchronized String getValue(String tag, String defValue) {
	String val = getValue(tag);
	if (val != null) {
	    return(val);
	} else {
	    return(defValue);
	}
    }

    /**
     * Boolean.valueOf yields true only for "true" in any case, so any other present value, such as
     * "yes", gives false rather than defValue.
     */
    public synchronized boolean getBoolean(String tag, boolean defValue) {
	String val = getValue(tag);
	boolean ret = defValue;
	if (val != null) {
	    try {
		ret = Boolean.valueOf(val).booleanValue();
	    } catch (Exception e) {

	    }
	}
	return(ret);
    }

    /**
     * Decimal text is tried first; Misc.htoi is used only when that fails and the text starts with
     * 0x or 0X, and any other unparsable text returns defValue.
     */
    public synchronized int getInt(String tag, int defValue) {
	String val = getValue(tag);
	int ret = defValue;
	if (val != null) {
	    try {
		ret = Integer.parseInt(val);
	    } catch (Exception e) {
		if (val.startsWith("0x") || val.startsWith("0X")) {
		    ret = Misc.htoi(val);
		}
	    }
	}
	return(ret);
    }

    /**
     * Uses the same decimal-then-hex order as getInt, with Misc.htol for the hex form.
     */
    public synchronized long getLong(String tag, long defValue) {
	String val = getValue(tag);
	long ret = defValue;
	if (val != null) {
	    try {
		ret = Long.parseLong(val);
	    } catch (Exception e) {
		if (val.startsWith("0x") || val.startsWith("0X")) {
		    ret = Misc.htol(val);
		}
	    }
	}
	return(ret);
    }

    public synchronized float getFloat(String tag, float defValue) {
	String val = getValue(tag);
	float ret = defValue;
	if (val != null) {
	    try {
		ret = Misc.atof(val);
	    } catch (Exception e) {

	    }
	}
	return(ret);
    }

    public synchronized double getDouble(String tag, double defValue) {
	String val = getValue(tag);
	double ret = defValue;
	if (val != null) {
	    try {
		ret = Misc.atod(val);
	    } catch (Exception e) {

	    }
	}
	return(ret);
    }

    /**
     * A missing or unparsable value counts as 0, so incIntParam(tag, 5) on an absent tag stores
     * "5".
     */
    public synchronized void incIntParam(String tag, int addValue) {
	int n = getInt(tag, 0);
	n += addValue;
	setValue(tag, ""+n);
    }

    /**
     * A null value removes the tag; the return value is always true.
     */
    public synchronized boolean setValue(String tag, String val) {
	if (val != null) {
	    _properties.put(tag.trim(), val.trim());
	} else {
	    _properties.remove(tag.trim());
	}
	return(true);
    }

    public synchronized void store(OutputStream ostream, String header)
	throws IOException {
	_properties.store(ostream, header);
    }

    public synchronized int size() {
	return(_properties.size());
    }

    public Enumeration getTags() {
	return(_properties.propertyNames());
    }

    /**
     * Writes in Properties.store format with no header, and any failure yields an empty string.
     */
    public String toString() {
	String str = "";
	ByteArrayOutputStream ostream = new ByteArrayOutputStream();
	synchronized(this) {
	    try {
		_properties.store(ostream, null);
		str = ostream.toString();
	    } catch (Exception e) {
		
	    } finally {
		try { 
		    ostream.close(); 
		} catch (Exception e2) {

		}
	    }
	}
	return(str);
    }

    /**
     * Tags are sorted so the order is stable: for {b=2, a=1} and delimiter "," the result is
     * "a=1,b=2". An empty table gives "", and a blank value is appended as the text null because
     * getValue returns null.
     */
    public synchronized String toSingleLine(String delim) {
	String str = "";
	if (size() < 1) {
	    return(str);
	}
	String[] arr = new String[size()];
	Enumeration e = getTags();
	for (int i = 0; i < arr.length; i++) {
	    arr[i] = (String) e.nextElement();
	}
	Arrays.sort(arr);
	StringBuffer buf = new StringBuffer();
	buf.append(arr[0]);
	buf.append("=");
	buf.append(getValue(arr[0]));
	for (int i = 1; i < arr.length; i++) {
	    buf.append(delim);
	    buf.append(arr[i]);
	    buf.append("=");
	    buf.append(getValue(arr[i]));
	}
	return(buf.toString());
    }

    /**
     * Each deleteWhere method returns how many tags it removed. With an empty sub, the Contains,
     * EndsWith and StartsWith forms remove every tag, and the Not forms remove none.
     */
    public synchronized int deleteWhereTagContains(String sub) {
	int i = 0;
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    if (tag.indexOf(sub) != -1) {
		_properties.remove(tag);
		i++;
	    }
	}
	return(i);
    }

    public synchronized int deleteWhereTagEndsWith(String sub) {
	int i = 0;
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    if (tag.endsWith(sub)) {
		_properties.remove(tag);
		i++;
	    }
	}
	return(i);
    }

    public synchronized int deleteWhereTagStartsWith(String sub) {
	int i = 0;
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    if (tag.startsWith(sub)) {
		_properties.remove(tag);
		i++;
	    }
	}
	return(i);
    }

    public synchronized int deleteWhereTagNotContains(String sub) {
	int i = 0;
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    if (tag.indexOf(sub) == -1) {
		_properties.remove(tag);
		i++;
	    }
	}
	return(i);
    }

    public synchronized int deleteWhereTagNotEndsWith(String sub) {
	int i = 0;
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    if (!tag.endsWith(sub)) {
		_properties.remove(tag);
		i++;
	    }
	}
	return(i);
    }

    public synchronized int deleteWhereTagNotStartsWith(String sub) {
	int i = 0;
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    if (!tag.startsWith(sub)) {
		_properties.remove(tag);
		i++;
	    }
	}
	return(i);
    }
    
    /**
     * Each entry is stored under sub + tag before the old tag is removed, so "a" with prefix "x."
     * becomes "x.a"; the value passes through setValue and is trimmed.
     */
    public synchronized void addTagPrefix(String sub) {
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    setValue(sub + tag, _properties.getProperty(tag));
	    _properties.remove(tag);
	}
    }

    public synchronized void addTagSuffix(String sub) {
	Enumeration e = getTags();
	while (e.hasMoreElements()) {
	    String tag = (String) e.nextElement();
	    setValue(tag + sub, _properties.getProperty(tag));
	    _properties.remove(tag);
	}
    }

    /**
     * Holds every pair; subclasses can reach it directly, which skips the trimming done by
     * setValue.
     */
    protected Properties _properties = new Properties();
}
