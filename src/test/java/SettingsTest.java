/*
 * Runs the Settings list end to end. Sound and Lights are turned off and Back is pressed, then the
 * MIDlet is restarted in the same host. The test checks that the choices are stored, applied at
 * once and applied again at the next start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest {

    /**
     * Reads the multiple-choice list's check marks, one flag per item in list order.
     */
    static boolean[] shown() {
        List list = (List) Handset.current();
        boolean[] flags = new boolean[list.size()];
        list.getSelectedFlags(flags);
        return flags;
    }

    @Test
    public void choicesAreStoredInvertedAppliedAndReadBackAtTheNextStart() throws Exception {
        Handset.mainMenu();
        Handset.select("Settings");
        Handset.waitFor(() -> Handset.title().equals("Settings"));
        List list = (List) Handset.current();
        assertEquals("Sound", list.getString(0));
        assertEquals("Lights", list.getString(1));
        assertEquals("Vibration", list.getString(2));
        assertArrayEquals(new boolean[]{true, true, true}, shown());

        list.setSelectedIndex(0, false);
        list.setSelectedIndex(1, false);
        Handset.printed.reset();
        // Back both applies and saves the choices, so the lights go to level 0 at once.
        Handset.command("Back");
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
        assertTrue(Handset.printed.toString().contains("lights 0 set to level 0"));
        RecordStore store = RecordStore.openRecordStore("BooleanStorage", false);
        // Choices are stored inverted, 1 for off: Sound off, Lights off and Vibration on give 1,
        // 1, 0.
        assertArrayEquals(new byte[]{1, 1, 0}, store.getRecord(1));
        store.closeRecordStore();

        Handset.printed.reset();
        Handset.restart();
        Handset.waitFor(() -> Handset.current() != null);
        Thread.sleep(300);
        // At the restart the stored choices apply before the first screen: the lights are at level
        // 0 and the splash plays no sound.
        assertTrue(Handset.printed.toString().contains("lights 0 set to level 0"));
        assertFalse("sound off silences the splash", Handset.printed.toString().contains("Sound: play"));
        Handset.press("5");
        Handset.waitFor(() -> Handset.title().equals("Burger Blitz"));
        Handset.select("Settings");
        Handset.waitFor(() -> Handset.title().equals("Settings"));
        assertArrayEquals(new boolean[]{false, false, true}, shown());
    }
}
