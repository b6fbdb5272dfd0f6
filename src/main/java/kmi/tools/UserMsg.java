package kmi.tools;

/**
 * Messages for the user at the levels error, warning, info, log and debug. Without a handler they
 * are printed, errors to stderr. setAllHandlers gives every level to one handler; a handler set
 * by setErrorHandler then takes the errors.
 */
public class UserMsg
{
    public static void setAllHandlers(StringCallback handler)
    {
	_allHandler = handler;
	_errorHandler = handler;
    }

    public static void setErrorHandler(StringCallback handler)
    {
	_errorHandler = handler;
    }

    public static void error(String msg)
    {
	if (_errorHandler != null)
	    _errorHandler.handle(msg);
	else
	    System.err.println("ERROR: " + msg);
    }

    public static void error(Throwable t)
    {
	error(t.toString());
    }

    public static void warning(String msg)
    {
	out("WARNING: ", msg);
    }

    public static void info(String msg)
    {
	out("", msg);
    }

    public static void log(String msg)
    {
	out("", msg);
    }

    public static void debug(String msg)
    {
	out("DEBUG: ", msg);
    }

    public static void debug(Throwable t)
    {
	debug(t.toString());
    }

    private static void out(String level, String msg)
    {
	if (_allHandler != null)
	    _allHandler.handle(msg);
	else
	    System.out.println(level + msg);
    }

    private static StringCallback _allHandler = null;
    private static StringCallback _errorHandler = null;
}
