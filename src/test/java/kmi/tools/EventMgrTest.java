/*
 * Two handlers append name:event to a shared Vector, and publishing then shows delivery in
 * subscription order, a duplicate subscription delivering once, unsubscribe stopping delivery, and
 * no effect for a topic without subscribers.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** EventMgr delivers a published event to its subscribers, in subscription order. */
public class EventMgrTest
{
    static EventHandler handler(final String name, final Vector got)
    {
	return new EventHandler() {
	    public String getName() { return name; }
	    public void handle(NamedEvent e) { got.add(name + ":" + e); }
	};
    }

    @Test
    public void publishReachesSubscribersInOrder()
    {
	EventMgr mgr = new EventMgr();
	Vector got = new Vector();
	EventHandler a = handler("a", got);
	EventHandler b = handler("b", got);
	mgr.subscribe("status", b);
	mgr.subscribe("status", a);
	// Subscribing a again still yields one delivery per publish.
	mgr.subscribe("status", a);
	mgr.subscribe("other", a);
	mgr.publish(new NamedEvent("status", this, "up"));
	mgr.unsubscribe("status", b);
	mgr.publish("status");
	mgr.publish("nobody");
	assertEquals("[b:status, up, a:status, up, a:status]", got.toString());
    }
}
