/*
 * Runs in one of two modes chosen by bit 0x1000 of flags. In loop mode, keys go to the game and
 * run ticks and repaints the game at most once per 150 ms until running is cleared. Otherwise run
 * waits for the delay or a key release, then sends the current flags with SCREENINFO_COMMAND_OPEN
 * to handleCommand. startLoop sets both switches before starting the thread.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    private BurgerBlitz game;
    private int delay;
    private int flags;
    public boolean repaintActive;
    public boolean running;
    private long lastFrameTime;

    public GameCanvas(BurgerBlitz game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
    }

    public void startLoop(boolean isRunning, boolean shouldRepaint) {
        this.running = isRunning;
        this.repaintActive = shouldRepaint;
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        // Presses reach the game only in loop mode; otherwise only releases matter.
        if ((flags & 0x1000) != 0) {
            game.handleKey(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        if ((flags & 0x1000) != 0) {
            game.onKeyReleased(keyCode);
        } else {
            // A release replaces all flags with the main menu and wakes the waiting run early.
            flags = BurgerBlitz.SCREEN_MAINMENU;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public void run() {
        if ((flags & 0x1000) != 0) {
            // Runs at least once; clearing running ends the loop after the current pass.
            do {
                if (repaintActive) {
                    game.updateTick();
                    repaint();
                    serviceRepaints();
                }

                // If a tick took 40 ms, it sleeps 110 ms; lastFrameTime starts at 0, so the first
                // pass never sleeps.
                long elapsed = System.currentTimeMillis() - lastFrameTime;
                if (elapsed < 150L) {
                    try {
                        Thread.sleep(150L - elapsed);
                    } catch (Exception e) {
                    }
                }

                lastFrameTime = System.currentTimeMillis();
            } while (running);

        } else {
            synchronized (this) {
                try {
                    // Returns after delay milliseconds, or earlier when keyReleased calls
                    // notifyAll; a delay of 0 waits until notified.
                    wait(delay);
                } catch (Exception e) {
                }
            }

            // Uses flags as they are now, so after a key release this opens the main menu.
            game.handleCommand(flags | BurgerBlitz.SCREENINFO_COMMAND_OPEN, false);
        }
    }

    public void hideNotify() {
        // showNotify does not clear this.
        game.paused = true;
    }

    public void showNotify() {
    }
}
