import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Starts BurgerBlitz in MicroEmulator's headless host, as a phone would, and works it as its user
 * does: keys through the emulator's keypad, list items and commands through the current screen.
 */
class Handset {

    interface Condition {
        boolean holds() throws Exception;
    }

    /** What the handset stand-ins and the MIDlet print: lights, vibration and tones. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static BurgerBlitz start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setOut(new PrintStream(printed, true));
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "BurgerBlitz"});
        return (BurgerBlitz) running();
    }

    /** Starts the MIDlet again in the same host, so it reads what the last run stored. */
    static BurgerBlitz restart() throws Exception {
        MIDlet old = running();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> running() != old);
        return (BurgerBlitz) running();
    }

    static MIDlet running() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and skips the splash screens with a key, as a user may. */
    static BurgerBlitz mainMenu() throws Exception {
        BurgerBlitz midlet = start();
        waitFor(() -> current() != null);
        press("5");
        waitFor(() -> title().equals("Burger Blitz"));
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(running()).getCurrent();
    }

    static String title() {
        return current() instanceof Screen ? current().getTitle() : "";
    }

    /** The text of the first item of the current form. */
    static String formText() {
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    /** The sound the MIDlet played or asked for last. */
    static int lastSound(BurgerBlitz midlet) throws Exception {
        return SoundManager.getCurrentIndex((SoundManager) get(midlet, "soundPlayer"));
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still waiting; the screen is " + current() + " " + title());
            }
            Thread.sleep(20);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(running()).getDisplayAccess();
    }

    /** Presses and releases a keypad button by its name in the device: "1", "ASTERISK", "SOFT2". */
    static void press(String name) throws Exception {
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getName().equals(name)) {
                keypad.buttonPressed(button, '\0');
                keypad.buttonReleased(button, '\0');
                Thread.sleep(200);
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Chooses the item of the current list that reads text. */
    static void select(String text) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(text)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalArgumentException(text);
    }

    /** Gives the command labelled label of the current screen. */
    static void command(String label) throws Exception {
        Displayable screen = current();
        for (Object o : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) o).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, screen);
                Thread.sleep(100);
                return;
            }
        }
        throw new IllegalArgumentException(label);
    }

    /** The colour the MIDlet paints at (x, y) of its 128x128 screen. */
    static int pixel(BurgerBlitz midlet, int x, int y) {
        Image frame = Image.createImage(128, 128);
        midlet.paint(frame.getGraphics());
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
