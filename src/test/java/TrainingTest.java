/*
 * Walks the Training menu: its ten-item list, the instructions form behind its Training item, and
 * a recipe that the canvas reveals step by step on a drawn keypad, which key 7 leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void instructionsAndARecipeRevealedOnTheKeypad() throws Exception {
        BurgerBlitz midlet = Handset.mainMenu();
        Handset.select("Training");
        Handset.waitFor(() -> Handset.title().equals("Training") && Handset.current() instanceof List);
        assertEquals(10, ((List) Handset.current()).size());
        // The list has an item with the same name as its title, and that item opens the
        // instructions.
        Handset.select("Training");
        Handset.waitFor(() -> Handset.current() instanceof Form);
        assertTrue(Handset.formText().startsWith("Build the burger"));
        Handset.command("Back");
        Handset.waitFor(() -> Handset.current() instanceof List);

        Handset.select("Cheeseburger");
        // Choosing Cheeseburger shows pattern 1; waiting for step 2 lets the reveal reach the
        // ingredient checked below.
        Handset.waitFor(() -> (Integer) Handset.get(midlet, "stepIndex") >= 2);
        assertEquals(1, Handset.get(midlet, "patternIndex"));
        // Recipe step 2 of burger 1 is ingredient 2, whose key is drawn in the keypad grid at (107, 80).
        assertEquals("keypad key", 0x505050, Handset.pixel(midlet, 110, 84));

        Handset.press("7");
        Handset.waitFor(() -> Handset.title().equals("Training"));
    }
}
