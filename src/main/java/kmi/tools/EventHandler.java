package kmi.tools;

/**
 * A subscriber to named events posted through EventMgr.
 */
public interface EventHandler
{
    public String getName();

    public void handle(NamedEvent e);
}
