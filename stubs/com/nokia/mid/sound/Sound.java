/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no
 * registry serves. The phone's tone player is a device, so this plays
 * nothing: it only keeps the state that play and stop leave.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * Ignores loop, which Nokia's class honours.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
