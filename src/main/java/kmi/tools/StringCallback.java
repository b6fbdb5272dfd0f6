package kmi.tools;

/**
 * Receives a string, such as a message to show.
 */
public interface StringCallback
{
    public void handle(String s);
}
