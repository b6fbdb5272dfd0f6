/*
 * Sends one email through the JavaMail API, either as plain text or as a two-part multipart
 * message carrying a file. The constructor puts host, port and fixed connect and read timeouts
 * into the session properties, and when a login is given it turns on SMTP authentication with an
 * authenticator holding that login. Each send call then builds a new session from those properties
 * and passes the message to Transport, reporting messaging failures as IOException.
 */
package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPMIMEEMailer
{
    private final class SimpleAuthenticator extends Authenticator
    {
	SimpleAuthenticator(String userName, String password)
	{
	    super();

	    _loginName = userName;
	    _password = password;

	    // The credentials object is built once here, and every authentication request gets that
	    // same instance.
	    _pAuth = new PasswordAuthentication(_loginName,_password);
	}

	public PasswordAuthentication getPasswordAuthentication()
	{
	    return _pAuth;
	}

	private String                  _loginName;
	private String                  _password;
	private PasswordAuthentication  _pAuth;
    }

    private Properties      _props = new Properties();
    /**
     * Stays null when no login is given, which makes send open its session without an
     * authenticator.
     */
    private Authenticator   _auth = null;

    public SMTPMIMEEMailer(String host, String port, String mailLogin, String mailPassword)
    {
	_props = new Properties();

	_props.setProperty("mail.smtp.host", host);
	_props.setProperty("mail.smtp.port", port);
	// TODO check whether following two properties should also be configurable
	_props.setProperty("mail.smtp.connectiontimeout", "90000");	// 1 1/2 min
	_props.setProperty("mail.smtp.timeout", "180000");		// 3 min

	// Any non-null login turns on authentication; the password is passed on as given.
	if (mailLogin != null)
	{
	    _props.setProperty("mail.smtp.auth", "true");
	    _props.setProperty("mail.user", mailLogin);
            _props.setProperty("mail.password", mailPassword);
	    _auth = new SimpleAuthenticator(mailLogin, mailPassword);
	}
    }

    /**
    * filePath can be null. In this case just send body.
    */
    public void send(String from_address, String to_address, String subject, String body, String filePath, String attachmentName)
	throws IOException
    {
	if (subject == null)
	    subject = "";
	if (body == null)
	    body = "";

	Session mailSession = null;

	if (_auth != null)
	    mailSession = Session.getInstance(_props,_auth);
        else
	    mailSession = Session.getInstance(_props);
        
	try
	{
	    MimeMessage message = new MimeMessage(mailSession);
	    message.setFrom(new InternetAddress(from_address));
	    message.addRecipient(Message.RecipientType.TO, new InternetAddress(to_address));
	    message.setSubject(subject);

	    if (filePath != null)
	    {
		if (attachmentName == null)
		{
		    // The default name is the last path element, so "/tmp/report.pdf" gives "report.pdf"
		    // where the separator is '/'. A path without the platform separator gets the fixed
		    // name "Attachment".
		    int i = filePath.lastIndexOf(File.separatorChar);
		    if (i >= 0)
			attachmentName = filePath.substring(i+1);
		    else
			attachmentName = "Attachment";
		}

		// The body text is added as the first part and the file as the second, so readers show the
		// text ahead of the attachment.
		Multipart multipart = new MimeMultipart();

		MimeBodyPart mbp = new MimeBodyPart();
		mbp.setText(body);
		multipart.addBodyPart(mbp);

		mbp = new MimeBodyPart();
		FileDataSource fds = new FileDataSource(filePath);
		mbp.setDataHandler(new DataHandler(fds));
		mbp.setFileName(attachmentName);
		multipart.addBodyPart(mbp);
		message.setContent(multipart);
	    } else
		message.setText(body);

	    Transport.send(message);
	}
	catch (MessagingException e)
	{
	    // Only the exception's text is carried over; the MessagingException is not chained as the
	    // cause.
	    throw new IOException(e.toString());
	}
    }
}
