package kmi.tools;

/**
  The handle() methods are executed in subscription 
  order.  The handle() method should return swiftly 
  so not to stall other handle() calls.
  <p>
  The code stalls add() and remove() requests while a deliver() is 
  in progress, and vice versa.
  <p>
  Note: This object is synchronized, which is fairly heavyweight.
 */
public class EventSubscribers
{
    private int _size = 0;
    /**
     * The first _size slots hold distinct, non-null handlers in subscription order. The array
     * starts at 4 slots.
     */
    private EventHandler _subscribers[] = null;

    /**
       Constructor
     */
    public EventSubscribers()
    {
	_subscribers = new EventHandler[4];
    }

    /**
       Returns a copy of the subscriber list
     */
    public final synchronized
    EventSubscribers 
    getCopy()
    {
	// The copy has its own array but refers to the same handler objects.
	EventSubscribers es = new EventSubscribers();
	for (int i = 0; i < _size; ++i) {
	    es.add(_subscribers[i]);
	}
	return es;
    }

    /**
       @return the number of subscribers
     */
    public final synchronized int size()
    {
	return _size;
    }

    /**
       Adds EventHandler to list.
     */
    final synchronized void add(EventHandler eh)
    {
	if (eh == null)
	    return;
    
	int i = 0;
	// Duplicates are found by identity (==), not equals().
	while (i < _size) 
	    if (_subscribers[i] == eh) 
		return;
	    else 
		++i;
    
	if (_size < _subscribers.length) {
	    _subscribers[_size] = eh;
	    ++_size;
	} else {
	    // grow array if pushed over an edge...
	    EventHandler temp[] = _subscribers;
	    // Capacity doubles when full. Example: adding a fifth handler grows the array from 4 to 8.
	    _subscribers = new EventHandler[temp.length*2];
	    for (int j = 0; j < temp.length; ++j) {
		_subscribers[j] = temp[j];
	    }
	    _subscribers[_size] = eh;
	    ++_size;
	}
    }

    /**
       Removes an EventHandler from the subscribers to an event.
     */
    final synchronized void remove(EventHandler eh)
    {
	if (eh == null) 
	    return;
	
	int i = 0;
	while (i < _size) {
	    if (_subscribers[i] == eh) {
		--_size;
		// Shifting left keeps subscription order. Clearing the freed slot stops the array from
		// keeping a reference to it.
		for (int j = i; j < _size; ++j) {
		    _subscribers[j] = _subscribers[j+1];
		}
		_subscribers[_size] = null;
		break;
	    } else  {
		++i;
	    }
	}	
    }

    /**
       Hands the event to every subscriber in turn, recording the name
       of the handler being called on the event.
       @param e event to deliver.
     */
    final synchronized void 
    deliver(NamedEvent e)
    {
	// The lock is held for every handler call, so add() or remove() from another thread waits
	// until delivery ends.
	for (int i = 0; i < _size; ++i) {
	    EventHandler eh = _subscribers[i];
	    // The name is recorded before handle(), so a stalled handler is the one the diagnostics
	    // worker reports.
	    e.setLastHandlerName(eh.getName());
	    eh.handle(e);
	}
    }
}
