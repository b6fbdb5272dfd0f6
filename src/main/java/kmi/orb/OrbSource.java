package kmi.orb;

import kmi.tools.ByteUtil;

/**
 * Running totals for one ORB source. An oldest id below zero means no oldest packet is recorded
 * yet.
 */
public class OrbSource
{
    String _name;
    int _oldestId;
    int _newestId;
    int _npackets;
    int _nbytes;
    double _oldestTime;
    double _newestTime;

    /**
     * Create a new OrbSource instance from the source name.
     * @param name String
     */
    public OrbSource(String name)
    {
        _name = name;

        // -1 marks "unset". The oldest fields are filled only while _oldestId is negative.
        _oldestId = -1;
        _newestId = -1;
        _npackets = 0;
        _nbytes = 0;
        // MAX_VALUE stands for "no oldest time". removePacketDetails resets it to this.
        _oldestTime = Double.MAX_VALUE;
        _newestTime = 0.0;
    }

    /**
     * Get this source name.
     * @return String
     */
    public String name()
    {
        return _name;
    }

    /**
     * Get the oldest packet Id of this source.
     * @return int
     */
    public int getOldestPktId()
    {
        return _oldestId;
    }

    /**
     * Get the newest packet Id of this source.
     * @return int
     */
    public int getNewestPktId()
    {
        return _newestId;
    }

    /**
     * Get the packet count of this source.
     * @return int
     */
    public int getPacketCount()
    {
        return _npackets;
    }

    /**
     * Get the byte count of this source.
     * @return int
     */
    public int getByteCount()
    {
        return _nbytes;
    }

    /**
     * Get the oldest packet time of this source.
     * @return double
     */
    public double getOldestTime()
    {
        return _oldestTime;
    }

    /**
     * Get the newest packet time of this source.
     * @return double
     */
    public double getNewestTime()
    {
        return _newestTime;
    }


    /**
     * Set this source info from the ORB packet header.
     * @param packet byte[]
     */
    public void setPacketDetails(byte[] packet)
    {
        // Header layout: int4 packet id at offset 0, int2 byte count at offset 4, and an 8-byte
        // double time at offset 8. The packet must hold at least 16 bytes.
        int pktId = ByteUtil.toInt4(packet, 0);
        double time =
            Double.longBitsToDouble(ByteUtil.toLong(packet, 8, 8));

        // Only the first packet after a reset sets the oldest fields. Every later packet moves
        // only the newest fields, so packets must arrive in order.
        if (_oldestId < 0)
        {
            _oldestId = pktId;
            _oldestTime = time;
        }

        _newestId = pktId;
        _newestTime = time;

        _npackets += 1;
        _nbytes += ByteUtil.toInt2(packet, 4);
    }

    /**
     * Set source details.
     * @param oldestId int
     * @param newestId int
     * @param packetCount int
     * @param byteCount int
     * @param oldestTime double
     * @param newestTime double
     */
    void setSourceDetails(int oldestId, int newestId, int packetCount,
                          int byteCount, double oldestTime, double newestTime)
    {
        _oldestId = oldestId;
        _newestId = newestId;
        _npackets = packetCount;
        _nbytes = byteCount;
        _oldestTime = oldestTime;
        _newestTime = newestTime;
    }

    /**
     * Set this old source info from old ORB packet header.
     * Only set oldest if still unset.
     * @param packet byte[]
     */
    public void setPacketOldestInfo(byte[] packet)
    {
        int pktId = ByteUtil.toInt4(packet, 0);
        double time =
            Double.longBitsToDouble(ByteUtil.toLong(packet, 8, 8));

        if (_oldestId < 0)
        {
            _oldestId = pktId;
            _oldestTime = time;
        }
    }

    /**
     * Remove past packet Info details from current source details, assuming it's
     * the oldest packet in the source.
     * @param packet byte[]
     * @return boolean true if the source is not empty after removing a packet.
     */
    public boolean removePacketDetails(byte[] packet)
    {
        // Removal clears the oldest fields instead of advancing them. They stay unset until
        // setPacketDetails or setPacketOldestInfo supplies the next oldest packet.
        _oldestId = -1;
        _oldestTime = Double.MAX_VALUE;

        _npackets -= 1;
        _nbytes -= ByteUtil.toInt2(packet, 4);

        // A counter at zero or below means empty. Removing more than was added drives the counts
        // negative, and the source still reports empty.
        if (_npackets <= 0 || _nbytes <= 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
