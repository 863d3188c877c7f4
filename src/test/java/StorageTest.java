/*
 * Ends a game with a score too large for one byte and checks the two-byte save, then restarts to
 * see the High score form read it back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageTest {

    @Test
    public void highScoreIsStoredInTwoBytesAndReadAtTheNextStart() throws Exception {
        BurgerBlitz midlet = QuickGameTest.inputOpen();
        Handset.set(midlet, "score", 258);
        Handset.set(midlet, "timeLeft", 1);
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
        // 258 = 1 × 256 + 2, so the low byte 2 is stored first.
        assertArrayEquals(new byte[]{2, 1}, QuickGameTest.storedHighScore());

        Handset.restart();
        Handset.press("5");
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
        Handset.select("High score");
        Handset.waitFor(() -> Handset.title().equals("High score"));
        assertEquals("High score: 258 $", Handset.formText());
    }
}
