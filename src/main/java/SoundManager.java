import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class SoundManager {
    // Columns: 0 id, 1 resource number, 2 preloaded, 3 keep after playing,
    // 5 repeat count (negative loops forever), 7 play on a separate thread
    private byte[][] soundTable = {
            {0, 0, 1, 0, 0, 0, 0, 0},
            {1, 1, 0, 0, 0, 0, 0, 0},
            {2, 2, 0, 0, 0, 0, 0, 0},
            {3, 3, 0, 0, 0, 0, 0, 0},
            {4, 4, 0, 0, 0, 0, 0, 0}
    };


    /**
     * One slot per soundTable row; null until loaded or after release.
     */
    Sound[] sounds = new Sound[soundTable.length];
    private int currentIndex;

    public SoundManager() {
        // Load all the sound resources that have preloaded true.
        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i][2] == 1) {
                this.load(i);
            }
        }
    }

    public void play(int id) {
        // Nothing plays and currentIndex is unchanged when settings[0] is false.
        if (!BurgerBlitz.settings[0]) {
            return;
        }
        int index = this.findIndex(id);
        // Stored before the range check so a SoundPlayThread can read it.
        this.currentIndex = index;
        if (index < 0) {
            return;
        }
        // Sounds flagged in column 7 are played on a separate thread.
        if (soundTable[index][7] == 1) {
            (new SoundPlayThread(this)).start();
        } else if (soundTable[index][2] == 1) {
            this.playLoaded(index);
        } else {
            this.load(index);
            this.playLoaded(index);
        }
    }

    // Load the .ott resource at the specified index.
    private void load(int index) {
        InputStream in = this.getClass().getResourceAsStream(new StringBuffer().append("/sounds/").append(soundTable[index][1]).append(".ott").toString());
        if (in != null) {
            try {
                // A single read of at most 1000 bytes; longer resources are cut.
                byte[] sound = new byte[1000];
                in.read(sound);
                in.close();
                Sound newSound = new Sound(sound, 1);
                newSound.init(sound, 1);

                if (newSound != null) {
                    this.sounds[index] = newSound;
                }
            } catch (Exception e) {
            }
        }
    }

    // Play a sound that is already located in memory.
    private void playLoaded(int index) {
        if (this.sounds[index] != null) {
            if (this.sounds[index].getState() == Sound.SOUND_STOPPED) {
                // Negative repeat plays with 0; otherwise plays repeat+1 times, e.g. 2 gives 3.
                if (soundTable[index][5] < 0) {
                    this.sounds[index].play(0);
                } else {
                    this.sounds[index].play(soundTable[index][5] + 1);
                }
            }

            // Unless column 3 is set the reference is dropped after starting, so a non-preloaded
            // sound loads again next time.
            if (soundTable[index][3] == 0) {
                this.sounds[index] = null;
            }
        }
    }

    private int findIndex(int id) {
        for (int i = 0; i < this.soundTable.length; ++i) {
            if (this.soundTable[i][0] == id) {
                return i;
            }
        }

        // Unknown ids give -1, which play treats as nothing to play.
        return -1;
    }

    static byte[][] getSoundTable(SoundManager manager) {
        return manager.soundTable;
    }

    static int getCurrentIndex(SoundManager manager) {
        return manager.currentIndex;
    }

    static void playFrom(SoundManager manager, int index) {
        manager.playLoaded(index);
    }

    static void loadFrom(SoundManager manager, int index) {
        manager.load(index);
    }
}
