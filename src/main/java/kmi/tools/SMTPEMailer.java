package kmi.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Sends one message per call by speaking SMTP directly over a socket; each sendMail opens and
 * closes its own connection.
 */
public class SMTPEMailer
{
    String host;
    String id_string;
    String from_address;
    String client;
    int smtp_port;
    String username;
    String password;

    public SMTPEMailer(String mailhost, String client, String fromAddr, String id_string, int mailport) {
	host = mailhost;
	// A null or empty client name falls back to the mail host name for the HELO/EHLO greeting.
	if (client != null && client.length() > 0)
	    this.client = client;
	else
	    this.client = host;

	from_address = fromAddr;
	this.id_string = id_string;
	smtp_port = mailport;
	username = password = null;
    }

    /**
     * auth must hold exactly two tokens, "user:password". Anything else, such as "a:b:c" or
     * "user:" (empty tokens are skipped), leaves the credentials unset, and the session stays
     * unauthenticated.
     */
    public void SMTPAuthentication(String auth) {
	StringTokenizer st = new StringTokenizer(auth, ":");
	if (st.countTokens() == 2) {
	    username = st.nextToken();
	    password = st.nextToken();
	}
    }

    /**
     * Returns false only when the host closes before greeting; every other unexpected reply throws
     * ProtocolException. With body null, the file named by attachment is sent instead.
     */
    public boolean sendMail(String to, String subject, String body, String attachment)
	throws IOException, ProtocolException, UnknownHostException
    {
	Socket s;
	BufferedReader r;
	PrintStream output;
	String instr;
	boolean msg_ok;
	int retry;

	msg_ok = false;
	s = new Socket(host, smtp_port);
	r = new BufferedReader(new InputStreamReader(s.getInputStream()));
	output = new PrintStream(s.getOutputStream());
	instr = r.readLine();		// Host should send 220
	if (instr == null)
	    return msg_ok;
	if (instr.startsWith("220") == false) {
	    UserMsg.debug("Not 220a: "+instr);
	    throw new ProtocolException(instr);
        }
	// Skip greeting messages like 220-
	while (instr.indexOf('-') == 3)
	{
	    instr = r.readLine();
	    if (instr.startsWith("220") == false) {
		UserMsg.debug("Not 220b: "+instr);
		throw new ProtocolException(instr);
            }
	}
    
	//say hello to the host, and receive greetings from host
	if (username == null)
	    output.print("HELO "+client+"\r\n");
	else
	    output.print("EHLO "+client+"\r\n");
	output.flush();
	//we will get some 250 from host
	//they may be like 
	//250-HELP
	//250 8BITMIME
	retry = 50;
	// The reply to HELO/EHLO may span several lines. Reading stops once nothing arrives for 50
	// polls of 100 ms (about 5 s); each line received restarts that wait.
	int mailHello = 0;
	while (retry > 0) {
	    if (r.ready()) {
		instr = r.readLine();
	        if (!instr.startsWith("250")) {
		    UserMsg.debug("Not 250a: "+instr);
	            throw new ProtocolException(instr);
                }
		mailHello++;
		retry = 50;
		continue;
	    }
	    Misc.sleep(100L);
	    retry--;
	}
       
        if (mailHello <= 0) {
	    UserMsg.debug("No 250s");
	    throw new ProtocolException("No valid 250 response");
	}
	//log in when credentials were given
	if (username != null) {
	    // Each 334 prompt is answered with the Base64 of the username or password. A 334 with
	    // neither prompt, or any code other than 235, throws.
	    output.print("AUTH LOGIN\r\n");
	    output.flush();
	    while (true) {
		instr = r.readLine();
		if (instr.startsWith("334")) {
		    if (instr.indexOf("VXNlcm5hbWU6") >= 0) { //"Username:" in Base64
			output.print(Misc.base64(username)+"\r\n");
			output.flush();
			continue;
		    } else if (instr.indexOf("UGFzc3dvcmQ6") >= 0) { //"Password:" in Base64
			output.print(Misc.base64(password)+"\r\n");
			output.flush();
			continue;
		    }
	 	}
		if (instr.startsWith("235"))
		    break;
		UserMsg.debug("Not 235: "+instr);
	        throw new ProtocolException(instr);
	    }
	}

	//tell host the sender address
	if (username != null)
	    output.print("MAIL FROM:<"+username+">\r\n");
	else
	    output.print("MAIL FROM:<"+ from_address +">\r\n");
	// When logged in, the envelope sender is the username, while the From header below still uses
	// from_address.
	output.flush();
	//receive response from host, if the sender address is legal, host will response 250
	instr = r.readLine();
	if (!instr.startsWith("250")) {
	    UserMsg.debug("Not 250b: "+instr);
	    throw new ProtocolException(instr);
	}
	//tell host the recipient address
	output.print("RCPT TO:<"+ to +">\r\n");
	output.flush();
	//get 250 from host, if got, it means everything is ok
	instr = r.readLine();
	if (!instr.startsWith("250")) {
	    UserMsg.debug("Not 250c: "+instr);
	    throw new ProtocolException(instr);
	}
	//tell host you will sent mail data
	output.print("DATA\r\n");
	output.flush();
	//get 354 from host, it will tell you what to write about the mail
	instr = r.readLine();
	if (!instr.startsWith("354")) {
	    UserMsg.debug("Not 250d: "+instr);
	    throw new ProtocolException(instr);
	}
        
	//write mail data
	output.print("Date: "+ new Date().toString() +"\r\n");
	output.print("From: "+ from_address +"\r\n");
	output.print("To: "+ to +"\r\n");
	output.print("Subject: "+ subject +"\r\n");
	// The empty line ends the header block, so the UID line that follows belongs to the body.
	output.print("\r\n");
	output.flush();
	if (id_string != null && id_string.length() > 0) {
	    output.print("UID: "+ id_string +"\r\n");
	    output.print("\r\n");
	}
	if (body == null)
	{
	    BufferedReader r2;
	    String          line;

	    r2 = new BufferedReader(new FileReader(attachment));
	    line = null;
	    for (;;)
	    {
		line = r2.readLine();
		if (line == null)
		    break;
		// Empty lines in the file are dropped from the message. A leading dot is doubled, so
		// that the line does not end the DATA section.
		if (line.length() > 0)
		    output.print((line.startsWith(".") ? "." : "") + line +"\r\n");
	    }
	    r2.close();
	}
	else
	    output.print(body.replaceAll("(?md)^\\.", "..") +"\r\n");
	// A line holding only a dot ends the DATA section.
	output.print(".\r\n");
	output.flush();
	//again to get response from host
	instr = r.readLine();
	if (!instr.startsWith("250")) {
		UserMsg.debug("Not 250e: "+instr);
		throw new ProtocolException(instr);
	}
	// The message counts as delivered once the 250 after the data arrives; the reply to QUIT is
	// never read.
	msg_ok = true;
	//send "quit" to host, close down the socket
	output.print("QUIT\r\n");
	output.flush();
	r.close();
	s.close();

        return msg_ok;
    }
}
