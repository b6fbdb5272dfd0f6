package kmi.tools;

/**
* Utility class which executed as a separate tool
* converts a properties XML file (Config)
* into a JAR file.
*/
public class XMLtoConfig
{
    public XMLtoConfig(String [] args)
    {
	// Expects exactly the XML file and the target JAR file. Failures are printed, not reported by
	// exit status.
	if (args.length != 2)
	    System.err.println("* Usage: XMLtoConfig XMLFile JARfile");
	else
	{
	    if (!ConfigUtils.convertXmlToJar(args[0], args[1]))
	            System.err.println("* "+ ConfigUtils.error());
	}
    }

    public static void main(String [] args)
    {
	new XMLtoConfig(args);
    }
}
