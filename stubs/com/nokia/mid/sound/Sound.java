/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: it stands for the phone's
 * speaker, and only keeps its data and whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;

    public byte[] data;
    public int type;
    public boolean playing = false;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Only flags playing, ignoring loops; real Sound plays audio.
     */
    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
