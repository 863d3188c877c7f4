/*
 * Runs a 128×128 burger-stacking memory game as a MIDlet. A table-driven screen system builds
 * canvases, forms, lists and alerts from the packed integers in screenTable, and a stage machine
 * drives the quick game and the training preview. Every screen change runs leaveScreen, which
 * saves list selections and settings, before enterScreen, which builds and shows the next
 * Displayable. The game draws into the shared backBuffer through renderScreen, and paint only
 * copies that buffer to the screen. Text comes from a language resource loaded into langData at
 * construction, while settings and the high score persist in two record stores.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Listens for commands on every form and list that buildDisplayable creates, so both list
 * selections and soft-key commands arrive in commandAction.
 */
public class BurgerBlitz extends MIDlet implements CommandListener {

    /**
     * Reads string s from langData. Byte 0 selects the encoding, and a header of 16-bit
     * little-endian offsets follows, where each string's end offset is the next string's start. s
     * is first incremented, so for s = 0 the offset is 2, start comes from bytes 3–4 and end from
     * bytes 5–6. For s = 1 the start is bytes 5–6, the same bytes as the end of string 0.
     */
    public static String getString(int s) {
        s++;
        int offset = s * 2;
        // offsets of the string start and end are stored little-endian in the header
        int end = (langData[offset + 4] & 0xFF) << 8 | (langData[offset + 3] & 0xFF);
        int start = (langData[offset + 2] & 0xFF) << 8 | (langData[offset + 1] & 0xFF);
        byte temp[] = new byte[end - start];
        System.arraycopy(langData, start, temp, 0, temp.length);
        // Encoding 0 decodes the raw bytes with the platform default charset. Encoding 1 pairs the
        // bytes as little-endian UTF-16 units. Encoding 2 decodes modified UTF-8. Every branch
        // turns carriage returns into newlines.
        switch (langData[0]) {
            case 0:
                return new String(temp, 0, temp.length).replace('\r', '\n');
            case 1:
                StringBuffer sb = new StringBuffer(temp.length / 2);
                // Stopping at length - 1 drops an odd trailing byte instead of reading past the
                // slice.
                for (int i = 0; i < temp.length - 1; i += 2) {
                    sb.append((char) (((temp[i + 1] & 0xFF) << 8) | (temp[i] & 0xFF)));
                }
                return sb.toString().replace('\r', '\n');
            case 2:
                byte utfData[] = new byte[temp.length + 2];
                // readUTF expects a big-endian two-byte length prefix, so one is built in front of
                // the raw bytes, which are stored without it.
                utfData[0] = (byte) ((temp.length >>> 8));
                utfData[1] = (byte) ((temp.length));
                System.arraycopy(temp, 0, utfData, 2, temp.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(utfData)).readUTF().replace('\r', '\n');
                } catch (Exception e) {
                    // A decoding failure leaves the switch, and so does an unknown encoding byte;
                    // in both cases the result is null.
                    break;
                }
        }
        return null;
    }

    /**
     * Tries the device locale's language file first and then two fixed locale files. A missing
     * resource leaves langData null, so the next candidate is tried. The constructor then sets up
     * history, sprite slots, settings, backlight, sound, randomness, the back buffer and the
     * stored high score.
     */
    public BurgerBlitz() {
        System.out.println("Compiled on 08/08/03 09:39:49");
        loadLanguage(System.getProperty("microedition.locale"));
        if (langData == null) {
            loadLanguage("de");
        }
        if (langData == null) {
            loadLanguage("en");
        }
        // When no language file loads, the MIDlet asks to be destroyed, but the rest of the
        // constructor still runs.
        if (langData == null) {
            destroyApp(true);
        }
        // The value -1 means no screen has been entered yet, so startApp opens the first splash
        // only on the first start and not when resuming after pauseApp.
        screenState = -1;

        screenHistory = new Vector();
        savedSelections = new Vector();

        // There is one slot per sprite id from 0 to SPRITE_SPECIALSTART (18), and each is filled
        // from /images/<id>.png by loadSprite.
        sprites = new AnimatedSprite[19];

        settings = loadSettings(SETTINGS_RECORD, SETTINGS_SIZE);
        // settings[1] switches the backlight between full brightness and off. Any exception from
        // the device call is ignored, so startup continues.
        if (settings[1]) {
            try {
                DeviceControl.setLights(0, 100);
            } catch (Exception ex) {
            }
        } else {
            try {
                DeviceControl.setLights(0, 0);
            } catch (Exception ex) {
            }
        }

        soundPlayer = new SoundManager();
        random = new Random(System.currentTimeMillis());

        // A mutable 128×128 image that all game stages draw into; paint copies it to the canvas.
        backBuffer = Image.createImage(128, 128);
        backGraphics = backBuffer.getGraphics();

        // Holds up to 15 entered ingredients. clearInput marks every slot -1, meaning empty.
        inputSequence = new int[15];

        byte tempScore[] = readBytes(SCORE_RECORD, 2);
        // The high score is stored as two little-endian bytes, and (b + 256) % 256 turns each
        // signed byte into 0..255. For example, bytes {44, 1} give 1 << 8 | 44 = 300. A missing
        // store yields zero bytes and so a high score of 0.
        highScore = ((tempScore[1] + 256) % 256) << 8 | ((tempScore[0] + 256) % 256);
    }

    protected void startApp() {
        // Only the first start opens a screen. A resume keeps whatever screen was current.
        if (screenState == -1) {
            goToScreen(SCREEN_SPLASH1);
        }
    }

    protected void pauseApp() {
        // This is the only action on pause. The input stage of updateTick reads the flag and
        // switches to the pattern preview.
        paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable d) {
        // Commands from a displayable that is no longer current are ignored. This also covers
        // anything shown through showDisplayable, because that path does not update
        // currentDisplayable.
        if (d != currentDisplayable) {
            return;
        }
        // On an implicit list selection, the command id is taken from menuCommandIds at the
        // selected index. Other commands carry their id in the Command priority. Masking with
        // 0x3FFF keeps the 10-bit target number plus the flag bits 10–13.
        if (command == List.SELECT_COMMAND) {
            Integer integer = (Integer) menuCommandIds.elementAt(menuList.getSelectedIndex());
            handleCommand(integer.intValue() & 0x3FFF, false);
        } else {
            // isBack is true only for commands of type BACK, which handleCommand needs before it
            // treats COMMAND_BACK as a history pop.
            handleCommand(command.getPriority() & 0x3FFF, command.getCommandType() == Command.BACK);
        }
    }

    /**
     * These are indices into settings. settings[SETTING_VIBRA] gates vibration on a wrong answer.
     */
    private static final int SETTING_VIBRA = 2;
    private static final int SETTINGS_SIZE = 3;
    private static final int SETTINGS_RECORD = 1;
    private static final int SCORE_RECORD = 1;

    /**
     * The low 4 bits of a screenTable descriptor select what the entry builds: a container
     * (canvas, form, list, alert), a command, or an item.
     */
    private static final int SCREENINFO_TYPE = 0xF;
    private static final int SCREENINFO_TYPE_CANVAS = 0x0;
    private static final int SCREENINFO_TYPE_FORM = 0x1;
    private static final int SCREENINFO_TYPE_LIST = 0x2;
    private static final int SCREENINFO_TYPE_COMMAND = 0x3;
    private static final int SCREENINFO_TYPE_ITEM = 0x5;
    private static final int SCREENINFO_TYPE_ALERT = 0x6;
    /**
     * The low 10 bits of a flags word, or of a command id, hold a screen or command number.
     */
    private static final int SCREENINFO_RES_COMMAND_SCREEN = 0x000003FF;
    /**
     * A command id with this bit pushes the current screen onto the history and then opens the
     * target screen.
     */
    static final int SCREENINFO_COMMAND_OPEN = 0x00000400;
    /**
     * A command id with this bit shows the target's Displayable without touching screenState or
     * the history.
     */
    private static final int SCREENINFO_COMMAND_SHOW = 0x00000800;
    /**
     * Descriptor of the last canvas, form or list that was built. Its type and list-mode bits
     * decide what leaveScreen saves and whether enterScreen restores a selection. Alerts do not
     * change it.
     */
    private int screenDescriptor;

    private static final int SCREEN_SPLASH1 = 1;
    private static final int SCREEN_SPLASH2 = 2;
    static final int SCREEN_MAINMENU = 4;
    private static final int SCREEN_HIGHSCORE = 5;
    private static final int SCREEN_SETTINGS = 6;
    private static final int SCREEN_TRAININGMENU = 7;
    private static final int SCREEN_CREDITS = 8;
    private static final int SCREEN_LOADING = 12;
    static final int SCREEN_QUICKGAME = 13;
    private static final int SCREEN_GAMEEXIT = 14;
    static final int SCREEN_SPECIALEVENTTRAINING = 16;

    /**
     * Command numbers, matched in handleCommand against the low 10 bits of a command id once the
     * OPEN and SHOW flags are ruled out.
     */
    private static final int COMMAND_EXIT = 1;
    private static final int COMMAND_STARTQUICKGAME = 2;
    private static final int COMMAND_BACK = 6;
    private static final int COMMAND_RESETHIGHSCORE = 8;
    private static final int COMMAND_ABORTQUICKGAME = 9;
    private static final int COMMAND_STARTTRAINING = 10;
    private static final int COMMAND_RESUMEQUICKGAME = 11;

    private static final int GAME_TEXT_LOADING = 18;
    private static final int GAME_TEXT_HIGHSCORE = 19;

    /**
     * Fill colour for the loading screens, for drawRound and for clearing the back buffer.
     */
    private static final int BACKGROUND_COLOR = 0x0056B1;

    // Pairs of (element descriptor, screen id with flag bits)
    private int[] screenTable = {49152032, 1025, 49152064, 1026, 274, 4, -16744091, 4, -16695083, 1028, -16678635, 1028,
            -16662347, 1028, -16646139, 2052, -16760507, 4, 209, 5, -16776907, 5, 16842803, 1029, 33734819, 1029, 161,
            11, -16777179, 11, 33685939, 11, 16859395, 1035, 4402, 6, -16776875, 6, -16776987, 6, -16776795, 6,
            16842803, 1030, 409606, 8, 2834, 7, -16531275, 1031, -16613243, 7, -16613291, 7, -16613275, 7, -16613307, 7,
            -16613259, 7, -16613227, 7, -16612987, 7, -16613131, 7, -16613003, 7, 16842803, 1031, 177, 15, -16777019,
            15, 16891955, 1039, 0, 4108, 0, 4109, 0, 4112, 321, 14, -16777179, 14, 33702323, 14, 16957699, 14};

    /**
     * The form or list being built or shown. ITEM entries append to whichever is set, checking
     * form first, and leaveScreen nulls them according to the screen type.
     */
    private Form form;
    private List menuList;
    /**
     * Command id for each list entry, kept at the same index as the entry so commandAction can map
     * the selected index back to a command.
     */
    private Vector menuCommandIds;

    /**
     * Each entry packs a screen id into bits 8 and up and a remembered list index into the low 8
     * bits.
     */
    private Vector savedSelections;
    /**
     * Stack of screen ids. OPEN commands push onto it and BACK pops from it.
     */
    private Vector screenHistory;
    private int screenState;

    public void pushScreen(int state) {
        screenHistory.addElement(new Integer(state));
    }

    /**
     * Removes and returns the most recent screen. The history must not be empty, because
     * lastElement throws on an empty Vector.
     */
    private int popScreen() {
        int state = ((Integer) screenHistory.lastElement()).intValue();
        screenHistory.removeElementAt(screenHistory.size() - 1);
        return state;
    }

    /**
     * Linear search comparing the high bits of each entry with the screen id; returns -1 when the
     * screen has no saved selection.
     */
    private int findSlot(int state) {
        for (int i = 0; i < savedSelections.size(); i++) {
            if (((Integer) savedSelections.elementAt(i)).intValue() >>> 8 == state) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces or adds the entry for a screen. For example, state 7 with value 3 is stored as
     * 0x703. The value must fit in 8 bits, or it would spill into the screen-id bits.
     */
    private void setSlot(int state, int value) {
        value = value | (state << 8);
        int i = findSlot(state);
        if (i == -1) {
            savedSelections.addElement(new Integer(value));
        } else {
            savedSelections.setElementAt(new Integer(value), i);
        }
    }

    /**
     * Returns 0 for a screen with no entry, so a list opens on its first item.
     */
    private int getSlotValue(int state) {
        int i = findSlot(state);
        if (i == -1) {
            return 0;
        }
        return ((Integer) savedSelections.elementAt(i)).intValue() & 0xFF;
    }

    /**
     * The order matters: leaveScreen has to see the old screenState and screenDescriptor to save
     * that screen's selection or settings before either changes.
     */
    public void goToScreen(int state) {
        leaveScreen();
        screenState = state;
        enterScreen();
    }

    /**
     * When set, enterScreen shows the loading canvas and starts a StateUpdateThread instead of the
     * requested screen. pendingScreen keeps the requested screen id, and static accessors at the
     * end of the class expose both values.
     */
    private boolean transitionPending;
    private int pendingScreen;
    /**
     * In training, playing, ready and inRound must all be true before updateTick advances and
     * draws the preview.
     */
    public boolean playing;
    public boolean ready;
    public boolean paused = false;

    /**
     * Works like goToScreen, but also records the target in pendingScreen and whether to pass
     * through the loading screen.
     */
    public void openScreen(int state, boolean transition) {
        leaveScreen();
        transitionPending = transition;
        pendingScreen = state;
        screenState = state;
        enterScreen();
    }

    /**
     * Scans every pair and, for each entry whose flags match the screen id, builds or extends the
     * result. Entries for one screen must list their container first, because COMMAND entries add
     * to ret and ITEM entries append to form or menuList. The last container built is returned, or
     * null when none matches.
     */
    private Displayable buildDisplayable(int state) {
        int info = 0;
        Displayable ret = null;
        for (int i = 0; i < screenTable.length; i += 2) {
            info = screenTable[i];
            int flags = screenTable[i + 1];
            if (state == (flags & SCREENINFO_RES_COMMAND_SCREEN)) {
                switch (info & SCREENINFO_TYPE) {
                    case SCREENINFO_TYPE_CANVAS:
                        // Passes GameCanvas the descriptor bits from 14 up, plus a value that
                        // combines flag bits 10–13 with descriptor bits 4–13, without interpreting
                        // them here.
                        ret = new GameCanvas(this, info >>> 14, flags & 0x3C00 | ((info >> 4) & 0x3FF));
                        screenDescriptor = info;
                        break;
                    case SCREENINFO_TYPE_FORM:
                        ret = form = new Form(getString((info >> 4) & 0x3FF));
                        ret.setCommandListener(this);
                        screenDescriptor = info;
                        break;
                    case SCREENINFO_TYPE_LIST:
                        int listType = 0;
                        // Descriptor bits 4–7 choose the list mode: 1 for implicit, 2 for
                        // exclusive, 3 for multiple. The title string id comes from bits 8–17.
                        switch ((info >> 4) & 0xF) {
                            case 1:
                                listType = List.IMPLICIT;
                                break;
                            case 2:
                                listType = List.EXCLUSIVE;
                                break;
                            case 3:
                                listType = List.MULTIPLE;
                                break;
                        }
                        ret = menuList = new List(getString((info >> 8) & 0x3FF), listType);
                        menuCommandIds = new Vector();
                        ret.setCommandListener(this);
                        screenDescriptor = info;
                        break;
                    case SCREENINFO_TYPE_COMMAND:
                        // The label comes from bits 4–13, and bit 24 chooses a BACK or SCREEN
                        // command. The priority carries the target from bits 14–23, the flag bits
                        // 10–13 and the descriptor bits from 25 up shifted to bit 13.
                        // commandAction later keeps only the low 14 bits.
                        ret.addCommand(new Command(getString((info >> 4) & 0x3FF),
                                ((((info >> 24) & 1) == 1) ?
                                Command.BACK
                                : Command.SCREEN), (info >>> 25) << 13 | (flags & 0x3C00) | ((info >> 14) & 0x3FF)
                        ));
                        break;
                    case SCREENINFO_TYPE_ITEM:
                        Image image = null;
                        // The top byte of the descriptor names a sprite slot to use as the item
                        // image, and 255 means text only.
                        if (info >>> 24 != 255) {
                            image = sprites[info >>> 24].getImage();
                        }
                        if (form != null) {
                            // On a form, an image takes the place of the text. On a list, the
                            // entry gets both, and its command id, the target bits 14–23 plus the
                            // flag bits, is stored at the matching index.
                            if (image != null) {
                                form.append(image);
                            } else {
                                form.append(getString((info >> 4) & 0x3FF));
                            }
                        } else if (menuList != null) {
                            menuList.append(getString((info >> 4) & 0x3FF), image);
                            menuCommandIds.addElement(new Integer((info >> 14) & 0x3FF | (flags & 0x3C00)));
                        }
                        break;
                    case SCREENINFO_TYPE_ALERT:
                        // The title comes from bits 4–13 and the body from bits 14–23, and the
                        // credits alert appends a version line. The timeout is the top byte × 50
                        // ms, so 40 gives 2000 ms, and 0 keeps the alert until the user dismisses
                        // it.
                        Alert a = new Alert(getString((info >> 4) & 0x3FF));
                        if (state == SCREEN_CREDITS) {
                            a.setString(getString((info >> 14) & 0x3FF) + "\n" + "1.1");
                        } else {
                            a.setString(getString((info >> 14) & 0x3FF));
                        }
                        int timeout = (info >>> 24) * 50;
                        a.setTimeout((timeout == 0) ? Alert.FOREVER : timeout);
                        ret = a;
                        break;
                }
            }
        }
        return ret;
    }

    private void showDisplayable(int state) {
        // Shows the screen without recording it as the current screen or pushing history.
        Display.getDisplay(this).setCurrent(buildDisplayable(state));
    }

    /**
     * The only displayable whose commands commandAction acts on.
     */
    private Displayable currentDisplayable;

    /**
     * With a pending transition, the screen state is redirected to SCREEN_LOADING and that canvas
     * is shown first. The worker thread starts only after setCurrent, once the loading canvas is
     * on screen.
     */
    private void enterScreen() {
        Displayable next = null;
        StateUpdateThread thread = null;
        if (transitionPending) {
            thread = new StateUpdateThread(this);
            screenState = SCREEN_LOADING;

            next = buildDisplayable(screenState);
            ((GameCanvas) next).startLoop(false, false);
        } else {
            // The quick-game canvas is not built here, so its case below can reuse an existing
            // game canvas when resuming.
            if (screenState != SCREEN_QUICKGAME) {
                next = buildDisplayable(screenState);
            }
        }
        switch (screenState) {
            case SCREEN_SPLASH1:
                playSound(SOUND_SPLASH_MAIN);
                introSprite = loadSprite(SPRITE_SPLASH1, 1);
                // Centres the splash in the 128×128 area; a 100-pixel-wide frame gets x = 64 - 50
                // = 14.
                introSprite.setPosition(64 - introSprite.frameWidth / 2, 64 - introSprite.frameHeight / 2);
                ((GameCanvas) next).startLoop(true, true);
                break;
            case SCREEN_SPLASH2:
                introSprite = loadSprite(SPRITE_SPLASH2, 1);
                introSprite.setPosition(64 - introSprite.frameWidth / 2, 64 - introSprite.frameHeight / 2);
                ((GameCanvas) next).startLoop(true, true);
                break;
            case SCREEN_MAINMENU:
                // Drops the game canvas unless a game is marked as playing, so the next quick game
                // builds a fresh one.
                if (!playing) {
                    gameScreen = null;
                }
                break;
            case SCREEN_HIGHSCORE:
                StringItem s = new StringItem(null, getString(GAME_TEXT_HIGHSCORE) + " " + highScore + " $");
                // Replaces the first item of the form built from the table with the current high
                // score, so the table must give this form at least one item.
                form.set(0, s);
                break;
            case SCREEN_SETTINGS:
                // Shows the stored flags; leaveScreen reads them back when the screen is left.
                menuList.setSelectedFlags(settings);
                break;
            case SCREEN_QUICKGAME:
                // Reusing the canvas resumes the game at its current stage. Otherwise a new game
                // resets its state, builds and starts the canvas, and enters STAGE_GAME to pick
                // the first burger.
                if (gameScreen != null) {
                    gameScreen.repaintActive = true;
                    next = gameScreen;
                } else {
                    resetGameState();
                    next = gameScreen = (GameCanvas) buildDisplayable(screenState);
                    gameScreen.startLoop(true, true);
                    changePhase(STAGE_GAME);
                }
                break;
            case SCREEN_SPECIALEVENTTRAINING:
                ((GameCanvas) next).startLoop(true, true);
                break;
        }
        if (next != null) {
            if (next instanceof List) {
                // Only implicit lists restore their saved index, clamped to the last entry; a
                // saved 5 on a 3-entry list selects 2. Exceptions from setSelectedIndex are
                // ignored.
                if (((screenDescriptor >> 4) & 0xF) == 1 && ((List) next).size() > 0) {
                    int index = getSlotValue(screenState);
                    if (index >= ((List) next).size()) {
                        index = ((List) next).size() - 1;
                    }
                    try {
                        ((List) next).setSelectedIndex(index, true);
                    } catch (Exception e) {
                    }
                }
            }
            // Recorded before setCurrent so the new screen's commands pass the check in
            // commandAction.
            currentDisplayable = next;
            Display.getDisplay(this).setCurrent(next);
        }
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * First runs per-screen cleanup keyed by screenState, then per-type cleanup keyed by the
     * descriptor of the screen being left.
     */
    private void leaveScreen() {
        switch (screenState) {
            case SCREEN_SPLASH1:
                introSprite = null;
                break;
            case SCREEN_SPLASH2:
                introSprite = null;
                break;
            case SCREEN_SETTINGS:
                // Reads the list's checked flags back into settings, reapplies the backlight
                // choice at once, and persists all flags.
                menuList.getSelectedFlags(settings);
                if (settings[1]) {
                    try {
                        DeviceControl.setLights(0, 100);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        DeviceControl.setLights(0, 0);
                    } catch (Exception ex) {
                    }
                }
                saveSettings(settings, SETTINGS_RECORD);
                break;
            case SCREEN_TRAININGMENU:
                clearRoundSprites();
                break;
            case SCREEN_SPECIALEVENTTRAINING:
                ((GameCanvas) currentDisplayable).repaintActive = false;
                ((GameCanvas) currentDisplayable).running = false;
                break;
        }
        switch (screenDescriptor & SCREENINFO_TYPE) {
            case SCREENINFO_TYPE_FORM:
                form = null;
                break;
            case SCREENINFO_TYPE_LIST:
                // Stores the implicit list's selection under the screen being left, so returning
                // to it restores the highlight.
                if (((screenDescriptor >> 4) & 0xF) == 1) {
                    if (menuList != null) {
                        setSlot(screenState, menuList.getSelectedIndex());
                    }
                }
                menuList = null;
                menuCommandIds = null;
                break;
        }
    }

    /**
     * Checks are made in a fixed order: the OPEN flag, the SHOW flag, a BACK-type COMMAND_BACK,
     * and then plain command numbers.
     */
    public void handleCommand(int command, boolean isBack) {
        if ((command & SCREENINFO_COMMAND_OPEN) != 0) {
            pushScreen(screenState);
            goToScreen(command & SCREENINFO_RES_COMMAND_SCREEN);
        } else if ((command & SCREENINFO_COMMAND_SHOW) != 0) {
            showDisplayable(command & SCREENINFO_RES_COMMAND_SCREEN);
        } else if (isBack && command == COMMAND_BACK) {

            // Resets this screen's saved index to 0 and clears the list-mode bits, so leaveScreen
            // does not overwrite that 0 with the current selection before the pop.
            setSlot(screenState, 0);
            screenDescriptor &= ~0xF0;
            goToScreen(popScreen());
        } else {
            switch (command & SCREENINFO_RES_COMMAND_SCREEN) {
                case COMMAND_EXIT:
                    destroyApp(true);
                    break;
                case COMMAND_STARTQUICKGAME:
                    // The game starts behind the loading screen, through the transition in
                    // enterScreen.
                    openScreen(SCREEN_QUICKGAME, true);
                    break;
                case COMMAND_RESETHIGHSCORE:
                    // saveScore writes the current score, so the score is zeroed first and the
                    // stored and in-memory high score both become 0.
                    score = 0;
                    saveScore();
                    goToScreen(SCREEN_HIGHSCORE);
                    break;
                case COMMAND_ABORTQUICKGAME:
                    // The score is saved only if it beats the high score; the game is then torn
                    // down.
                    if (score > highScore) {
                        saveScore();
                    }
                    abortGame();
                    goToScreen(SCREEN_MAINMENU);
                    break;
                case COMMAND_STARTTRAINING:
                    // The selected list index minus one becomes the pattern to preview, so entry 1
                    // maps to pattern 0.
                    patternIndex = menuList.getSelectedIndex() - 1;
                    openScreen(SCREEN_SPECIALEVENTTRAINING, true);
                    break;
                case COMMAND_RESUMEQUICKGAME:
                    paused = false;
                    goToScreen(SCREEN_QUICKGAME);
                    break;
            }
        }
    }

    /**
     * Drops the ingredient, keypad and number sprites, the sprites covered by clearSprites and the
     * plate, repaints the back buffer with the background colour, and ends the round.
     */
    private void clearRoundSprites() {
        sprites[SPRITE_INGREDIENTS] = null;
        clearSprites();
        sprites[SPRITE_KEYPAD] = null;
        sprites[SPRITE_NUMBERS] = null;
        clearScreen();
        inRound = false;
    }

    /**
     * Advances one tick of the current screen. In the quick game each stage counts stageTimer, and
     * most move on once it exceeds STAGE_TIME. Because stageTimer starts at 0 and the check is
     * strictly greater, 26 ticks pass before the move. The frame is then rendered into the back
     * buffer.
     */
    public void updateTick() {
        switch (screenState) {
            case SCREEN_QUICKGAME:
                switch (stage) {
                    case STAGE_GAME:
                        stageTimer++;
                        if (stageTimer > STAGE_TIME) {
                            changePhase(STAGE_INPUT);
                        }
                        break;
                    case STAGE_INPUT:
                        stageTimer++;
                        // Inside the input stage, the first pause is absorbed and clears
                        // introPending. Later pauses switch to showing the pattern again.
                        if (paused) {
                            if (!introPending) {
                                changePhase(STAGE_LOADINGHINT);
                                return;
                            }
                            paused = false;
                            introPending = false;
                        }
                        // Running out of time during input ends the game through the fail stage.
                        if (timeLeft <= 0) {
                            changePhase(STAGE_FAIL);
                        }
                        break;
                    case STAGE_TRANSITION:
                        stageTimer++;
                        if (stageTimer > STAGE_TIME) {
                            changePhase(STAGE_BONUS);
                        }
                        break;
                    case STAGE_BONUS:
                        // Moves one time unit per tick into scoreRemainder, and every BONUS_COST
                        // units become a point. A remainder of 9 becomes 10, adds one point and
                        // drops back to 0. Once time is used up, the stage waits on stageTimer and
                        // returns to STAGE_GAME.
                        if (timeLeft > 0) {
                            timeLeft--;
                            scoreRemainder++;
                            if (scoreRemainder % BONUS_COST == 0 && scoreRemainder > 0) {
                                score++;
                                scoreRemainder = scoreRemainder - BONUS_COST;
                            }
                        } else {
                            stageTimer++;
                            if (stageTimer > STAGE_TIME) {
                                changePhase(STAGE_GAME);
                            }
                        }
                        break;
                    case STAGE_FAIL:
                        stageTimer++;
                        if (stageTimer > STAGE_TIME) {
                            abortGame();
                            goToScreen(SCREEN_MAINMENU);
                        }
                        break;
                    case STAGE_LOADINGHINT:
                        stageTimer++;
                        // During the preview, each tick moves the step reveal forward.
                        advanceSequence();
                        break;
                }
                renderScreen();
                break;
            case SCREEN_SPECIALEVENTTRAINING:
                // The training preview advances and draws only while a round is active and both
                // flags are set.
                if (playing) {
                    if (ready) {
                        if (inRound) {
                            advanceSequence();
                            renderScreen();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Key code -7 leaves the quick game for the exit screen, but only after STAGE_WAITTIME ticks
     * in the current stage. Other keys act according to the stage.
     */
    public void handleKey(int key) {
        switch (screenState) {
            case SCREEN_QUICKGAME:
                if (key == -7) {
                    if (stageTimer > STAGE_WAITTIME) {
                        ready = false;
                        goToScreen(SCREEN_GAMEEXIT);
                    }
                } else {
                    switch (stage) {
                        case STAGE_GAME:
                            if (key == Canvas.KEY_NUM0) {
                                // Entering INPUT first clears the burger sprites before the pattern
                                // preview loads.
                                changePhase(STAGE_INPUT);
                                changePhase(STAGE_LOADINGHINT);
                            } else {

                                // Any other key in STAGE_GAME skips the remaining viewing time and
                                // starts input.
                                changePhase(STAGE_INPUT);
                            }
                            break;
                        case STAGE_INPUT:
                            switch (key) {
                                case Canvas.KEY_STAR:
                                    // Star submits the stacked input. A match scores the burger; a
                                    // miss plays the fail sound and vibrates when that setting is
                                    // on, leaving the input in place.
                                    if (inputMatches()) {
                                        registerHit();
                                    } else {
                                        playSound(SOUND_INGAME_FAIL);
                                        if (settings[SETTING_VIBRA]) {
                                            try {
                                                DeviceControl.startVibra(50, 100);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    break;
                                case Canvas.KEY_POUND:
                                    // Pound clears every entry so the player can restart the
                                    // stack.
                                    clearInput();
                                    break;
                                case Canvas.KEY_NUM0:
                                    // Zero opens the pattern preview, which costs time in
                                    // enterPhase.
                                    changePhase(STAGE_LOADINGHINT);
                                    break;
                                default:
                                    handleDigit(key);
                            }
                            break;
                        case STAGE_TRANSITION:
                            // After the wait period, a key skips the rest of the transition
                            // banner.
                            if (stageTimer > STAGE_WAITTIME) {
                                changePhase(STAGE_BONUS);
                            }
                            break;
                        case STAGE_BONUS:
                            // A key in the bonus stage converts all remaining time at once through
                            // settleScore instead of tick by tick.
                            if (stageTimer > STAGE_WAITTIME) {
                                settleScore();
                                changePhase(STAGE_GAME);
                            }
                            break;
                        case STAGE_FAIL:
                            if (stageTimer > STAGE_WAITTIME) {
                                abortGame();
                                goToScreen(SCREEN_MAINMENU);
                            }
                            break;
                        case STAGE_LOADINGHINT:
                            // Any key ends the preview and returns to input; exitPhase clears the
                            // preview state.
                            changePhase(STAGE_INPUT);
                            break;
                    }
                }
                break;
            case SCREEN_SPECIALEVENTTRAINING:
                // During a training round, any key ends it and returns to the training menu.
                if (inRound) {
                    playing = false;
                    ready = false;
                    goToScreen(SCREEN_TRAININGMENU);
                }
                break;
        }
    }

    public void onKeyReleased(int key) {

    }

    /**
     * Draws the frame for the current stage into backBuffer. The timer uses mindigit 2, so only
     * digit positions 2 and 3 are drawn, and x = 1 - 2 × frameWidth places the first of them at x
     * = 1. With 8-pixel digits x is -15, and the digits land at 1 and 9. sprites[SPRITE_NUMBERS]
     * must already be loaded here, since its frameWidth is read before drawNumber's null check.
     */
    private void renderScreen() {
        switch (screenState) {
            case SCREEN_QUICKGAME:
                backGraphics.setColor(0xFFFFFF);
                backGraphics.fillRect(0, 0, 128, 128);
                backGraphics.setColor(0x000000);

                switch (stage) {
                    case STAGE_GAME:
                        if (sprites[SPRITE_BACKGROUND] != null) {
                            sprites[SPRITE_BACKGROUND].draw(backGraphics);
                        }
                        drawNumber(backGraphics, timeLeft, 1 - (2 * sprites[SPRITE_NUMBERS].frameWidth), 0, 2, false);
                        drawNumber(backGraphics, score, 46, 0, 0, true);
                        if (sprites[SPRITE_BURGERFIRST + burgerIndex] != null && sprites[SPRITE_PLATE] != null) {

                            sprites[SPRITE_PLATE].draw(backGraphics);
                            sprites[SPRITE_BURGERFIRST + burgerIndex].draw(backGraphics);
                        }
                        break;
                    case STAGE_INPUT: {
                        int i = 0;
                        if (sprites[SPRITE_BACKGROUND] != null) {
                            sprites[SPRITE_BACKGROUND].draw(backGraphics);
                        }
                        // Draws each entered ingredient, stacked by position; empty slots hold -1
                        // and are skipped.
                        for (i = 0; i < inputSequence.length; i++) {
                            if (inputSequence[i] >= 0) {
                                drawPatternStep(backGraphics, inputSequence[i], i, false);
                            }
                        }
                        drawNumber(backGraphics, timeLeft, 1 - (2 * sprites[SPRITE_NUMBERS].frameWidth), 0, 2, false);
                        drawNumber(backGraphics, score, 46, 0, 0, true);

                    }
                    break;
                    case STAGE_TRANSITION:
                        if (sprites[SPRITE_BACKGROUND] != null) {
                            sprites[SPRITE_BACKGROUND].draw(backGraphics);
                        }
                        drawNumber(backGraphics, timeLeft, 1 - (2 * sprites[SPRITE_NUMBERS].frameWidth), 0, 2, false);
                        drawNumber(backGraphics, score, 46, 0, 0, true);
                        if (sprites[SPRITE_PLATE] != null) {
                            sprites[SPRITE_PLATE].draw(backGraphics);
                        }
                        if (sprites[SPRITE_SPECIALSTART] != null) {
                            sprites[SPRITE_SPECIALSTART].draw(backGraphics);
                        }
                        break;
                    case STAGE_BONUS:
                        if (sprites[SPRITE_BACKGROUND] != null) {
                            sprites[SPRITE_BACKGROUND].draw(backGraphics);
                        }
                        drawNumber(backGraphics, timeLeft, 1 - (2 * sprites[SPRITE_NUMBERS].frameWidth), 0, 2, false);
                        drawNumber(backGraphics, score, 46, 0, 0, true);
                        if (sprites[SPRITE_PLATE] != null) {
                            sprites[SPRITE_PLATE].draw(backGraphics);
                        }
                        if (sprites[SPRITE_TIMEBONUS] != null) {
                            sprites[SPRITE_TIMEBONUS].draw(backGraphics);
                        }
                        break;
                    case STAGE_FAIL:
                        if (sprites[SPRITE_BACKGROUND] != null) {
                            sprites[SPRITE_BACKGROUND].draw(backGraphics);
                        }
                        drawNumber(backGraphics, timeLeft, 1 - (2 * sprites[SPRITE_NUMBERS].frameWidth), 0, 2, false);
                        drawNumber(backGraphics, score, 46, 0, 0, true);
                        if (sprites[SPRITE_PLATE] != null) {
                            sprites[SPRITE_PLATE].draw(backGraphics);
                        }
                        if (sprites[SPRITE_GAMEOVER] != null) {
                            sprites[SPRITE_GAMEOVER].draw(backGraphics);
                        }
                        break;
                    case STAGE_LOADINGHINT:
                        // The preview stage delegates to drawRound, which draws its own
                        // background.
                        drawRound();
                        break;
                }
                break;
            case SCREEN_SPECIALEVENTTRAINING:
                if (playing) {
                    if (ready) {
                        if (inRound) {
                            drawRound();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Splash screens draw the intro sprite directly, and the loading screen draws centred text on
     * g. The game screens copy the prepared back buffer. Centring subtracts half the text width
     * from 64, so a 50-pixel string starts at x = 39.
     */
    public void paint(Graphics g) {
        switch (screenState) {
            case SCREEN_SPLASH1:
            case SCREEN_SPLASH2:
                if (introSprite != null) {
                    introSprite.draw(g);
                }
                break;
            case SCREEN_LOADING: {
                g.setColor(BACKGROUND_COLOR);
                g.fillRect(0, 0, 128, 128);
                g.setColor(0x000000);
                String s = getString(GAME_TEXT_LOADING);
                g.drawString(s, 64 - font.stringWidth(s) / 2, 64 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case SCREEN_QUICKGAME:
            case SCREEN_SPECIALEVENTTRAINING:
                if (backBuffer != null) {
                    g.setColor(BACKGROUND_COLOR);
                    g.fillRect(0, 0, 128, 128);
                    g.setColor(0xFFFFFF);
                    g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                break;
        }
    }

    /**
     * Reads a record from the "ByteStorage" store. A zeroed array of the requested size is
     * returned when the store or record is missing, or when the stored length differs from size.
     */
    private byte[] readBytes(int record, int size) {
        byte[] data;
        try {
            RecordStore rs = RecordStore.openRecordStore("ByteStorage", false);
            data = rs.getRecord(record);
            rs.closeRecordStore();
        } catch (Exception e) {
            return new byte[size];
        }
        if (size != data.length) {
            data = new byte[size];
        }
        return data;
    }

    private void writeBytes(byte[] data, int record) {
        try {
            // setRecord needs an existing record id, so one-byte placeholder records are added
            // until the id exists. Any failure is ignored and the value is not saved.
            RecordStore rs = RecordStore.openRecordStore("ByteStorage", true);
            while (rs.getNumRecords() < record) {
                rs.addRecord(data, 0, 1);
            }
            rs.setRecord(record, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A stored byte of 0 means true and any other byte means false, the inverse of the usual
     * convention and matched by saveSettings. Any failure, including a record shorter than size,
     * turns every setting on.
     */
    private boolean[] loadSettings(int record, int size) {
        boolean[] settings = new boolean[size];
        try {
            RecordStore rs = RecordStore.openRecordStore("BooleanStorage", false);
            byte[] data = rs.getRecord(record);
            for (int i = 0; i < size; i++) {
                if (data[i] == 0) {
                    settings[i] = true;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            for (int i = 0; i < size; i++) {
                settings[i] = true;
            }
        }
        return settings;
    }

    /**
     * Writes true as 0 and false as 1 to the "BooleanStorage" store, padding it with placeholder
     * records as writeBytes does.
     */
    private void saveSettings(boolean[] settings, int record) {
        byte[] temp = new byte[settings.length];
        for (int i = 0; i < settings.length; i++) {
            temp[i] = settings[i] ? (byte) 0 : (byte) 1;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("BooleanStorage", true);
            while (rs.getNumRecords() < record) {
                rs.addRecord(temp, 0, 1);
            }
            rs.setRecord(record, temp, 0, temp.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
    /**
     * Static so that the static getString can read langData; settings is shared the same way.
     */
    public static boolean[] settings;
    public static byte[] langData;
    private static final String LANGUAGE_FOLDER = "lang/";
    private static final String LANGUAGE_EXTENSION = ".lng";

    /**
     * The file starts with a two-byte little-endian total length that counts those two bytes. The
     * rest is read in one call, so a header of {16, 2} gives 528 - 2 = 526 bytes. The data is
     * accepted only when read returns the full length, since InputStream.read may return fewer
     * bytes. A missing resource throws inside the try and leaves langData unchanged.
     */
    private void loadLanguage(String s) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(LANGUAGE_FOLDER + s + LANGUAGE_EXTENSION);
            byte[] temp = new byte[2];
            is.read(temp, 0, 2);
            int len = ((((temp[1] + 256) % 256) << 8 | ((temp[0] + 256) % 256)) - 2);
            temp = new byte[len];
            int read = is.read(temp);
            if (read == len) {
                langData = temp;
            }
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static final int STAGE_GAME = 1;
    static final int STAGE_INPUT = 2;
    private static final int STAGE_TRANSITION = 3;
    private static final int STAGE_BONUS = 4;
    private static final int STAGE_FAIL = 5;
    private static final int STAGE_LOADINGHINT = 6;
    /**
     * Ticks a timed stage lasts before updateTick moves it on.
     */
    private static final int STAGE_TIME = 25;
    /**
     * Ticks a stage must run before keys may skip it or exit the game.
     */
    private static final int STAGE_WAITTIME = 8;

    /**
     * Sound ids passed to SoundManager.play.
     */
    private static final int SOUND_SPLASH_MAIN = 0;
    private static final int SOUND_INGAME_CORRECT = 1;
    private static final int SOUND_SPECIALEVENT_START = 2;
    private static final int SOUND_SPECIALEVENT_ENDFAIL = 3;
    private static final int SOUND_INGAME_FAIL = 4;

    /**
     * One row per burger, indexed by burgerIndex or patternIndex. Each row lists ingredient frames
     * from bottom to top, starting at 0 and ending at 9, and inputMatches compares the player's
     * entries with the row.
     */
    private int[][] patternSteps = {
        {0, 7, 1, 9},
        {0, 2, 4, 6, 9},
        {0, 2, 3, 4, 9},
        {0, 2, 5, 8, 4, 9},
        {0, 2, 3, 8, 1, 6, 9},
        {0, 7, 3, 1, 8, 6, 9},
        {0, 3, 1, 8, 6, 4, 3, 9},
        {0, 2, 1, 3, 0, 6, 8, 5, 3, 4, 9},
        {0, 2, 8, 5, 0, 1, 6, 2, 5, 8, 2, 9},};
    /**
     * Vertical step per ingredient frame when stacking. Only the frames below the current position
     * are summed, and handleDigit accepts nothing after a 9, so frame 9 never needs an entry.
     */
    private int[] stepHeights = new int[]{4, 0, 4, 1, 0, 0, 0, 4, 0};
    /**
     * Burger positions indexed by burgerIndex or patternIndex, 0–8.
     */
    private int[][] spritePositions = new int[][]{
        {15, 52}, {17, 48}, {15, 59}, {15, 46}, {17, 47},
        {14, 51}, {15, 46}, {18, 49}, {17, 52}, {17, 61},
        {16, 56}, {19, 44},};
    /**
     * Points per burger, indexed like patternSteps; registerHit adds them and drawRound shows them
     * as a single digit.
     */
    private int[] pointValues = {1, 2, 2, 3, 4, 4, 5, 5, 6};
    private boolean inRound;
    /**
     * True until the first pause in an input stage is absorbed; abortGame sets it again for the
     * next game.
     */
    private boolean introPending = true;
    /**
     * Number of correct burgers that raise the level and trigger the bonus transition.
     */
    private static final int COMBOCOUNT = 10;
    /**
     * Time units converted into one point in the bonus stage.
     */
    private static final int BONUS_COST = 10;
    private Random random;
    private SoundManager soundPlayer;

    public int stage;
    /**
     * Ticks since the stage began. Some stages reset it on entry and others carry it over.
     */
    private int stageTimer = 0;
    Font font = Font.getDefaultFont();

    private boolean timerRunning;
    /**
     * Pattern being previewed: the current burger in the quick game, or the one chosen from the
     * training menu.
     */
    private int patternIndex;
    /**
     * Correct burgers since the last level-up.
     */
    private int comboCount;
    private int score;
    /**
     * Score snapshot taken when the bonus stage begins, used by settleScore.
     */
    private int baseScore;
    private int burgerIndex;
    private int level;
    private int inputPosition;
    private int timeLeft;
    /**
     * Time plus remainder snapshot taken when the bonus stage begins, used by settleScore.
     */
    private int carryTime;
    /**
     * Leftover time banked across burgers and added to the clock in the bonus stage.
     */
    private int bonusTime;
    /**
     * Time units already drained that have not yet made a full point.
     */
    private int scoreRemainder;
    private int[] inputSequence;
    /**
     * Ticks since the preview started, used to reveal one step every 10 ticks.
     */
    private int stepCounter;
    /**
     * Number of pattern steps drawn so far in the preview.
     */
    private int stepIndex;
    private int highScore;

    /**
     * exitPhase runs while stage still holds the old value, so the old stage's cleanup happens
     * before the new stage's setup.
     */
    public void changePhase(int state) {
        exitPhase();
        stage = state;
        enterPhase();
    }

    /**
     * Leaving the bonus stage drops its sprites and zeroes the banked bonus that was just spent.
     * Leaving the preview clears the pause flag, the keypad sprite and the round.
     */
    private void exitPhase() {
        switch (stage) {
            case STAGE_TRANSITION:
                clearSprite(SPRITE_SPECIALSTART);
                break;
            case STAGE_BONUS:
                clearSprites();
                bonusTime = 0;
                break;
            case STAGE_LOADINGHINT:
                paused = false;
                clearSprite(SPRITE_KEYPAD);
                inRound = false;
                break;
        }
    }

    private void enterPhase() {
        switch (stage) {
            // Banks part of the previous burger's leftover time: a third at levels 0–2, half at
            // 3–5 and all of it from 6 on. At level 4 with 12 units left, 6 are banked.
            case STAGE_GAME:
                if (level < 3) {
                    bonusTime += (timeLeft / 3);
                } else if (level < 6) {
                    bonusTime += (timeLeft / 2);
                } else {
                    bonusTime += timeLeft;
                }

                stageTimer = 0;
                clearInput();
                // Picks the burger from the first 3, 6 or all 9 patterns as the level rises.
                if (level < 3) {
                    burgerIndex = randomInt(3);
                } else if (level < 6) {
                    burgerIndex = randomInt(6);
                } else {
                    burgerIndex = randomInt(9);
                }

                // A burger gets 30 units at the level where its group of three first appears, 20
                // at the next level and 10 otherwise. Burger 4 at level 4 gets 20, while burger 1
                // at level 4 gets 10.
                if (burgerIndex < 3) {
                    if (level == 0) {
                        timeLeft = 30;
                    } else if (level == 1) {
                        timeLeft = 20;
                    } else {
                        timeLeft = 10;
                    }
                } else if (burgerIndex < 6) {
                    if (level == 3) {
                        timeLeft = 30;
                    } else if (level == 4) {
                        timeLeft = 20;
                    } else {
                        timeLeft = 10;
                    }
                } else {
                    if (level == 6) {
                        timeLeft = 30;
                    } else if (level == 7) {
                        timeLeft = 20;
                    } else {
                        timeLeft = 10;
                    }
                }

                // The plate sits at (10, 27), and burgers are placed with absolute positions from
                // spritePositions.
                sprites[SPRITE_PLATE] = loadSprite(SPRITE_PLATE, 1);
                if (sprites[SPRITE_PLATE] != null) {
                    sprites[SPRITE_PLATE].setPosition(10, 27);
                }
                sprites[SPRITE_BURGERFIRST + burgerIndex] = loadSprite(SPRITE_BURGERFIRST + burgerIndex, 1);
                if (sprites[SPRITE_BURGERFIRST + burgerIndex] != null) {
                    sprites[SPRITE_BURGERFIRST + burgerIndex].setPosition(spritePositions[burgerIndex][0], spritePositions[burgerIndex][1]);
                }
                stageTimer = 0;
                break;
            case STAGE_INPUT:
                // Removes the plate and burger sprites so only the player's stack is shown while
                // entering input.
                clearSprites();
                break;
            case STAGE_TRANSITION:
                // Shows the level-up banner on the plate and restarts stageTimer for its timed
                // stay.
                playSound(SOUND_SPECIALEVENT_START);
                stageTimer = 0;
                sprites[SPRITE_PLATE] = loadSprite(SPRITE_PLATE, 1);
                if (sprites[SPRITE_PLATE] != null) {
                    sprites[SPRITE_PLATE].setPosition(10, 27);
                }
                sprites[SPRITE_SPECIALSTART] = loadSprite(SPRITE_SPECIALSTART, 1);
                if (sprites[SPRITE_SPECIALSTART] != null) {
                    sprites[SPRITE_SPECIALSTART].setPosition(19, 44);
                }
                break;
            case STAGE_BONUS:
                // Banked time is added, then snapshot with the score and the remainder so
                // settleScore can recompute from them.
                timeLeft += bonusTime;
                carryTime = timeLeft + scoreRemainder;
                baseScore = score;
                sprites[SPRITE_TIMEBONUS] = loadSprite(SPRITE_TIMEBONUS, 1);
                if (sprites[SPRITE_TIMEBONUS] != null) {
                    sprites[SPRITE_TIMEBONUS].setPosition(17, 61);
                }
                break;
            case STAGE_FAIL:
                // Plays the end sound, stops the timer flag and saves a beaten high score before
                // showing the game-over sprite.
                playSound(SOUND_SPECIALEVENT_ENDFAIL);
                stageTimer = 0;
                timerRunning = false;

                if (score > highScore) {
                    saveScore();
                }
                sprites[SPRITE_PLATE] = loadSprite(SPRITE_PLATE, 1);
                if (sprites[SPRITE_PLATE] != null) {
                    sprites[SPRITE_PLATE].setPosition(10, 27);
                }
                sprites[SPRITE_GAMEOVER] = loadSprite(SPRITE_GAMEOVER, 1);
                if (sprites[SPRITE_GAMEOVER] != null) {
                    sprites[SPRITE_GAMEOVER].setPosition(16, 56);
                }
                break;
            case STAGE_LOADINGHINT:
                // Each preview costs 2 time units. The loading text is painted at once, then
                // startRound loads sprites for the current burger's pattern.
                stageTimer = 0;
                inRound = false;

                drawLoadingScreen(backGraphics, gameScreen);
                timeLeft -= 2;
                patternIndex = burgerIndex;
                startRound();
                break;
        }
    }

    /**
     * Sets stage directly rather than through changePhase, so no exit or enter handlers run here;
     * the caller enters STAGE_GAME afterwards.
     */
    private void resetGameState() {
        comboCount = 0;
        score = 0;
        burgerIndex = 0;
        level = 0;
        inputPosition = 0;
        bonusTime = 0;
        timeLeft = 0;

        stage = STAGE_GAME;
        paused = false;
        startTimer();
    }

    private void clearScreen() {
        backGraphics.setColor(BACKGROUND_COLOR);
        backGraphics.fillRect(0, 0, 128, 128);
        backGraphics.setColor(0x000000);
    }

    private void playSound(int sound) {
        soundPlayer.play(sound);
    }

    /**
     * gameScreen must be set. Stops the canvas, drops every sprite, blanks the buffer and resets
     * the round, intro and game flags.
     */
    private void abortGame() {
        gameScreen.repaintActive = false;
        gameScreen.running = false;
        clearAllSprites();
        clearScreen();
        inRound = false;
        introPending = true;
        clearFlags();
    }

    /**
     * Masks to a non-negative 23-bit value before taking the modulo, giving 0..max-1; max must be
     * positive. For example, -5 masks to 8388603, and 8388603 % 3 = 0.
     */
    private int randomInt(int max) {
        return (random.nextInt() & 0x7FFFFF) % max;
    }

    /**
     * Clears sprite slots 8–18 and the plate.
     */
    private void clearSprites() {
        for (int i = 8; i <= 18; i++) {
            clearSprite(i);
        }
        clearSprite(SPRITE_PLATE);
    }

    private void clearAllSprites() {
        for (int i = 0; i < sprites.length; i++) {
            clearSprite(i);
        }
    }

    private void clearSprite(int id) {
        sprites[id] = null;
    }
    private static final int SPRITE_SPLASH1 = 0;
    private static final int SPRITE_SPLASH2 = 1;
    static final int SPRITE_BACKGROUND = 2;
    private static final int SPRITE_PLATE = 3;
    static final int SPRITE_INGREDIENTS = 4;
    private static final int SPRITE_KEYPAD = 5;
    static final int SPRITE_NUMBERS = 6;
    private static final int SPRITE_BURGERFIRST = 7;
    private static final int SPRITE_TIMEBONUS = 16;
    private static final int SPRITE_GAMEOVER = 17;
    private static final int SPRITE_SPECIALSTART = 18;
    private AnimatedSprite[] sprites;
    GameCanvas gameScreen;
    AnimatedSprite introSprite;
    Image backBuffer;
    Graphics backGraphics;

    /**
     * Builds the sprite from /images/<id>.png with the given frame count. Any failure returns
     * null, which is why callers test each slot before use.
     */
    private AnimatedSprite loadSprite(int id, int frames) {
        try {
            return new AnimatedSprite(Image.createImage("/images/" + id + ".png"), frames);
        } catch (Exception ex) {
        }
        return null;
    }

    private void clearFlags() {
        playing = false;
        ready = false;
        timerRunning = false;
    }

    private void startTimer() {
        timerRunning = true;
        new IdleWatcher(this).start();
    }

    /**
     * Writes the current score, whatever its value, as two little-endian bytes and makes it the
     * high score. For example, 300 is stored as {44, 1}. Only the low 16 bits are kept.
     */
    private void saveScore() {
        highScore = score;
        byte temp[] = new byte[2];
        temp[0] = (byte) (score & 0xFF);
        temp[1] = (byte) ((score >>> 8) & 0xFF);
        writeBytes(temp, SCORE_RECORD);
    }

    /**
     * stepIndex rises once every 10 ticks. Once it passes the row length, both counters restart
     * and the preview loops. For a 4-step row, stepIndex reaches 5 after 40 ticks and the next
     * call restarts it.
     */
    private void advanceSequence() {
        if (stepIndex > patternSteps[patternIndex].length) {
            stepIndex = 0;
            stepCounter = 0;
        }
        if (stepCounter % 10 == 0) {
            stepIndex++;
        }
        stepCounter++;
    }

    /**
     * Loads only the sprites that are missing and then starts the round. The plate moves to the
     * origin and the burger is shifted by (-10, -27), the plate's in-game position, so the two
     * keep the same relative layout.
     */
    private void startRound() {
        stepIndex = 0;
        stepCounter = 0;
        playing = true;
        ready = true;

        if (sprites[SPRITE_INGREDIENTS] == null) {
            sprites[SPRITE_INGREDIENTS] = loadSprite(SPRITE_INGREDIENTS, 10);
        }
        if (sprites[SPRITE_KEYPAD] == null) {
            sprites[SPRITE_KEYPAD] = loadSprite(SPRITE_KEYPAD, 9);
        }
        if (sprites[SPRITE_BURGERFIRST + patternIndex] == null) {
            sprites[SPRITE_BURGERFIRST + patternIndex] = loadSprite(SPRITE_BURGERFIRST + patternIndex, 1);
        }
        if (sprites[SPRITE_PLATE] == null) {
            sprites[SPRITE_PLATE] = loadSprite(SPRITE_PLATE, 1);
        }
        if (sprites[SPRITE_NUMBERS] == null) {
            sprites[SPRITE_NUMBERS] = loadSprite(SPRITE_NUMBERS, 12);
        }
        if (sprites[SPRITE_PLATE] != null) {
            sprites[SPRITE_PLATE].setPosition(0, 0);
        }
        if (sprites[SPRITE_BURGERFIRST + patternIndex] != null) {
            sprites[SPRITE_BURGERFIRST + patternIndex].setPosition(spritePositions[patternIndex][0] - 10, spritePositions[patternIndex][1] - 27);
        }

        inRound = true;
    }

    /**
     * Paints the loading text first and stops there until a round is active. It then draws a red
     * top band and, for each revealed step, the plate, the burger, the ingredient and a keypad
     * frame. The loop returns once i reaches the row length.
     */
    private void drawRound() {

        backGraphics.setColor(BACKGROUND_COLOR);
        backGraphics.fillRect(0, 0, 128, 128);
        backGraphics.setColor(0x000000);

        backGraphics.drawString(getString(GAME_TEXT_LOADING), 64 - font.stringWidth(getString(GAME_TEXT_LOADING)) / 2, 64 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        if (!inRound) {
            return;
        }

        backGraphics.setColor(BACKGROUND_COLOR);
        backGraphics.fillRect(0, 0, 128, 128);

        backGraphics.setColor(0xE03C27);
        backGraphics.fillRect(0, 0, 128, 15);

        backGraphics.setColor(0x000000);
        int i = 0;
        for (i = 0; i < stepIndex; i++) {
            if (i >= patternSteps[patternIndex].length) {
                return;
            }

            backGraphics.setColor(BACKGROUND_COLOR);
            backGraphics.fillRect(75, 80, 75, 80);
            backGraphics.setColor(0x000000);
            if (sprites[SPRITE_PLATE] != null) {
                sprites[SPRITE_PLATE].draw(backGraphics);
            }
            if (sprites[SPRITE_BURGERFIRST + patternIndex] != null) {
                sprites[SPRITE_BURGERFIRST + patternIndex].draw(backGraphics);
            }
            drawPatternStep(backGraphics, patternSteps[patternIndex][i], i, true);
            if (sprites[SPRITE_KEYPAD] != null) {
                sprites[SPRITE_KEYPAD].setFrame(patternSteps[patternIndex][i]);
                int x = 0;
                int y = 0;
                // Places the keypad frame on a 3×3 grid of 16-pixel cells from (75, 80), so step 5
                // lands at (107, 96). Step 9 matches no case and stays at (75, 80).
                switch (patternSteps[patternIndex][i]) {
                    case 0:
                        x = 0;
                        y = 0;
                        break;
                    case 1:
                        x = 16;
                        y = 0;
                        break;
                    case 2:
                        x = 32;
                        y = 0;
                        break;
                    case 3:
                        x = 0;
                        y = 16;
                        break;
                    case 4:
                        x = 16;
                        y = 16;
                        break;
                    case 5:
                        x = 32;
                        y = 16;
                        break;
                    case 6:
                        x = 0;
                        y = 32;
                        break;
                    case 7:
                        x = 16;
                        y = 32;
                        break;
                    case 8:
                        x = 32;
                        y = 32;
                        break;
                }
                sprites[SPRITE_KEYPAD].setPosition(75 + x, 80 + y);
                sprites[SPRITE_KEYPAD].draw(backGraphics);
            }
            // mindigit 3 shows a single digit, so the value is clamped to 9.
            drawNumber(backGraphics, pointValues[patternIndex], 64, 0, 3, true);
        }
    }

    private void settleScore() {
        // The score is rebuilt from the score at bonus entry plus carryTime, the time and the
        // remainder at bonus entry, at BONUS_COST units per point, so units the ticks already
        // moved are not counted twice. Leftover units stay in scoreRemainder. For example,
        // baseScore 40, 25 time units and remainder 0 give a score of 42 and a remainder of 5.
        timeLeft = 0;
        scoreRemainder = carryTime;
        int bonus = scoreRemainder / BONUS_COST;
        baseScore += bonus;
        score = baseScore;
        scoreRemainder -= bonus * BONUS_COST;
    }

    private void registerHit() {
        // Every COMBOCOUNT-th hit raises the level and goes to the bonus transition. Other hits
        // play the success sound and start the next burger.
        score += pointValues[burgerIndex];
        comboCount++;
        if (comboCount >= COMBOCOUNT) {
            comboCount = 0;
            level++;
            changePhase(STAGE_TRANSITION);
        } else {
            playSound(SOUND_INGAME_CORRECT);
            changePhase(STAGE_GAME);
        }
    }

    /**
     * Compares only as many positions as the burger's row has, so any later entries are ignored.
     */
    private boolean inputMatches() {
        boolean match = true;
        for (int i = 0; i < patternSteps[burgerIndex].length; i++) {
            if (inputSequence[i] != patternSteps[burgerIndex][i]) {
                match = false;
                break;
            }
        }
        return match;
    }

    private void clearInput() {
        for (int i = 0; i < inputSequence.length; i++) {
            inputSequence[i] = -1;
        }

        inputPosition = 0;
    }

    /**
     * Keys 2–9 enter ingredients 1–8. Key 1 enters 0, except at the row's last position or from
     * position 13 on, where it enters the closing 9. For a 4-step row, key 1 at position 0 gives 0
     * and at position 3 gives 9. Other keys decrement and then re-increment the position, leaving
     * it unchanged.
     */
    private void handleDigit(int digit) {
        // Looks at the last filled slot, or at slot 0 when nothing is entered, and refuses more
        // input once the closing 9 is in place.
        if (inputSequence[inputPosition - (inputPosition > 0 ? 1 : 0)] == 9) {
            return;
        }
        // Entries are written only at positions 0–13 of the 15 slots.
        if (inputPosition < inputSequence.length - 1) {

            switch (digit) {
                case Canvas.KEY_NUM1:
                    if (inputPosition < 13
                            && inputPosition != patternSteps[burgerIndex].length - 1) {
                        inputSequence[inputPosition] = 0;
                    } else {
                        inputSequence[inputPosition] = 9;
                    }
                    break;
                case Canvas.KEY_NUM2:
                    inputSequence[inputPosition] = 1;
                    break;
                case Canvas.KEY_NUM3:
                    inputSequence[inputPosition] = 2;
                    break;
                case Canvas.KEY_NUM4:
                    inputSequence[inputPosition] = 3;
                    break;
                case Canvas.KEY_NUM5:
                    inputSequence[inputPosition] = 4;
                    break;
                case Canvas.KEY_NUM6:
                    inputSequence[inputPosition] = 5;
                    break;
                case Canvas.KEY_NUM7:
                    inputSequence[inputPosition] = 6;
                    break;
                case Canvas.KEY_NUM8:
                    inputSequence[inputPosition] = 7;
                    break;
                case Canvas.KEY_NUM9:
                    inputSequence[inputPosition] = 8;
                    break;
                default:
                    inputPosition--;
                    break;
            }
        } else {
            return;
        }
        inputPosition++;
    }

    /**
     * Stacks upward from y = 70 by the heights of the earlier steps. Preview steps are shifted 10
     * left and 20 down. For input {0, 7, 1}, the step at position 2 rises by 4 + 4, so it is drawn
     * at y = 62.
     */
    private void drawPatternStep(Graphics g, int step, int pos, boolean fromPattern) {
        if (step < 0) {
            return;
        }
        int yPos = 0;
        for (int i = 0; i < pos; i++) {
            yPos += stepHeights[fromPattern ? patternSteps[patternIndex][i] : inputSequence[i]];
        }

        if (sprites[SPRITE_INGREDIENTS] != null) {
            sprites[SPRITE_INGREDIENTS].setFrame(step);
            sprites[SPRITE_INGREDIENTS].setPosition(32 - (fromPattern ? 10 : 0), 70 - yPos + (fromPattern ? 20 : 0));
            sprites[SPRITE_INGREDIENTS].draw(g);
        }
    }

    /**
     * mindigit is the number of leading digit positions, out of four, that are skipped, and the
     * number is clamped to fit the rest. With 1234 and mindigit 2, the value becomes 99 and only
     * the digits 9 and 9 are drawn.
     */
    private void drawNumber(Graphics g, int number, int x, int y, int mindigit, boolean showSuffix) {
        if (sprites[SPRITE_NUMBERS] == null) {
            return;
        }
        switch (mindigit) {
            case 0:
                if (number > 9999) {
                    number = 9999;
                }
                break;
            case 1:
                if (number > 999) {
                    number = 999;
                }
                break;
            case 2:
                if (number > 99) {
                    number = 99;
                }
                break;
            case 3:
                if (number > 9) {
                    number = 9;
                }
                break;
        }
        int digits[] = new int[4];
        digits[0] = number / 1000;
        digits[1] = (number - (digits[0] * 1000)) / 100;
        digits[2] = (number - (digits[0] * 1000 + digits[1] * 100)) / 10;
        digits[3] = number - (digits[0] * 1000 + digits[1] * 100 + digits[2] * 10);
        for (int i = 0; i < digits.length; i++) {
            if (i >= mindigit) {
                drawDigit(g, digits[i], x + i * sprites[SPRITE_NUMBERS].frameWidth, y);
            }
        }
        // frame 10 is drawn behind the last digit position
        if (showSuffix) {
            sprites[SPRITE_NUMBERS].setFrame(10);
            sprites[SPRITE_NUMBERS].setPosition(x + digits.length * sprites[SPRITE_NUMBERS].frameWidth, y - 2);
            sprites[SPRITE_NUMBERS].draw(g);
        }
    }

    private void drawDigit(Graphics g, int num, int x, int y) {
        // Digits outside 0–9, as negative numbers produce, are drawn as 0.
        if (num >= 0 && num < 10) {
            sprites[SPRITE_NUMBERS].setFrame(num);
        } else {
            sprites[SPRITE_NUMBERS].setFrame(0);
        }
        sprites[SPRITE_NUMBERS].setPosition(x, y);
        sprites[SPRITE_NUMBERS].draw(g);
    }

    /**
     * Fills g with the background colour and writes the loading text into backGraphics.
     * serviceRepaints then forces the canvas to paint before startRound's image loads run.
     */
    private void drawLoadingScreen(Graphics g, Canvas c) {
        g.setColor(BACKGROUND_COLOR);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x000000);
        String s = getString(GAME_TEXT_LOADING);
        backGraphics.drawString(s, 64 - font.stringWidth(s) / 2, 64 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        if (c != null) {
            c.repaint();
            c.serviceRepaints();
        }
    }

    /**
     * Static accessors give code outside this class access to private state through a given
     * instance.
     */
    static int getPendingScreen(BurgerBlitz blitz) {
        return blitz.pendingScreen;
    }

    static AnimatedSprite[] getSprites(BurgerBlitz blitz) {
        return blitz.sprites;
    }

    static AnimatedSprite loadSpriteFor(BurgerBlitz blitz, int id, int frames) {
        return blitz.loadSprite(id, frames);
    }

    static boolean isInRound(BurgerBlitz blitz) {
        return blitz.inRound;
    }

    static void clearRoundSpritesOf(BurgerBlitz blitz) {
        blitz.clearRoundSprites();
    }

    static void startRoundOf(BurgerBlitz blitz) {
        blitz.startRound();
    }

    static Displayable setCurrentDisplayable(BurgerBlitz blitz, Displayable currentDisplayable) {
        blitz.currentDisplayable = currentDisplayable;
        return currentDisplayable;
    }

    static boolean setTransitionPending(BurgerBlitz blitz, boolean transitionPending) {
        blitz.transitionPending = transitionPending;
        return transitionPending;
    }

    static int setPendingScreen(BurgerBlitz blitz, int pendingScreen) {
        blitz.pendingScreen = pendingScreen;
        return pendingScreen;
    }

    static boolean isTimerRunning(BurgerBlitz blitz) {
        return blitz.timerRunning;
    }

    static int getScreenState(BurgerBlitz blitz) {
        return blitz.screenState;
    }

    /**
     * Post-decrement returns the value before the change: with timeLeft 5, it returns 5 and leaves
     * 4.
     */
    static int decrementTimeLeft(BurgerBlitz blitz) {
        return blitz.timeLeft--;
    }
}
