/*
 * Turns search hits into list rows that show the matching page's label and thumbnail. A click on a
 * row broadcasts a go-to-page event and hides the keyboard. Each hit is resolved to an IPage
 * through the current issue, using the catalog item's id and the hit's page id. Because appId is
 * read once in the constructor, all rows of one adapter broadcast with the same app id.
 */
package com.selsaria.viewerplus.ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<IPageTerm> {
	private static final Logger log = LoggerFactory.getLogger(SearchAdapter.class);
	EditText editext;
	String appId;

	public SearchAdapter(Context context, int textViewResourceId, List<IPageTerm> objects, EditText editext) {
		super(context, textViewResourceId, objects);
		this.editext = editext;
		appId = VPApplication.getInstance().getIssueManager().getCurrentAppId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses the recycled row and creates a SearchListItem only when there is none to reuse.
		if (convertView == null && parent != null) {
			convertView = (View) new SearchListItem(parent.getContext());
		}
		// If both parent and convertView are null, nothing is bound and null is returned.
		if (parent != null && convertView != null) {
			final IPage p = VPApplication.getInstance().getIssueManager().getIssue()
					.getPageForId(VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId(), getItem(position).getPageId());
			((SearchListItem) convertView).setText(parent.getContext().getResources().getString(R.string.search_result_page, p.getPosition()));
			// The thumbnail is decoded from disk on every bind. A null bitmap from decodeFile
			// leaves the image empty.
			Bitmap pageBitmap = BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getIssuePageRaster(p.getIssueId(), "30", p.getPosition()).toString());
			((SearchListItem) convertView).setImageCover(pageBitmap);
			((SearchListItem) convertView).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					log.error("GotoPage " + (p.getPosition() + 1));
					// Sends the page position minus one: a page at position 5 broadcasts 4, which
					// SearchActivity returns as pagePosition.
					GotoPageReceiver.sendBroadcast(v.getContext(), appId, p.getIssueId(), p.getId(), p.getPosition() - 1);

					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard attached to the search field's window, not to the clicked
					// row's window.
					imm.hideSoftInputFromWindow(editext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});

		}
		return convertView;
	}
}
