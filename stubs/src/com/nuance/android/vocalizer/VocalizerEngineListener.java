/*
 * Stand-in for the Nuance Vocalizer TTS engine (no registry serves it): told of state changes
 * (1 uninitialized, 2 initialized, 3 speaking, 4 ready, 5 paused) and of each spoken text.
 */
package com.nuance.android.vocalizer;

public interface VocalizerEngineListener {
    void onStateChanged(int state);

    void onSpeakElementStarted(String id);

    void onSpeakElementCompleted(String id);

    void onVoiceListChanged();
}
