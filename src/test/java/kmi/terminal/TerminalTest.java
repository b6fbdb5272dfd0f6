package kmi.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kmi.tools.SimpleSocket;
import kmi.tools.StringCallback;

import org.junit.After;
import org.junit.Test;

/** The terminal screens against a TCP peer on loopback; keys are typed with java.awt.Robot. */
public class TerminalTest {
    private ServerSocket _server;
    private Socket _peer;
    private String _status = "";

    @After
    public void tearDown() throws Exception {
        if (_peer != null)
            _peer.close();
        _server.close();
    }

    static Component find(Container c, Class<?> cls, String text) {
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k) && (text == null || text.equals(k instanceof JLabel
                    ? ((JLabel) k).getText() : ((AbstractButton) k).getText())))
                return k;
            Component f = (k instanceof Container) ? find((Container) k, cls, text) : null;
            if (f == null && k instanceof javax.swing.JMenu)
                f = find(((javax.swing.JMenu) k).getPopupMenu(), cls, text);
            if (f != null)
                return f;
        }
        return null;
    }

    /**
     * The peer waits past SimpleSocket's 2 s read timeout (which must not end the session) and
     * sends a line that must show, then a line whose remote echo takes back its "c"; then "l", "x",
     * backspace (erasing the shown "x"), "s" and Enter typed on the screen go out as "ls" + CR,
     * and a line received while "l" is pending shows in front of it.
     */
    private JTextArea session(JFrame frame) throws Exception {
        _peer = _server.accept();
        _peer.setSoTimeout(10000);
        Thread.sleep(2500);
        _peer.getOutputStream().write("hello\r\n".getBytes());
        JTextArea text = (JTextArea) find(frame.getContentPane(), JTextArea.class, null);
        waitFor(text, "hello");
        _peer.getOutputStream().write("abc\b \bd\r\n".getBytes());
        waitFor(text, "d\r\n");
        assertTrue(text.getText(), text.getText().startsWith("hello\r\nabd\r\n"));
        Robot robot = new Robot();
        Point p = text.getLocationOnScreen();
        robot.mouseMove(p.x + 20, p.y + 20);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        for (int key : new int[] {KeyEvent.VK_L, KeyEvent.VK_X, KeyEvent.VK_BACK_SPACE, 0, KeyEvent.VK_S, KeyEvent.VK_ENTER}) {
            if (key == 0) {
                robot.waitForIdle();
                assertTrue(text.getText(), text.getText().endsWith("abd\r\nl_"));
                _peer.getOutputStream().write("ok\r\n".getBytes());
                waitFor(text, "ok");
                continue;
            }
            robot.keyPress(key);
            robot.keyRelease(key);
        }
        byte[] b = new byte[3];
        InputStream in = _peer.getInputStream();
        for (int n = 0; n < 3; n += in.read(b, n, 3 - n));
        assertEquals("ls\r", new String(b));
        assertTrue(text.getText(), text.getText().endsWith("hello\r\nabd\r\nok\r\nls\r\n_"));
        return text;
    }

    static void waitFor(JTextArea text, String shown) throws InterruptedException {
        for (int i = 0; i < 50 && text.getText().indexOf(shown) < 0; i++)
            Thread.sleep(100);
    }

    /** EConfigTerminalFrame: received and typed text, status bar, File > Exit closes the connection. */
    @Test
    public void econfigFrame() throws Exception {
        _server = new ServerSocket(19201, 1, InetAddress.getLoopbackAddress());
        final EConfigTerminalFrame frame = new EConfigTerminalFrame("EConfigTerm", "none.cfg");
        frame.beginSession(new SimpleSocket("localhost", 19201));
        session(frame);
        assertTrue(frame.isRunning());
        assertTrue(find(frame.getContentPane(), JLabel.class, "Connected") != null);
        final JMenuItem exit = (JMenuItem) find(frame.getJMenuBar(), JMenuItem.class, "Exit");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                exit.doClick();
            }
        });
        assertFalse(frame.isRunning() || frame.isDisplayable());
        assertEquals(-1, _peer.getInputStream().read());
    }

    /** A peer that closes ends the session: the status bar tells of the end of the stream. */
    @Test
    public void peerCloseEndsSession() throws Exception {
        _server = new ServerSocket(19203, 1, InetAddress.getLoopbackAddress());
        EConfigTerminalFrame frame = new EConfigTerminalFrame("EConfigTerm", "none.cfg");
        frame.beginSession(new SimpleSocket("localhost", 19203));
        _server.accept().close();
        for (int i = 0; i < 50 && find(frame.getContentPane(), JLabel.class, "Error: End of stream.") == null; i++)
            Thread.sleep(100);
        assertTrue(find(frame.getContentPane(), JLabel.class, "Error: End of stream.") != null);
        frame.fileExit_actionPerformed(null);
    }

    /**
     * KMITermPanel: received and typed text, text after a bare CR, status callback, endSession
     * closes the connection, and a new session on the panel receives.
     */
    @Test
    public void kmiTermPanel() throws Exception {
        _server = new ServerSocket(19202, 1, InetAddress.getLoopbackAddress());
        KMITermPanel panel = new KMITermPanel(new StringCallback() {
            public void handle(String msg) {
                _status = msg;
            }
        }, "none.cfg");
        JFrame frame = new JFrame("KMITerm");
        frame.getContentPane().add(panel);
        frame.setSize(400, 300);
        frame.setVisible(true);
        panel.beginSession(new SimpleSocket("localhost", 19202), false);
        JTextArea text = session(frame);
        _peer.getOutputStream().write("loading 10%\rloading 20%\r\n".getBytes());
        Thread.sleep(500);
        _peer.getOutputStream().write("done\r\n".getBytes());
        waitFor(text, "done");
        assertTrue(text.getText(), text.getText().contains("done"));
        assertEquals("Connected", _status);
        panel.endSession();
        assertEquals(-1, _peer.getInputStream().read());
        _peer.close();
        // A second session on the same panel, on a connection the caller opened, receives again
        // and leaves that connection open.
        SimpleSocket con = new SimpleSocket("localhost", 19202);
        con.connect();
        panel.beginSession(con, false);
        _peer = _server.accept();
        _peer.getOutputStream().write("again\r\n".getBytes());
        waitFor(text, "again");
        assertTrue(text.getText(), text.getText().contains("again"));
        panel.endSession();
        assertTrue(con.isConnected());
        con.disconnect();
        frame.dispose();
    }
}
