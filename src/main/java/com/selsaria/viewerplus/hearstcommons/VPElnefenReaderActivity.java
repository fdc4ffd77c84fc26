/*
 * Shares a reader page as an image: onShareActivated asks the shared RenderCore to render the
 * page's PDF into a 768 by 1024 area, and the listener it registers passes the bitmap to
 * onPageRendered. onPageRendered saves the bitmap as a JPEG in the application cache and starts an
 * ACTION_SEND intent carrying the image, a subject and an HTML body. The three fields hold the
 * latest request, so only its callback is acted on. getRealPathFromURI is a separate helper that
 * reads a file path from a media URI.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.view.View;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.elnefen.commons.R;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.ReaderActivity;
import com.selsaria.viewerplus.viewer.RenderCore;
import com.selsaria.viewerplus.viewer.RenderingRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VPElnefenReaderActivity extends ReaderActivity {

	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory
			.getLogger(VPElnefenReaderActivity.class);

	private Point mAvailableArea;
	private RenderingRequest mRenderingRequest;
	private RenderCore.OnPageRenderedListener mOnPageRenderedListener;

	@Override
	protected void onShareActivated(final IPage page, final PageView pageView) {

		// A fixed size, independent of the screen, passed to RenderCore as the area to render the
		// page into.
		mAvailableArea = new Point(768, 1024);

		mOnPageRenderedListener = new RenderCore.OnPageRenderedListener() {
			@Override
			public void onPageRendered(RenderingRequest renderingRequest,
					Bitmap bitmap) {

				VPElnefenReaderActivity.this.onPageRendered(page, pageView, renderingRequest, bitmap);
			}
		};

		// The id is the current time cast to int; it keys both the listener registration and the
		// match check in onPageRendered.
		mRenderingRequest = new RenderingRequest((int) System.currentTimeMillis(),
				pageView.mPdfPage.getFile(), mAvailableArea);

		RenderCore.getInstance().addOnPageRenderedListener(
				mRenderingRequest.getId(), mOnPageRenderedListener);

		// Rendering starts only if the page's PDF is already on disk; otherwise the listener stays
		// registered but nothing is rendered here.
		if (pageView.mPdfPage.getFile().exists()) {

			// The pdf is available
			log.debug("pdf exists for page " + pageView.mPdfPage.getNumPage()
					+ ", request rendering now!");
			// Request page rendering
			RenderCore.getInstance().requestRendering(mRenderingRequest);
		}
	}

	private void onPageRendered(IPage page, PageView pageView,
			RenderingRequest renderingRequest, Bitmap bitmap) {

		log.debug("onPageRendered");

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		// mRenderingRequest holds only the latest request, so after two quick shares only the
		// callback carrying the second id goes on to share.
		if (mRenderingRequest.getId() == renderingRequest.getId()
				&& pageView != null && bitmap != null) {

			String urlImage = null;

			try {
				urlImage = VPApplication.getInstance().getFileManager()
						.getCacheDir().getAbsolutePath()
						+ File.separator + page.getId() + ".jpg";

				// The file is named after the page id, so sharing the same page again overwrites
				// the same cache file.
				FileOutputStream fos = new FileOutputStream(urlImage);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				} finally {
					// Closing in finally releases the file even when compress throws.
					fos.close();
				}

				String subject = getResources().getString(R.string.app_name);

				// The format string is filled with the page label, "app name - issue label" and
				// the app name; the three store link strings are then appended.
				String body = getResources().getString(
						R.string.share_page_facebook_body,
						"" + page.getLabel(),
						getResources().getString(R.string.app_name) + " - "
								+ mIssueManager.getIssue().getCatalogItem().getLabel(),
						getResources().getString(R.string.app_name)); 
				
				body += getResources().getString(R.string.share_page_itunes_link);
				body += getResources().getString(R.string.share_page_google_link);
				body += getResources().getString(R.string.share_page_amazon_link);
						
				
				shareIntent.setType("image/jpg");

				if (urlImage != null) {
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + urlImage));
				}
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// The body is parsed as HTML, so markup in the string resources reaches the target
				// as styled text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

				mProgressBarContainer.setVisibility(View.GONE);

				startActivity(shareIntent);

			} catch (IOException e) {
				// On a write failure no intent is started and the progress bar is left as it was.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the first row the content resolver returns for the URI and reads its DATA column,
	 * which holds the image's file path.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = getContentResolver().query(contentUri, null, null,
				null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(Images.ImageColumns.DATA);
		return cursor.getString(idx);
	}

}
