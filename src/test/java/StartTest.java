import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashScreensThenTheMainMenuFromTheLanguageFile() throws Exception {
        BurgerBlitz midlet = Handset.start();
        Handset.waitFor(() -> Handset.current() != null);
        assertEquals(1, Handset.get(midlet, "screenState"));
        Image frame = Image.createImage(128, 128);
        midlet.paint(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 64, 64, 1, 1);
        assertEquals("splash art in the middle", 0xF0A028, pixel[0] & 0xFFFFFF);
        assertTrue(Handset.printed.toString().contains("Sound: play"));
        assertTrue(Handset.printed.toString().contains("lights 0 set to level 100"));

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
