package kmi.tools;

import static org.junit.Assert.*;

import org.junit.Test;

/** GenPacket and GencPacket packets decode back to the samples they were built from. */
public class PacketTest
{
    @Test
    public void genPacketDecodesToSamples()
    {
	int[] s = { 0, -1, 123456, Integer.MIN_VALUE, Integer.MAX_VALUE };
	byte[] pkt = new GenPacket(100.0F, 0.5F, 1.0F, "V").makePacket(s);
	GenPacket d = new GenPacket(pkt);
	assertArrayEquals(s, d.getSamples());
	assertEquals(100.0F, d.getSampleRate(), 0);
	assertEquals(0.5F, d.getCalib(), 0);
	assertEquals(1.0F, d.getCalper(), 0);
	assertEquals("V", d.getSegType());
    }

    /** Every group width, 1 to 32 bits, across group boundaries (60 samples: 25, 25, 10). */
    @Test
    public void gencPacketDecodesEachSampleWidth()
    {
	for (int bits = 1; bits <= 32; bits++) {
	    int[] s = new int[60];
	    int step = (bits == 1) ? 0 : -(1 << (bits - 2));
	    for (int i = 1; i < s.length; i++)
		s[i] = s[i - 1] + ((i % 2 == 0) ? -step : step);
	    byte[] pkt = new GencPacket(40.0F, 1.0F, 2.0F, "BH").makePacket(s);
	    assertEquals("width byte", bits - 1, pkt[21]);
	    GencPacket d = new GencPacket(pkt);
	    assertArrayEquals("width " + bits, s, d.getSamples());
	    assertEquals("BH", d.getSegType());
	    assertEquals(40.0F, d.getSampleRate(), 0);
	}
    }

    /** A 70000-sample GenPacket reads back whole; a GencPacket of 19 or 20 bytes has no samples. */
    @Test
    public void largeGenPacketAndShortGencPacket()
    {
	int[] s = new int[70000];
	for (int i = 0; i < s.length; i++)
	    s[i] = i * 3;
	byte[] pkt = new GenPacket(100.0F, 0.5F, 1.0F, "V").makePacket(s);
	assertArrayEquals(s, new GenPacket(pkt).getSamples());
	assertNull(new GencPacket(new byte[19]).getSamples());
	assertNull(new GencPacket(new byte[20]).getSamples());
    }
}
