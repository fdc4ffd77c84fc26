/*
 * An image button placed for one extra content item of an issue. At construction, graphicSetup
 * picks the icon either from the extra's own icon name or, failing that, from the area's extra
 * type and the chosen ExtraButtonType, reading bundled drawables or PNG files under the issue's
 * extras directory. Every touch is fed to a GestureDetector that has this button as its listener,
 * and a single tap reaches handleExtra, which routes the extra by its type to the application's
 * extra action controller. While a gesture is under way, the parent is kept from intercepting it.
 */
package com.selsaria.viewerplus.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selsaria.commons.device.DeviceUtils;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;

import java.io.File;

/**
 * Implements OnGestureListener itself, so the detector built in the constructor calls back into
 * this same button.
 */
public class ExtraButton extends ImageButton implements GestureDetector.OnGestureListener {

	private static final Logger log = LoggerFactory.getLogger(ExtraButton.class);
	
    /**
     * Checked by onSingleTapUp; while it is true, taps return false and nothing is opened.
     */
    private boolean opInProgress = false;
    private IExtra mExtra;
    /**
     * Gives the extra type used to choose the icon in graphicSetup, while the tap dispatch in
     * handleExtra reads the extra's own type instead.
     */
    public IArea mArea;
    private final GestureDetector mGestureDetector;
    private final Context mContext;
    /**
     * Selects the issue extras directory from which bundle-provided and ad hoc icon files are
     * read.
     */
    private long mIssueId;
    
    /**
     * Chooses where the icon comes from when the extra has no icon of its own: bundled drawables,
     * PNG files in the issue bundle, or bundled restricted drawables.
     */
    public enum ExtraButtonType {
    	DEFAULT,
    	BUNDLE_PROVIDED,
    	RESTRICTED
    }
    
    private ExtraButtonType mExtraButtonType = ExtraButtonType.DEFAULT;
    /**
     * Adds the restricted suffix to the file name only in the BUNDLE_PROVIDED branch; the DEFAULT
     * and RESTRICTED branches ignore it.
     */
    private boolean mIsRestricted;

    public ExtraButton(Context context, IArea area, IExtra extra, long issueId, ExtraButtonType extraButtonType, boolean isRestricted) {
        super(context);
        
        // Kept apart from getContext() and passed to every controller call in handleExtra.
        this.mContext = context;
        
        this.mArea = area;
        this.mExtra = extra;
        this.mIssueId = issueId;
        
        // The detector has to exist before any touch arrives, because onTouchEvent hands every
        // event to it.
        mGestureDetector = new GestureDetector(context, this);
        
        mExtraButtonType = extraButtonType;
        mIsRestricted = isRestricted;
        
        // Icon setup runs only here, so later changes to the area or the extra do not redraw the
        // button.
        graphicSetup();
    }
    

    /**
     * Base file names for bundle-provided icons; gallery, html and photo360 all map to the
     * icon_contenutomultimediale name.
     */
    private static final String icon_audio = "viewer_extra_audio";
    private static final String icon_contenutomultimediale = "viewer_extra_contenutomultimediale";
    private static final String icon_link = "viewer_extra_link";
    private static final String icon_video = "viewer_extra_video";
    private static final String icon_linkinterno = "viewer_extra_linkinterno";
    private static final String icon_download = "viewer_extra_download";
    private static final String icon_esercizio = "viewer_extra_esercizio";
    private static final String icon_testoaggiuntivo = "viewer_extra_testoaggiuntivo";
    private static final String icon_plus = "viewer_extra_plus";
    
    /**
     * Appended before the .png extension, so viewer_extra_video becomes
     * viewer_extra_video_restricted.png.
     */
    private static final String icon_restricted_extension = "_restricted";
    private static final String icon_file_extension = ".png";
    
