/*
 * Stand-in for the Nuance Vocalizer TTS engine (no registry serves it): speaks through
 * android.speech.tts.TextToSpeech, and goes through the same states silently when that is not
 * available. States: 1 uninitialized, 2 initialized, 3 speaking, 4 ready, 5 paused. initialize()
 * reports 2 then 4; speak() reports 3, then onSpeakElementCompleted and 4 when the text is done;
 * pause() and resume() report 5 and 3; stop() reports 4. Word positions come as speech marks of
 * type 2. A speak replaces whatever is being spoken. Listeners are called on the main thread.
 */
package com.nuance.android.vocalizer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class VocalizerEngine {

    private static final int STATE_UNINITIALIZED = 1;
    private static final int STATE_INITIALIZED = 2;
    private static final int STATE_SPEAKING = 3;
    private static final int STATE_READY = 4;
    private static final int STATE_PAUSED = 5;

    private static final int MARK_WORD = 2;

    /** The rate TtsView calls normal. */
    private static final float NORMAL_RATE = 80f;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    private VocalizerEngineListener listener;
    private VocalizerSpeechMarkListener speechMarkListener;

    private TextToSpeech tts;
    private volatile boolean ttsReady;
    private Locale language;
    private float rate = 1f;
    private float volume = 1f;

    private volatile int state = STATE_UNINITIALIZED;

    /** The text being spoken, its id, where the part handed to TextToSpeech starts, and the last word reached. */
    private String text;
    private String textId;
    private int spokenFrom;
    private int reached;
    /** Numbers each hand-over to TextToSpeech, so that callbacks of a stopped one are dropped. */
    private int utterance;

    public VocalizerEngine(Context context) {
        this.context = context;
    }

    public void setListener(VocalizerEngineListener listener) {
        this.listener = listener;
    }

    public void setSpeechMarkListener(VocalizerSpeechMarkListener listener) {
        this.speechMarkListener = listener;
    }

    /** TextToSpeech plays the audio itself, so no samples are handed to this listener. */
    public void setAudioOutputListener(VocalizerAudioOutputListener listener, boolean playAudio) {
    }

    public void initialize() {
        try {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    ttsReady = status == TextToSpeech.SUCCESS;
                    if (ttsReady && language != null) {
                        tts.setLanguage(language);
                    }
                }
            });
            tts.setOnUtteranceProgressListener(new Progress());
        } catch (RuntimeException e) {
            tts = null;
        }
        main.post(new Runnable() {
            public void run() {
                state = STATE_INITIALIZED;
                if (listener != null) {
                    listener.onStateChanged(STATE_INITIALIZED);
                }
                // The listener may already have started speaking.
                if (state == STATE_INITIALIZED) {
                    setState(STATE_READY);
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    /** One voice, for the device language. */
    public VocalizerVoice[] getVoiceList() {
        return new VocalizerVoice[] { new VocalizerVoice(Locale.getDefault()) };
    }

    public boolean loadVoice(VocalizerVoice voice) {
        language = voice.getLocale();
        if (ttsReady) {
            tts.setLanguage(language);
        }
        return true;
    }

    public void setSpeechRate(int rate) {
        this.rate = rate / NORMAL_RATE;
    }

    /** 0 to 100. */
    public void setSpeechVolume(int volume) {
        this.volume = volume / 100f;
    }

    public void speak(String text, boolean queue, final String id) {
        utterance++;
        this.text = text;
        this.textId = id;
        spokenFrom = 0;
        reached = 0;
        main.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onSpeakElementStarted(id);
                }
            }
        });
        say();
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public void pause() {
        if (state == STATE_SPEAKING) {
            utterance++;
            if (tts != null) {
                tts.stop();
            }
            setState(STATE_PAUSED);
        }
    }

    /** Goes on from the last word reached. */
    public void resume() {
        if (state == STATE_PAUSED) {
            spokenFrom = reached;
            say();
        }
    }

    public void stop() {
        utterance++;
        text = null;
        if (tts != null) {
            tts.stop();
        }
        if (state == STATE_SPEAKING || state == STATE_PAUSED) {
            setState(STATE_READY);
        }
    }

    public void release() {
        utterance++;
        text = null;
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        ttsReady = false;
        setState(STATE_UNINITIALIZED);
    }

    private void say() {
        int current = ++utterance;
        setState(STATE_SPEAKING);
        if (tts != null && ttsReady) {
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
            tts.setSpeechRate(rate);
            if (tts.speak(text.substring(spokenFrom), TextToSpeech.QUEUE_FLUSH, params,
                    String.valueOf(current)) == TextToSpeech.SUCCESS) {
                return;
            }
        }
        // Without audio the text is done at once.
        done(current);
    }

    private void done(final int finished) {
        main.post(new Runnable() {
            public void run() {
                if (finished != utterance || state != STATE_SPEAKING) {
                    return;
                }
                text = null;
                if (listener != null) {
                    listener.onSpeakElementCompleted(textId);
                }
                setState(STATE_READY);
            }
        });
    }

    private void setState(final int newState) {
        state = newState;
        main.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onStateChanged(newState);
                }
            }
        });
    }

    private class Progress extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            done(Integer.parseInt(utteranceId));
        }

        @Override
        public void onError(String utteranceId) {
            done(Integer.parseInt(utteranceId));
        }

        @Override
        public void onRangeStart(String utteranceId, final int start, final int end, int frame) {
            final int spoken = Integer.parseInt(utteranceId);
            main.post(new Runnable() {
                public void run() {
                    if (spoken != utterance) {
                        return;
                    }
                    reached = spokenFrom + start;
                    if (speechMarkListener != null) {
                        speechMarkListener.onSpeechMarkReceived(new VocalizerSpeechMark(MARK_WORD, reached, end - start));
                    }
                }
            });
        }
    }
}
