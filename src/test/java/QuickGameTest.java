/*
 * Plays quick games through the keypad. inputOpen is the shared way into a game with its input
 * open, and storedHighScore reads the saved score back. The tests serve a right burger and run out
 * the clock, answer the exit form both ways, and pause the MIDlet while input is open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuickGameTest {

    static BurgerBlitz inputOpen() throws Exception {
        BurgerBlitz midlet = Handset.mainMenu();
        Handset.select("Quick game");
        // Stage 1 on the game canvas comes before input; key 5 opens input, which is stage 2.
        Handset.waitFor(() -> midlet.stage == 1 && Handset.current() == midlet.gameScreen);
        Handset.press("5");
        Handset.waitFor(() -> midlet.stage == 2);
        return midlet;
    }

    static byte[] storedHighScore() throws Exception {
        // Passing false opens the store only if it already exists, so a score must have been saved
        // first. Record 1 holds the score in two bytes, low byte first.
        RecordStore store = RecordStore.openRecordStore("ByteStorage", false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return bytes;
    }

    @Test
    public void rightBurgerScoresAndTimeOutSavesTheHighScore() throws Exception {
        BurgerBlitz midlet = inputOpen();
        int burger = (Integer) Handset.get(midlet, "burgerIndex");
        for (int step : ((int[][]) Handset.get(midlet, "patternSteps"))[burger]) {
            // Step s is keyed as s + 1, except step 9, which shares key 1 with step 0; burger 0,
            // with steps 0 7 1 9, is keyed 1 8 2 1.
            Handset.press(step == 9 ? "1" : String.valueOf(step + 1));
        }
        Handset.press("ASTERISK");
        int points = ((int[]) Handset.get(midlet, "pointValues"))[burger];
        assertEquals(points, Handset.get(midlet, "score"));
        assertEquals(1, Handset.lastSound(midlet));
        assertEquals("next burger", 1, midlet.stage);

        Handset.press("5");
        // With one time unit left, the running timer ends the game, which plays sound 3 and saves
        // the score.
        Handset.set(midlet, "timeLeft", 1);
        // The game-over sprite loads after the sound and the save, so both are done by then.
        Handset.waitFor(() -> midlet.stage == 5 && ((Object[]) Handset.get(midlet, "sprites"))[17] != null);
        assertEquals(3, Handset.lastSound(midlet));
        assertArrayEquals(new byte[]{(byte) points, 0}, storedHighScore());
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
    }

    @Test
    public void exitFormResumesOnNoAndAbortsOnYes() throws Exception {
        BurgerBlitz midlet = inputOpen();
        Thread.sleep(1500);
        Handset.press("SOFT2");
        Handset.waitFor(() -> Handset.title().equals("Exit"));
        assertEquals("Are you sure?", Handset.formText());
        Handset.command("No");
        Handset.waitFor(() -> Handset.current() == midlet.gameScreen);
        assertEquals(2, midlet.stage);

        Handset.set(midlet, "score", 7);
        Thread.sleep(1500);
        Handset.press("SOFT2");
        Handset.waitFor(() -> Handset.title().equals("Exit"));
        // Yes abandons the game but still saves its score, so the store reads 7, 0.
        Handset.command("Yes");
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
        assertArrayEquals(new byte[]{7, 0}, storedHighScore());
    }

    @Test
    public void pauseDuringInputShowsTheRecipeAfterTheFirst() throws Exception {
        BurgerBlitz midlet = inputOpen();
        Thread.sleep(300);
        assertEquals("the pause of the loading screen leaving is absorbed", 2, midlet.stage);
        assertEquals(false, Handset.get(midlet, "introPending"));
        // Pausing through the host's MIDlet access while input is open switches to stage 6, and
        // key 5 brings input back.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Handset.waitFor(() -> midlet.stage == 6);
        Handset.press("5");
        Handset.waitFor(() -> midlet.stage == 2);
    }
}
