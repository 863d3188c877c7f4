/*
 * Checks the high score screen and its reset: the score is planted in the MIDlet's field and shown
 * on a form. Refusing the confirmation keeps it. Accepting it zeroes the score, both on screen and
 * in record 1 of the byte store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void scoreIsShownAndResetAfterTheQuestion() throws Exception {
        BurgerBlitz midlet = Handset.mainMenu();
        // Writing the field directly gives a known score of 300 without playing a game.
        Handset.set(midlet, "highScore", 300);
        Handset.select("High score");
        Handset.waitFor(() -> Handset.title().equals("High score"));
        assertEquals("High score: 300 $", Handset.formText());
        Handset.command("Reset");
        Handset.waitFor(() -> Handset.title().equals("Reset"));
        assertEquals("Are you sure?", Handset.formText());
        Handset.command("No");
        Handset.waitFor(() -> Handset.title().equals("High score"));
        assertEquals("High score: 300 $", Handset.formText());

        Handset.command("Reset");
        Handset.waitFor(() -> Handset.title().equals("Reset"));
        Handset.command("Yes");
        Handset.waitFor(() -> Handset.title().equals("High score"));
        assertEquals("High score: 0 $", Handset.formText());
        assertArrayEquals(new byte[]{0, 0}, QuickGameTest.storedHighScore());
    }
}