    private void graphicSetup() {
        // CENTER_INSIDE only ever scales the icon down to fit, and adjustViewBounds lets the
        // measured bounds follow the icon's aspect ratio.
        setScaleType(ScaleType.CENTER_INSIDE);
        setAdjustViewBounds(true);
        
        // The null test comes first, so equalsIgnoreCase is never called on null; a null, an empty
        // name or 'default' in any case all count as no icon of its own.
        if(this.mExtra.getIcon() == null || this.mExtra.getIcon().equalsIgnoreCase("default") || this.mExtra.getIcon().equals("")) { // no ad hoc icon
        	if(this.mExtraButtonType == ExtraButtonType.DEFAULT) {
                log.debug("default icon");

        		// Types are matched ignoring case; a type that matches none of these leaves no
        		// image set, though the background is still made transparent.
        		if ( mArea.getExtraType().equalsIgnoreCase("audio")) {
                    setImageResource(R.drawable.viewer_extra_audio);
                } else if ( mArea.getExtraType().equalsIgnoreCase("gallery")) {
                    setImageResource(R.drawable.viewer_extra_gallery);
                } else if ( mArea.getExtraType().equalsIgnoreCase("html")) {
                    setImageResource(R.drawable.viewer_extra_info);
                } else if ( mArea.getExtraType().equalsIgnoreCase("link")) {
                    setImageResource(R.drawable.viewer_extra_link);
                } else if ( mArea.getExtraType().equalsIgnoreCase("photo360")) {
                    setImageResource(R.drawable.viewer_extra_gallery);
                } else if ( mArea.getExtraType().equalsIgnoreCase("video")) {
                    setImageResource(R.drawable.viewer_extra_video);
                } else if ( mArea.getExtraType().equalsIgnoreCase("pageLink")) {
                    setImageResource(R.drawable.viewer_extra_linkinterno);
                } else if ( mArea.getExtraType().equalsIgnoreCase("fileAttachment")) {
                    setImageResource(R.drawable.viewer_extra_download);
                } else if ( mArea.getExtraType().equalsIgnoreCase("digitest")) {
                    setImageResource(R.drawable.viewer_extra_esercizio);
                } else if ( mArea.getExtraType().equalsIgnoreCase("indepthPopup")) {
                    setImageResource(R.drawable.viewer_extra_testoaggiuntivo);
                } else if ( mArea.getExtraType().equalsIgnoreCase("group")) {
                    setImageResource(R.drawable.viewer_extra_plus); // '+'
                }
        		
	            // Every branch sets a transparent background, so the icon shows without the usual
	            // ImageButton background.
	            setBackgroundColor(getResources().getColor(R.color.transparent));
	            
        	} else if(this.mExtraButtonType == ExtraButtonType.BUNDLE_PROVIDED) {
        		// The path is relative to the issue extras dir; a restricted video gives
        		// icons/content_types/<density>/viewer_extra_video_restricted.png. A type matching
        		// no name leaves only the directory part, so the name ends in just .png.
        		String filename = "icons/content_types/" + DeviceUtils.getInstance().getDeviceDensity() + "/";
                
                if ( mArea.getExtraType().equalsIgnoreCase("audio")) {
                	log.debug("AUDIO");
                	filename += icon_audio;
                } else if ( mArea.getExtraType().equalsIgnoreCase("gallery")) {
                	log.debug("GALLERY");
                	filename += icon_contenutomultimediale;
                } else if ( mArea.getExtraType().equalsIgnoreCase("html")) {
                	log.debug("HTML");
                	filename += icon_contenutomultimediale;
                } else if ( mArea.getExtraType().equalsIgnoreCase("link")) {
                	log.debug("LINK");
                	filename += icon_link;
                } else if ( mArea.getExtraType().equalsIgnoreCase("photo360")) {
                	log.debug("PHOTO360");
                	filename += icon_contenutomultimediale;
                } else if ( mArea.getExtraType().equalsIgnoreCase("video")) {
                	log.debug("VIDEO");
                	filename += icon_video;
                } else if ( mArea.getExtraType().equalsIgnoreCase("pageLink")) {
                	log.debug("PAGE_LINK");
                	filename += icon_linkinterno;
                } else if ( mArea.getExtraType().equalsIgnoreCase("fileAttachment")) {
                	log.debug("ATTACHMENT");
                	filename += icon_download;
                } else if ( mArea.getExtraType().equalsIgnoreCase("digitest")) {
                	log.debug("INTERACTIVE_TEST");
                	filename += icon_esercizio;
                } else if ( mArea.getExtraType().equalsIgnoreCase("indepthPopup")) {
                	log.debug("INDEPTH_POPUP");
                	filename += icon_testoaggiuntivo;
                } else if ( mArea.getExtraType().equalsIgnoreCase("group")) {
                	log.debug("GROUPED");
                	filename += icon_plus; // '+'
                }
                
                if(mIsRestricted) {
                	filename += icon_restricted_extension;
                }

        		filename += icon_file_extension;
        		
        		File filePath = VPApplication.getInstance().getFileManager().getIssueExtrasDir(mIssueId);
        		
        		File file = new File(filePath, filename);
        		log.debug("bundle provided extra button: " + file.getAbsolutePath());
        		setBackgroundColor(getResources().getColor(R.color.transparent));
        		
        		// decodeFile returns null when the file is missing or can't be decoded, and the
        		// button is then left without an image.
        		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                setImageBitmap(bmp);

        	} else if(this.mExtraButtonType == ExtraButtonType.RESTRICTED) {
        		log.debug("restricted icon");
        		// Stays -1 when the area type matches none of the names below.
        		int resId = -1;
        		if ( mArea.getExtraType().equalsIgnoreCase("audio")) {
                    resId = R.drawable.viewer_extra_audio_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("gallery")) {
                    resId = R.drawable.viewer_extra_contenutomultimediale_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("html")) {
                    resId = R.drawable.viewer_extra_contenutomultimediale_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("link")) {
                    resId = R.drawable.viewer_extra_link_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("photo360")) {
                    resId = R.drawable.viewer_extra_contenutomultimediale_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("video")) {
                    resId = R.drawable.viewer_extra_video_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("pageLink")) {
                    resId = R.drawable.viewer_extra_linkinterno_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("fileAttachment")) {
                    resId = R.drawable.viewer_extra_download_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("digitest")) {
                    resId = R.drawable.viewer_extra_esercizio_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("indepthPopup")) {
                    resId = R.drawable.viewer_extra_testoaggiuntivo_restricted;
                } else if ( mArea.getExtraType().equalsIgnoreCase("group")) {
                    resId = R.drawable.viewer_extra_plus_restricted; // '+'
                }
	            setBackgroundColor(getResources().getColor(R.color.transparent));
	            setImageResource(resId);
        	}
        } else { // ad hoc icon provided

            // The extra's icon name is used exactly as given, with no extension added, and is
            // looked up under icons/other rather than icons/content_types.
            String fileName = "icons/other/" + DeviceUtils.getInstance().getDeviceDensity() + "/" + this.mExtra.getIcon();
            
            File file = new File(VPApplication.getInstance().getFileManager().getIssueExtrasDir(Long.valueOf(mIssueId)), fileName);
            log.debug("icon: "+this.mExtra.getIcon());
            log.debug("ad hoc icon: " + file.getAbsolutePath());
            setBackgroundColor(getResources().getColor(R.color.transparent));
            
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            setImageBitmap(bmp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures first, so getMeasuredWidth and getMeasuredHeight already hold the
        // ImageButton's own size for the non-exact modes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width;
        int height;

        // An EXACTLY spec wins outright, so a spec of exactly 120px wide gives a width of 120;
        // AT_MOST and UNSPECIFIED keep whatever super measured.
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                width = getMeasuredWidth();
                break;
        }

        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                height = getMeasuredHeight();
                break;
        }

        setMeasuredDimension(width, height);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	log.debug("onTouchEvent for extra");

        boolean result = true;
        final int action = event.getActionMasked();

        // Every event, the final up included, goes to the detector, which is where a single tap is
        // recognised and handleExtra is started.
        mGestureDetector.onTouchEvent(event);

        // Returning true for down and move keeps this view receiving the gesture; on up it returns
        // false, after the detector has already seen the event.
        if (action == MotionEvent.ACTION_UP) {
            result = false;
        } else {
            // Stops the parent container from taking over the gesture, for instance to scroll,
            // while the finger is on the button.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return result;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // onTouchEvent ignores the detector's return value, so this result does not decide whether
        // the event is consumed.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
    	log.debug("onSingleTapUp!");

        if (opInProgress) {
            return false;
        } else {
            handleExtra(mExtra);
            
            return true;
        }
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent event) {

    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }
    
    private void handleExtra(IExtra extra) {
    	// Dispatch uses the extra's own type, not the area's type that chose the icon.
    	String extraType = extra.getExtraType();
        
        // gallery, audio, html, link and photo360 must match exactly, case included, while the
        // types from video onward match ignoring case.
        log.debug("Extra type: " + extraType);
        
        //TODO create more maintainable logic than these if statements
        if (extraType.equals("gallery")) {
        	VPApplication.getInstance().getExtraActionController().openExtraGallery(mContext, extra);
        } else if (extraType.equals("audio")) {
        	VPApplication.getInstance().getExtraActionController().openExtraAudio(mContext, extra);
        } else if (extraType.equals("html")) {
        	VPApplication.getInstance().getExtraActionController().openExtraHtml(mContext, extra);
        } else if (extraType.equals("link")) {
        	VPApplication.getInstance().getExtraActionController().openExtraLink(mContext, extra);
        } else if (extraType.equals("photo360")) {
        	// photo360 extras are not opened
        } else if (extraType.equalsIgnoreCase("video")) {
        	VPApplication.getInstance().getExtraActionController().openExtraVideo(mContext, extra);
        } else if (extraType.equalsIgnoreCase("pageLink")) {
        	VPApplication.getInstance().getExtraActionController().openExtraPageLink(mContext, extra);
        } else if (extraType.equalsIgnoreCase("fileAttachment")) {
        	VPApplication.getInstance().getExtraActionController().openExtraAttachment(mContext, extra);
        } else if (extraType.equalsIgnoreCase("digitest")) {
        	// digitest, indepthPopup and group also pass this button to the controller; the other
        	// types hand over only the context and the extra.
        	VPApplication.getInstance().getExtraActionController().openExtraInteractiveTest(mContext, this, extra);
        } else if (extraType.equalsIgnoreCase("indepthPopup")) {
        	VPApplication.getInstance().getExtraActionController().openExtraIndepth(mContext, this, extra);
        } else if (extraType.equalsIgnoreCase("group")) {
        	VPApplication.getInstance().getExtraActionController().openExtraGroup(mContext, this, extra);
        } else {
            // Reached for any type outside the list above; photo360 is matched earlier, so it
            // opens nothing and logs no warning.
            log.warn("Unhandled extra type!");
        }
    }

}
