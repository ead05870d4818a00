package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's sound class, which no package registry serves. It stands for
 * the phone's speaker, which this machine lacks: it keeps only the state, so the
 * game can start, query and stop it, but makes no noise.
 */
public class Sound {

    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    /**
     * Data and type are ignored in this stub, unlike the phone's Sound class, which plays the
     * given data.
     */
    public Sound(byte[] data, int type) {
    }

    /**
     * loops 0 repeats until stop, any other count plays that many times; with no speaker the
     * sound stays playing until stop is called.
     */
    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
