/*
 * Builds a SoundManager directly, with output captured. It checks which sounds load at
 * construction, that a played sound is not kept, and that Sound off silences play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SoundTest {

    @Test
    public void preloadedAndOnDemandSoundsPlayOnTheTonePlayerUnlessSoundIsOff() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        BurgerBlitz.settings = new boolean[]{true, true, true};
        SoundManager sounds = new SoundManager();
        assertNotNull("sound 0 is preloaded", sounds.sounds[0]);
        assertNull(sounds.sounds[3]);

        sounds.play(3);
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the plays.
        assertEquals(1, printed.toString().split("Sound: play", -1).length - 1);
        assertNull("a sound is not kept after playing", sounds.sounds[3]);
        sounds.play(0);
        // play(7) prints nothing and leaves the current index at -1.
        sounds.play(7);
        assertEquals(-1, SoundManager.getCurrentIndex(sounds));
        assertEquals(2, printed.toString().split("Sound: play", -1).length - 1);

        BurgerBlitz.settings[0] = false;
        sounds.play(1);
        assertEquals(2, printed.toString().split("Sound: play", -1).length - 1);
    }
}
