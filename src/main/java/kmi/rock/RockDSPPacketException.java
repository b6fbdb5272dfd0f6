package kmi.rock;

/**
 * A DSP packet could not be built: a length or range is out of bounds.
 */
public class RockDSPPacketException extends Exception
{
	public RockDSPPacketException( String msg )
	{
		super( msg );
	}
}
