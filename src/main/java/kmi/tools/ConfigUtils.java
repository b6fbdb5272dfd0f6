package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class ConfigUtils
{
    /**
     * Message of the most recent failure, read through error(). It is static, so every call shares
     * it and a later call overwrites it. Both public conversions reset it to null on entry.
     */
    static String _error = null;
    static public boolean convertJarToXml(String kmiarch, String xmlname,
	Parameters identification)
    {
	_error = null;
	String dir = FileUtil.getKMITempDir();
	// Every helper builds paths as dir + name, so the directory must end with a separator.
	if (!dir.endsWith(File.separator))
    	{
    	    dir = dir + File.separator;
	}
	BufferedWriter out = null;
	try
	{
	    out = new BufferedWriter(new FileWriter(xmlname));
	
	    // done.tag is the last entry convertXmlToJar writes, so an archive without it is refused
	    // before any section is extracted.
	    if (!subDeArchive(kmiarch, dir, "done.tag"))
		return false;

	    /*
	     * <?xml version="1.0" encoding="iso-8859-1"?>
	     */

	    out.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>");
	    out.newLine();
	
	    /*
	     <!-- Rockhound configuration -->
	     <!-- File xmlname -->
	     <!-- Written yyyy/MM/dd HH:mm:ss GMT -->
	     */
	
	    out.newLine();
	    out.write("<!-- Rockhound configuration -->");
	    out.newLine();

	    out.write("<!-- File " + xmlname + " -->");
	    out.newLine();

	    out.write("<!-- Written " +
		formatTimeString(System.currentTimeMillis()) + " -->");
	    out.newLine();

	    out.newLine();

	    /*
	     <identification>
		<key1>value1</key1>
		<key2>value2</key2>
	     </identification>
	     */
	
	    if (identification != null && !writeIdentificationToXML(out, 0,
		"identification", identification))
		return false;

	    /*
	     * All XML can be written in alphabetical order, but when
	     * reading the XML back to a file, the order of tags is not
	     * important.
	     */

	    /*
	     * Start Configuation.
	     */

	    out.write("<Configuration>");
	    out.newLine();

	    /*
	     *  Configuration / smarts
	     */

	    if (!subDeArchive(kmiarch, dir, "smarts.cfg"))
		return false;
	    if (!writeToXML(out, 1, "smarts", dir, "smarts.cfg"))
		return false;

	    /*
	     *  Configuation / layout
	     */

	    if (!subDeArchive(kmiarch, dir, "layout.cfg"))
		return false;
	    if (!writeLayoutToXML(out, 1, "layout", dir, "layout.cfg"))
		return false;

	    /*
	     * Configuration / modules
	     */

	    if (!subdirDeArchive(kmiarch, dir, "modules"))
		return false;
	    // This fails when the modules directory holds no .cfg file, while the plugin sections
	    // below may be empty.
	    if (!writeDirToXML(out, 1, "modules", dir, "modules"))
		return false;

	    /*
	     * Configuration / hardware
	     */

	    if (!subDeArchive(kmiarch, dir, "hardware.cfg"))
		return false;
	    if (!writeToXML(out, 1, "hardware", dir, "hardware.cfg"))
		return false;

	    /*
	     * Configuration / plugins
	     */

	    if (!subdirDeArchive(kmiarch, dir, "plugins"))
		return false;
	    // plugins uses .plg files; pluginarchive and pluginlo use .cfg files. The key is picked
	    // inside writePluginsToXML by the tag name.
	    if (!writePluginsToXML(out, 1, "plugins", dir, "plugins"))
		return false;

	    /*
	     * Configuration / pluginarchives
	     */

	    if (!subdirDeArchive(kmiarch, dir, "pluginarchive"))
		return false;
	    if (!writePluginsToXML(out, 1, "pluginarchive", dir, "pluginarchive"))
		return false;

	    /*
	     * Configuration / pluginlo
	     */

	    if (!subdirDeArchive(kmiarch, dir, "pluginlo"))
		return false;
	    if (!writePluginsToXML(out, 1, "pluginlo", dir, "pluginlo"))
		return false;

	    /*
	     * Configuration / debug
	     */

	    if (!subDeArchive(kmiarch, dir, "debug.cfg"))
		return false;
	    if (!writeToXML(out, 1, "debug", dir, "debug.cfg"))
		return false;

	    /*
	     * End Configuration.
	     */

	    out.write("</Configuration>");
	    out.newLine();

	    out.close();
	    out = null;

	    return true;
	}
	catch (IOException e)
	{
	    _error = e.toString();
	    return false;
	}
    }

    static public boolean convertXmlToJar(String xmlname, String kmiarch)
    {
	_error = null;
	JarOutputStream out = null;
	String dir = FileUtil.getKMITempDir();
	if (!dir.endsWith(File.separator))
	    dir = dir + File.separator;
	try
	{
	    out = new JarOutputStream(new FileOutputStream(kmiarch));
	    // descr.cfg comes first and holds only comment lines: the archive name and the creation
	    // time.
	    out.putNextEntry(new ZipEntry("descr.cfg"));
	    String str = "#ARCHIVE FILE " + kmiarch + Misc.EOL;
	    out.write(str.getBytes());
	    str = "#" + (new Date().toString())  + Misc.EOL;
	    out.write(str.getBytes());

	    /*
	     * All XML can be written in alphabetical order, but when
	     * reading the XML back to a file, the order of tags is not
	     * important.
	     */

	    /*
	     *  Configuration / smarts
	     */

	    if (!readFromXML(xmlname, dir, "smarts", "smarts.cfg"))
		return false;
	    if (!subArchive(out, dir, "smarts.cfg"))
		return false;

	    /*
	     * Configuation / layout
	     */

	    if (!readLayoutFromXML(xmlname, dir, "layout", "layout.cfg"))
		return false;
	    if (!subArchive(out, dir, "layout.cfg"))
		return false;

	    /*
	     * Configuation / modules
	     */

	    if (!readModulesFromXML(xmlname, dir, "modules"))
		return false;

	    File dirfile = new File(dir + "modules");
	    // mkdirs makes sure the directory exists, so listFiles returns an array rather than null.
	    dirfile.mkdirs();
	    File files[] = dirfile.listFiles();
	    for (int i = 0; i < files.length; i++)
	    {
		// Entry names always use '/', whatever the platform separator. subdirDeArchive matches
		// entries by this prefix.
		if (!subArchive(out, dir, "modules/" + files[i].getName()))
		    return false;
	    }

	    /*
	     * Configuation / hardware
	     */

	    if (!readFromXML(xmlname, dir, "hardware", "hardware.cfg"))
		return false;
	    if (!subArchive(out, dir, "hardware.cfg"))
		return false;

	    /*
	     * Configuation / plugins
	     */

	    if (!readPluginsFromXML(xmlname, dir, "plugins"))
		return false;

	    dirfile = new File(dir + "plugins");
	    dirfile.mkdirs();
	    files = dirfile.listFiles();
	    for (int i = 0; i < files.length; i++)
	    {
		if (!subArchive(out, dir, "plugins/" + files[i].getName()))
		    return false;
	    }

	    /*
	     * Configuation / pluginlo
	     */

	    if (!readPluginsFromXML(xmlname, dir, "pluginlo"))
		return false;

	    dirfile = new File(dir + "pluginlo");
	    dirfile.mkdirs();
	    files = dirfile.listFiles();
	    for (int i = 0; i < files.length; i++)
	    {
		if (!subArchive(out, dir, "pluginlo/" + files[i].getName()))
		    return false;
	    }

	    /*
	     * Configuation / pluginarchive
	     */

	    if (!readPluginsFromXML(xmlname, dir, "pluginarchive"))
		return false;

	    dirfile = new File(dir + "pluginarchive");
	    dirfile.mkdirs();
	    files = dirfile.listFiles();
	    for (int i = 0; i < files.length; i++)
	    {
		if (!subArchive(out, dir, "pluginarchive/" + files[i].getName()))
		    return false;
	    }

	    /*
	     * Configuation / debug
	     */

	    if (!readFromXML(xmlname, dir, "debug", "debug.cfg"))
		return false;
	    if (!subArchive(out, dir, "debug.cfg"))
		return false;

	    // done.tag is written last, so its presence tells convertJarToXml that every section
	    // before it was stored.
	    out.putNextEntry(new ZipEntry("done.tag"));
	    out.write(("Config de-zip complete" + Misc.EOL).getBytes());

	    return true;
	}
	catch (IOException e)
	{
	    _error = e.toString();
	    return false;
	}
	finally
	{
	    // A return inside finally replaces the try's result, so a failing close turns a successful
	    // run into false.
	    if (out != null)
	    {
		try
		{
		    out.close();
		    out = null;
		}
		catch (IOException e)
		{
		    _error = e.toString();
		    return false;
		}
	    }
	}
    }


    /**
     * Copy data from a file in a directory and add it to the end of a jar file.
     *
     * @param out	Output jar output stream. Must be valid.
     * @param dir 	Directory in which subFilename resides, including trailing
		slash. Must be valid.
     * @param subFilename 	Name of file whose data is to be copied to jar output stream. This
        name will also be used for the jar entry name.  Must be valid.
     * @return always true; read and write errors are ignored.
     */

    static boolean subArchive(JarOutputStream out, String dir, String subFilename)
    {
	BufferedReader in = null;
	String fname = dir + subFilename;
	try
	{
	    ZipEntry ze = new ZipEntry(subFilename);
	    // The entry is opened before the file is read. If the file cannot be opened the entry
	    // stays empty and true is still returned.
	    out.putNextEntry(ze);
	    in = new BufferedReader(new FileReader(fname));
	    while (true)
	    {
		String inbuf = in.readLine();
		if (inbuf == null)
		    break;
		// Lines are rewritten with Misc.EOL, so line endings are made uniform and a last line
		// without a newline gains one.
		out.write(inbuf.getBytes());
		out.write(Misc.EOL.getBytes());
	    }
	}
	catch (IOException e) { }
	return true;
    }


    /**
     * Extract data from a jar file and create or replace a file in a directory.
     *
     * @param kmiarchive	Filename of existing jar file.  Must be valid.
     * @param dir 	Directory in which oufile to exist, including trailing
 	slash.  Must be valid.
     * @param outfile 	Name of file whose data contents is extracted from jar
	file.  Must be valid.
     * @return false on error; otherwise, extracted data is written to the file,
        replacing any existing file contents.
     */

    static boolean subDeArchive(String kmiarchive, String dir, String outfile)
    {
	BufferedWriter out = null;
	JarInputStream in = null;
	try
	{
	    in = new JarInputStream(new FileInputStream(kmiarchive));
	    ZipEntry ze = null;
	    while (true)
	    {
		ze = in.getNextEntry();
		// This is a linear scan; the first entry whose name equals outfile exactly is used.
		if (ze == null || ze.getName().equals(outfile))
		    break;
	    }
	    if (ze != null)
	    {
		String objname = FileUtil.fixPath(dir + outfile);
		out = new BufferedWriter(new FileWriter(objname));
		while (true)
		{
		    // read() returns -1 at the end of the current entry, not the end of the archive. Each
		    // byte is written as the char of the same value.
		    int c = in.read();
		    if (c < 0)
			break;
		    out.write(c);
		}
		out.close();
		out = null;
		return true;
	    }
	}
	catch (IOException e) { }
	finally
	{
	    if (in != null)
	    {
		try
		{
		    in.close();
		    in = null;
		}
		catch (IOException e) { }
	    }
	}
	// This is reached both when the entry is missing and when reading or writing fails.
	_error = "Unable to read " + outfile + " from " + kmiarchive;
	return false;
    }

    /**
     * Extract data from a jar file where the jar file is searched (linearly)
	for all entries whose name begins with a particular directory name.
	Data from these entries is then extracted and placed into an actual file.
     *
     * @param kmiarchive	Filename of existing jar file.  Must be valid.
     * @param dir 	Directory in which a subdirectory  exists, including trailing
 	slash.  Must be valid.
     * @param subdir 	Name of subdirectory whose data contents is extracted from
	jar file. Data from all entries in jar file which begin with this string
	is put back into actual files.  Must be valid.
     * @return always true; read and write errors are ignored.
     *
     * Note:  This first deletes any existing files (if any) in the
     * [dir + subdir] directory.
     */

    static boolean subdirDeArchive(String kmiarchive, String dir, String subdir)
    {
	BufferedWriter out = null;
	JarInputStream in = null;

	// Existing files are deleted first, so files left from an earlier run are not mixed with this
	// archive's files.
	File filelist = new File(dir + subdir);
	filelist.mkdirs();
	File files[] = filelist.listFiles();
	for (int i = 0; i < files.length; i++)
	    // there should be no subdirectories!
	    files[i].delete();

	try
	{
	    in = new JarInputStream(new FileInputStream(kmiarchive));
	    while (true)
	    {
		ZipEntry ze = in.getNextEntry();
		if (ze == null)
		{
		    if (out != null)
		    {
			out.close();
			out = null;
		    }
		    break;
		}
		// This is a plain prefix match, so "plugins" matches "plugins/a.plg". None of the section
		// names used here is a prefix of another.
		if (ze.getName().startsWith(subdir))
		{
		    // A new matching entry starts a new file, so the previous one is closed first.
		    if (out != null)
		    {
			out.close();
			out = null;
		    }
		    // Entries whose path would resolve outside dir are skipped rather than written.
		    if (!isInsideDir(dir, dir + ze.getName()))
			continue;
		    out = new BufferedWriter(new FileWriter(dir + ze.getName()));
		    while (true)
		    {
			int c = in.read();
			if (c < 0)
			    break;
			out.write(c);
		    }
		}
	    }
	}
	catch (IOException e) { }
	finally
	{
	    if (in != null)
	    {
		try
		{
		    in.close();
		    in = null;
		}
		catch (IOException e) { }
	    }
	}
	return true;
    }

    /**
     * Write data in a file to a tag in xml file.
     *
     * @param out 	XML output stream.
     * @param indent 	Indent level (multiple of 2 spaces).
     * @param tag 	Tag name.
     * @param dir 	Directory name, including trailing slash.
     * @param infile 	File name.
     * @return false on error; otherwise, output file contents will be written to XML
        tag, with keys and values in the infile sorted in an alphabetically order.
     */

    static boolean writeToXML(BufferedWriter out, int indent,
	String tag, String dir, String infile)
    {
	int i, j;
	String filename = dir + infile;
	ConfigFile in = new ConfigFile(filename);
	try
	{
	    in.read();
	    String obtag;
	    // An empty or unreadable-to-empty file still yields the section, with the single
	    // placeholder <params>NA</params>.
	    if (in.size() < 1)
	    {
		/*
		    <smarts>
		       <params>NA</params>
		    </smarts>
		*/

		for (i = 0; i < indent; i++)
		    out.write("  ");
		out.write("<" + tag + ">");
		out.newLine();

		for (i = 0; i <= indent; i++)
		    out.write("  ");
		out.write("<params>NA</params>");
		out.newLine();

		for (i = 0; i < indent; i++)
		    out.write("  ");
		out.write("</" + tag + ">");
		out.newLine();
		return true;
	    }
	    /*
	     * Sort keys.
	     */

	    String values[] = new String[in.size()];
	    String keys[] = new String[in.size()];

	    Enumeration tags = in.getTags();
	    i = 0;
	    while (tags.hasMoreElements())
	    {
		obtag = (String)tags.nextElement();
		keys[i] = obtag;
		values[i] = in.getValue(obtag);
		i++;
	    }

	    // This is a bubble sort by String.compareTo, which orders by UTF-16 code units, so
	    // uppercase sorts before lowercase. For example, b, A, a becomes A, a, b. Keys and values
	    // are swapped together.
	    if (in.size() >= 2)		// needs to be sorted, so sort it
	    {
		boolean change = true;
		while (change)
		{
		    change = false;
		    for (j = 0; j < in.size() - 1; j++)
		    {
			if (keys[j].compareTo(keys[j+1]) > 0)
			{
			    String stmp = values[j];
			    String ttmp = keys[j];
			    values[j] = values[j+1];
			    values[j+1] = stmp;
			    keys[j] = keys[j+1];
			    keys[j+1] = ttmp;
			    change = true;
			}
		    }
		}
	    }

	    /*
	     * Write XML.
	     */

	    /*
	        <smarts>
		  <key1>value1</key1>
		  <key2>value2</key2>
	        </smarts>
	    */
	    
	    for (i = 0; i < indent; i++)
		out.write("  ");
	    out.write("<" + tag + ">");
	    out.newLine();

	    // Indent level n writes 2n spaces; children are written one level deeper.
	    for (i = 0; i < in.size(); i++)
	    {
		for (j = 0; j <= indent; j++)
		    out.write("  ");
		out.write("<" + keys[i] + ">" + values[i] +
		    "</" + keys[i] + ">");
		out.newLine();
	    }
	    for (i = 0; i < indent; i++)
		out.write("  ");
	    out.write("</" + tag + ">");
	    out.newLine();
	    return true;
	}
	catch (IOException ex)
	{
	    _error = ex.toString();
	    return false;
	}
    }

    /**
     * Write data in a file to a tag in xml file.
     *
     * @param out 	XML output stream.
     * @param indent 	Indent level (multiple of 2 spaces).
     * @param tag 	Tag name.
     * @param params 	File Identification parameters.
     * @return false on error; otherwise, output file contents will be written to XML
        tag, with keys and values in the identifcation sorted in an alphabetically order.
     */
    static boolean writeIdentificationToXML(BufferedWriter out, int indent,
	String tag, Parameters params)
    {
	int i, j;
	try
	{
	    String obtag;
	    /*
	     * Sort keys.
	     */

	    String values[] = new String[params.size()];
	    String keys[] = new String[params.size()];

	    Enumeration tags = params.getTags();
	    i = 0;
	    while (tags.hasMoreElements())
	    {
		obtag = (String)tags.nextElement();
		keys[i] = obtag;
		values[i] = params.getValue(obtag);
		i++;
	    }

	    // With zero parameters only an empty opening and closing tag pair is written.
	    if (params.size() >= 2)		// needs to be sorted, so sort it
	    {
		boolean change = true;
		while (change)
		{
		    change = false;
		    for (j = 0; j < params.size() - 1; j++)
		    {
			if (keys[j].compareTo(keys[j+1]) > 0)
			{
			    String stmp = values[j];
			    String ttmp = keys[j];
			    values[j] = values[j+1];
			    values[j+1] = stmp;
			    keys[j] = keys[j+1];
			    keys[j+1] = ttmp;
			    change = true;
			}
		    }
		}
	    }

	    /*
	     * Write XML.
	     */

	    /*
	        <identification>
		  <key1>value1</key1>
		  <key2>value2</key2>
	        </identification>
	    */
	    
	    for (i = 0; i < indent; i++)
		out.write("  ");
	    out.write("<" + tag + ">");
	    out.newLine();

	    for (i = 0; i < params.size(); i++)
	    {
		for (j = 0; j <= indent; j++)
		    out.write("  ");
		out.write("<" + keys[i] + ">" + values[i] +
		    "</" + keys[i] + ">");
		out.newLine();
	    }

	    for (i = 0; i < indent; i++)
		out.write("  ");
	    out.write("</" + tag + ">");
	    out.newLine();
	    return true;
	}
	catch (IOException ex)
	{
	    _error = ex.toString();
	    return false;
	}
    }

    /**
     * Write data to xml file, based on the way that the layout.cfg is written.
     *
     * @param out 	XML output stream.
     * @param indent 	Indent level (multiple of 2 spaces).
     * @param tag 	Tag name.
     * @param dir 	Directory name.
     * @param infile 	File name.
     * @return false on error or when no modules are found; otherwise, each
        module in the infile will be written to XML tag.
     */
    static boolean writeLayoutToXML(BufferedWriter out, int indent,
	String tag, String dir, String infile)
    {
	int i;
	try
	{
	    String filename = dir + infile;
	    BufferedReader in = new BufferedReader(new FileReader(filename));

	    String type = null;
	    String name = null;
	    String subscribesTo = null;
	    boolean first = true;
	    while (in != null)
	    {
		String inbuf = in.readLine();
		if (inbuf == null)
		    break;
		if (inbuf.startsWith("#"))
		    continue;
		// Key names are matched case-insensitively, but the value after '=' keeps its case. A Type
		// line clears the name so a record cannot reuse the previous module's name.
		if (inbuf.toUpperCase().startsWith("TYPE="))
		{
		    type = inbuf.substring(5);
		    name = null;
		}
		if (inbuf.toUpperCase().startsWith("NAME="))
		    name = inbuf.substring(5);
		// A record is emitted only when its SubscribesTo line is reached. It uses the latest Type
		// and Name seen, so those lines must come before it.
		if (inbuf.toUpperCase().startsWith("SUBSCRIBESTO="))
		{
		    subscribesTo = inbuf.substring(13);
		    // The section tag is opened lazily, so a file without records writes nothing and fails
		    // below.
		    if (first)
		    {
			for (i = 0; i < indent; i++)
			    out.write("  ");
			out.write("<" + tag + ">");
			out.newLine();
			first = false;
		    }
		    /*
			<layout>
			   <filename1>
			      <type>inetclient1</type>
			      <subscribesTo>a</subscribesTo>
			      <subscribesTo>b</subscribesTo>
			   </filename1>
			</layout>
		    */

		    for (i = 0; i <= indent; i++)
			out.write("  ");
		    out.write("<" + name + ">");
		    out.newLine();

		    for (i = 0; i <= indent + 1; i++)
			out.write("  ");
		    out.write("<type>" + type + "</type>");
		    out.newLine();

		    /*
			 * Convert space-delimited string of modules to which this
			 * file subscribes into a series of <subcribesTo> XML tags
			 * for each module in the list.
			 */

		    StringTokenizer stst = new StringTokenizer(subscribesTo);
		    while (stst.hasMoreTokens())
		    {
			String outbuf = stst.nextToken();
			for (i = 0; i <= indent + 1; i++)
			    out.write("  ");
			out.write("<subscribesTo>" + outbuf +
			    "</subscribesTo>");
			out.newLine();
		    }

		    for (i = 0; i <= indent; i++)
			out.write("  ");
		    out.write("</" + name + ">");
		    out.newLine();
		}
	    }
	    if (first)
	    {
		_error = infile + ": No modules found";
		return false;
	    }
	    for (i = 0; i < indent; i++)
		out.write("  ");
	    out.write("</" + tag + ">");
	    out.newLine();
	    return true;
	}
	catch (IOException ex)
	{
	    _error = ex.toString();
	    return false;
	}
    }

    /**
     * Write data to xml file for plugins/pluginarchives/pluginlos.
     *
     * @param out 	XML output stream.
     * @param indent 	Indent level (multiple of 2 spaces).
     * @param tag 	Tag name.
     * @param dir 	Directory name.
     * @param dirname 	Directory name relative to dir.
     * @return false on error; otherwise, the Type or Default value of each
        file will be written to XML tag, using the file name as the key.
     */

    static boolean writePluginsToXML(BufferedWriter out, int indent,
	String tag, String dir, String dirname)
    {
	int i, j, k;
	File list = new File(dir + dirname);
	// listFiles gives no defined order, so element order follows the directory listing.
	File files[] = list.listFiles();
	boolean started = false;
	String key = ".plg";
	if (!tag.equals("plugins"))
	    key = ".cfg";
	try
	{
	    for (i = 0; i < files.length; i++)
	    {
		String name = files[i].getAbsolutePath();
		if (!name.endsWith(key))
		    continue;

		BufferedReader in = new BufferedReader(new FileReader(name));
		while (in != null)
		{
		    String inbuf = in.readLine();
		    if (inbuf == null)
			break;
		    String obuf = null;
		    if (inbuf.startsWith("#"))
			continue;
		    // Every Type= or Default= line produces its own element, so a file with two such lines
		    // yields two elements of the same name.
		    if (inbuf.toUpperCase().startsWith("TYPE="))
			obuf = inbuf.substring(5);
		    if (inbuf.toUpperCase().startsWith("DEFAULT="))
			obuf = inbuf.substring(8);
		    if (obuf != null)
		    {
			if (!started)
			{
			    for (j = 0; j < indent; j++)
				out.write("  ");
			    out.write("<" + tag + ">");
			    out.newLine();
			    started = true;
			}

			String xmlname = files[i].getName();
			// The name is cut at the first occurrence of the key; for example "a.cfg.cfg" becomes
			// "a".
			k = xmlname.indexOf(key);
			String fname = xmlname.substring(0, k);
			/*
			    <xxxx>zzzz</xxxx>
			 */
			for (j = 0; j <= indent; j++)
			    out.write("  ");
			out.write("<" + fname + ">" +
			    obuf + "</" + fname + ">");
			out.newLine();
		    }
		}
	    }
	    // With no matching file nothing at all is written, and the method still returns true.
	    if (started)
	    {
		for (k = 0; k < indent; k++)
		    out.write("  ");
		out.write("</" + tag + ">");
		out.newLine();
	    }
	    return true;
	}
	catch (IOException ex)
	{
	    _error = ex.toString();
	    return false;
	}
    }

    /**
     * Write data to xml file for modules.
     *
     * @param out 	XML output stream.
     * @param indent 	Indent level (multiple of 2 spaces).
     * @param tag 	Tag name.
     * @param dir 	Directory name.
     * @param dirname 	Directory name relative to dir.
     * @return false on error or when no modules are found; otherwise, output
        file contents will be written to XML tag, with keys and values in each
        file sorted in an alphabetically order.
     */
    static boolean writeDirToXML(BufferedWriter out, int indent,
	String tag, String dir, String dirname)
    {
	int i, j, k;
	File list = new File(dir + dirname);
	File files[] = list.listFiles();
	boolean started = false;
	try
	{
	    for (i = 0; i < files.length; i++)
	    {
		String name = files[i].getAbsolutePath();
		if (!name.endsWith(".cfg"))
		    continue;
		if (!started)
		{
		    for (j = 0; j < indent; j++)
			out.write("  ");
		    out.write("<" + tag + ">");
		    out.newLine();
		    started = true;
		}
		String xmlname = files[i].getName();
		k = xmlname.indexOf(".cfg");
		String fname = xmlname.substring(0, k);
		// Each .cfg file becomes a nested element named after the file without its extension,
		// holding that file's sorted keys.
		if (!writeToXML(out, indent + 1, fname,
		    dir + dirname + File.separator, files[i].getName()))
		    return false;
	    }
	    if (started)
	    {
		for (k = 0; k < indent; k++)
		    out.write("  ");
		out.write("</" + tag + ">");
		out.newLine();
		return true;
	    }
	    // The section must contain at least one module file.
	    _error = dirname + ": No modules found";
	    return false;
	}
	catch (IOException ex)
	{
	    _error = ex.toString();
	    return false;
	}
    }

    /**
     * Write data from an xml tag to a file.
     *
     * @param xmlname	Name of XML file to read from.
     * @param dir 	Directory in which outfile to exist, including trailing
                        slash.
     * @param tag 	Tag name.
     * @param outfile 	File name.
     * @return false on error; otherwise, output file will get tag name:values written
        to it.
     */
    static boolean readFromXML(String xmlname, String dir, String tag,
	String outfile)
    {
	boolean inside = false;
	boolean write = false;
	Vector stack = new Vector();
	ConfigFile out = null;
	int lineno = 0;

	try
	{
	    BufferedReader in = new BufferedReader(new FileReader(xmlname));
	    out = new ConfigFile(dir + outfile);
	    while (true)
	    {
		String inbuf = in.readLine();
		if (inbuf == null)
		    break;
		String outbuf = inbuf.trim();
		lineno++;
		// Declarations and comments are skipped only when they start a line. Every remaining line
		// must hold exactly one tag, one end tag, or a complete <k>v</k> pair.
		if (outbuf.length() == 0 || outbuf.startsWith("<?") ||
		    outbuf.startsWith("<!"))
		    continue;
		// The section is found by exact text after trimming, so "<smarts >" or a tag with
		// attributes is not treated as the section start.
		if (outbuf.equals("<" + tag + ">"))
		{
		    if (!inside)
		    {
			stack.add(tag);
			inside = true;
		    }
		    else
		    {
			_error = "Duplicate " + tag + " on line " + lineno;
			return false;
		    }
		}
		else if (!outbuf.startsWith("<"))
		{
		    _error = "Invalid XML on line " + lineno;
		    return false;
		}
		else
		{
		    // Splitting on '<' and '>' gives "<k>v</k>" three tokens (k, v, /k) and "<k>" or
		    // "</k>" one token. "<k></k>" gives two tokens and is rejected, so an empty value
		    // cannot be read back.
		    StringTokenizer stst = new StringTokenizer(outbuf, "<>");
		    int j = stst.countTokens();
		    if (j == 1)		// either start tag or end tag
		    {
			String newtag = stst.nextToken();
			if (newtag.startsWith("/"))
			{
			    String endtag = newtag.substring(1);
			    // matching end tag
			    boolean found = false;
			    // An end tag removes the first stack entry with that name, not necessarily the
			    // innermost one. The stack covers the whole file, so other sections must also
			    // balance.
			    for (j = 0; j < stack.size(); j++)
			    {
				String stackval = (String)stack.get(j);
				if (stackval.equals(endtag))
				{
				    stack.remove(j);
				    found = true;
				    if (inside && endtag.equals(tag))
					inside = false;
				    break;
				}
			    }
			    if (!found)
			    {
				_error ="Unmatched ending: " + outbuf;
				return false;
			    }
			}
			else	// this is a start tag
			{
			    stack.add(newtag);
			}
		    }
		    else if (j == 3)	// have a value between tags
		    {
			/*
			    <tag>value</tag>
			*/
			String newtag = stst.nextToken();
			String newvalue = stst.nextToken();
			String endtag = stst.nextToken();

			if (!endtag.equals("/" + newtag))
			{
			    // error in format
			    _error = "Invalid XML on line " + lineno;
			    return false;
			}
			
			// Keys at any depth inside the section are recorded, because inside stays true until
			// the section's own end tag.
			if (inside)	// inside matching tag
			{
			    // write newtgag:newvalue to outfile
			    out.setValue(newtag, newvalue);
			    write = true;
			}
		    }
		    else
		    {
			_error = "Invalid XML on line " + lineno;
			return false;
		    }
		}
	    }

	    if (stack.size() > 0)	// should not be anything on stack
	    {
		for (int i = 0; i < stack.size(); i++)
		{
		    _error = "Unclosed tag: " + stack.get(i);
		    return false;
		}
	    }
	    // After the stack check, this fails when the section was absent or held no key/value line.
	    if (inside || !write)
	    {
		_error = "Tag not extracted: " + tag;
		return false;
	    }
	}
	catch(IOException e)
	{
	    _error = e.toString();
	    return false;
	}

	return true;
    }

    /**
     * Write data from an xml tag to a file.
     *
     * @param xmlname	Name of XML file to read from.
     * @param dir 	Directory in which outfile to exist, including trailing
                        slash.
     * @param tag 	Tag name.
     * @param outfile 	File name.
     * @return false on error; otherwise, output file will get tag name:values written
        to it.
     */
    static boolean readLayoutFromXML(String xmlname, String dir, String tag,
	String outfile)
    {
	boolean inside = false;
	boolean write = false;
	Vector stack = new Vector();
	int lineno = 0;
	String type = null;
	String name = null;
	String subscribesTo = null;

	BufferedWriter out = null;
	try
	{
	    BufferedReader in = new BufferedReader(new FileReader(xmlname));
	    out = new BufferedWriter(new FileWriter(dir + outfile));
	    while (true)
	    {
		String inbuf = in.readLine();
		if (inbuf == null)
		    break;
		String outbuf = inbuf.trim();
		lineno++;
		if (outbuf.length() == 0 || outbuf.startsWith("<?") ||
		    outbuf.startsWith("<!"))
		    continue;
		if (outbuf.equals("<" + tag + ">"))
		{
		    if (!inside)
		    {
			stack.add(tag);
			inside = true;
		    }
		    else
		    {
			_error = "Duplicate " + tag + " on line " + lineno;
			return false;
		    }
		}
		else if (!outbuf.startsWith("<"))
		{
		    _error = "Invalid XML on line " + lineno;
		    return false;
		}
		else
		{
		    StringTokenizer stst = new StringTokenizer(outbuf, "<>");
		    int j = stst.countTokens();
		    if (j == 1)		// either start tag or end tag
		    {
			String newtag = stst.nextToken();
			if (newtag.startsWith("/"))
			{
			    String endtag = newtag.substring(1);
			    // matching end tag
			    boolean found = false;
			    for (j = 0; j < stack.size(); j++)
			    {
				String stackval = (String)stack.get(j);
				if (stackval.equals(endtag))
				{
				    stack.remove(j);
				    found = true;
				    
				    // A module record is written at the first end tag after both a type and a name
				    // have been seen. The <type> and <subscribesTo> lines are single-line pairs,
				    // so they never reach this branch.
				    if (inside && type != null && name != null)
				    {
					/*
					Type=type1
					Name=module1
					SubscribesTo=module2 module3
					*/
					if (subscribesTo == null)
					    subscribesTo = "NOTHING";
					// The two-line header is written only once, before the first record. If there
					// are no records the file keeps only what FileWriter created, and the check
					// below fails.
					if (!write)
					{
						out.write("# " + dir + outfile +Misc.EOL);
						String str = "#" + (new Date().toString()) + Misc.EOL;
						out.write(str);
						write = true;
					}
					out.write("Type=" + type);
					out.newLine();
					out.write("Name=" + name);
					out.newLine();
					out.write("SubscribesTo=" + subscribesTo);
					out.newLine();
					out.newLine();
					type = null;
					name = null;
					subscribesTo = null;
				    }
				    
				    if (inside && endtag.equals(tag))
				    {
					inside = false;
				    }
				    break;
				}
			    }
			    if (!found)
			    {
				_error ="Unmatched ending: " + outbuf;
				return false;
			    }
			}
			else	// this is a start tag
			{
			    stack.add(newtag);
			    // Any start tag inside the section is taken as a module name, and the fields of
			    // the previous module are cleared.
			    if (inside)
			    {
				type = null;
				subscribesTo = null;
				name = newtag;
			    }
			}
		    }
		    else if (j == 3)	// have a value between tags
		    {
			/*
			    <tag>value</tag>
			*/
			String newtag = stst.nextToken();
			String newvalue = stst.nextToken();
			String endtag = stst.nextToken();

			if (!endtag.equals("/" + newtag))
			{
			    // error in format
			    _error = "Invalid XML on line " + lineno;
			    return false;
			}
			
			if (inside)	// inside matching tag
			{
			    if (newtag.equals("type"))
				type = newvalue;
			    if (newtag.equals("subscribesTo"))
			    {
				// Repeated subscribesTo entries are joined with single spaces. This is the form
				// writeLayoutToXML splits again.
				if (subscribesTo == null)
				    subscribesTo = newvalue;
				else
				    subscribesTo = subscribesTo + " " +
					newvalue;
			    }
			}
		    }
		    else
		    {
			_error = "Invalid XML on line " + lineno;
			return false;
		    }
		}
	    }

	    if (stack.size() > 0)	// should not be anything on stack
	    {
		for (int i = 0; i < stack.size(); i++)
		{
		    _error = "Unclosed tag: " + stack.get(i);
		    return false;
		}
	    }
	    if (inside || !write)
	    {
		_error = "Layout not extracted: " + tag;
		return false;
	    }
	    out.close();
	    out = null;
	}
	catch(IOException e)
	{
	    _error = e.toString();
	    return false;
	}

	return true;
    }


    /**
     * Write data from an xml tag to a file.
     *
     * @param xmlname	Name of XML file to read from.
     * @param dir 	Directory in which outfile to exist, including trailing
                        slash.
     * @param tag 	Tag name.
     * @return false on error; otherwise, output file will get tag name:values written
        to it.
     */
    static boolean readModulesFromXML(String xmlname, String dir, String tag)
    {
	boolean inside = false;
	boolean write = false;
	Vector stack = new Vector();
	ConfigFile out = null;
	int lineno = 0;

	// The modules directory is emptied first, so only modules named in the XML end up in the
	// archive.
	File list = new File(dir + tag);
	list.mkdirs();
	File files[] = list.listFiles();
	for (int i = 0; i < files.length; i++)
	    files[i].delete();
	try
	{
	    BufferedReader in = new BufferedReader(new FileReader(xmlname));
	    while (true)
	    {
		String inbuf = in.readLine();
		if (inbuf == null)
		    break;
		String outbuf = inbuf.trim();
		lineno++;
		if (outbuf.length() == 0 || outbuf.startsWith("<?") ||
		    outbuf.startsWith("<!"))
		    continue;
		if (outbuf.equals("<" + tag + ">"))
		{
		    if (!inside)
		    {
			stack.add(tag);
			inside = true;
		    }
		    else
		    {
			_error = "Duplicate " + tag + " on line " + lineno;
			return false;
		    }
		}
		else if (!outbuf.startsWith("<"))
		{
		    _error = "Invalid XML on line " + lineno;
		    return false;
		}
		else
		{
		    StringTokenizer stst = new StringTokenizer(outbuf, "<>");
		    int j = stst.countTokens();
		    if (j == 1)			// either start tag or end tag
		    {
			String newtag = stst.nextToken();
			if (newtag.startsWith("/"))
			{
			    String endtag = newtag.substring(1);
			    // matching end tag
			    boolean found = false;
			    for (j = 0; j < stack.size(); j++)
			    {
				String stackval = (String)stack.get(j);
				if (stackval.equals(endtag))
				{
				    stack.remove(j);
				    found = true;
				    if (out != null)
					out = null;
				    if (inside && endtag.equals(tag))
				    {
					inside = false;
				    }
				    break;
				}
			    }
			    if (!found)
			    {
				_error ="Unmatched ending: " + outbuf;
				return false;
			    }
			}
			else	// this is a start tag
			{
			    stack.add(newtag);
			    if (inside)
			    {
				// The module file name comes from the XML tag, so it is refused if it would
				// resolve outside the modules directory.
				if (!isInsideDir(dir + tag, dir + tag +
				    File.separator + newtag + ".cfg"))
				{
				    _error = "Invalid XML on line " + lineno;
				    return false;
				}
				out = new ConfigFile(dir + tag + File.separator +
				    newtag + ".cfg");
			    }
			}
		    }
		    else if (j == 3)		// have a value between tags
		    {
			/*
			    <tag>value</tag>
			*/
			String newtag = stst.nextToken();
			String newvalue = stst.nextToken();
			String endtag = stst.nextToken();

			if (!endtag.equals("/" + newtag))
			{
			    // error in format
			    _error = "Invalid XML on line " + lineno;
			    return false;
			}
			
			if (inside)	// inside matching tag
			{
			    // write newtgag:newvalue to outfile
			    out.setValue(newtag, newvalue);
			    write = true;
			}
		    }
		    else
		    {
			_error = "Invalid XML on line " + lineno;
			return false;
		    }
		}
	    }

	    if (stack.size() > 0)	// should not be anything on stack
	    {
		for (int i = 0; i < stack.size(); i++)
		{
		    _error = "Unclosed tag: " + stack.get(i);
		    return false;
		}
	    }
	    if (inside || !write)
	    {
		_error = "Modules not extracted: " + tag;
		return false;
	    }
	}
	catch(IOException e)
	{
	    _error = e.toString();
	    return false;
	}

	return true;
    }

    /**
     * Write data from an xml tag to a file.
     *
     * @param xmlname	Name of XML file to read from.
     * @param dir 	Directory in which outfile to exist, including trailing
                        slash.
     * @param tag 	Tag name.
     * @return false on error; otherwise, output file will get tag name:values written
        to it.
     */
    static boolean readPluginsFromXML(String xmlname, String dir, String tag)
    {
	boolean inside = false;
	Vector stack = new Vector();
	BufferedWriter out = null;
	int lineno = 0;
	String key = ".plg";
	if (!tag.equals("plugins"))
	    key = ".cfg";

	// The section directory is emptied first, so only entries from the XML are archived.
	File list = new File(dir + tag);
	list.mkdirs();
	File files[] = list.listFiles();
	for (int i = 0; i < files.length; i++)
	    files[i].delete();
	try
	{
	    BufferedReader in = new BufferedReader(new FileReader(xmlname));
	    while (true)
	    {
		String inbuf = in.readLine();
		if (inbuf == null)
		    break;
		String outbuf = inbuf.trim();
		lineno++;
		if (outbuf.length() == 0 || outbuf.startsWith("<?") ||
		    outbuf.startsWith("<!"))
		    continue;
		if (outbuf.equals("<" + tag + ">"))
		{
		    if (!inside)
		    {
			stack.add(tag);
			inside = true;
		    }
		    else
		    {
			_error = "Duplicate " + tag + " on line " + lineno;
			return false;
		    }
		}
		else if (!outbuf.startsWith("<"))
		{
		    _error = "Invalid XML on line " + lineno;
		    return false;
		}
		else
		{
		    StringTokenizer stst = new StringTokenizer(outbuf, "<>");
		    int j = stst.countTokens();
		    if (j == 1)		// either start tag or end tag
		    {
			String newtag = stst.nextToken();
			if (newtag.startsWith("/"))
			{
			    String endtag = newtag.substring(1);
			    // matching end tag
			    boolean found = false;
			    for (j = 0; j < stack.size(); j++)
			    {
				String stackval = (String)stack.get(j);
				if (stackval.equals(endtag))
				{
				    stack.remove(j);
				    found = true;
				    if (out != null)
				    {
					out.close();
					out = null;
				    }
				
				    if (inside && endtag.equals(tag))
				    {
					inside = false;
				    }
				    break;
				}
			    }
			    if (!found)
			    {
				_error ="Unmatched ending: " + outbuf;
				return false;
			    }
			}
			else	// this is a start tag
			{
			    stack.add(newtag);
			}
		    }
		    else if (j == 3)	// have a value between tags
		    {
			/*
			    <tag>value</tag>
			*/
			String newtag = stst.nextToken();
			String newvalue = stst.nextToken();
			String endtag = stst.nextToken();

			if (!endtag.equals("/" + newtag))
			{
			    // error in format
			    _error = "Invalid XML on line " + lineno;
			    return false;
			}
			
			if (inside)	// inside matching tag
			{
			    // The file name comes from the XML tag, so it is refused if it would resolve
			    // outside the section directory.
			    if (!isInsideDir(dir + tag, dir + tag +
				File.separator + newtag + key))
			    {
				_error = "Invalid XML on line " + lineno;
				return false;
			    }
			    // The previous entry's file is complete, so it is closed before the next opens.
			    if (out != null)
				out.close();
			    out = new BufferedWriter(
				new FileWriter(dir + tag + File.separator +
				newtag + key));
			    // Each file gets a single line. For example, "<foo>bar</foo>" in the plugins
			    // section becomes foo.plg holding "Type=bar", and in the other sections foo.cfg
			    // holding "Default=bar".
			    if (key.equals(".plg"))
			    {
				// write Type=newvalue
				out.write("Type=" + newvalue);
			    }
			    else
			    {
				// write Default=newvalue
				out.write("Default=" + newvalue);
			    }
			    out.newLine();
			}
		    }
		    else
		    {
			_error = "Invalid XML on line " + lineno;
			return false;
		    }
		}
	    }

	    if (stack.size() > 0)	// should not be anything on stack
	    {
		for (int i = 0; i < stack.size(); i++)
		{
		    _error = "Unclosed tag: " + stack.get(i);
		    return false;
		}
	    }
	    // Unlike the other readers, an empty or absent section is accepted. This matches
	    // writePluginsToXML, which omits the tag when no file matches.
	    if (inside)
	    {
		_error = "Plugins not extracted: " + tag;
		return false;
	    }
	}
	catch(IOException e)
	{
	    _error = e.toString();
	    return false;
	}
	return true;
    }

    /**
     * Both paths are made canonical, so ".." segments and links are resolved before comparing. The
     * separator is added to the base so that a directory "mod" does not accept "mod2/x.cfg" as
     * inside it.
     */
    private static boolean isInsideDir(String dir, String path)
	throws IOException
    {
	String base = new File(dir).getCanonicalPath();
	if (!base.endsWith(File.separator))
	    base = base + File.separator;
	return new File(path).getCanonicalPath().startsWith(base);
    }

    protected static String formatTimeString(long t)
    {
	// A new formatter is made per call, because SimpleDateFormat keeps state and is not
	// thread-safe. Output is always in GMT with a " GMT" suffix, whatever the default zone.
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	df.setTimeZone(TimeZone.getTimeZone("GMT"));
	return(df.format(new Date(t)) + " GMT");
    }

    /**
     * Returns null if the last public conversion reset it and nothing failed. The helpers that
     * swallow I/O errors leave it unchanged.
     */
    public static String error()
    {
	return _error;
    }
}
