/*
 * Stand-in for the Nuance Vocalizer TTS engine (no registry serves it): would receive the audio
 * samples; the stand-in lets TextToSpeech play them and never calls it.
 */
package com.nuance.android.vocalizer;

public interface VocalizerAudioOutputListener {
    void onAudioData(VocalizerAudioSettings settings, short[] samples);
}
