/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: there is no speaker
 * here, so a Sound keeps the tune data it was given and play and stop keep its state.
 */
package com.nokia.mid.sound;

public class Sound {
    byte[] data;
    int type;
    int loops;
    boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
