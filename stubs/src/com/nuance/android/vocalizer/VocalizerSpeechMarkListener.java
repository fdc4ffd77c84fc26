/*
 * Stand-in for the Nuance Vocalizer TTS engine (no registry serves it): told where speech has
 * reached.
 */
package com.nuance.android.vocalizer;

public interface VocalizerSpeechMarkListener {
    void onSpeechMarkReceived(VocalizerSpeechMark mark);
}
