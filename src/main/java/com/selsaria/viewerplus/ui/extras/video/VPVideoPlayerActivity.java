/*
 * Plays a video full screen in a VideoView with a MediaController and keeps the playback position
 * across pause and recreation. onCreate builds the view, wires the listeners and loads the path.
 * onPause stores the position, onResume seeks to it and restarts playback, and onDestroy stops
 * playback. The view is tracked once per fresh start, not on recreation.
 */
package com.selsaria.viewerplus.ui.extras.video;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;

/**
 * Full-screen player for the file path or URL in the extra "VIDEO_URI". Video extras also pass
 * "issueId", "pageId" and "areaId", which are used to track the view. It finishes when the video
 * ends or cannot be played.
 */
public class VPVideoPlayerActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(VPVideoPlayerActivity.class);

    public static final String EXTRA_VIDEO_URI = "VIDEO_URI";

    private VideoView mVideoView;
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window requests come before setContentView, since a window feature must be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String videoUri = getIntent().getStringExtra(EXTRA_VIDEO_URI);
        log.debug("video: " + videoUri);

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(this);
        container.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(container);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                log.warn("video error %d %d", what, extra);
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and the completion listener does not also run.
                return true;
            }
        });

        // The views and listeners are set up before this check, so onDestroy has a view to stop
        // even when the activity finishes here.
        if (videoUri == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // A recreated activity resumes from the position saved by onSaveInstanceState; a fresh
            // start stays at 0.
            mPosition = savedInstanceState.getInt("position", 0);
        }
        // A plain path and a URL are both read by setVideoPath.
        mVideoView.setVideoPath(videoUri);

        // Tracking only on a fresh start keeps a recreation, such as a rotation, from counting a
        // second view; intents without an area id are not tracked.
        if (savedInstanceState == null && getIntent().hasExtra("areaId")) {
            IIssue issue = VPApplication.getInstance().getIssueManager().getIssue();
            IExtra extra = issue.getExtraForPageIdAndAreaId(getIntent().getLongExtra("issueId", 0),
                    getIntent().getLongExtra("pageId", 0), getIntent().getLongExtra("areaId", 0));
            if (extra != null) {
                VPApplication.getInstance().getVPTracker2().trackExtraContentView(issue.getCatalogItem(), extra, VPTrackerInterface2.EventState.PUNCTUAL);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeking before start lets a resume after pause or recreation continue where it left off,
        // e.g. at 42000 ms stored by onPause.
        mVideoView.seekTo(mPosition);
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        // The position is read before pausing, since it is the value onResume and
        // onSaveInstanceState use.
        mPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
    }

    @Override
    protected void onDestroy() {
        mVideoView.stopPlayback();
        super.onDestroy();
    }
}
