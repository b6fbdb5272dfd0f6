package kmi.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
  <p>
  The EventMgr is a publish/subscribe message dispatcher that centralizes
  event handling.  Handlers subscribe to named events and are called when
  an event with that name is published.
  </p>

  <p>The singleton EventMgr.Global is a static reference to a publicly
  available global event space.</p>  

  <p>An optional diagnostics worker thread is available.  If a stalled
  EventMgr.publish() is detected, EventMgr will send an error message to
  stderr. Note that the error message does <strong>not</strong> unstall the
  publish() thread.</p>
 */
public class EventMgr
{
    /**
     * Maps each event name to its EventSubscribers. Every access synchronizes on this table.
     */
    private Hashtable _allSubscribersList = new Hashtable();
    /**
     * Static, so the worker and timeout are shared by all EventMgr instances, including Global.
     */
    private static DiagnosticWorker _diagWorker = null;
    private static long _diagTimeoutMS = 0;
    
    /**
       A 'global' EventMgr.
     */
    static public final EventMgr Global = new EventMgr();

////////////////////////////////////////////////////////////////////////////
//// PUBLIC METHODS 
////////////////////////////////////////////////////////////////////////////
    /** 
   	Subscribes an EventHandler to a named event.  If the event does not
	exist, it is created.

	<b>Handlers are called in the order they are subscribed</b>

     */
    final public void subscribe(String e,EventHandler eh)
    {
	synchronized(_allSubscribersList) {
	    EventSubscribers es = (EventSubscribers) _allSubscribersList.get(e);
	    if (es != null) {
		// A null handler still creates an empty entry for the event.
		if (eh != null) {
		    es.add(eh);
		}
	    } else {
		EventSubscribers nes = new EventSubscribers();
		if (eh != null) {
		    nes.add(eh);
		}
		_allSubscribersList.put(e,nes);
	    }
	}
    }

    /**
       Removes an EventHandler from a named event.
     */
    final public void 
    unsubscribe(String e,EventHandler eh)
    {
	synchronized(_allSubscribersList) {
	    EventSubscribers es = (EventSubscribers) _allSubscribersList.get(e);
	    if (es != null) {
		es.remove(eh);
	    }
	}
    }

    /**
       @return the set of EventHandlers subscribed to named method.  If no
       such list exists yet, system constructs an empty one.
     */
    final public EventSubscribers
    getSubscribers(String e)
    {
	// Never returns null. Looking up an unknown name leaves an empty entry in the table.
	synchronized(_allSubscribersList) { 
	    EventSubscribers ret =  (EventSubscribers) _allSubscribersList.get(e);
  	
	    if (ret == null) {
		ret = new EventSubscribers();
		_allSubscribersList.put(e,ret);
	    }
  	    return ret;
	}
    }
  
    /**
       Sends an event out to subscribers.
       @param e event to send
       @param es subscribers
     */
    final public void 
    publish(NamedEvent e, EventSubscribers es)
    {
	// Delivery runs on the caller's thread while holding the subscribers' lock.
	if (_diagWorker == null) {
	    es.deliver(e);
	} else {
	    e.setDiagTime(System.currentTimeMillis() + _diagTimeoutMS);
	    // The event is queued before delivery so that a stall inside deliver() can be seen.
	    // Example: enableDiag(5) gives a deadline of now + 5000 ms. The worker wakes every 2 s, so
	    // a report comes 5 to 7 s after delivery starts.
	    _diagWorker.add(e);
	    es.deliver(e);
	    // A diag time of 0 tells the worker the delivery finished, so the event is dropped without
	    // a report.
	    e.setDiagTime(0);
	}
    }
  
    /**
       Sends an event out to subscribers.
       @param e event to send
     */
    final public void 
    publish(NamedEvent e)
    {
	EventSubscribers es = getSubscribers(e.getName());
	if (es != null) {
	    publish(e,es);
	}
    }

    /**
       Sends an event out to subscribers.
       @param eventName name of event to signal.
     */
    final public void 
    publish(String eventName)
    {
	EventSubscribers es = getSubscribers(eventName);
	if (es != null) {
	    NamedEvent e = new NamedEvent(eventName,null,null);
	    publish(e,getSubscribers(e.getName()));
	}
    }

    /**
       Publish events from a known pool of subscribers

       @param eventName event to send
       @param es subcribers of event
     */
    final public void 
    publish(String eventName, EventSubscribers es)
    {
	publish(new NamedEvent(eventName, null, null), es);
    }

    /**
       Debugging aid.  Lists events and the number of subscribers to
       each event.
       @return list
     */
    public String toString()
    {
	synchronized(_allSubscribersList) { 
	    StringBuffer ret = new StringBuffer();
  	
	    Enumeration allKeys = _allSubscribersList.keys();
	    while (allKeys.hasMoreElements()) {
		String key = (String) allKeys.nextElement();
		EventSubscribers e = getSubscribers(key);
		ret.append(key);
		ret.append(": ");
		ret.append(e.size());
		ret.append(Misc.EOL);
	    }
  	
	    return ret.toString();
	}
    }

    /** 
        Removes all events and their subscribers.
     */
    final public void clear()
    {
	synchronized(_allSubscribersList) { _allSubscribersList.clear(); }
    }

    /**
       Starts the diagnostics event worker.
       @param timeoutSeconds timeout in seconds.
     */
    final public void enableDiag(int timeoutSeconds)
    {
	// This is int multiplication, so timeoutSeconds above 2147483 overflows before the result is
	// stored. Example: 5 becomes 5000.
	_diagTimeoutMS = 1000 * timeoutSeconds;
	// The worker is created only once. Later calls only change the timeout, which applies to
	// events published afterwards.
	if (_diagWorker == null) {
	    _diagWorker = new DiagnosticWorker(this);
	}
    }
    
    static class DiagnosticWorker extends java.lang.Thread
    {
	private java.util.Vector _diagList;
	private final EventMgr owner;

	DiagnosticWorker(EventMgr o)
	{
	    owner = o;
	    _diagList = new java.util.Vector();
	    // As a daemon thread it does not keep the JVM running. It starts as soon as it is
	    // constructed.
	    setDaemon(true);
	    start();
	}
	
	public void run()
	{
	    System.err.println("EventMgr.DiagonosticWorker started.");
	    while (true) {
		Misc.sleep(2000);
		long now = System.currentTimeMillis();
		// Iterating backwards lets removeElementAt() run without skipping the next element.
		for (int i = _diagList.size()-1; i >= 0; --i) {
		    NamedEvent event = (NamedEvent) _diagList.elementAt(i);
		    if (event == null)
			continue;

		    long thresh = event.getDiagTime();
		    // Each stalled event is reported once and then removed. Finished events, with a
		    // threshold of 0, are removed silently.
		    if (now > thresh) {
			if (thresh > 0) {
			    System.err.println("EventMgr stalled: Event=" + event.getName()
					       + ", Handler=" + event.getLastHandlerName());
			}
			_diagList.removeElementAt(i);
		    }
		}
	    }
	}

	public void add(NamedEvent event)
	{
	    _diagList.add(event);
	}
    }
}
