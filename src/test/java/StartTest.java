/*
 * Starts the MIDlet without skipping anything to check the first splash: it paints its art, plays
 * a sound and sets the lights to level 100. The test then checks the switch to screen state 2 and
 * the main menu, whose title and six items come from the language file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensThenTheMainMenuFromTheLanguageFile() throws Exception {
        BurgerBlitz midlet = Handset.start();
        Handset.waitFor(() -> Handset.current() != null);
        assertEquals(1, Handset.get(midlet, "screenState"));
        assertEquals("splash art in the middle", 0xF0A028, Handset.pixel(midlet, 64, 64));
        assertTrue(Handset.printed.toString().contains("Sound: play"));
        assertTrue(Handset.printed.toString().contains("lights 0 set to level 100"));

        // After 3.5 s the first splash has ended without a key.
        Thread.sleep(3500);
        assertEquals(2, Handset.get(midlet, "screenState"));
        Handset.waitFor(() -> Handset.current() instanceof List);
        List menu = (List) Handset.current();
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = menu.getString(i);
        }
        assertEquals("Burger Blitz", menu.getTitle());
        assertArrayEquals(new String[]{"Quick game", "High score", "Settings", "Training", "About", "Exit"}, items);
    }
}
