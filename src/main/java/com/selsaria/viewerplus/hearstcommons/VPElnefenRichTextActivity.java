/*
 * Shares an article as an image of its first page: onShareActivated finds the article's pages,
 * asks RenderCore to render the first page's PDF into a 768 by 1024 area, and the registered
 * listener passes the bitmap to onPageRendered. onPageRendered adds the bitmap to the device's
 * media store and starts an ACTION_SEND intent with that image, a subject and a text body. The
 * fields hold only the latest request, so callbacks for earlier ones are ignored.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.richtext.RichTextActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.elnefen.commons.R;
import com.selsaria.viewerplus.viewer.RenderCore;
import com.selsaria.viewerplus.viewer.RenderingRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class VPElnefenRichTextActivity extends RichTextActivity {

	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory
			.getLogger(VPElnefenRichTextActivity.class);
	
	private Point mAvailableArea;
	private RenderingRequest mRenderingRequest;
	private RenderCore.OnPageRenderedListener mOnPageRenderedListener;
	
	@Override
	public void onShareActivated(final ICatalogItem item, final IArticle article) {

		mAvailableArea = new Point(768, 1024);

		mOnPageRenderedListener = new RenderCore.OnPageRenderedListener() {
			@Override
			public void onPageRendered(RenderingRequest renderingRequest,
					Bitmap bitmap) {

				VPElnefenRichTextActivity.this.onPageRendered(article, item, renderingRequest, bitmap);
			}
		};
		
	    // Only the first page of the article is used; its position picks the PDF file from the
	    // file manager.
	    List<IPage> pages = this.mIssueManager.getIssue().getPagesForArticleId(article.getIssueId(), article.getId());

		// The id is the current time cast to int and keys both the listener and the id check in
		// onPageRendered.
		mRenderingRequest = new RenderingRequest((int) System.currentTimeMillis(),
				VPApplication.getInstance().getFileManager().getIssuePdfPage(article.getIssueId(), pages.get(0).getPosition()), mAvailableArea);

		RenderCore.getInstance().addOnPageRenderedListener(
				mRenderingRequest.getId(), mOnPageRenderedListener);

		// The same PDF file is looked up again only to test that it exists; when it does not, no
		// rendering is requested.
		if (VPApplication.getInstance().getFileManager().getIssuePdfPage(article.getIssueId(), pages.get(0).getPosition()).exists()) {

			// Request page rendering
			RenderCore.getInstance().requestRendering(mRenderingRequest);
		}
	}

	private void onPageRendered(IArticle article, ICatalogItem item,
			RenderingRequest renderingRequest, Bitmap bitmap) {

		log.debug("onPageRendered");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		// A callback whose id differs from the latest request, or that has no bitmap, does not
		// share.
		if (mRenderingRequest.getId() == renderingRequest.getId()
				&& bitmap != null) {
			
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				bytes.flush();
				bytes.close();
				// insertImage stores the bitmap in the shared image collection under the title
				// "Screen" and returns its content URI as a string, or null on failure; a null
				// path leaves the stream extra out.
				String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Screen", null);
				
				String subject = getResources().getString(R.string.app_name);

				String body = getResources().getString(
						R.string.share_page_facebook_body,
						"" + article.getTitle(),
						getResources().getString(R.string.app_name) + " - "
								+ item.getLabel(),
						getResources().getString(R.string.app_name)); 
				
				body += getResources().getString(R.string.share_page_itunes_link);
				body += getResources().getString(R.string.share_page_google_link);
				body += getResources().getString(R.string.share_page_amazon_link);
						
				
				shareIntent.setType("image/jpg");

				if (path != null) {
					shareIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.parse(path));
				}
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// The body goes out as a plain string, so markup in the resources is sent as raw
				// text rather than styled.
				shareIntent.putExtra(Intent.EXTRA_TEXT, body);

				containerProgress.setVisibility(View.GONE);

				startActivity(shareIntent);

			} catch (IOException e) {
				// On failure the share is dropped: no intent starts and the progress container
				// stays visible.
				e.printStackTrace();
			}
		}
	}
}
