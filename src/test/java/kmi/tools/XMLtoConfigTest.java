/*
 * Converts an XML config to a JAR and back to XML, first through XMLtoConfig's main and then
 * through ConfigUtils in both directions, and compares the text that comes back.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XMLtoConfig's main makes a config JAR from an XML file; ConfigUtils reads it back to XML. */
public class XMLtoConfigTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The repeated subscribesTo entries and the sections in this order are checked by the exact
     * comparison at 480.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>\n<Configuration>\n" +
	    "  <smarts>\n    <Rate>100</Rate>\n    <StationId>ST01</StationId>\n  </smarts>\n" +
	    "  <layout>\n    <seis>\n      <type>inetclient</type>\n" +
	    "      <subscribesTo>a</subscribesTo>\n      <subscribesTo>b</subscribesTo>\n" +
	    "    </seis>\n  </layout>\n" +
	    "  <modules>\n    <seis>\n      <Port>5000</Port>\n    </seis>\n  </modules>\n" +
	    "  <hardware>\n    <Gain>1</Gain>\n  </hardware>\n" +
	    "  <plugins>\n    <p1>plugtype</p1>\n  </plugins>\n" +
	    "  <debug>\n    <Level>2</Level>\n  </debug>\n</Configuration>\n";

    @Test
    public void xmlToJarAndBack() throws Exception
    {
	String xml = XML;
	File in = _tmp.newFile("in.xml");
	Files.writeString(in.toPath(), xml);
	File jar = new File(_tmp.getRoot(), "config.jar");
	XMLtoConfig.main(new String[] { in.getPath(), jar.getPath() });
	assertTrue(jar.exists());

	File back = new File(_tmp.getRoot(), "back.xml");
	// ConfigUtils.error() is the assertion message, so a false result shows the reason.
	assertTrue(ConfigUtils.error(), ConfigUtils.convertJarToXml(jar.getPath(), back.getPath(), null));
	String got = Files.readString(back.toPath());
	// The regex removes everything up to the first <Configuration>, across newlines, so the XML
	// declaration may differ; the rest must match the input from that tag on, indentation, order
	// and repeats included.
	assertTrue(got, got.replaceAll("(?s).*?(<Configuration>)", "$1").equals(xml.substring(xml.indexOf("<Configuration>"))));
    }

    /** Each of several plugin entries keeps its value through the JAR. */
    @Test
    public void everyPluginKeepsItsValue() throws Exception
    {
	File in = _tmp.newFile("in.xml");
	// Adds p2 and p3 after p1; the check at 495 looks only for each entry's presence, not its
	// position.
	Files.writeString(in.toPath(), XML.replace("<p1>plugtype</p1>",
	    "<p1>plugtype</p1>\n    <p2>other</p2>\n    <p3>third</p3>"));
	File jar = new File(_tmp.getRoot(), "config.jar");
	File back = new File(_tmp.getRoot(), "back.xml");
	assertTrue(ConfigUtils.error(), ConfigUtils.convertXmlToJar(in.getPath(), jar.getPath()));
	assertTrue(ConfigUtils.error(), ConfigUtils.convertJarToXml(jar.getPath(), back.getPath(), null));
	String got = Files.readString(back.toPath());
	for (String p : new String[] { "<p1>plugtype</p1>", "<p2>other</p2>", "<p3>third</p3>" })
	    assertTrue(got, got.contains(p));
    }
}
