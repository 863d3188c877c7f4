/*
 * Drives the main menu's own items. The list keeps the last chosen item selected when it is shown
 * again, About opens an alert that waits for its OK, and Exit ends the MIDlet so the host no
 * longer runs it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void menuReopensAtTheItemChosenLast() throws Exception {
        Handset.mainMenu();
        Handset.select("Settings");
        Handset.waitFor(() -> Handset.title().equals("Settings"));
        Handset.command("Back");
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
        // Reading the string at the selected index keeps the check true whatever position Settings
        // has in the list.
        assertEquals("Settings", ((List) Handset.current()).getString(((List) Handset.current()).getSelectedIndex()));
    }

    @Test
    public void aboutShowsTheCreditsAndVersionUntilDismissed() throws Exception {
        Handset.mainMenu();
        Handset.select("About");
        Handset.waitFor(() -> Handset.current() instanceof Alert);
        Alert about = (Alert) Handset.current();
        assertEquals("About", about.getTitle());
        assertEquals("Burger Blitz\nA small game about fast burgers.\n1.1", about.getString());
        assertEquals(Alert.FOREVER, about.getTimeout());
        Handset.command("OK");
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        BurgerBlitz midlet = Handset.mainMenu();
        Handset.select("Exit");
        // The test waits on the host's current MIDlet because after Exit there is no menu title to
        // wait for.
        Handset.waitFor(() -> Handset.running() != midlet);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof BurgerBlitz);
    }
}
