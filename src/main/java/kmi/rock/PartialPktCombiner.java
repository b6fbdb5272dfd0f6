/*
 * Reassembles data packets that arrive split into a first, middle and last partial back into one
 * packet, with a separate run for each stream. Each addDataPacket call takes one packet. Non-data
 * and non-partial packets pass straight through. Partials are held in a static map keyed by who,
 * channel index and sample rate: the first is kept as the accumulator, later ones have their
 * sample bytes appended to it, and the whole packet is returned once a partial flagged last
 * arrives. Every other partial returns null, and the map is shared by all callers and streams.
 */
package kmi.rock;

import java.util.HashMap;

public class PartialPktCombiner
{
    private static HashMap _streamMap = new HashMap(); // <String streamID, RockDSPPacket pkt>


    public static RockDSPPacket addDataPacket( RockDSPPacket pkt )
    {
        if( pkt.getTypeCode() != RockDSPPacket.PktData )
            return pkt;

        RockDPktType_Data data = new RockDPktType_Data( pkt );
        if( ( data.getFlags() & data.FlagPartial ) == 0 )
            return pkt; // this is not a partial

        // Rejects a partial whose declared samples run past its length; 10 samples need 28 + 40 =
        // 68 bytes.
        if( data.SamplesIndex + data.getSampleCount()*4 > pkt.getLength() )
        {
            System.err.println( "PartialPktCombiner: Sample count exceeds packet length." );
            return null;
        }

        // Builds the stream key; who 1, channel index 6 and 100 SPS give "1_6_100", and the
        // channel index already includes board * 4.
        StringBuffer sb = new StringBuffer();
        sb.append( pkt.getWho() );
        sb.append( "_" );
        sb.append( data.getChannelIndex() );
        sb.append( "_" );
        sb.append( data.getSPS() );
        String streamID = sb.toString();

        RockDSPPacket partialPkt = (RockDSPPacket)_streamMap.get( streamID );
        if( partialPkt == null )
        {
            if( ( data.getFlags() & data.FlagFirst ) == 0 )
            {
                // Partial arrived but first is missing. Ignore
                System.err.println( "PartialPktCombiner: Partial arrived without first." );
            }
            else
            {
                // The packet object itself is stored, not a copy, so later partials grow the
                // caller's first packet in place.
                _streamMap.put( streamID, pkt );
        	}
            return null; // either first partial packet or it has an error
        }
        
        // A new first while one is pending means the old run never got its last, so the old bytes
        // are dropped and the new first takes over.
        if( ( data.getFlags() & data.FlagFirst ) != 0 )
        {
            // we have a missing last
            System.err.println( "PartialPktCombiner: First partial arrived with leftovers." );
            _streamMap.remove( streamID );
            _streamMap.put( streamID, pkt );
            return null;
        }
        RockDPktType_Data partial = new RockDPktType_Data( partialPkt );

        // Seconds are compared against the stored first partial, and any mismatch discards the
        // whole run.
        if( partial.getTimeSec() != data.getTimeSec() )
        {
            // times don't match
            System.err.println( "PartialPktCombiner: Mismatching partial times." );
            _streamMap.remove( streamID );
            return null;
        }
        
        // matching partial packets, append
        byte[] pktBuf = data.getBuf();
        try
        {
            partialPkt.append( pktBuf, data.SamplesIndex, data.getSampleCount()*4 );
            // partial wraps partialPkt's buffer, so this rewrites the count field inside the
            // accumulated packet.
            partial.setSampleCount( partial.getSampleCount()+data.getSampleCount() );
        }
        catch( RockDSPPacketException e )
        {
            System.err.println( "PartialPktCombiner: "+e.getMessage() );
            _streamMap.remove( streamID );
            return null;
        }

        if( ( data.getFlags() & data.FlagLast ) != 0 )
        {
            // there is no more expected; send result
            _streamMap.remove( streamID );
        	return partialPkt;
        }
        return null;
    }


}
