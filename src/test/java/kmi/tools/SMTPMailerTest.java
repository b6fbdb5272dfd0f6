/*
 * Each test starts a new GreenMail SMTP server with one account and stops it afterwards, so
 * getReceivedMessages sees only that test's mail. Mail goes out through SMTPEMailer and
 * SMTPMIMEEMailer, and the tests then read back recipients, sender, subject, body and attachment,
 * or check that a refused login throws and delivers nothing.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ProtocolException;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** SMTPEMailer and SMTPMIMEEMailer delivering to GreenMail on 127.0.0.1:18225. */
public class SMTPMailerTest
{
    static final int PORT = 18225;
    GreenMail _mail;

    @Before
    public void start()
    {
	_mail = new GreenMail(new ServerSetup(PORT, "127.0.0.1", "smtp"));
	_mail.start();
	// The login that SMTPAuthentication and SMTPMIMEEMailer use below; the last test gives a wrong
	// password against it.
	_mail.setUser("ops@example.com", "ops", "secret");
    }

    @After
    public void stop()
    {
	_mail.stop();
    }

    @Test
    public void smtpEMailerDeliversPlainAndLoggedIn() throws Exception
    {
	SMTPEMailer m = new SMTPEMailer("127.0.0.1", "station", "unit@example.com", "RM42", PORT);
	// With no file the text argument is the body; at 273 the text is null and the file's contents
	// become the body.
	assertTrue(m.sendMail("ops@example.com", "Status", "All channels up", null));
	File f = File.createTempFile("report", ".txt");
	Files.writeString(f.toPath(), "line one\nline two\n");
	// User and password go in one "user:password" string, and later sends on the same mailer log
	// in with it.
	m.SMTPAuthentication("ops:secret");
	assertTrue(m.sendMail("ops@example.com", "Report", null, f.getPath()));
	f.delete();

	MimeMessage[] got = _mail.getReceivedMessages();
	assertEquals(2, got.length);
	assertEquals("ops@example.com", got[0].getAllRecipients()[0].toString());
	assertEquals("unit@example.com", got[0].getFrom()[0].toString());
	assertEquals("Status", got[0].getSubject());
	// The fourth constructor argument appears as a UID line and a blank line before the text; trim
	// drops the trailing line end.
	assertEquals("UID: RM42\r\n\r\nAll channels up", GreenMailUtil.getBody(got[0]).trim());
	assertEquals("Report", got[1].getSubject());
	assertTrue(GreenMailUtil.getBody(got[1]).contains("line one\r\nline two"));
    }

    @Test
    public void smtpEMailerKeepsLinesStartingWithADot() throws Exception
    {
	SMTPEMailer m = new SMTPEMailer("127.0.0.1", "station", "unit@example.com", null, PORT);
	// A line holding only a dot would end the message on the wire, so these bodies show that lines
	// starting with a dot arrive unchanged.
	assertTrue(m.sendMail("ops@example.com", "Dots", "first\r\n.\r\n.last", null));
	File f = File.createTempFile("report", ".txt");
	Files.writeString(f.toPath(), "one\n.\n..two\n");
	assertTrue(m.sendMail("ops@example.com", "Dots", null, f.getPath()));
	f.delete();

	MimeMessage[] got = _mail.getReceivedMessages();
	assertEquals(2, got.length);
	// CRLF is turned into LF so only the text is compared, not the line endings.
	assertEquals("first\n.\n.last", GreenMailUtil.getBody(got[0]).trim().replace("\r\n", "\n"));
	assertEquals("one\n.\n..two", GreenMailUtil.getBody(got[1]).trim().replace("\r\n", "\n"));
    }

    @Test
    public void smtpMIMEEMailerSendsAttachment() throws Exception
    {
	File f = File.createTempFile("cal", ".cfg");
	Files.writeString(f.toPath(), "Gain=2\n");
	// The port is passed as a string here; the last send argument is null in both uses.
	new SMTPMIMEEMailer("127.0.0.1", "" + PORT, "ops", "secret")
	    .send("unit@example.com", "ops@example.com", "Cal", "See file", f.getPath(), null);
	f.delete();

	MimeMessage got = _mail.getReceivedMessages()[0];
	assertEquals("ops@example.com", got.getAllRecipients()[0].toString());
	assertEquals("Cal", got.getSubject());
	Multipart mp = (Multipart) got.getContent();
	// Part 0 holds the text and part 1 the file, named after the file's own name.
	assertEquals("See file", mp.getBodyPart(0).getContent());
	assertEquals(f.getName(), mp.getBodyPart(1).getFileName());
	assertEquals("Gain=2", GreenMailUtil.getBody(mp.getBodyPart(1)).trim());
    }

    @Test
    public void errorReplyOnRefusedLogin() throws Exception
    {
	// SMTPEMailer reports the refused login as a ProtocolException whose message starts with reply
	// code 535, SMTPMIMEEMailer as an IOException that contains it.
	SMTPEMailer m = new SMTPEMailer("127.0.0.1", null, "unit@example.com", null, PORT);
	m.SMTPAuthentication("ops:wrong");
	try {
	    m.sendMail("ops@example.com", "x", "x", null);
	    fail("login accepted");
	} catch (ProtocolException e) {
	    assertTrue(e.getMessage(), e.getMessage().startsWith("535"));
	}
	try {
	    new SMTPMIMEEMailer("127.0.0.1", "" + PORT, "ops", "wrong")
		.send("unit@example.com", "ops@example.com", "x", "x", null, null);
	    fail("login accepted");
	} catch (java.io.IOException e) {
	    assertTrue(e.getMessage(), e.getMessage().contains("535"));
	}
	assertEquals(0, _mail.getReceivedMessages().length);
    }
}
