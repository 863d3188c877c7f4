/**
 * Plays, off the caller's thread, the sound last chosen by SoundManager.play, loading it first
 * unless its row is marked preloaded. The index is read when run executes, so a later play call
 * can change which sound plays.
 */
class SoundPlayThread extends Thread {

    private final SoundManager soundManager;

    SoundPlayThread(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void run() {
        if (SoundManager.getSoundTable(soundManager)[SoundManager.getCurrentIndex(soundManager)][2] == 1) {
            SoundManager.playFrom(soundManager, SoundManager.getCurrentIndex(soundManager));
        } else {
            SoundManager.loadFrom(soundManager, SoundManager.getCurrentIndex(soundManager));
            SoundManager.playFrom(soundManager, SoundManager.getCurrentIndex(soundManager));
        }
    }
}
