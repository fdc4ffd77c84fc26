/*
 * Loads a Bitmap off the UI thread with an AsyncTask and delivers it either to an ImageView or to
 * a BitmapDownloadedCallback. http and https URLs are served through the application's image
 * cache, and any other string is treated as a local file path and decoded with BitmapFactory.
 */
package com.selsaria.viewerplus.core.downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.selsaria.viewerplus.core.VPApplication;

import java.lang.ref.WeakReference;

public class ImageDownloader {

	
	/**
	 * Holds only the most recent task, so cancel() reaches just the last download started on this
	 * instance.
	 */
	BitmapDownloaderTask task;

	public void download(String url, ImageView imageView) {
		task = new BitmapDownloaderTask(imageView);
		task.execute(url);	
	}
	
	public void download(String url, BitmapDownloadedCallback callback) {
		task = new BitmapDownloaderTask(callback);
		task.execute(url);
	}
	
	public void cancel() {
		if (task != null) {
			task.cancel(true);
		}
	}
	
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

	    private final WeakReference<ImageView> imageViewReference;
	    private BitmapDownloadedCallback callback;

	    public BitmapDownloaderTask(ImageView imageView) {
	        this.imageViewReference = new WeakReference<ImageView>(imageView);
	    }
	    
	    public BitmapDownloaderTask(BitmapDownloadedCallback callback) {
	    	this.callback = callback;
	    	// An empty weak reference makes the ImageView branches skip, so only the callback
	    	// receives the result.
	    	this.imageViewReference = new WeakReference<ImageView>(null);
	    }

	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	Bitmap bitmap = null;
	    	if (params[0] != null && (params[0].startsWith("http://") || params[0].startsWith("https://"))) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null || callback != null) {
					bitmap = VPApplication.getInstance().getImageCache().getImage(params[0]);
				}
	    	} else {
		    	BitmapFactory.Options opts = new BitmapFactory.Options();
		        opts.inSampleSize = 1;

		        // Decodes with inSampleSize 1, 2, then 3 until a bitmap results; with a callback
		        // set the loop condition stays true, so all three decodes run and the one made
		        // with inSampleSize 3 is returned.
		        for (int i = 0; (bitmap == null || callback != null) && i < 3; i++) {
		        	bitmap = BitmapFactory.decodeFile(params[0], opts);
		            opts.inSampleSize++;
		        }
	    	}
	        return bitmap;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        if (imageViewReference.get() != null) {
	            ImageView imageView = imageViewReference.get();
	            if (imageView != null && bitmap != null) {
	                imageView.setImageBitmap(bitmap);
	            }
	            imageViewReference.clear();
	        }
	        
	        // Failed or cancelled loads reach neither the view nor the callback.
	        if (callback != null && bitmap != null){
	        	callback.onBitmapDownloaded(bitmap);
	        }
	    }
	}
	
	public interface BitmapDownloadedCallback {
		void onBitmapDownloaded(Bitmap bitmap);
	}
}
