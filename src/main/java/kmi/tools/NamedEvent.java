package kmi.tools;

/**
 * Carries an event name with its source and optional data. Two diagnostic fields are set after
 * construction: the tick time and the last handler name.
 */
public class NamedEvent
  {
    private final static String _blank = "";
    protected String _name    = null;
    protected Object _source  = null;
    protected Object _data    = null;
    /**
     * Stays 0 until setDiagTime is called, so a never-set time cannot be told apart from an
     * explicit 0.
     */
    protected long _diagTime  = 0;

    // Used when running error state diagnostics.
    protected String _lastHandlerName = null;

    /**
     * All three values are stored as given, and null is accepted for each.
     */
    public  NamedEvent(String name, Object event_source, Object event_data)
      {
        // Save off the caller specified/supplied event name.
        _name = name;

        // Save off the source that created the event.
        _source = event_source;

        // And the data...
        _data = event_data;
      }  // end method NamedEvent();

      /*
       *  Accesor method to get the name of the event.
       */
    public String getName()
      {
        // Return the name.
        return(_name);
      }  // end method getName();

      /*
       *  Accesor method to get the source of the event.
       */
    public Object getSource()
      {
        // Return the source object.
        return(_source);
      }  // end method getSource();

      /*
       *  Accesor method to get any piece of data associated with the event.
       */
    public Object getData()
      {
        // Return the data object.
        return(_data);
      }  // end method getData();

      /**
       *  Return the String value of this object.
       *
       *  @return String
       */
    public String toString()
      {
        // Without data the text is just the name; otherwise it is the name and the data separated
        // by ", ", for example "start, 5".
        if(_data == null)
            return(_name);

        StringBuilder sb = new StringBuilder();     // A buffer for creation.

        sb.append(_name);
        sb.append(", ").append(_data.toString());

        // Return our reconstituted string.
        return(sb.toString());
      }  // end method toString();

      /**
       * Set the time of the period diagnostic tick that this event was
       * passed with.
       *
       * @param tstamp
       */
    public void setDiagTime(long tstamp)
      {
        // Save off the time parameter.
        _diagTime = tstamp;
      }  // end method setDiagTime();

      /**
       * Get the time of the period diagnostic tick that this event was
       * passed with.
       *
       * @return The time value set in the last call to setDiagTime or
       *   0 if never called or explicity called with 0.
       */
    public long getDiagTime()
      {
        // Return time parameter value to the caller.
        return(_diagTime);
      }  // end method getDiagTime();

      /**
       * Set the name of the last handler processed by the NamedEventFilter.
       * This is used for state diagnostics.
       * 
       * @param handlerName
       */
    public void setLastHandlerName(String handlerName)
      {
        // Save off the last handler name executed.
        _lastHandlerName = handlerName;
      }  // end method setLastHandlerName();

      /**
       * Get the name of the last handler processed by the NamedEventFilter.
       *
       * @return The name of the handler last process, or the String "UNK" if
       *   the handler name has not been set.
       */
    public String getLastHandlerName()
      {
        // Return the name of last hander executed.
        return(_lastHandlerName == null ? "UNK" : _lastHandlerName);
      }  // end method getLastHandlerName();

  } // end class NamedEvent.
