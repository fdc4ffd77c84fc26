/*
 * Wraps one MediaPlayer in a state machine that mirrors its lifecycle in AudioPlayerState. Each
 * public control method checks currentState against an EnumSet of allowed states, calls the
 * MediaPlayer, then records the new state; a call in any other state is only logged. The
 * MediaPlayer callbacks for prepared, completion and error also drive the state, and every actual
 * change is pushed to a single OnAudioPlayerStateChangedListener. The expected order is
 * setDataSource, then prepareAndPlay, then play, pause, stop or seekTo, with release last.
 */
package com.selsaria.viewerplus.ui.extras.audio;

import android.media.MediaPlayer;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;
import java.util.EnumSet;

public class VPAudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private final static Logger log = LoggerFactory.getLogger(VPAudioPlayer.class);

    private MediaPlayer audioPlayer;

    /**
     * Set by prepareAndPlay so that the asynchronous onPrepared callback starts playback; it is
     * cleared there, so each prepare starts playback at most once.
     */
    private boolean autoPlayWhenPrepared;

    public static enum AudioPlayerState {
        END, IDLE, INITIALIZED, PREPARING, PREPARED, PLAYING, PAUSE, STOP, COMPLETED, ERROR
    }

    private AudioPlayerState currentState;
    private OnAudioPlayerStateChangedListener listener;

    public VPAudioPlayer() {
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnCompletionListener(this);
        audioPlayer.setOnErrorListener(this);
        audioPlayer.setOnPreparedListener(this);
        autoPlayWhenPrepared = false;
        setCurrentState(AudioPlayerState.IDLE);
        listener = null;
    }

    public void prepareAndPlay(){
        // From STOP or INITIALIZED the MediaPlayer must be prepared again before it can start, so
        // preparation runs asynchronously and playback begins in onPrepared. From COMPLETED or
        // PAUSE it can start directly.
        if(EnumSet.of(AudioPlayerState.STOP, AudioPlayerState.INITIALIZED).contains(currentState)) {
            autoPlayWhenPrepared = true;
            log.info("prepareAsync()");
            audioPlayer.prepareAsync();
            setCurrentState(AudioPlayerState.PREPARING);
        }else if(EnumSet.of(AudioPlayerState.COMPLETED, AudioPlayerState.PAUSE).contains(currentState)){
            play();
        }else{
            log.error("prepareAndPlay() -> Illegal State! "+ currentState);
        }
    }

    public void play(){
        log.info("play()");
        // PLAYING is in the allowed set, so calling play while already playing calls start again;
        // the state stays PLAYING and no notification is sent.
        if(EnumSet.of(AudioPlayerState.PAUSE, AudioPlayerState.PREPARED, AudioPlayerState.COMPLETED, AudioPlayerState.PLAYING).contains(currentState)) {
            audioPlayer.start();
            setCurrentState(AudioPlayerState.PLAYING);
        }else{
            log.error("start() -> Illegal State! "+ currentState);
        }
    }

    public void pause(){
        log.info("pause()");
        if(EnumSet.of(AudioPlayerState.PLAYING, AudioPlayerState.PAUSE).contains(currentState)) {
            audioPlayer.pause();
            setCurrentState(AudioPlayerState.PAUSE);
        }else{
            log.error("pause() -> Illegal State! "+ currentState);
        }
    }

    public void stop(){
        log.info("stop()");
        if(EnumSet.of(AudioPlayerState.PREPARED, AudioPlayerState.PLAYING, AudioPlayerState.STOP, AudioPlayerState.PAUSE, AudioPlayerState.COMPLETED).contains(currentState)) {
            audioPlayer.stop();
            setCurrentState(AudioPlayerState.STOP);
        }else{
            log.error("stop() -> Illegal State! "+ currentState);
        }
    }

    public void reset(){
        log.info("reset()");
        if(currentState == AudioPlayerState.PLAYING){
            audioPlayer.stop();
        }
        // The MediaPlayer is returned to idle whatever the current state, so a new data source can
        // be set afterwards.
        audioPlayer.reset();
        setCurrentState(AudioPlayerState.IDLE);
    }

    public void release(){
        log.info("release()");
        audioPlayer.release();
        // The listener is cleared before END is set, so END is never reported to it.
        listener = null;
        setCurrentState(AudioPlayerState.END);
    }

    public void setDataSource(String pathToResource){
        // Any state other than IDLE is reset first, because the MediaPlayer accepts a data source
        // only when idle. If setDataSource throws, INITIALIZED is never set and the state stays
        // IDLE.
        if(currentState != AudioPlayerState.IDLE) reset();
        try {
            log.info("setDataSource() -> "+ pathToResource);
            audioPlayer.setDataSource(pathToResource);
            setCurrentState(AudioPlayerState.INITIALIZED);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            log.error("setDataSource -> Illegal State!");
        } catch (IOException e) {
            log.error("setDataSource -> Exception");
            e.printStackTrace();
        }
    }


    public void seekTo(int msec){
        log.info("seekTo()");
        if(EnumSet.of(AudioPlayerState.PREPARED, AudioPlayerState.PLAYING, AudioPlayerState.PAUSE, AudioPlayerState.COMPLETED).contains(currentState)){
            audioPlayer.seekTo(msec);
        }else{
            log.error("seekTo -> Illegal State! " + currentState);
        }
    }

    public int getCurrentPosition(){
        return audioPlayer.getCurrentPosition();
    }

    public AudioPlayerState getCurrentState() {
        return currentState;
    }

    public void setOnAudioPlayerStateChangedListener(OnAudioPlayerStateChangedListener listener){
        this.listener = null;
        this.listener = listener;
    }

    private synchronized void setCurrentState(AudioPlayerState state){
        AudioPlayerState oldState = currentState;
        currentState = state;
        // Setting the same state again, for example pause while already paused, sends no
        // notification.
        if(listener != null && currentState != oldState){
            log.info("Notify new State: " + state);
            listener.onStateChanged(this, currentState);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        log.info("play track finished");
        setCurrentState(AudioPlayerState.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.error("AUDIO PLAYER ERROR! WHAT: "+ what +" EXTRA: "+ extra);
        // ERROR is reported to the listener and then immediately replaced by IDLE through reset,
        // so listeners see ERROR followed by IDLE. Returning true marks the error as handled, so
        // the MediaPlayer does not also call onCompletion.
        setCurrentState(AudioPlayerState.ERROR);
        reset();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        log.info("onPrepared");
        // Rewinds to the start before PREPARED is reported, so playback and seekTo begin from
        // position 0.
        audioPlayer.seekTo(0);
        setCurrentState(AudioPlayerState.PREPARED);
        if(autoPlayWhenPrepared){
            autoPlayWhenPrepared = false;
            play();
        }
    }
}
