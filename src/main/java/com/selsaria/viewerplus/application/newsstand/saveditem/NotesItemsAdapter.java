/*
 * Fills each row of a catalog-item list with the notes saved for that issue. getView recycles or
 * builds a SavedItemsViewGroup and fetches the notes from the catalog by the item's id. It writes
 * one debug line per note, then hands the notes with the magazine name and label to the group.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class NotesItemsAdapter extends ArrayAdapter<ICatalogItem> {

    private static final Logger log = LoggerFactory.getLogger(NotesItemsAdapter.class);

    private static final VPApplication mApplication = VPApplication.getInstance();

    public NotesItemsAdapter(Context context, int textViewResourceId,
                             List<ICatalogItem> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SavedItemsViewGroup vg ;
        if (convertView == null) {
            vg = new SavedItemsViewGroup(parent.getContext());
        } else {
            vg = (SavedItemsViewGroup) convertView;
        }

        List<INote> items = mApplication.getCatalogManager().getCatalog().getIssueNotes(getItem(position).getId());
        // Debug trace only: each note's data, issue id and type are logged on every bind, so a row
        // with five notes writes five lines each time it is bound.
        for (INote note : items) {
            log.debug("Note: " + note.getData() + " - issueId:" + note.getIssueId() + " - type: " +
                    note.getNoteType());
        }
        vg.setNotesItems(getItem(position).getMagazineName(), getItem(position).getLabel(), items);
        return vg;
    }

}
