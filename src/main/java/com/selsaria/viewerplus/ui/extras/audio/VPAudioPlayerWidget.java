/*
 * Compound view that inflates a play/pause button, a stop button and a progress bar, and drives
 * its own VPAudioPlayer. Button taps become player calls. The player's state changes come back
 * through onStateChanged, which updates the play/pause button, shows the progress bar only while
 * preparing, and forwards PREPARING, PLAYING, PAUSE and STOP to an optional OnAudioStateListener.
 * The public play, pause, stop, reset and setAudioResource methods give code the same control as
 * the buttons. A source must be set with setAudioResource before play can do anything.
 */
package com.selsaria.viewerplus.ui.extras.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;

public class VPAudioPlayerWidget extends LinearLayout implements View.OnClickListener, OnAudioPlayerStateChangedListener {

    final static private Logger log = LoggerFactory.getLogger(VPAudioPlayerWidget.class);

    private ImageButton playPauseButton;
    private ImageButton stopButton;
    private ProgressBar progressBar;

    private VPAudioPlayer audioPlayer;
    /**
     * Last state received from the player; it starts as the player's initial IDLE.
     */
    private VPAudioPlayer.AudioPlayerState currentState;
    private OnAudioStateListener mOnAudioStateListener;

    public static interface OnAudioStateListener{
        public void onPlay(VPAudioPlayerWidget audioPlayerWidget);
        public void onStop(VPAudioPlayerWidget audioPlayerWidget);
        public void onPause(VPAudioPlayerWidget audioPlayerWidget);
        public void onPreparing(VPAudioPlayerWidget audioPlayerWidget);
    }

    public VPAudioPlayerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        inflate(context, R.layout.widget_audio_player, this);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause_button);
        stopButton = (ImageButton) findViewById(R.id.stop_button);
        progressBar = (ProgressBar) findViewById(R.id.player_progress_bar);
        playPauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        audioPlayer = new VPAudioPlayer();
        currentState = audioPlayer.getCurrentState();
        // Registered only after the player has already reached IDLE, so that first state is never
        // delivered here.
        audioPlayer.setOnAudioPlayerStateChangedListener(this);
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        // This local reads the player's state directly and shadows the field of the same name.
        VPAudioPlayer.AudioPlayerState currentState = audioPlayer.getCurrentState();
        if(buttonId == R.id.play_pause_button){
            if (currentState == VPAudioPlayer.AudioPlayerState.PLAYING) {
                // play button was pressed and currently playing --> pause
                audioPlayer.pause();
            }else{
                // play button was pressed and currently in other state like stop/pause --> start playing
                audioPlayer.prepareAndPlay();
            }

        }else if(buttonId == R.id.stop_button){
            audioPlayer.stop();
        }
    }

    @Override
    public void onStateChanged(VPAudioPlayer player, VPAudioPlayer.AudioPlayerState state) {
        log.debug("State changed: " + state);
        // set new state
        currentState = state;
        // Other states, such as IDLE, PREPARED, COMPLETED and ERROR, only update currentState; the
        // button and progress bar keep their last look.
        switch (currentState){
            case PREPARING:
                playPauseButton.setSelected(false);
                progressBar.setVisibility(VISIBLE);
                if(mOnAudioStateListener != null){
                    mOnAudioStateListener.onPreparing(this);
                }
                break;
            case PLAYING:
                // The button is selected only while playing, and set back to false in each other
                // handled state.
                playPauseButton.setSelected(true);
                progressBar.setVisibility(GONE);
                if (mOnAudioStateListener != null) {
                    mOnAudioStateListener.onPlay(this);
                }
                break;
            case PAUSE:
                playPauseButton.setSelected(false);
                progressBar.setVisibility(GONE);
                if (mOnAudioStateListener != null) {
                    mOnAudioStateListener.onPause(this);
                }
                break;
            case STOP:
                playPauseButton.setSelected(false);
                progressBar.setVisibility(GONE);
                if (mOnAudioStateListener != null) {
                    mOnAudioStateListener.onStop(this);
                }
        }
    }

    /**
     * Does the same as tapping play when not playing: it prepares from INITIALIZED or STOP, and
     * resumes from PAUSE or COMPLETED.
     */
    public void play(){
        audioPlayer.prepareAndPlay();
    }

    public void pause(){
        audioPlayer.pause();
    }

    public void stop(){
        audioPlayer.stop();
    }

    public void reset(){
        audioPlayer.reset();
    }

    public void setAudioResource(String audioResourcePath){
        audioPlayer.setDataSource(audioResourcePath);
    }

    public VPAudioPlayer.AudioPlayerState getCurrentState() {
        return currentState;
    }

    public void setOnAudioStateListener(OnAudioStateListener onAudioStateListener) {
        mOnAudioStateListener = onAudioStateListener;
    }

    public OnAudioStateListener getmOnAudioStateListener() {
        return mOnAudioStateListener;
    }
}
