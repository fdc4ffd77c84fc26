/*
 * Stand-in for the Nuance Vocalizer TTS engine (no registry serves it): the format of audio samples
 * handed to a VocalizerAudioOutputListener; the stand-in hands out none.
 */
package com.nuance.android.vocalizer;

public class VocalizerAudioSettings {
}
