package kmi.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtil
{
    /** The folder for KMI temporary files, kmi under the system's temporary folder; it exists. */
    public static String getKMITempDir()
    {
	File dir = new File(System.getProperty("java.io.tmpdir"), "kmi");
	dir.mkdirs();
	return dir.getAbsolutePath();
    }

    /** The path with each / or \ turned into this system's separator. */
    public static String fixPath(String path)
    {
	return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * Copies a resource to the file fileName and returns fileName, or null when the resource is
     * missing or can't be written.
     */
    public static String getResourceFile(InputStream in, String fileName)
    {
	if (in == null)
	    return null;
	try
	{
	    OutputStream out = new FileOutputStream(fileName);
	    try
	    {
		in.transferTo(out);
	    }
	    finally
	    {
		out.close();
		in.close();
	    }
	    return fileName;
	}
	catch (IOException e)
	{
	    UserMsg.error(e);
	    return null;
	}
    }

    public static void copy(String from, String to)
	throws IOException
    {
	Files.copy(new File(from).toPath(), new File(to).toPath(),
		   StandardCopyOption.REPLACE_EXISTING);
    }
}
