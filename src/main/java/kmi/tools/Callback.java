package kmi.tools;

/**
 * A callback object handed to a server and kept there for its owner.
 */
public interface Callback
{
}
