/*
 * Builds the list of image URIs and captions for a gallery extra once, in the constructor, and
 * shows one ImageView per image as a pager page. The images are loaded asynchronously by Universal
 * Image Loader into views that are already attached to the pager. With no extra or no parsed
 * items, the adapter has no pages.
 */
package com.selsaria.viewerplus.ui.extras.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per item of a gallery extra: embedded items are read from the issue extras folder,
 * the others from their base URI followed by the file name.
 */
class VPPhotoGalleryAdapter extends PagerAdapter {

    private final Context mContext;
    /**
     * mImageUris and mCaptions are filled together, so the same index refers to the same item.
     */
    private final List<String> mImageUris = new ArrayList<String>();
    private final List<String> mCaptions = new ArrayList<String>();
    /**
     * The images are cached on disk and rotated using their EXIF data. RGB_565 uses 2 bytes per
     * pixel instead of ARGB_8888's 4, which halves bitmap memory.
     */
    private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    VPPhotoGalleryAdapter(Context context, IExtra extra) {
        mContext = context;
        if (extra == null) {
            return;
        }
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IFileManager fileManager = VPApplication.getInstance().getFileManager();
        long issueId = issueManager.getIssue().getCatalogItem().getId();
        // A null definition or item list leaves both lists empty, so getCount is 0.
        ExtraDefinition extraDef = issueManager.parseExtra(extra);
        if (extraDef == null || extraDef.getItems() == null) {
            return;
        }
        for (ExtraData item : extraDef.getItems()) {
            // The embedded flag belongs to the extra, so every item is read from the same kind of
            // source.
            if (extra.isEmbedded()) {
                mImageUris.add("file://" + fileManager.getIssueExtrasFile(issueId, item.getFileName()).getAbsolutePath());
            } else {
                // The base URI and the file name are joined as they are, with no separator added
                // between them.
                mImageUris.add(item.getBaseUri() + item.getFileName());
            }
            mCaptions.add(item.getCaption());
        }
    }

    String getCaption(int position) {
        // There is no bounds check, so callers keep the position below getCount.
        return mCaptions.get(position);
    }

    @Override
    public int getCount() {
        return mImageUris.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The bitmap is set when the background load finishes; the view is returned empty before
        // that.
        ImageLoader.getInstance().displayImage(mImageUris.get(position), imageView, mOptions);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView returned by instantiateItem, so it is removed directly, and
        // isViewFromObject compares by identity.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
