/*
 * Stand-in for the Nuance Vocalizer TTS engine (no registry serves it): a position reached in the
 * spoken text; type 2 is a word, its place counted from the start of the text given to speak().
 */
package com.nuance.android.vocalizer;

public class VocalizerSpeechMark {

    private final int type;
    private final int srcPos;
    private final int srcTextLen;

    VocalizerSpeechMark(int type, int srcPos, int srcTextLen) {
        this.type = type;
        this.srcPos = srcPos;
        this.srcTextLen = srcTextLen;
    }

    public int getType() {
        return type;
    }

    public int getSrcPos() {
        return srcPos;
    }

    public int getSrcTextLen() {
        return srcTextLen;
    }
}
