/*
 * Plays one video extra in place within the page. A VideoView, a thumbnail and the inflated
 * controller bar are stacked in that order, so the bar draws over both. Play, pause and stop swap
 * the thumbnail and the video, and mStarted records whether a video is loaded. While a video is
 * started, a runnable posted on this view moves the seek bar every 500 ms, and dragging the bar
 * seeks the video. Detaching the view stops playback.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

/**
 * In-place video player: shows the thumbnail until play is pressed, then plays the video in a
 * VideoView with the video_controller bar (play/pause, stop, progress, full screen) at the
 * bottom. Stop and the end of the video bring the thumbnail back.
 */
public class VPVideoView extends RelativeLayout {

    private static final Logger log = LoggerFactory.getLogger(VPVideoView.class);

    private static final int PROGRESS_UPDATE_MS = 500;

    public IArea mArea;

    private final IExtra mExtra;
    private final VideoView mVideoView;
    private final ImageView mThumbnailView;
    private final View mPlayButton;
    private final SeekBar mSeekBar;

    private Uri mVideoUri;
    /**
     * True from the first play until stop; pause leaves it true, so a later play resumes without
     * reloading the video.
     */
    private boolean mStarted;

    private final Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mStarted) {
                // getDuration can be negative before the video is prepared, so the maximum is
                // clamped to 0.
                mSeekBar.setMax(Math.max(mVideoView.getDuration(), 0));
                mSeekBar.setProgress(mVideoView.getCurrentPosition());
                // The runnable reposts itself only while started, so stop's removeCallbacks and
                // the cleared flag together end the loop.
                postDelayed(this, PROGRESS_UPDATE_MS);
            }
        }
    };

    public VPVideoView(Context context, IArea area, IExtra extra) {
        super(context);
        mArea = area;
        mExtra = extra;
        setBackgroundColor(Color.BLACK);

        mVideoView = new VideoView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        mVideoView.setVisibility(GONE);
        addView(mVideoView, videoParams);

        mThumbnailView = new ImageView(context);
        mThumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mThumbnailView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Inflated without a parent and then added with explicit params, so the bar spans the
        // width at the bottom.
        View controller = inflate(context, R.layout.video_controller, null);
        LayoutParams controllerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controllerParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(controller, controllerParams);

        mPlayButton = controller.findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles: a started, playing video pauses, and anything else plays.
                if (mStarted && mVideoView.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });
        controller.findViewById(R.id.stop_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        controller.findViewById(R.id.full_screen_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In-place playback is stopped before the full-screen player is opened for the
                // same extra.
                stop();
                VPApplication.getInstance().getExtraActionController().openExtraVideo(getContext(), mExtra);
            }
        });
        mSeekBar = (SeekBar) controller.findViewById(R.id.video_seekBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's drags seek; the updater's own setProgress calls report fromUser
                // false and would otherwise seek the video to where it already is.
                if (fromUser && mStarted) {
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log.warn("video error %d %d for %s", what, extra, mVideoUri);
                stop();
                // Returning true tells VideoView the error is handled, so it shows no dialog and
                // no completion follows.
                return true;
            }
        });
    }

    public void setThumbnail(Drawable drawable) {
        mThumbnailView.setImageDrawable(drawable);
    }

    public void setPathVideoResource(String path) {
        setURIVideoResource(Uri.parse(path));
    }

    public void setURIVideoResource(Uri uri) {
        mVideoUri = uri;
    }

    private void play() {
        // Without a URI from setURIVideoResource or setPathVideoResource, play does nothing.
        if (mVideoUri == null) {
            return;
        }
        if (!mStarted) {
            mStarted = true;
            mThumbnailView.setVisibility(GONE);
            mVideoView.setVisibility(VISIBLE);
            // The URI is set only on the first play after a stop, because setting it again would
            // restart the video from the beginning.
            mVideoView.setVideoURI(mVideoUri);
        }
        mVideoView.start();
        mPlayButton.setSelected(true);
        // Removing before posting keeps a single updater loop running however often play is
        // pressed.
        removeCallbacks(mProgressUpdater);
        post(mProgressUpdater);
    }

    private void pause() {
        mVideoView.pause();
        mPlayButton.setSelected(false);
    }

    private void stop() {
        removeCallbacks(mProgressUpdater);
        if (mStarted) {
            mStarted = false;
            // stopPlayback releases the player, so the next play sets the URI again and starts
            // from the beginning.
            mVideoView.stopPlayback();
            mVideoView.setVisibility(GONE);
            mThumbnailView.setVisibility(VISIBLE);
        }
        mPlayButton.setSelected(false);
        mSeekBar.setProgress(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here removes the pending updater and releases the player when the view leaves
        // the window.
        stop();
        super.onDetachedFromWindow();
    }
}
