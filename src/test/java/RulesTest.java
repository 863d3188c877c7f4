/*
 * Setup fixes burger 0 with empty input. The tests then feed keys to handleKey and frames to
 * updateTick, and read private fields by reflection, covering key input, serves, levels, the
 * countdown and the time bonus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules under a quick game, driven through the canvas's calls with its loop and timer held. */
public class RulesTest {

    BurgerBlitz midlet;

    @Before
    public void holdAGame() throws Exception {
        midlet = QuickGameTest.inputOpen();
        midlet.gameScreen.running = false;
        Handset.set(midlet, "timerRunning", false);
        Thread.sleep(1200);
        Handset.set(midlet, "burgerIndex", 0);
        // Pound clears the input to all -1 at position 0, so each test keys burger 0 from its
        // first entry.
        midlet.handleKey(Canvas.KEY_POUND);
    }

    int field(String name) throws Exception {
        return (Integer) Handset.get(midlet, name);
    }

    int[] input() throws Exception {
        int[] sequence = (int[]) Handset.get(midlet, "inputSequence");
        int[] head = new int[5];
        System.arraycopy(sequence, 0, head, 0, 5);
        return head;
    }

    void keys(int... keys) {
        for (int key : keys) {
            midlet.handleKey(key);
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            midlet.updateTick();
        }
    }

    @Test
    public void keyOneClosesAtTheLastPositionAndNothingFollowsTheClose() throws Exception {
        // Burger 0 is 0, 7, 1, 9.
        keys(Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_NUM5);
        // Key 1 records step 0 as the first key but 9 as the fourth, and that 9 closes the burger,
        // so the 5 after it records nothing.
        assertArrayEquals(new int[]{0, 7, 1, 9, -1}, input());
        midlet.handleKey(Canvas.KEY_POUND);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1}, input());
        assertEquals(0, field("inputPosition"));
    }

    @Test
    public void wrongServeBuzzesOnlyWithVibrationOnAndRightServeScores() throws Exception {
        // Without its closing 9 the burger is wrong, so the star serve buzzes, plays sound 4 and
        // scores nothing.
        keys(Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_STAR);
        assertTrue(Handset.printed.toString().contains("vibra"));
        assertEquals(4, Handset.lastSound(midlet));
        assertEquals(0, field("score"));
        BurgerBlitz.settings[2] = false;
        Handset.printed.reset();
        midlet.handleKey(Canvas.KEY_STAR);
        assertFalse(Handset.printed.toString().contains("vibra"));

        // Wrong serves keep 0 7 1 in the input, so one more 1 completes the burger and the serve
        // scores.
        keys(Canvas.KEY_NUM1, Canvas.KEY_STAR);
        assertEquals(1, field("score"));
        assertEquals(1, midlet.stage);
    }

    @Test
    public void everyTenthBurgerRaisesTheLevelAndTimeFollowsTheTier() throws Exception {
        // With nine burgers already counted, this right serve is the tenth: the level becomes 1,
        // the count goes back to 0, and the level-up stage plays sound 2.
        Handset.set(midlet, "comboCount", 9);
        keys(Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM1, Canvas.KEY_STAR);
        assertEquals(1, field("level"));
        assertEquals(0, field("comboCount"));
        assertEquals("level-up stage", 3, midlet.stage);
        assertEquals(2, Handset.lastSound(midlet));

        Handset.set(midlet, "level", 4);
        boolean[] tiers = new boolean[2];
        // The burger is drawn at random, so the loop repeats until both groups have come up:
        // burgers 0 to 2, which get 10 units, and burgers 3 to 5, which get 20.
        while (!tiers[0] || !tiers[1]) {
            Handset.set(midlet, "timeLeft", 12);
            Handset.set(midlet, "bonusTime", 0);
            midlet.changePhase(1);
            int burger = field("burgerIndex");
            assertTrue("level 4 draws from six burgers", burger < 6);
            assertEquals("half of 12 banked at level 4", 6, field("bonusTime"));
            assertEquals(burger < 3 ? 10 : 20, field("timeLeft"));
            tiers[burger < 3 ? 0 : 1] = true;
        }
    }

    @Test
    public void timerCountsDownOnlyWhileInputIsOpen() throws Exception {
        Handset.set(midlet, "timeLeft", 20);
        Handset.set(midlet, "timerRunning", true);
        new IdleWatcher(midlet).start();
        Thread.sleep(2500);
        assertEquals(18, field("timeLeft"));
        midlet.stage = 3;
        Thread.sleep(1500);
        assertEquals(18, field("timeLeft"));
        Handset.set(midlet, "timerRunning", false);
    }

    @Test
    public void timeBonusCountsTenUnitsAPointAndAKeySettlesItTheSame() throws Exception {
        Handset.set(midlet, "score", 40);
        Handset.set(midlet, "timeLeft", 25);
        midlet.changePhase(3);
        // 26 ticks carry the level-up stage into the bonus stage. The next 25 ticks count 25 units
        // at ten a point: 40 + 2 gives 42, with 5 units left over.
        ticks(26);
        assertEquals("bonus stage", 4, midlet.stage);
        ticks(25);
        assertEquals(42, field("score"));
        assertEquals(5, field("scoreRemainder"));

        Handset.set(midlet, "timeLeft", 25);
        midlet.changePhase(3);
        ticks(26 + 3);
        // After three ticks, 5 + 3 = 8 units are waiting. The key counts the other 22, making 30
        // units, which is three points: 42 + 3 gives 45, remainder 0.
        midlet.handleKey(Canvas.KEY_NUM5);
        assertEquals(45, field("score"));
        assertEquals(0, field("scoreRemainder"));
        assertEquals(1, midlet.stage);
    }
}
