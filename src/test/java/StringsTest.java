/*
 * Checks the language-table decoder on tables of a single string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StringsTest {

    /** A language table holding one string, string 0, in the given encoding. */
    static String decode(int encoding, int... text) {
        // The text follows a seven-byte header: byte 0 names the encoding, and bytes 3 and 5 hold
        // 7 and the table's length.
        byte[] data = new byte[7 + text.length];
        data[0] = (byte) encoding;
        data[3] = 7;
        data[5] = (byte) data.length;
        for (int i = 0; i < text.length; i++) {
            data[7 + i] = (byte) text[i];
        }
        BurgerBlitz.langData = data;
        return BurgerBlitz.getString(0);
    }

    @Test
    public void eachEncodingDecodesAndTurnsReturnsIntoNewLines() {
        assertEquals("Hi\nyou", decode(0, 'H', 'i', '\r', 'y', 'o', 'u'));
        // Encoding 1 reads byte pairs low byte first, C4 00 as Ä and AC 20 as €, and drops the
        // lone trailing x.
        assertEquals("\u00C4\u20AC\n", decode(1, 0xC4, 0, 0xAC, 0x20, '\r', 0, 'x'));
        assertEquals("\u00E9\n", decode(2, 0xC3, 0xA9, '\r'));
        assertNull("a broken UTF-8 sequence", decode(2, 0xC3));
        assertNull("an unknown encoding", decode(3, 'a'));
    }
}
