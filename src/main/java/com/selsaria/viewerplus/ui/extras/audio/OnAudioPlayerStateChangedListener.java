/*
 * Callback through which VPAudioPlayer reports each change of its AudioPlayerState.
 */
package com.selsaria.viewerplus.ui.extras.audio;

public interface OnAudioPlayerStateChangedListener {
    public void onStateChanged(VPAudioPlayer player, VPAudioPlayer.AudioPlayerState state);
}
