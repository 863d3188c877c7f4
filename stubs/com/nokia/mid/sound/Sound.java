package com.nokia.mid.sound;

/**
 * Stand-in for the handset's Nokia UI tone player, which the device provides. It has no speaker
 * to drive, so play prints what the handset would play and the sound is stopped again at once.
 */
public class Sound {

    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public int getState() {
        return SOUND_STOPPED;
    }

    public void play(int loop) {
        System.out.println("Sound: play " + data.length + " bytes of type " + type + ", loop " + loop);
    }
}
