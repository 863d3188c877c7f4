import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest {

    static String shown() {
        return ((StringItem) ((Form) Handset.current()).get(0)).getText();
    }

    @Test
    public void scoreIsShownAndResetAfterTheQuestion() throws Exception {
        BurgerBlitz midlet = Handset.mainMenu();
        Handset.set(midlet, "highScore", 300);
        Handset.select("High score");
        Handset.waitFor(() -> Handset.title().equals("High score"));
        assertEquals("High score: 300 $", shown());
        Handset.command("Reset");
        Handset.waitFor(() -> Handset.title().equals("Reset"));
        assertEquals("Are you sure?", ((StringItem) ((Form) Handset.current()).get(0)).getText());
        Handset.command("No");
        Handset.waitFor(() -> Handset.title().equals("High score"));
        assertEquals("High score: 300 $", shown());

        Handset.command("Reset");
        Handset.waitFor(() -> Handset.title().equals("Reset"));
        Handset.command("Yes");
        Handset.waitFor(() -> Handset.title().equals("High score"));
        assertEquals("High score: 0 $", shown());
        RecordStore store = RecordStore.openRecordStore("ByteStorage", false);
        assertArrayEquals(new byte[]{0, 0}, store.getRecord(1));
    }
}
