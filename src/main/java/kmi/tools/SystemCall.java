package kmi.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class SystemCall
{
    /**
     * Reads a child's output to its end on a thread of its own, so that the child never blocks on a
     * full pipe.
     */
    private static void discard(final InputStream in)
    {
	Thread t = new Thread() {
	    public void run()
	    {
		try { in.transferTo(OutputStream.nullOutputStream()); } catch (IOException e) {}
	    }
	};
	t.setDaemon(true);
	t.start();
    }

    /**
     * Runtime.exec(String) splits the command at whitespace; arguments containing spaces need the
     * array overload.
     */
    public static int run(String command, boolean waitForEnd)
	throws Exception
    {
	Process process = Runtime.getRuntime().exec(command);
	discard(process.getInputStream());
	discard(process.getErrorStream());

	if (waitForEnd)
	{
	    process.waitFor();
	    return process.exitValue();
	}

	// Without waiting, 0 is returned after a short pause, however the process ends.
	Misc.sleep(100L);
	return 0;
    }

    public static int run(String[] commandTokens, boolean waitForEnd)
	throws Exception
    {
	Process process = Runtime.getRuntime().exec(commandTokens);
	discard(process.getInputStream());
	discard(process.getErrorStream());

	if (waitForEnd)
	{
	    process.waitFor();
	    return process.exitValue();
	}

	Misc.sleep(100L);
	return 0;
    }

    /**
     * Returns standard output lines. With a selection, only lines containing any entry are kept,
     * and an empty array keeps none; null keeps all. Standard error is read and dropped.
     */
    public static String[] runWithStdIO(String commandLine, String stdInput, String selection[])
	throws Exception
    {
	DataOutputStream out = null;
	BufferedReader in = null;

	try
	{
	    ArrayList outList = new ArrayList();

	    Process process = Runtime.getRuntime().exec(commandLine);
	    discard(process.getErrorStream());

	    if (stdInput != null)
	    {
		out = new DataOutputStream(process.getOutputStream());
		out.writeBytes(stdInput);
		// Input is written before any output is read. writeBytes sends only the low byte of each
		// char.
		out.close();	// Deliver the input and signal its end to the process
	    }

	    in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    String ln;

	    while ( (ln = in.readLine()) != null)
	    {
		if (selection == null)
		    outList.add(ln);
		else
		{
		    for (int ix = 0; ix < selection.length; ix++)
		    {
			if (ln.indexOf(selection[ix]) >= 0)
			{
			    outList.add(ln);
			    break;
			}
		    }
		}
	    }

	    // Waits for exit only after output reaches end of stream; the exit code is not returned.
	    process.waitFor();
	    return (String[])outList.toArray(new String[0]);
	}
	finally
	{
	    try { if (out != null) out.close(); } catch (Exception e) {}
	    try { if (in != null) in.close();   } catch (Exception e) {}
	}
    }

    /**
     * Same as above, with the command already split into tokens.
     */
    public static String[] runWithStdIO(String[] commandTokens, String stdInput, String[] selection)
	throws Exception
    {
	DataOutputStream out = null;
	BufferedReader in = null;

	try
	{
	    ArrayList outList = new ArrayList();
	    Process process = Runtime.getRuntime().exec(commandTokens);
	    discard(process.getErrorStream());

	    if (stdInput != null)
	    {
		out = new DataOutputStream(process.getOutputStream());
		out.writeBytes(stdInput);
		out.close();	// Deliver the input and signal its end to the process
	    }

	    in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    String ln;

	    while ( (ln = in.readLine()) != null)
	    {
		if (selection == null)
		    outList.add(ln);
		else
		{
		    for (int ix = 0; ix < selection.length; ix++)
		    {
			if (ln.indexOf(selection[ix]) >= 0)
			{
			    outList.add(ln);
			    break;
			}
		    }
		}
	    }

	    process.waitFor();
	    return (String[])outList.toArray(new String[0]);
	}
	finally
	{
	    try { if (out != null) out.close(); } catch (Exception e) {}
	    try { if (in != null) in.close();   } catch (Exception e) {}
	}
    }
}
