package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base for listeners of changes to the note-audio flag of a single page.
 */
public abstract class NoteAudioPageStatusReceiver extends VPBroadcastReceiver {
    public static final String NOTE_AUDIO_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.noteAudioPageStatus";

    public static final String EXTRA_NOTE_AUDIO_NEW_STATUS = "extraAudioNewStatus";
    public static final String EXTRA_PAGE_ID = "extraPageId";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter filter = new IntentFilter(NOTE_AUDIO_PAGE_STATUS_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * Broadcasts an intent when the status of noteAudio on a Page changes.
     *
     * @param pageId id of the relative Page
     * @param noted  new status
     */
    public static void sendBroadcast(Context context, boolean noted, long pageId) {
        // The parameter order is noted then pageId, while the callback receives pageId then noted.
        Intent i = new Intent(NOTE_AUDIO_PAGE_STATUS_NOTIFICATION);
        i.putExtra(EXTRA_NOTE_AUDIO_NEW_STATUS, noted);
        i.putExtra(EXTRA_PAGE_ID, pageId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        // A missing page id reads as 0 and a missing status as false, so such a broadcast looks
        // like a page 0 being un-noted.
        long pageId = data.getLong(EXTRA_PAGE_ID);
        boolean noted = data.getBoolean(EXTRA_NOTE_AUDIO_NEW_STATUS);
        onNoteAudioPageStatusChanged(pageId, noted);
    }

    /**
     * Called when the status of noteAudio on a Page changes.
     *
     * @param pageId id of the relative Page
     * @param noted  new status
     */
    public abstract void onNoteAudioPageStatusChanged(long pageId, boolean noted);
}
