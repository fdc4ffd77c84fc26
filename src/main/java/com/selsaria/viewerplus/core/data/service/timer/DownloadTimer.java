package com.selsaria.viewerplus.core.data.service.timer;

import android.os.CountDownTimer;

/**
 * Countdown that restarts itself if update() was called during the current period, and reports a
 * timeout only after a full period with no update.
 */
public class DownloadTimer extends CountDownTimer {

    boolean haveUpdate = false;
    boolean timedOut = false;

    OnTickListener onTickListener = null;
    OnTimeOutListener onTimeOutListener = null;

    /**
     * @param millisInFuture    The number of millis in the future from the call to
     *                          {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive {@link #onTick(long)}
     *                          callbacks.
     */
    public DownloadTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        // A pending update restarts the full countdown and clears the flag, so each update buys
        // exactly one more period.
        if (haveUpdate) {
            cancel();
            start();
            haveUpdate = false;
        } else {
            cancel();
            // Stays true once set; nothing here resets it, even if start() is called again.
            timedOut = true;
            if (onTimeOutListener != null) {
                onTimeOutListener.onTimeOut();
            }
        }

    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (onTickListener != null) {
            onTickListener.onTick();
        }
    }

    /**
     * Only marks the flag; the restart happens at the next onFinish, not immediately.
     */
    public void update() {
        haveUpdate = true;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setOnTickListener(OnTickListener onTickListener) {
        this.onTickListener = onTickListener;
    }

    public void setOnTimeOutListener(OnTimeOutListener onTimeOutListener) {
        this.onTimeOutListener = onTimeOutListener;
    }
}
