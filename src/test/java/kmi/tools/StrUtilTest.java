package kmi.tools;

import static org.junit.Assert.*;

import org.junit.Test;

/** StrUtil: tokens, $tag$ replacement and case-insensitive replacement; Misc.base64. */
public class StrUtilTest
{
    @Test
    public void tokensAndReplacement()
    {
	assertArrayEquals(new String[] { "a", "", "b" }, StrUtil.getTokens("a,,b,", ','));
	assertArrayEquals(new String[] { "x", "y" }, StrUtil.getTrimmedTokens(" x ; y", ';'));
	assertEquals("Unit RM1 at RM1", StrUtil.tokenize("Unit $id$ at $id$", "id", "RM1"));
	assertEquals("no tag", StrUtil.tokenize("no tag", "id", "RM1"));
	StringBuffer sb = new StringBuffer("Gain=1 GAIN=2");
	assertTrue(StrUtil.stringBufferReplaceIgnoreCase(sb, 0, "gain", "G"));
	assertEquals("G=1 G=2", sb.toString());
	assertEquals(-1, StrUtil.stringBufferSearch(new StringBuffer("abc"), 1, "abc"));
    }

    /** One byte per char: a char above 255 gives its low byte and leaves the others as they are. */
    @Test
    public void base64OneBytePerChar()
    {
	assertEquals("TWFu", Misc.base64("Man"));
	assertEquals("YQBi", Misc.base64("a\u0300b"));
    }
}
