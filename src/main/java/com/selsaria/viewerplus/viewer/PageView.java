/*
 * Displays one PDF page of an issue as a stack of child views: a thumbnail replaced by the
 * RenderCore bitmap, an optional high-resolution patch for the visible region, extra views and
 * buttons built from the page's areas, punctual and text overlay notes, a panel of status icons,
 * and a marker drawing layer. The constructor builds these layers and registers broadcast
 * receivers, and releaseResources cancels rendering and unregisters them. Areas, notes and strokes
 * are stored as fractions of the page and turned into pixels with mPageViewSize or the measured
 * size, while mScaleFactor is read from the parent ReaderView's reader on each layout. Strokes
 * follow prepareDraw, startDraw, continueDraw, stopDraw, and an edit ends with savePaths or
 * cancelPathsAndInvalidate; single taps are hit-tested against the areas to open extras.
 */
package com.selsaria.viewerplus.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.receivers.BindedPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.BookmarkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ExtraPagesDownloadStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.NoteAudioPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.NoteHyperlinkPageStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.NoteTextPageStatusReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraDefinition;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryView;
import com.selsaria.viewerplus.ui.extras.html.VPWebViewInPlace;
import com.selsaria.viewerplus.ui.extras.photo360.VPPhoto360View;
import com.selsaria.viewerplus.ui.extras.video.VPVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageView extends RelativeLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, TextOverlayNoteView.OnTextOverlayNoteViewSizeChangedListener {

    /** Used to trace events */
    private static final Logger log = LoggerFactory.getLogger(PageView.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);
    
    /** Used to draw the drawing bitmap in the DrawingView */
    private static Paint bitmapPaint 			= new Paint();
    
    /** Used to draw path in the DrawingView */
    private static final Paint paint 			= new Paint();
	
	/**
	 * Represents the page position in the reader
	 *
	 */
	public enum PagePosition {
		/**
		 * LEFT aligns the notification panel to the parent's left edge; any other value aligns it
		 * to the right.
		 */
		LEFT,
		RIGHT,
	}
	
	/**
	 * Set as the background of views that have a PDFPage, and of in-place gallery views.
	 */
	private static final int BACKGROUND_COLOR 				= Color.WHITE;
	/** scale of the drawing bitmap relative to the page size */
	private static final float DRAWING_BITMAP_SCALE_FACTOR 		= 0.5f;
    /** default marker settings */
    private static final int MARKER_COLOR 					= Color.RED;
    /**
     * The marker defaults (fully opaque red, 10 px wide) apply until prepareDraw replaces them for
     * the strokes that follow.
     */
    private static final int MARKER_ALPHA 					= 255;
	private static final float MARKER_THICKNESS 			= 10f;
	
	/**
	 * Looked up from VPApplication in the constructor; it gives the current issue, which answers
	 * every query about notes, areas, bookmarks and marker paths.
	 */
	public IIssueManager issueManager;
	
	/**
	 * Resolves the marker raster, extras files and article files for this page's issue.
	 */
	private IFileManager fileManager;

	/**
	 * Pixel size of the page image: first the fitted size computed in the constructor, then the
	 * size of the latest rendered bitmap. Each conversion between relative stroke coordinates and
	 * pixels multiplies or divides by it.
	 */
	protected Point mPageViewSize;
	/**
	 * The space the page must fit into; it is also handed to the RenderingRequest so RenderCore
	 * renders at that size.
	 */
	private Point mAvailableArea;

	/* Variables to handle page bitmap updates */
	private ImageView mPageView;
	/**
	 * Raster of the committed strokes at DRAWING_BITMAP_SCALE_FACTOR of the page size, stretched
	 * over the drawing view and also written to disk as PNG.
	 */
	private Bitmap drawingBitmap;
	
	/**
	 * Registered with RenderCore under the request id and removed again in releaseResources.
	 */
	private RenderCore.OnPageRenderedListener mOnPageRenderedListener;
	/**
	 * Created only when the page PDF is not on disk yet; it triggers rendering once this page has
	 * been downloaded.
	 */
	private IssuePageDownloadedReceiver mIssuePageDownloadedReceiver;
	
	/**
	 * These note receivers, like the bookmark, bind and extras receivers further down, are created
	 * and registered in setupNotificationPanel and unregistered in releaseResources.
	 */
	private NoteAudioPageStatusReceiver audioNotePageReceiver;
	private NoteHyperlinkPageStatusReceiver hyperlinkNotePageReceiver;
	private NoteTextPageStatusReceiver textNotePageReceiver;
		
	/* Variables to handle patch (HQ bitmap update) */
	protected ImageView mPatchView;
	/** It is the area (left,top to right,bottom) for mPatchView in mPageView coordinates */
	protected Rect mPatchArea;
	/** Basic size of mPatchView */
	protected Point mPatchViewSize;
	/** It is the drawing area task (HQ bitmap update) */
	protected SafeAsyncTask<Patch,Void,Patch> mDrawPatchTask;	

	/** The drawing view */
	protected View mDrawingView;
	
	/** The drawing paths container */
	protected List<IPath> mDrawingPaths;
	/** when paths are commited, all mDrawingPaths get in their place */
	protected SparseArray<IPath> mFetchedPaths;
	
	/** It represents the generic layer for extras */
	protected View mAreasLayerView;
	
	/** The layer for the webview (html extra) */
	protected VPWebViewInPlace mWebView;
	/**
	 * Area that gives the position and size of mWebView in onMeasure and onLayout.
	 */
	private IArea mWebViewArea;
	
	/** The layer for the 360 (Photo360 extra) */
	protected VPPhoto360View mPhoto360WebView;
	/**
	 * Area that gives the layout bounds of mPhoto360WebView in onLayout.
	 */
	protected IArea mPhoto360Area;
		
	/** The gesture detector */
	private GestureDetector mGestureDetector;
	
	/** The reference to the calling context */
	protected final Context mContext;
	
	/** The scale factor */
	private float mScaleFactor;
	
	/** A list of all areas in this page */
	private List<IArea> mAreas = new ArrayList<IArea>();
	
	/** This list of references to the ImageButton views based on the associated areas. */
	protected ArrayList<ExtraButton> mExtraButtonList;
	
	/** The in-place gallery views based on the associated areas. */
    protected ArrayList<VPPhotoGalleryView> mGalleryInPlaceList = new ArrayList<VPPhotoGalleryView>();
    
    /**
     * In-place video extra; measured and laid out from its own area in onMeasure and onLayout.
     */
    protected VPVideoView mVideoView;
	
	/** The page we're displaying */
    public PDFPage mPdfPage;
	
    /** The background audio file path (if exist) */
    private String mBackgroundAudioResourcePath = null;
    /** The background audio IExtra object (if exist) */
    private IExtra mExtraAudioBackground = null;


    /**
     * Pen settings for the next stroke; startDraw copies them into the new PathWrapper, so
     * changing them later leaves strokes already made unchanged.
     */
    private int penColor = MARKER_COLOR;
    private int alpha = MARKER_ALPHA;
    private float thickness = MARKER_THICKNESS;
    /**
     * While true, the drawing view also paints the last path live on top of the raster; stopDraw
     * clears it after the stroke is baked in.
     */
    boolean isDrawing = false;
    /**
     * Scratch map used by deletePaths to collect the hit paths by sequence number; it is cleared
     * before and after each use.
     */
    private SparseArray<IPath> deletePaths = new SparseArray<IPath>();
    /**
     * When true, the areas layer marks every area rather than only clear link areas, and the
     * constructor shows that layer.
     */
    private boolean mForceAreasDrawing = false;
    /**
     * Set for 2000 ms by performOpInProgress so that onSingleTapUp ignores further taps while an
     * activity is being started.
     */
    private boolean opInProgress = false;

    /**
     * Copied from getMeasuredHeight/getMeasuredWidth on each layout pass and used to place extras
     * and notes.
     */
    public int measuredHeight;
    public int measuredWidth;

    /**
     * Views for the punctual notes on this page, kept in the same order as they were added as
     * children.
     */
    protected List<PunctualNoteView> mNoteViewList;
    private List<TextOverlayNoteView> mTextOverlayNoteViewList;
    /**
     * Identifies this page's render in RenderCore; its id filters onPageRendered callbacks. It is
     * non-null only for a real page until releaseResources runs.
     */
    private RenderingRequest mRenderingRequest;
    /**
     * Chooses which side the notification panel is aligned to.
     */
    private PagePosition mPageType;
    private LinearLayout notificationPanel;
    
    /**
     * Banner shown while the page PDF is downloading; removed by the first matching render.
     */
    private TextView mDownloadIndicator;
    
    /**
     * These icons live inside notificationPanel and are bound by findViewById after the panel has
     * been added.
     */
    private ImageView noteTextIndicator;
    private ImageView binderIndicator;
    private ImageView bookmarkIndicator;
    private ImageView hyperlinkIndicator;
    private ImageView vocalnoteIndicator;

    /**
     * Shown when the issue reports downloadable extras for this page; refreshed whenever an extras
     * download for a range containing this page finishes.
     */
    private ImageView downloadableExtrasIndicator;
    private BindedPageStatusReceiver bindedPageReceiver;
    private BookmarkPageStatusReceiver bookmarkPageReceiver;
    private ExtraPagesDownloadStatusReceiver extraPagesDownloadReceiver;
    /**
     * Transparent full-size view handed to every text overlay note; while it is visible, a click
     * on it hides it and turns off resize mode on all text overlay notes.
     */
    private View outsideClickInterceptor;
    
    /**
     * Creates a new PageView.
     * 
     * @param context		The calling activity
     * @param page			The PDFPage object to display
     * @param availableArea	The available area to draw in and the requested page size (must be positive)
     * @param pt			The page position in the reader
     */
	public PageView(Context context, PDFPage page, Point availableArea, PagePosition pt) {
		super(context);
		
		log.debug("PageView creation START " + this);
		
        // Both managers come from the application singleton, so the issue they answer for is the
        // issue currently open, not one passed in.
        issueManager = VPApplication.getInstance().getIssueManager();
        fileManager = VPApplication.getInstance().getFileManager();
		
		mContext 				= context;
		mAvailableArea 			= availableArea;
		mPdfPage 			= page;
		mPageType 				= pt;
		
		// This view is both listener types for its own gesture detector; onTouchEvent feeds every
		// event to it.
		mGestureDetector 	= new GestureDetector(mContext,this);
		
		mExtraButtonList 	= new ArrayList<ExtraButton>();
        mNoteViewList       = new ArrayList<PunctualNoteView>();
        mTextOverlayNoteViewList = new ArrayList<TextOverlayNoteView>();
		
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// A null page gives a transparent placeholder without children, sized to the available
		// area.
		if (page != null)
		{
			setBackgroundColor(BACKGROUND_COLOR);
			
			Size pageSize = new Size(page.getSize().getWidth(), page.getSize().getHeight());
			
			// The smaller of the two ratios fits the page inside both dimensions while keeping its
			// aspect ratio, e.g. page 600x400 in a 1200x1600 area gives min(2, 4) = 2 and a
			// 1200x800 bitmap size.
			float mSourceScale = Math.min(availableArea.x / pageSize.width, availableArea.y / pageSize.height);
			Point bitmapSize = new Point((int)(pageSize.width * mSourceScale), (int)(pageSize.height * mSourceScale));
			mPageViewSize = bitmapSize;
			
			log.info("PageSize:" + pageSize);
			log.info("AvailableArea: " + availableArea);
			log.info("BitmapSize: " + bitmapSize);
			
			// The context must be a ReaderActivity; its reader configuration decides below whether
			// extras are shown.
			ReaderActivity readerActivity = (ReaderActivity) mContext;
			
			/* Create the page view. */
			mPageView = new OpaqueImageView(mContext);
			// FIT_CENTER with adjusted bounds keeps the thumbnail and the rendered bitmap at page
			// aspect ratio inside the laid-out page view.
			mPageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mPageView.setAdjustViewBounds(true);
			addView(mPageView);
			
            // Added right after the page image, so notes added later stack above it and receive
            // their own touches.
            outsideClickInterceptor = new View(mContext);
            outsideClickInterceptor.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            outsideClickInterceptor.setBackgroundResource(R.color.transparent);
            outsideClickInterceptor.setVisibility(View.INVISIBLE);
            addView(outsideClickInterceptor);
			
            outsideClickInterceptor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Hides itself on the first click, so it stops catching touches once editing
					// ends.
					outsideClickInterceptor.setVisibility(View.INVISIBLE);
					// close current editing text
                    for(TextOverlayNoteView textOverlayNoteView : mTextOverlayNoteViewList) {
                    	textOverlayNoteView.enableResizeMode(false);
                    }
				}
			});
            
            // null is acceptable
            final Bitmap thumbnailBitmap = BitmapFactory.decodeFile(mPdfPage.getThumbFile().getAbsolutePath());
            // The low-resolution thumbnail is shown at once; onPageRendered later replaces it with
            // the full render.
            mPageView.setImageBitmap(thumbnailBitmap);
			
			// Forwards RenderCore callbacks to onPageRendered, which ignores results for any other
			// request id.
			mOnPageRenderedListener = new RenderCore.OnPageRenderedListener() {
				
				/**
				 * Page rendered
				 */
				@Override
				public void onPageRendered(RenderingRequest renderingRequest, Bitmap bitmap) {
					PageView.this.onPageRendered(renderingRequest, bitmap);
				}
			};
			
            // Create the rendering request for this page
			mRenderingRequest = new RenderingRequest(mPdfPage.getNumPage(), mPdfPage.getFile(), mAvailableArea);
			// The listener must be registered before requestRendering below so the result can
			// reach this view.
			RenderCore.getInstance().addOnPageRenderedListener(mRenderingRequest.getId(), mOnPageRenderedListener);
			
            // the file to render already exists?
            if(page.getFile().exists()) {
                // With the file present the render is requested now; otherwise it waits for the
                // download broadcast and shows the download banner.
                log.debug("pdf exists for page " + mPdfPage.getNumPage() + ", request rendering now!");
                
                RenderCore.getInstance().requestRendering(mRenderingRequest);
            } else {
                log.debug("pdf not exists for page " + mPdfPage.getNumPage() + ", wait download");
                
                mIssuePageDownloadedReceiver = new IssuePageDownloadedReceiver() {
                    
                    @Override
                    public void onIssuePageDownloaded(long issueId, long pageId,
                            int pagePosition, int downloadedPages, int numPages,
                            int progress) {
                        PageView.this.onPageDownloaded(issueId, pageId, pagePosition, downloadedPages, numPages, progress);
                    }
                };
                // Registered against mContext; releaseResources unregisters it against the same
                // context.
                mIssuePageDownloadedReceiver.registerReceiver(mContext);
                
                addDownloadIndicator();
            }
			
			/* If allowed setup the extras layer. */
			if((VPApplication.getInstance().getVPConfiguration().areExtrasEnabled() && readerActivity.getReaderConfiguration().extrasEnabled))
			{
				// Areas are loaded only when both the application configuration and the reader
				// configuration allow extras; when they don't, mAreas stays an empty list and taps
				// hit nothing.
				fetchAndDrawAreas();
			}
            
            // Notes and the notification panel are added after the extras, so they stack above the
            // extras buttons and views.
            fetchAndDrawNotes();
			
            setupNotificationPanel();
            
			// The areas layer and then the drawing layer are added last, so they sit above every
			// child added before them.
			if (mForceAreasDrawing) {
				showAreasLayer();
			}
			
			/* Create a Drawing layer. */
			setupDrawingView();
		
		} else {
			// Used by onMeasure when the parent places no limit, so a placeholder still takes the
			// space of a page.
			mPageViewSize = availableArea;
			setBackgroundResource(R.color.transparent); // set transparent color, to not show black views at startup
		}
		
		// Drag events on the page go to MyNoteDragListener.
		setOnDragListener(new MyNoteDragListener(context));
		
		log.debug("PageView creation FINISH " + this);
	}

	/**
	 * Synchronized; all cleanup happens only while mRenderingRequest is non-null, so a second
	 * call, or a call on a placeholder page, only logs.
	 */
	public synchronized void releaseResources()
	{
		if (mPdfPage!=null) {
			log.debug("releasing resources for page: " + mPdfPage.getNumPage());
		}
		if (mRenderingRequest!=null) {
            
            // The download receiver exists only for pages whose PDF was missing at construction.
            if(mIssuePageDownloadedReceiver!=null) {
                mIssuePageDownloadedReceiver.unregisterReceiver(mContext);
                mIssuePageDownloadedReceiver = null;
            }
            
			// Removing the listener before the request means a render that finishes late has no
			// way to reach this view.
			RenderCore.getInstance().removeOnPageRenderedListener(mRenderingRequest.getId());
			mOnPageRenderedListener = null;
			
			RenderCore.getInstance().removeRenderingRequest(mRenderingRequest);
			mRenderingRequest = null;
			
			// cancel(true) may interrupt a running tile render; the patch result is dropped.
			if (mDrawPatchTask!=null) {
				
				mDrawPatchTask.cancel(true);
				mDrawPatchTask = null;
			}
			
			// Clearing the image bitmaps drops this view's references to the page and patch
			// bitmaps.
			if (mPageView!=null) {
				mPageView.setImageBitmap(null);
			}
			
			if (mPatchView!=null) {
				mPatchView.setImageBitmap(null);
			}
			
			mDrawingPaths = null;
			
			// With the detector null, onTouchEvent consumes every event without acting on it.
			mGestureDetector = null;
			
			mRenderingRequest = null;
			
		    if(mGalleryInPlaceList!=null) {
                mGalleryInPlaceList.clear();
            }
			mGalleryInPlaceList = null;
			
			// Removes all layers; the web and 360 views are then destroyed so their web content
			// stops.
			removeAllViews();
			
			if (mWebView!=null) {
				mWebView.destroy();
				mWebView = null;
			}
			
			if (mPhoto360WebView!=null) {
				mPhoto360WebView.destroy();
				mPhoto360WebView = null;
			}
			
			// Each receiver registered in setupNotificationPanel is unregistered against the same
			// context it was registered with.
			if(extraPagesDownloadReceiver!=null) {
				extraPagesDownloadReceiver.unregisterReceiver(mContext);
				extraPagesDownloadReceiver = null;
			}
			if(bookmarkPageReceiver!=null) {
				bookmarkPageReceiver.unregisterReceiver(mContext);
				bookmarkPageReceiver = null;
			}
			if(bindedPageReceiver!=null) {
				bindedPageReceiver.unregisterReceiver(mContext);
				bindedPageReceiver = null;
			}
			if(textNotePageReceiver!=null) {
				textNotePageReceiver.unregisterReceiver(mContext);
				textNotePageReceiver = null;
			}
			if(hyperlinkNotePageReceiver!=null) {
				hyperlinkNotePageReceiver.unregisterReceiver(mContext);
				hyperlinkNotePageReceiver = null;
			}
			if(audioNotePageReceiver!=null) {
				audioNotePageReceiver.unregisterReceiver(mContext);
				audioNotePageReceiver = null;
			}
		}
		
		if (mPdfPage!=null) {
			log.debug("released resources for page: " + mPdfPage.getNumPage());
		}
	}
	
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
 
	    log.debug("onConfigurationChanged");
	    
	    // After a configuration change this view has released everything and no longer renders or
	    // receives broadcasts.
	    releaseResources();
	}
	
	
	/**
	 * Needs notificationPanel to be set up, since it writes to downloadableExtrasIndicator.
	 */
	protected void setDownloadableExtrasIndicator() {
	    if(issueManager.getIssue().containsDownloadableExtras(mPdfPage.pageData.getIssueId(), mPdfPage.pageData))
        {
            downloadableExtrasIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            downloadableExtrasIndicator.setVisibility(View.GONE);
        }
	}
	
	protected void onPageRendered(RenderingRequest renderingRequest, Bitmap bitmap)
	{
		log.debug("onPageRendered");
	
		// RenderCore calls every registered listener, so only results for this page's request id
		// are used.
		if(mRenderingRequest.getId()==renderingRequest.getId()) {
            
		    removeDownloadIndicator();
		    
            if(mPageView!=null)
            {
                if(bitmap!=null)
                {
                    // mPageViewSize takes the rendered bitmap's real size, so strokes and areas
                    // mapped after this use it.
                    mPageViewSize = new Point(bitmap.getWidth(), bitmap.getHeight());
                    mPageView.setImageBitmap(bitmap);
                    
                    invalidate();
                }
                else
                    log.warn("Null bitmap!");
            }
		}
	}
	
	protected void onPageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int progress) {
	    log.debug("onPageDownloaded for page " + mPdfPage.getNumPage() + " : new page downloaded is " + pagePosition);
	    
	    // The broadcast fires for each downloaded page of the issue; only the one whose position
	    // equals this page's number triggers a render.
	    if(pagePosition==mPdfPage.getNumPage()) {
	        log.debug("request rendering for page " + mPdfPage.getNumPage());
	        RenderCore.getInstance().requestRendering(mRenderingRequest);
	    }
	}
	
	protected void onExtraPagesDownloadStatusChanged(int startPagePosition, int endPagePosition, ExtraPagesDownloadStatusReceiver.STATE state) {
		// An aborted or failed download leaves the indicator as it is.
		if(state.equals(ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ABORTED) 
				|| state.equals(ExtraPagesDownloadStatusReceiver.STATE.DOWNLOAD_ERROR))
			return;
		
		// The range is inclusive: a page at position 5 reacts to a range 3..5 but not to 6..8.
		if(mPdfPage.pageData.getPosition()< startPagePosition
				|| mPdfPage.pageData.getPosition()>endPagePosition)
			return;
		
		setDownloadableExtrasIndicator();
	}
	
	/**
	 * Like the bookmark, text, hyperlink and audio handlers below, it reacts only to broadcasts
	 * for this page's id and toggles its icon between VISIBLE and GONE.
	 */
	protected void onBindPage(long pageId, boolean binded) {
		if(pageId==mPdfPage.pageData.getId()) {
			log.debug("onBindPage");
			
			if(binded) {
				binderIndicator.setVisibility(View.VISIBLE);
			}
			else {
				binderIndicator.setVisibility(View.GONE);
			}
		}
	}
	
	protected void onBookmarkPage(long pageId, boolean bookmarked) {
		if(pageId==mPdfPage.pageData.getId()) {
			log.debug("onBookmarkPage");
			
			if(bookmarked) {
				bookmarkIndicator.setVisibility(View.VISIBLE);
			}
			else {
				bookmarkIndicator.setVisibility(View.GONE);
			}
		}
	}
	
	protected void onTextNotedPage(long pageId, boolean noted) {
		if(pageId==mPdfPage.pageData.getId()) {
			if(noted) {
				noteTextIndicator.setVisibility(View.VISIBLE);
			}
			else {
				noteTextIndicator.setVisibility(View.GONE);
			}
		}
	}
	
	protected void onHyperlinkNotedPage(long pageId, boolean noted) {
	    if(pageId==mPdfPage.pageData.getId()) {
            if(noted) {
            	hyperlinkIndicator.setVisibility(View.VISIBLE);
            }
            else {
            	hyperlinkIndicator.setVisibility(View.GONE);
            }
        }
    }
	
	 protected void onAudioNotedPage(long pageId, boolean noted) {
        if(pageId==mPdfPage.pageData.getId()) {
            if(noted) {
            	vocalnoteIndicator.setVisibility(View.VISIBLE);
            }
            else {
            	vocalnoteIndicator.setVisibility(View.GONE);
            }
        }
    }

    protected void addDownloadIndicator() {
        mDownloadIndicator = new TextView(mContext);
        mDownloadIndicator.setText(getResources().getString(R.string.downloading));
        // 0x99dddddd is a light grey at about 60% opacity, so the page behind stays visible.
        mDownloadIndicator.setBackgroundColor(0x99dddddd);
        mDownloadIndicator.setTextColor(getResources().getColor(R.color.black));
        mDownloadIndicator.setGravity(Gravity.CENTER);
    	
        // Full width, 80 dp high, centred on the page.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, VPUtilities.dpToPx(mContext, 80));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mDownloadIndicator.setLayoutParams(params);
        
        addView(mDownloadIndicator);
    }
    
    protected void removeDownloadIndicator() {
        if(mDownloadIndicator!=null) {
            removeView(mDownloadIndicator);
            mDownloadIndicator = null;
        }
    }
    
    protected void setupNotificationPanel() {
    	notificationPanel = (LinearLayout) inflate(mContext, R.layout.view_page_notification_panel, null);
        
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The top margin of 60 is in pixels, not dp; the panel hugs the top corner on the side of
        // mPageType.
        params.setMargins(0, 60, 0, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        if(mPageType==PagePosition.LEFT)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        else
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        notificationPanel.setLayoutParams(params);
    	        
        addView(notificationPanel);
        
        // These ids are found through this view's hierarchy, so the panel must be added before the
        // lookup.
        downloadableExtrasIndicator = (ImageView) findViewById(R.id.downloadable_extras_indicator);
        bookmarkIndicator = (ImageView) findViewById(R.id.bookmark_indicator);
        binderIndicator = (ImageView) findViewById(R.id.binder_indicator);
        noteTextIndicator = (ImageView) findViewById(R.id.text_note_indicator);
        hyperlinkIndicator = (ImageView) findViewById(R.id.hyperlink_note_indicator);
        vocalnoteIndicator = (ImageView) findViewById(R.id.vocal_note_indicator);
        
        // Initial icon states are read from the issue here; the receivers registered below keep
        // them current.
        setDownloadableExtrasIndicator();
        
        IBookmark bookmark = issueManager.getIssue().getBookmarkForPageId(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId());
        boolean isBookmarked = (bookmark != null);
        if(isBookmarked)
        {
            bookmarkIndicator.setVisibility(View.VISIBLE);
        }
        
        boolean isBinded = issueManager.getIssue().isPageBinded(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId());
        if(isBinded) {
            binderIndicator.setVisibility(View.VISIBLE);
        }
        
        boolean isTextNoted = false;
        boolean isHyperLinkNoted = false;
        boolean isVocalNoted = false;
        List<INote> noteText = new ArrayList<INote>();
        List<INote> noteHyperLink = new ArrayList<INote>();
        List<INote> noteAudio = new ArrayList<INote>();
        
        List<INote> allNotes = issueManager.getIssue().getNotesForPageId(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId());
        for(int i=0; i<allNotes.size(); i++) {
        	// Only text notes that are not punctual count for the text icon, since punctual ones
        	// are drawn as markers on the page; hyperlink and audio notes count in every display
        	// mode.
        	if(allNotes.get(i).getNoteContentType()==NoteContentType.TEXT && allNotes.get(i).getDisplayMode()!=NoteDisplayMode.PUNCTUAL)
        	{
        		noteText.add(allNotes.get(i));
        		isTextNoted = true;
            }
        	if(allNotes.get(i).getNoteContentType()==NoteContentType.HYPERLINK)
        	{
        		noteHyperLink.add(allNotes.get(i));
        		isHyperLinkNoted = true;
            }
        	if(allNotes.get(i).getNoteContentType()==NoteContentType.AUDIO)
        	{
        		noteAudio.add(allNotes.get(i));
        		isVocalNoted = true;
            }
        }
        
        if(isTextNoted) {
            noteTextIndicator.setVisibility(View.VISIBLE);
        }
        
		if(isHyperLinkNoted) {
			hyperlinkIndicator.setVisibility(View.VISIBLE);
		}
		
		if(isVocalNoted) {
			vocalnoteIndicator.setVisibility(View.VISIBLE);
		}
        
        // The extras receiver ignores broadcasts for any issue other than the one currently open.
        extraPagesDownloadReceiver = new ExtraPagesDownloadStatusReceiver() {
			
			@Override
			public void onExtraPagesDownloadStatusChanged(String appId,
					long issueId, int startPagePosition, int endPagePosition, ExtraPagesDownloadStatusReceiver.STATE state) {
				
				if (issueId != VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId()) {
					return;
				}
				
				PageView.this.onExtraPagesDownloadStatusChanged(startPagePosition, endPagePosition, state);
			}

			@Override
			public void onExtraPagesDownloadProgressChanged(String appId,
					long issueId, int startPagePosition, int endPagePosition,
					int progress) {
				// Progress updates are ignored; only the final status changes the icon.
				return;
			}
		};
		
		bookmarkPageReceiver = new BookmarkPageStatusReceiver() {
		
			@Override
			public void onBookmarkPageStatusChanged(long pageId, boolean bookmarked) {
				PageView.this.onBookmarkPage(pageId, bookmarked);	
			}
		};
		
		bindedPageReceiver = new BindedPageStatusReceiver() {
			
			@Override
			public void onBindPageStatusChanged(long pageId, boolean binded) {
				PageView.this.onBindPage(pageId, binded);	
			}
		};
		
		textNotePageReceiver = new NoteTextPageStatusReceiver() {
			
			@Override
			public void onNoteTextPageStatusChanged(long pageId, boolean noted) {
				PageView.this.onTextNotedPage(pageId, noted);	
			}
		};
		
		hyperlinkNotePageReceiver = new NoteHyperlinkPageStatusReceiver() {
	        
	        @Override
	        public void onNoteHyperlinkPageStatusChanged(long pageId, boolean noted) {
	            PageView.this.onHyperlinkNotedPage(pageId, noted);  
	        }
	    };
	    
	    audioNotePageReceiver = new NoteAudioPageStatusReceiver() {
            
            @Override
            public void onNoteAudioPageStatusChanged(long pageId, boolean noted) {
                PageView.this.onAudioNotedPage(pageId, noted);  
            }
        };
		
		// All six receivers are registered only after they are all created; releaseResources
		// unregisters each one.
		extraPagesDownloadReceiver.registerReceiver(mContext);
		bookmarkPageReceiver.registerReceiver(mContext);
		bindedPageReceiver.registerReceiver(mContext);
		textNotePageReceiver.registerReceiver(mContext);
		hyperlinkNotePageReceiver.registerReceiver(mContext);
		audioNotePageReceiver.registerReceiver(mContext);
    }
	
	/**
	 * Fetch the punctual and text overlay notes for the associated page,
	 * build their views and add them to this view.
	 * 
	 */
	protected void fetchAndDrawNotes()
	{
		log.debug("fetchAndDrawNotes");
		// Punctual notes are placed in onLayout at their relative page position, centred on it.
		List<INote> punctualNotesList = issueManager.getIssue().getPunctualNotes(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId());
		log.debug("punctualNotesList: " + punctualNotesList.size());
		for(INote punctualNote : punctualNotesList) {
			PunctualNoteView punctualNoteView = new PunctualNoteView(mContext, this);
			mNoteViewList.add(punctualNoteView);
			punctualNoteView.setNoteData(punctualNote);
			addView(punctualNoteView);
		}
		
        List<INote> textoverlayNotesList = issueManager.getIssue().getTextOverlayNotes(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId());
        for(INote textOverlayNote : textoverlayNotesList) {
            TextOverlayNoteView textOverlayNoteView = new TextOverlayNoteView(getContext(), this);
            mTextOverlayNoteViewList.add(textOverlayNoteView);
            textOverlayNoteView.setNoteData(textOverlayNote);
            // Text overlay notes get the shared interceptor so a click outside them can end their
            // resize mode.
            textOverlayNoteView.setOutsideClickInterceptor(outsideClickInterceptor);
            addView(textOverlayNoteView);
        }
	}
	
	/**
	 * Same steps as in fetchAndDrawNotes; the new view is returned so the caller can work with it,
	 * and onLayout places it on the next pass.
	 */
	public PunctualNoteView addNote(INote punctualNote)
	{
		PunctualNoteView punctualNoteView = new PunctualNoteView(mContext, this);
		mNoteViewList.add(punctualNoteView);
		punctualNoteView.setNoteData(punctualNote);
		addView(punctualNoteView);
		return punctualNoteView;
	}
	
	/**
	 * Removes the first view whose note id matches; an unknown id does nothing.
	 */
	public void removeNote(int punctualNoteId)
	{
		PunctualNoteView noteView = null;
		for(PunctualNoteView v : mNoteViewList) {
			if(v.getNoteData().getId()==punctualNoteId)
			{
				noteView = v;
				break;
			}
		}
		if(noteView!=null) {
			mNoteViewList.remove(noteView);
			removeView(noteView);
		}
	}
	
    /**
     * The new view is appended last, so it stacks above every existing child.
     */
    public TextOverlayNoteView addTextOvelayNote(INote textOverlayNote)
    {
    	log.debug("textoverlaynote: " + textOverlayNote.getData());
    	
    	TextOverlayNoteView textOverlayNoteView = new TextOverlayNoteView(getContext(), this);
		mTextOverlayNoteViewList.add(textOverlayNoteView);
		textOverlayNoteView.setNoteData(textOverlayNote);
        textOverlayNoteView.setOutsideClickInterceptor(outsideClickInterceptor);
		
        addView(textOverlayNoteView);
		
        return textOverlayNoteView;
    }
    
    /**
     * Editing replaces the view: the old one is removed by id and a new one is built from the
     * updated note.
     */
    public TextOverlayNoteView editTextOvelayNote(int textOverlayNoteId, INote textOvelayNote)
    {
    	removeTextOverlayNote(textOverlayNoteId);
    	TextOverlayNoteView textOverlayNoteView = addTextOvelayNote(textOvelayNote);
		return textOverlayNoteView;
    }
    
    /**
     * Every view whose note id matches is detached from the layout, and the list entry for the
     * match is removed.
     */
    public void removeTextOverlayNote(int textOverlayNoteId)
    {
    	TextOverlayNoteView textOverlayNoteView = null;
		for(TextOverlayNoteView v : mTextOverlayNoteViewList) {
			if(v.getNoteData().getId()==textOverlayNoteId)
			{
				textOverlayNoteView = v;
				removeView(v);
			}
		}
		if(textOverlayNoteView!=null) {
			mTextOverlayNoteViewList.remove(textOverlayNoteView);
			removeView(textOverlayNoteView);
		}
    }
    
	/**
	 * Initialize the bitmap used for drawing paths.
	 */
	private void initDrawingBitmap() {
	    log.info("PageSize:" + mPageViewSize.x + "x" + mPageViewSize.y);
	    
		// Half of the page size in each dimension, e.g. a 1200x800 page gives a 600x400 raster, a
		// quarter of the pixels.
		int drawingBitmapWidth 		= (int)(mPageViewSize.x * DRAWING_BITMAP_SCALE_FACTOR);
		int drawingBitmapHeight 	= (int)(mPageViewSize.y * DRAWING_BITMAP_SCALE_FACTOR);
		
		log.debug("drawingBitmapWidth: " + drawingBitmapWidth + " drawingBitmapHeight:" + drawingBitmapHeight);
		
		// A new bitmap each call, so strokes removed from mDrawingPaths disappear from the raster
		// once it is rebuilt.
		drawingBitmap = Bitmap.createBitmap(drawingBitmapWidth, drawingBitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(drawingBitmap);
		// Scaling the canvas by the same factor lets paths be drawn in full page pixels and still
		// land in the half-size bitmap.
		canvas.scale(DRAWING_BITMAP_SCALE_FACTOR, DRAWING_BITMAP_SCALE_FACTOR);
		
		// used to draw the bitmap
		paint.setAntiAlias(true);
		// paint is a static shared by all PageView instances; its colour, alpha and width are
		// reset for each path before drawing.
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		
		// initialize paint path
		if (mDrawingPaths!=null) {
			// Rebuilds the raster from every path in mDrawingPaths; with null paths the bitmap
			// stays blank and nothing is saved.
			Iterator<IPath> it = mDrawingPaths.iterator();
			Path path = new Path();
			
			while(it.hasNext())
			{
				IPath currentPath 	= it.next();
				ArrayList<PointF> arc = currentPath.getPoints();
				// A path needs at least two points to be drawn; a single tap leaves no mark.
				if(arc.size()>=2) {
					path.reset();
					Iterator<PointF> iit 	= arc.iterator();
					PointF p 				= iit.next();
					// Points are stored as fractions of the page, so they are multiplied by
					// mPageViewSize to get pixels.
					float mX 				= p.x*mPageViewSize.x;
					float mY 				= p.y*mPageViewSize.y;
					path.moveTo(mX, mY);
					while(iit.hasNext())
					{
						PointF p1 	= iit.next();
						float x 	= p1.x*mPageViewSize.x;
						float y 	= p1.y*mPageViewSize.y;
						// Each stored point becomes the control point and the midpoint to the next
						// point becomes the end, which smooths corners. On a 100x100 page, points
						// (0,0),(0.5,0),(0.5,0.5) give moveTo(0,0), quadTo(0,0,25,0),
						// quadTo(50,0,50,25), then lineTo(50,50).
						path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
						mX = x;
						mY = y;
					}
					// The final line reaches the last point, which the midpoint curves stop short
					// of.
					path.lineTo(mX, mY);
					paint.setColor(currentPath.getColor());
					paint.setAlpha(currentPath.getAlpha());
					paint.setStrokeWidth(currentPath.getThickness());
					canvas.drawPath(path, paint);
				}
			}
		
			// Each rebuild is written to disk so the marker raster file matches the current
			// strokes.
			saveDrawingBitmap();
		}
	}
	
	private void saveDrawingBitmap() {
	    // Compresses on the thread pool so the UI thread does not wait on PNG encoding and file
	    // writing; errors are only logged.
	    new AsyncTask<Void, Void, Void>() {

	        @Override
	        protected Void doInBackground(Void... params) {
	            try {
	                // The file is keyed by issue id, the "marker" kind and page position; PNG
	                // ignores the quality value of 100.
	                FileOutputStream fos = new FileOutputStream(fileManager.getIssuePageRaster(mPdfPage.pageData.getIssueId(), "marker", mPdfPage.pageData.getPosition()));
	                drawingBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	                fos.close();
	            } catch(Exception e) {
	                log.error("saveToInternalStorage() " + e.getMessage());
	            }
	            return null;
	        }
	        
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Same smoothing as initDrawingBitmap, returning the path in page pixels instead of drawing
	 * it; the path must have at least one point.
	 */
	private Path toCanvasPath(IPath path) {
	    Path canvasPath    = new Path();
	    Iterator<PointF> iit     = path.getPoints().iterator();
        PointF p                = iit.next();
        float mX                = p.x*mPageViewSize.x;
        float mY                = p.y*mPageViewSize.y;
        canvasPath.moveTo(mX, mY);
        while(iit.hasNext())
        {
            PointF p1   = iit.next();
            float x     = p1.x*mPageViewSize.x;
            float y     = p1.y*mPageViewSize.y;
            canvasPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
        canvasPath.lineTo(mX, mY);
        return canvasPath;
	}
	
	private void appendPathToDrawingBitmap(IPath appendPath) {
        // Draws only the new stroke onto the existing raster instead of rebuilding it, then saves
        // the result.
        Canvas canvas = new Canvas(drawingBitmap);
        canvas.scale(DRAWING_BITMAP_SCALE_FACTOR, DRAWING_BITMAP_SCALE_FACTOR);
        
        ArrayList<PointF> arc = appendPath.getPoints();
        if(arc.size()>=2) {
            Path path = new Path();
            Iterator<PointF> iit     = arc.iterator();
            PointF p                = iit.next();
            float mX                = p.x*mPageViewSize.x;
            float mY                = p.y*mPageViewSize.y;
            path.moveTo(mX, mY);
            while(iit.hasNext())
            {
                PointF p1   = iit.next();
                float x     = p1.x*mPageViewSize.x;
                float y     = p1.y*mPageViewSize.y;
                path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
            path.lineTo(mX, mY);
            paint.setColor(appendPath.getColor());
            paint.setAlpha(appendPath.getAlpha());
            paint.setStrokeWidth(appendPath.getThickness());
            canvas.drawPath(path, paint);
        }
        
        // Saved even when the stroke had fewer than two points and nothing was drawn.
        saveDrawingBitmap();
    }
	
	/**
	 * Must run after mPageViewSize is set, because fetchPaths creates the raster from it.
	 */
	private void setupDrawingView() {
		
		// Loads the stored paths and builds the raster before the drawing view that displays it
		// exists.
		fetchPaths(false);
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setStrokeJoin(Paint.Join.ROUND);
		bitmapPaint.setStrokeCap(Paint.Cap.ROUND);
		bitmapPaint.setStyle(Paint.Style.STROKE);
		
		// The drawing view paints the committed raster, then the live stroke, both scaled to the
		// current zoom.
		mDrawingView = new View(mContext)
		{
		    private Path path = new Path();
		    private RectF bitmapDestinationRect = new RectF();
			
            @Override
			protected void onDraw(Canvas canvas)
			{
				super.onDraw(canvas);
				
				log.debug("onDraw mDrawingView");
				
				canvas.save();
				
				// Zoom is applied around the origin so page pixel coordinates map onto the zoomed
				// view.
				canvas.scale(mScaleFactor, mScaleFactor, 0, 0);
				
				// Dividing the view size by the scale cancels the canvas scale, so the half-size
				// raster is stretched across the whole view.
				bitmapDestinationRect.right 	= getWidth()/mScaleFactor;
				bitmapDestinationRect.bottom 	= getHeight()/mScaleFactor;
			
				// draw paint bitmap
				
				canvas.drawBitmap(drawingBitmap, null, bitmapDestinationRect, bitmapPaint);
				
				// Only the last path is redrawn live; earlier strokes are already in the raster.
				if (mDrawingPaths!=null && mDrawingPaths.size()>0 && isDrawing) {
				    IPath currentPath = mDrawingPaths.get(mDrawingPaths.size()-1);
                    ArrayList<PointF> arc = currentPath.getPoints();
                    if(arc.size()>=2) {
                        path.reset();
                        Iterator<PointF> iit     = arc.iterator();
                        PointF p                = iit.next();
                        float mX                = p.x*mPageViewSize.x;
                        float mY                = p.y*mPageViewSize.y;
                        path.moveTo(mX, mY);
                        while(iit.hasNext())
                        {
                            PointF p1   = iit.next();
                            float x     = p1.x*mPageViewSize.x;
                            float y     = p1.y*mPageViewSize.y;
                            path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                            mX = x;
                            mY = y;
                        }
                        path.lineTo(mX, mY);
                        paint.setColor(currentPath.getColor());
                        paint.setAlpha(currentPath.getAlpha());
                        paint.setStrokeWidth(currentPath.getThickness());
                        canvas.drawPath(path, paint);
                    }
				}
				
				canvas.restore();
			}
            
            // Reporting opaque lets the framework skip drawing what lies beneath this view.
            @Override
            public boolean isOpaque() {
                return true;
            }
		};
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mDrawingView.setLayoutParams(lp);
		addView(mDrawingView);
	}
	
	/**
	 * With commit the current paths are saved to the marker editor first; in both cases they are
	 * reloaded from storage, so uncommitted strokes and deletions are dropped without commit.
	 */
	protected void savePaths(boolean commit)
	{
	    if(mDrawingPaths!=null) {
    		if (commit) {
    		    log.info("COMMIT drawed paths");
    		    
    			issueManager.getIssue().getMarkerEditor().savePathsForPage(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId(), mDrawingPaths);
    		}
    		
    		// Reloading also rebuilds the raster and the sequence-number map.
    		fetchPathsAndInvalidate();
	    }
	}
	
	/**
	 * SparseArray iterates by ascending key, so the rebuilt list is ordered by sequence number.
	 */
	private void movePathsFromFetchedPaths() {
	    mDrawingPaths.clear();
	    log.debug("fetched paths " + mFetchedPaths);
	    for(int i=0; i<mFetchedPaths.size(); i++) {
	        IPath p = mFetchedPaths.get(mFetchedPaths.keyAt(i));
	        mDrawingPaths.add(p);
	    }
	}
	
	/**
	 * Keeps the map in step with the list after a stroke; equal sequence numbers overwrite each
	 * other.
	 */
	private void movePathsFromDrawingPaths() {
	    mFetchedPaths.clear();
        log.debug("fetched paths " + mFetchedPaths);
        for(IPath p : mDrawingPaths) {
            mFetchedPaths.put(p.getSequenceNumber(), p);
        }
    }
	
	/**
	 * true clears the in-memory paths without saving; false reloads them from the marker editor.
	 * Either way the raster is rebuilt at the end.
	 */
	protected void fetchPaths(boolean clearPathsButNotCommit)
	{
	    log.debug("fetchPaths");
	    
		// The true branch clears mFetchedPaths, so a call with false must have created it first;
		// setupDrawingView does that.
		if (clearPathsButNotCommit) {
			mFetchedPaths.clear();
            mDrawingPaths = new ArrayList<IPath>();
		} else {
		    if(mFetchedPaths==null) {
		        mFetchedPaths = new SparseArray<IPath>();
		    } else {
		        mFetchedPaths.clear();
		    }
		    
		    // The editor may return null; then the map stays empty and startDraw creates a list on
		    // the first stroke.
		    mDrawingPaths = issueManager.getIssue().getMarkerEditor().getPathsForPageId(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId());
		    if(mDrawingPaths!=null) {
		        for(IPath p : mDrawingPaths) {
	                mFetchedPaths.put(p.getSequenceNumber(), p);
	            }
		    }
		}
		
		// Called on every fetch, so the raster always reflects the list just loaded.
		initDrawingBitmap();
	}
	
	/**
	 * The touch is compared with paths in the same page-pixel space that toCanvasPath produces;
	 * deleted strokes leave memory only, and savePaths(true) persists them.
	 */
	public void deletePaths(PointF touch)
	{
	    log.debug("deletePaths");
	    
	    deletePaths.clear();
	    
	    // A 40x40 box centred on the touch, 20 pixels each side.
	    touchBox = new RectF(touch.x - 20.0f, touch.y - 20.0f, touch.x + 20.0f, touch.y + 20.0f);
	    for(IPath path : mDrawingPaths)
	    {
            // The whole-path bounds are checked first so only paths near the touch have their
            // segments tested.
            Path canvasPath = toCanvasPath(path);
    	    
    	    RectF boundingBox = new RectF();
    	    canvasPath.computeBounds(boundingBox, true);
	        
	        // RectF.intersects leaves the boxes whole, so every path is tested against the full touch
	        // box, and a hit keeps the full box in the field.
	        if(RectF.intersects(touchBox, boundingBox)) {
	            Iterator<PointF> i = path.getPoints().iterator();
	            
	            PointF p1 = i.next();
	            while(i.hasNext()) {
	                PointF p2 = i.next();
	                
	                // Each consecutive point pair is tested as its own two-point path.
	                ArrayList<PointF> points = new ArrayList<PointF>();
	                points.add(p1);
	                points.add(p2);
	                
	                // The wrapper only carries the two points; its other fields stay zero so
	                // toCanvasPath can build the segment.
	                Path segment = toCanvasPath(new PathWrapper("", 0, 0L, 0L, 0.0f, 0, 0, points));
	                
	                RectF touchBox = new RectF(touch.x - 20.0f, touch.y - 20.0f, touch.x + 20.0f, touch.y + 20.0f);
	                
	                RectF segmentRect = new RectF();
	                segment.computeBounds(segmentRect, true);
	                
	                // A segment hits when its bounds meet or sit inside the box, or when either
	                // endpoint lies inside it.
	                if(RectF.intersects(touchBox, segmentRect) || touchBox.contains(segmentRect) 
	                    || touchBox.contains(p1.x*mPageViewSize.x, p1.y*mPageViewSize.y)
	                    || touchBox.contains(p2.x*mPageViewSize.x, p2.y*mPageViewSize.y))
	                {
	                    // The first hit marks the whole path and stops scanning it, so a path is
	                    // listed once.
	                    deletePaths.put(path.getSequenceNumber(), path);
	                    this.touchBox = touchBox;
	                    break;
	                }
	                
	                p1 = p2;
	            }
	        }
	    }
	    
	    boolean deleted = false;
	    
	    // Deletion works on the sequence-number map, which then becomes the new list through
	    // movePathsFromFetchedPaths.
	    for(int i=0; i<deletePaths.size(); i++) {
	        int key = deletePaths.keyAt(i);
	        mFetchedPaths.delete(key);
	        deleted = true;
	    }
	    
	    deletePaths.clear();
    
	    // Both branches rebuild the raster and redraw; only a hit changes the list first.
	    if(deleted) {
	        log.info("fetching paths");
	        
	        log.info("before fetch " + mDrawingPaths.size());
            
	        movePathsFromFetchedPaths();
	        
	        log.info("after fetch " + mDrawingPaths.size());
	        
	        initDrawingBitmap();
	        mDrawingView.invalidate();
	    } else {
	        initDrawingBitmap();
	        mDrawingView.invalidate();
	    }
	}
	
	/**
	 * Affects only strokes started after this call.
	 */
	public void prepareDraw(int color, int alpha, float thickness) {
		
		penColor = color;
		this.alpha = alpha;
		this.thickness = thickness;
	}
	
	/**
	 * Starts a new path and marks drawing active; x and y are view pixels in the same scale as
	 * mPageViewSize.
	 */
	public void startDraw(float x, float y)
	{
		isDrawing = true;
	
		if(mPdfPage!=null) {
		    // Stored relative to the page, e.g. x = 300 on a 1200 pixel wide page becomes 0.25.
		    float docRelX = x/mPageViewSize.x;
			float docRelY = y/mPageViewSize.y;
			
			if(mDrawingPaths==null) {
				mDrawingPaths 	= new ArrayList<IPath>();
			}
			
			ArrayList<PointF> arc = new ArrayList<PointF>();
			arc.add(new PointF(docRelX, docRelY));
			
			log.debug("Start drawing point ("+docRelX+", "+docRelY+") for page: " + mPdfPage.getNumPage());
			
            String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
			long issueId = issueManager.getIssue().getCatalogItem().getId();
			long pageId = mPdfPage.pageData.getId();
			
			// Sequence numbers start at 0 and each new path takes the last path's number plus 1,
			// which keeps keys in mFetchedPaths unique.
			if(mDrawingPaths.size()==0) {
				mDrawingPaths.add(new PathWrapper(appId, 0, issueId, pageId, thickness, penColor, alpha, arc));
			} else {
				mDrawingPaths.add(new PathWrapper(appId, mDrawingPaths.get(mDrawingPaths.size()-1).getSequenceNumber()+1, issueId, pageId, thickness, penColor, alpha, arc));
			}
		}
	}

	/**
	 * Appends a point to the last path; without a prior startDraw there is no path and the point
	 * is dropped.
	 */
	public void continueDraw(float x, float y)
	{
		if(mPdfPage!=null) {
		    float docRelX = x/mPageViewSize.x;
			float docRelY = y/mPageViewSize.y;
			
			if(mDrawingPaths!=null && mDrawingPaths.size() > 0 && mPdfPage != null) {
				log.debug("Continue drawing point ("+docRelX+", "+docRelY+") for page: " + mPdfPage.getNumPage());
				
				// paths
				IPath arc = mDrawingPaths.get(mDrawingPaths.size()-1);
				arc.addPoint(new PointF(docRelX, docRelY));

				// Only the drawing view is invalidated, since only the live stroke changed.
				mDrawingView.invalidate();
			}
		}
	}

	/**
	 * Bakes the finished stroke into the raster and syncs the map so deletePaths sees the new
	 * stroke.
	 */
	public void stopDraw()
	{
		if(mPdfPage!=null) {
			log.debug("stopDraw for page: " + mPdfPage.getNumPage());
			if(mDrawingPaths!=null && mDrawingPaths.size()>0) {
			    appendPathToDrawingBitmap(mDrawingPaths.get(mDrawingPaths.size()-1));
			}
	        movePathsFromDrawingPaths();
	        mDrawingView.invalidate();
	        isDrawing = false;
		}
	}
	
	/**
	 * Drops the in-memory paths; the raster keeps its pixels until it is rebuilt.
	 */
	public void cancelDraw()
	{
      	// TODO - avoid allocation? avoid put to null?
      	mDrawingPaths = null;

		mDrawingView.invalidate();
	}
	
	/**
	 * Reloads stored paths and redraws both this view and the drawing layer.
	 */
	public void fetchPathsAndInvalidate()
	{
		fetchPaths(false);
		
		invalidate();
		mDrawingView.invalidate();
	}
	
	/**
	 * Clears unsaved paths without touching storage; the next fetchPaths(false) restores the
	 * stored ones.
	 */
	public void cancelPathsAndInvalidate()
	{
		fetchPaths(true);

		invalidate();
		mDrawingView.invalidate();
	}
		
	/**
	 * Fetch all areas for the associated page, build buttons based on
	 * this data and add them to the extra layer view.
	 * 
	 */
	private void fetchAndDrawAreas()
	{
		mAreas = issueManager.getIssue().getAreasForPageId(mPdfPage.pageData.getIssueId(), mPdfPage.pageData.getId());
		
		log.debug("There are " + mAreas.size() + " areas for page " + mPdfPage.numPage);
		
		IIssue issue = issueManager.getIssue();
		
		// Buttons use bundle-provided icons when the issue's extras directory holds an
		// icons/content_types folder; otherwise the default icons.
		ExtraButton.ExtraButtonType extraButtonType = ExtraButton.ExtraButtonType.DEFAULT;
        File extraIconsDirPath = VPApplication.getInstance().getFileManager().getIssueExtrasDir(mPdfPage.pageData.getIssueId());
        if(new File(extraIconsDirPath, "icons/content_types").exists()) {
        	extraButtonType = ExtraButton.ExtraButtonType.BUNDLE_PROVIDED;
        }
		
		for(IArea area : mAreas)
		{
			String extraType = area.getExtraType();
			String extraViewMode = area.getViewMode();

			log.debug("EXTRA | AREA COORDS: " + area.getX() + " " + area.getY() + " | AREA TYPE: " + extraType +" | VIEW MODE: " + extraViewMode);
				
			// Areas without an extra type, and rich text areas, get no view; rich text is opened
			// from onSingleTapUp.
			if (extraType != null && !extraType.equals("") && !extraType.equals("richText"))
			{
				
				IExtra extra = issue.getExtraForPageIdAndAreaId(mPdfPage.pageData.getIssueId(), area.getPageId(), area.getAreaId());
				ExtraDefinition extraDef = issueManager.parseExtra(extra);
				
				// if extra not group child draw extra layer
				if(extra.getGroupId()==null || extra.getGroupId()==0)
				{
					// Extras with a non-zero group id belong to a group and are skipped here; only
					// ungrouped ones get a view.
					log.debug("EXTRA TYPE: " + extraType + ", GROUP ID: " + extra.getGroupId());
				}
				else
				{
					// otherwise skip it
					continue;
				}
				// "inplace" extras are embedded views sized to their area; "icon" and "thumbnail"
				// become buttons; background audio is only recorded.
				if (extraViewMode.equals("inplace"))
				{
					
					if (extraType.equals("gallery"))
					{
						// A gallery with no items is skipped entirely.
						if(extraDef.getItems()==null || extraDef.getItems().size()<=0)
							continue;
						VPPhotoGalleryView g = new VPPhotoGalleryView(mContext, area);
						g.setBackgroundColor(BACKGROUND_COLOR);
						LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						g.setLayoutParams(lp);
						mGalleryInPlaceList.add(g);
						addView(g);
					}
					else
					if (extraType.equals("photo360"))
					{
						mPhoto360WebView = new VPPhoto360View(mContext, area);
						mPhoto360Area = area;
						
						// The 360 and html extras use the first item of their definition, so they
						// need at least one item.
						ExtraData extraData = (ExtraData) extraDef.getItems().get(0);
						
						addView(mPhoto360WebView);
						
						String filePath = fileManager.getIssueExtrasFile(mPdfPage.pageData.getIssueId(), extraData.getFileName()).getAbsolutePath();
						mPhoto360WebView.loadImageURI(filePath);
					}
					else
					if (extraType.equals("html"))
					{
						mWebView = new VPWebViewInPlace(mContext);
						mWebViewArea = area;
						
						ExtraData extraData = (ExtraData) extraDef.getItems().get(0);
						
						addView(mWebView);
						
						// Embedded html is loaded from the index file inside the extracted extras
						// folder; otherwise the item's base URI is loaded.
						if(extra.isEmbedded())
						{
							String filePath = fileManager.getIssueExtrasFile(mPdfPage.pageData.getIssueId(), extraData.getFileName()).getAbsolutePath();
							mWebView.loadUrl("file://" + filePath + "/" + extraData.getIndexFile());
							log.debug("Load HTML from file: "+ filePath);
						}
						else
						{
							mWebView.loadUrl(extraData.getBaseUri());
							log.debug("Load URL: " + extraData.getBaseUri());
						}
					}
					else if (extraType.equals("video"))
					{
						if(extraDef.getItems().size() != 0 )
						{
							ExtraData extraData = (ExtraData) extraDef.getItems().get(0);
							
							// Create the video view
							mVideoView = new VPVideoView(mContext, area, extra);
							
							if(extra.isEmbedded())
							{
								String filePath = fileManager.getIssueExtrasFile(mPdfPage.pageData.getIssueId(), extraData.getFileName()).getAbsolutePath();
								log.debug("Load Video from file: " + filePath);
								
								
								// The thumbnail file name is built from the page id and area id,
								// e.g. page 12 and area 3 give thumbnail_12_3.jpg.
								File thumbnailFile = fileManager.getIssueExtrasFile(mPdfPage.pageData.getIssueId(), "thumbnail_" + mPdfPage.pageData.getId() + "_" + area.getAreaId() + ".jpg");
								log.debug("thumbnail path: " + thumbnailFile.getAbsolutePath());
								Drawable drawable = Drawable.createFromPath(thumbnailFile.getAbsolutePath());
								
								mVideoView.setThumbnail(drawable);
								
								mVideoView.setPathVideoResource(filePath);
							}
							else
							{
								Uri videoURI = Uri.parse(extraData.getBaseUri() + extraData.getFileName());
								log.debug("Load Video from URI: " + videoURI.toString());
								
								mVideoView.setURIVideoResource(videoURI);
							}
							
							addView(mVideoView);
						}
					}
					else {
						// show it as an icon
						log.warn("Unhandled extra inplace: show as extra icon");
				        // In-place extras of any other type fall back to a default icon button.
				        ExtraButton extraButton = new ExtraButton(mContext, area, extra, mPdfPage.pageData.getIssueId(), ExtraButton.ExtraButtonType.DEFAULT, false);
				        mExtraButtonList.add(extraButton);
				        addView(extraButton);
					}
					
				}
				else
				if (extraViewMode.equals("icon") || extraViewMode.equals("thumbnail"))
				{
					// Restricted extras are shown, as restricted buttons, only with the test
					// catalog active or a restricted user; for anyone else they are left out.
					if(extra.isRestricted())
					{
						boolean isTestCatalog = VPApplication.getInstance().getWebservice().isTestCatalogActive();
						boolean isUserRestricted = VPApplication.getInstance().getUserManager().isRestrictedUser();

						if(isTestCatalog || isUserRestricted)
						{
					        ExtraButton extraButton = new ExtraButton(mContext, area, extra, mPdfPage.pageData.getIssueId(), ExtraButton.ExtraButtonType.RESTRICTED, true);
					        mExtraButtonList.add(extraButton);
					        addView(extraButton);
						}
						else
						{
							//the extra resource (e.g. video) of this page is not available (e.g. region restriction).
							//this resource will be not added
						}
					}
					else
					{
				        ExtraButton extraButton = new ExtraButton(mContext, area, extra, mPdfPage.pageData.getIssueId(), extraButtonType, false);
				        mExtraButtonList.add(extraButton);
				        addView(extraButton);
					}
				}
				else
				if (extraType.equals("audio") && extraViewMode.equals("background"))
				{
					// Background audio adds no view; the path and extra are kept for
					// getBackgroundAudioResourcePath and getExtraAudioBackground.
					log.debug("Found a background audio!");
				
					ReaderActivity readerActivity = (ReaderActivity)mContext;
				
					if (readerActivity instanceof ReaderActivity)
					{
						ExtraData data = extraDef.getFirstItem();
						
						// Server content is addressed by base URI plus file name; local content by
						// its file in the issue's extras folder.
						if (data.isServerContent())
						{
							mBackgroundAudioResourcePath = data.getBaseUri() + data.getFileName();
						}
						else
						{
							mBackgroundAudioResourcePath = fileManager.getIssueExtrasFile(mPdfPage.pageData.getIssueId(), data.getFileName()).getAbsolutePath();
						}
						
						mExtraAudioBackground = extra;
					}
				}
				else
				{
					// Any other view mode gives no view and is only logged.
					log.error("ERROR! Can't add extra! Unknow extra view mode! "+ extraType + ", " + extraViewMode);
				}
			}
		}
	}
		
	/**
	 * Adds the areas overlay once; a second call while it is shown does nothing.
	 */
	public void showAreasLayer()
	{
		log.debug("showAreasLayer");
		
		if (mAreasLayerView==null)
		{
			log.debug("add mAreasLayerView");
			
			mAreasLayerView = new View(mContext)
			{
				Paint myPaint = new Paint();
				
				Rect r;
				
				{
					myPaint.setColor(getResources().getColor(R.color.color_mark_areas));
					// An alpha of 65 out of 255 keeps the highlight translucent over the page.
					myPaint.setAlpha(65);
					r = new Rect();
				}
				
				@Override
				protected void onDraw(Canvas canvas)
				{
					for(IArea area:mAreas)
					{
						String extraType 	= area.getExtraType();
						String extraViewMode = area.getViewMode();
				
						// Marks clear link areas, which have no visible button; with
						// mForceAreasDrawing every area is marked.
						if (extraType!=null && extraViewMode!=null && extraViewMode.equals("clear") && extraType.equals("link")
							|| mForceAreasDrawing)
						{
							// Raw values are fractions of the page, scaled to pixels and zoom. On
							// an 800 px wide page at scale 1.5, rawX 0.25 gives left = 300.
							int left 	= (int)(area.getRawX()*mPageViewSize.x*mScaleFactor);
							int top 	= (int)(area.getRawY()*mPageViewSize.y*mScaleFactor);
							int right 	= left + (int)(area.getRawWidth()*mPageViewSize.x*mScaleFactor);
							int bottom 	= top + (int)(area.getRawHeight()*mPageViewSize.y*mScaleFactor);
							
							r.set(left, top, right, bottom);
							canvas.drawRect(r, myPaint);
						}
					}
				}
			};
			
			addView(mAreasLayerView);
		}
	}
	
	/**
	 * The field is reset to null so showAreasLayer builds a new layer next time.
	 */
	public void hideAreasLayer()
	{
		log.debug("hideAreasLayer");
		
		if (mAreasLayerView!=null)
		{
			removeView(mAreasLayerView);
		}
		
		mAreasLayerView = null;
	}
	
	public void toggleAreasLayer()
	{
		if (mAreasLayerView!=null)
		{
			hideAreasLayer();
		}
		else
		{
			showAreasLayer();
		}
	}
	
	public String getBackgroundAudioResourcePath()
	{
		return mBackgroundAudioResourcePath;
	}
	
	public IExtra getExtraAudioBackground()
	{
		return mExtraAudioBackground;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
	
	/**
	 * Sizes this view from the measure specs, then measures extras against the resulting size and
	 * the reader zoom.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int x, y;
		
		// With no limit the page image size is used; AT_MOST and EXACTLY both fall through to the
		// spec size.
		switch(MeasureSpec.getMode(widthMeasureSpec))
		{
			case MeasureSpec.UNSPECIFIED:
            x = mPageViewSize.x;
			break;
			
			case MeasureSpec.AT_MOST:
			
			default:
			x = MeasureSpec.getSize(widthMeasureSpec);
		}
		
		switch(MeasureSpec.getMode(heightMeasureSpec))
		{
			case MeasureSpec.UNSPECIFIED:
            y = mPageViewSize.y;
			break;
			
			case MeasureSpec.AT_MOST:
			
			default:
			y = MeasureSpec.getSize(heightMeasureSpec);
		}
		
		// The parent must be a ReaderView; its reader's scale factor sets the button size.
		float scale = ((ReaderView)getParent()).reader.getScaleFactor();
		
		for(ExtraButton extraButton : mExtraButtonList)
		{
            // First pass with no limits gives the button's natural size, and the second forces it
            // to that size times the zoom.
            extraButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// OR-ing EXACTLY with a pixel size builds an exact measure spec, e.g. a 48 px button
			// at scale 2 is forced to 96 px.
			extraButton.measure(MeasureSpec.EXACTLY | (int)(extraButton.getMeasuredWidth()*scale), MeasureSpec.EXACTLY | (int)(extraButton.getMeasuredHeight()*scale));
		}
		
		for(VPPhotoGalleryView photoGallery : mGalleryInPlaceList)
		{
            photoGallery.setScaleFactor(scale);
            
            // In-place views take their area's fraction of the page size, e.g. rawWidth 0.25 on a
            // 1200 px wide page gives 300 px.
            float extraAreaWidth = photoGallery.mArea.getRawWidth()*x;
            float extraAreaHeight = photoGallery.mArea.getRawHeight()*y;
			
			photoGallery.measure(MeasureSpec.EXACTLY | (int)extraAreaWidth, MeasureSpec.EXACTLY | (int)extraAreaHeight);
		}
		
		if (mPhoto360WebView!=null)
		{
			float extraAreaWidth = mPhoto360WebView.mArea.getRawWidth()*x;
			float extraAreaHeight = mPhoto360WebView.mArea.getRawHeight()*y;
			
			mPhoto360WebView.measure(MeasureSpec.EXACTLY | (int)extraAreaWidth, MeasureSpec.EXACTLY | (int)extraAreaHeight);
		}
		
		if (mVideoView!=null)
		{
			float videoViewWidth = mVideoView.mArea.getRawWidth()*x;
			float videoViewHeight = mVideoView.mArea.getRawHeight()*y;
			
			mVideoView.measure(MeasureSpec.EXACTLY | (int)videoViewWidth, MeasureSpec.EXACTLY | (int)videoViewHeight);
		}
		
		if(mWebView!=null)
		{
			float extraAreaWidth = mWebViewArea.getRawWidth()*x;
			float extraAreaHeight = mWebViewArea.getRawHeight()*y;
			
			mWebView.measure(MeasureSpec.EXACTLY | (int)extraAreaWidth, MeasureSpec.EXACTLY | (int)extraAreaHeight);
		}
		
		setMeasuredDimension(x, y);
	}
    
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		/* Get the sizes of the container views. */
		int w = right - left;
		int h = bottom - top;
		
		// Lets RelativeLayout place the children it manages before the manual placement below
		// overrides the page, patch, extras and notes.
		super.onLayout(changed, left, top, right, bottom);
		
		/* Fill the container with the page image. */
        if(mPageView!=null)
            mPageView.layout(0, 0, w, h);
        else
            log.warn("mPageView is null!");
		
		/* Check for changes in the patch size and settings (otherwise reset) */
	    if (mPatchViewSize!=null)
	    {
	    	// A changed page size makes the patch stale, so it is dropped and addHq must render a
	    	// new one.
	    	if (mPatchViewSize.x!=w || mPatchViewSize.y!=h)
	    	{
	    		mPatchViewSize = null;
	    		mPatchArea = null;
	    		
	    		if (mPatchView!=null)
	    		{
	    			mPatchView.setImageBitmap(null);
	    		}
	    	}
	    	else
	    	{
	    		if (mPatchView!=null)
	    		{
	    			mPatchView.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
	    		}
	    	}
	    }
	    
		// The measured size, not the layout bounds, is the base for placing extras and notes.
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();

		log.debug("measuredWidth: " + measuredWidth + " measuredHeight: " + measuredHeight);
		
		/* Layout all of the extra buttons. */
		for(ExtraButton extraButton:mExtraButtonList)
		{
			layoutExtraButton(extraButton, measuredWidth, measuredHeight);
		}
		
		/* Layout all of the gallery views. */
		for(VPPhotoGalleryView extraInPlace:mGalleryInPlaceList)
		{
			layoutGalleryInPlace(extraInPlace, measuredWidth, measuredHeight);
		}
		
		// mScaleFactor is refreshed here, so the drawing view, areas layer and text notes use the
		// zoom of the latest layout.
		mScaleFactor = ((ReaderView)getParent()).reader.getScaleFactor();

		/* Layout the 360 view. */
		if (mPhoto360WebView!=null)
		{
			// Full-area views fill their area exactly: left and top from the raw position, right
			// and bottom adding the raw size.
			float l = mPhoto360Area.getRawX()*measuredWidth;
			float t = mPhoto360Area.getRawY()*measuredHeight;
			float r = l + mPhoto360Area.getRawWidth()*measuredWidth;
			float b = t + mPhoto360Area.getRawHeight()*measuredHeight;
			
			mPhoto360WebView.layout((int)l, (int)t, (int)r, (int)b);
		}
		
		/* Layout the webview. */
		if (mWebView!=null)
		{
			float l = mWebViewArea.getRawX()*measuredWidth;
			float t = mWebViewArea.getRawY()*measuredHeight;
			float r = l + mWebViewArea.getRawWidth()*measuredWidth;
			float b = t + mWebViewArea.getRawHeight()*measuredHeight;
			
			mWebView.layout((int)l, (int)t, (int)r, (int)b);
		}
		
		if(mVideoView!=null)
		{
			// Layout the videoView. 
			float l = mVideoView.mArea.getRawX()*measuredWidth;
			float t = mVideoView.mArea.getRawY()*measuredHeight;
			float r = l + mVideoView.mArea.getRawWidth()*measuredWidth;
			float b = t + mVideoView.mArea.getRawHeight()*measuredHeight;
			
			mVideoView.layout((int)l, (int)t, (int)r, (int)b);
		}

		// Punctual notes are measured by the super.onMeasure() call
		for(PunctualNoteView punctualNoteView : mNoteViewList) {
			float punctualNoteMeasuredWidth = punctualNoteView.getMeasuredWidth();
			float punctualNoteMeasuredHeight = punctualNoteView.getMeasuredHeight();
			log.info("punctualNote: measuredWidth: %s, measuredHeight: %s", punctualNoteMeasuredWidth, punctualNoteMeasuredHeight);
			
			// Punctual notes are centred on their relative position, e.g. x = 0.5 on a 1000 px
			// page with a 40 px note gives left 480 and right 520.
			float l = punctualNoteView.getPositionInPage().x * measuredWidth - punctualNoteMeasuredWidth / 2f;
			float t = punctualNoteView.getPositionInPage().y * measuredHeight - punctualNoteMeasuredHeight / 2f;
			float r = l + punctualNoteView.getMeasuredWidth();
			float b = t + punctualNoteView.getMeasuredHeight();
			
			log.debug("layout punctual: " + l + ", " + t + ", " + r + ", " + b);
			punctualNoteView.layout((int) l, (int) t, (int) r, (int) b);
		}

		// Text overlay notes get this margin on every side around their stored box, which leaves
		// room for resize handles.
		int margin = getResources().getDimensionPixelSize(R.dimen.textoverlay_margin);
		for(TextOverlayNoteView textOverlayNoteView : mTextOverlayNoteViewList) {
			// With x 0.1, width fraction 0.2, page width 1000 and margin 8: l = 100 - 8 = 92, r =
			// 200 + 92 + 16 = 308, so the view is 216 px wide, the 200 px box plus 8 on each side.
			int l = Math.round(textOverlayNoteView.getPositionInPage().x * measuredWidth) - margin;
			int t = Math.round(textOverlayNoteView.getPositionInPage().y * measuredHeight) - margin;
			int r = Math.round(textOverlayNoteView.getNoteWidth() * measuredWidth) + l + margin * 2;
			int b = Math.round(textOverlayNoteView.getNoteHeight() * measuredHeight) + t + margin * 2;
			
			int widthMeasureSpec = MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY);
			int heightMeasureSpec = MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY);
			
			textOverlayNoteView.getLayoutParams().width = r - l;
			textOverlayNoteView.getLayoutParams().height = b - t;
			textOverlayNoteView.setScaleFactor(mScaleFactor);
			textOverlayNoteView.measure(widthMeasureSpec, heightMeasureSpec);
			
			log.debug("layout textoverlay (" + textOverlayNoteView.getText() + "): " + l + ", " + t + ", " + r + ", " + b + ", measure: w: " + (r-l) + " h: " + (b-t) + " scale: " + mScaleFactor);
			textOverlayNoteView.layout(l, t, r, b);
		}
	}
	
	private void layoutExtraButton(ExtraButton extraButton, int pageWidth, int pageHeight)
	{
		float extraAreaWidth = extraButton.mArea.getRawWidth()*pageWidth;
		float extraAreaHeight = extraButton.mArea.getRawHeight()*pageHeight;

		int extraButtonMeasuredWidth = extraButton.getMeasuredWidth();
		int extraButtonMeasuredHeight = extraButton.getMeasuredHeight();

		// Buttons are centred in their area. With rawX 0.1 on a 1000 px page, area width 200 and
		// button width 50: l = 100 + (100 - 25) = 175, r = 225.
		float l = extraButton.mArea.getRawX()*pageWidth + (extraAreaWidth/2 - extraButtonMeasuredWidth/2);
		float t = extraButton.mArea.getRawY()*pageHeight + (extraAreaHeight/2 - extraButtonMeasuredHeight/2);
		float r = l + extraButtonMeasuredWidth;
		float b = t + extraButtonMeasuredHeight;
		
		extraButton.layout((int)l, (int)t, (int)r, (int)b);
	}
	
	/**
	 * Galleries are anchored at their area's top-left corner and keep the size measured in
	 * onMeasure.
	 */
	private void layoutGalleryInPlace(VPPhotoGalleryView extraInPlace, int pageWidth, int pageHeight)
	{
		int extraButtonMeasuredWidth = extraInPlace.getMeasuredWidth();
		int extraButtonMeasuredHeight = extraInPlace.getMeasuredHeight();

		float l = extraInPlace.mArea.getRawX()*pageWidth;
		float t = extraInPlace.mArea.getRawY()*pageHeight; 
		float r = l + extraButtonMeasuredWidth;
		float b = t + extraButtonMeasuredHeight;
		
		extraInPlace.layout((int)l, (int)t, (int)r, (int)b); 
	}
	
	/**
	 * Cancels any pending tile render and drops the patch view reference, so the next addHq
	 * creates and stacks a new one.
	 */
	public void removeHq()
	{
		if (mDrawPatchTask!=null)
		{
			mDrawPatchTask.cancel(true);
			mDrawPatchTask = null;
		}
		
		mPatchViewSize = null;
		mPatchArea = null;
		
		if (mPatchView!=null)
		{
			mPatchView.setImageBitmap(null);
		}
		
		mPatchView = null;
	}
	
	/**
	 * Renders a sharp tile for only the visible part of a zoomed page and lays it over the
	 * lower-resolution bitmap.
	 */
	public void addHq()
	{
		// Requires the page PDF on disk; otherwise there is nothing to render a tile from.
		if (mPdfPage!=null && mPdfPage.file.exists())
		{
			Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
			Rect visibleArea = new Rect();
			// Gives the visible part of this view in its own coordinates; when nothing is visible
			// no patch is made.
			boolean visibile = getLocalVisibleRect(visibleArea);
			
			log.debug("Is Visibile: " + visibile);
			
			if(visibile)
			{
				log.debug("Visible area: " + visibleArea.toShortString());
				log.debug("Visible area size: " + visibleArea.width() + " " + visibleArea.height());
				
				log.debug("viewArea " + viewArea.toShortString());
				
				// A patch is needed only when the laid-out size differs from the rendered bitmap
				// size, that is, when the page is zoomed.
				if (viewArea.width()!=mPageViewSize.x || viewArea.height()!=mPageViewSize.y)
				{
					// Stretched image considered as base coordinate system
					Point patchViewSize = new Point(viewArea.width(), viewArea.height());
					// The patch covers the visible rect, e.g. visible (600,800)-(1680,2720) on a
					// 2400x3200 page view gives a 1080x1920 tile at offset 600,800.
					Rect patchArea = new Rect(0, 0, visibleArea.width(), visibleArea.height());
					patchArea.offset(visibleArea.left, visibleArea.top);
					
					log.debug("Patch view Size: " + patchViewSize.toString());
					log.debug("Patch area: " + patchArea.toShortString());	
					
					// An unchanged area and size mean the current patch is still valid and no
					// render is started.
					if (!patchArea.equals(mPatchArea) || !patchViewSize.equals(mPatchViewSize))
					{
						if (mDrawPatchTask!=null)
						{
							mDrawPatchTask.cancel(true);
							mDrawPatchTask = null;
						}
						
						// addView puts the patch on top, so every overlay layer is brought back in
						// front of it in the same order as first stacked.
						if (mPatchView==null)
						{
							mPatchView = new OpaqueImageView(mContext);
							mPatchView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							
							addView(mPatchView);
							if (mDrawingView!=null)
							{
								mDrawingView.bringToFront();
							}
							if (mAreasLayerView!=null)
							{
								mAreasLayerView.bringToFront();
							}
							for(ImageButton extraButton : mExtraButtonList)
							{
								extraButton.bringToFront();
							}
							for(View extraInPlace : mGalleryInPlaceList)
							{
								extraInPlace.bringToFront();
							}
							if (mPhoto360WebView!=null)
							{
								mPhoto360WebView.bringToFront();
							}
							if (mWebView!=null)
							{
								mWebView.bringToFront();
							}
							if(mVideoView!=null) {
								mVideoView.bringToFront();
							}
							
							if(mNoteViewList!=null && mNoteViewList.size()>0) {
								for(PunctualNoteView v : mNoteViewList) {
									v.bringToFront();
								}
							}
                            
                            if(mTextOverlayNoteViewList!=null && mTextOverlayNoteViewList.size()>0) {
                                for(TextOverlayNoteView v : mTextOverlayNoteViewList) {
                                    v.bringToFront();
                                }
                            }
						}
						
						// Patch bitmap
						Bitmap bm = Bitmap.createBitmap(patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888);
						
						log.debug("Create bitmap for patch with size: " + patchArea.width() + " " + patchArea.height());
						
						// Renders the tile on a background thread, then shows it on the UI thread.
						mDrawPatchTask = new SafeAsyncTask<Patch,Void,Patch>()
						{
							@Override
							protected Patch doInBackground(Patch... v)
							{
								// The page is rendered at the full patch view size, and only the
								// patch area is written into the bitmap.
								RenderCore.getInstance().renderPageTile(mPdfPage.file.getAbsolutePath(), v[0].bitmap,
		            	 												v[0].patchViewSize.x, v[0].patchViewSize.y, 
		            	 												v[0].patchArea.left, v[0].patchArea.top, 
		            	 												v[0].patchArea.width(), v[0].patchArea.height());
								return v[0];
							}
			
							@Override
							protected void onPostExecute(Patch v)
							{
								// The patch size and area are stored only when the render
								// completes, so onLayout and later addHq calls compare against
								// what is shown.
								mPatchViewSize = v.patchViewSize;
								mPatchArea = v.patchArea;
		            	 
								if (mPatchView!=null && v!=null)
								{
									mPatchView.setImageBitmap(v.bitmap);
		            	 
									log.debug("Layout Patch: " + mPatchArea.toShortString());
		            		 
									mPatchView.layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
									invalidate();
								}
							}	
						};
					
						mDrawPatchTask.safeExecute(new Patch(bm, patchViewSize, patchArea));
					}
				}
			}
		}
	}

	/**
	 * Blocks taps for two seconds after an action starts another screen, so a second tap cannot
	 * launch it twice.
	 */
	private void performOpInProgress() {
		opInProgress = true;
		
		this.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				opInProgress = false;
			}
		}, 2000);
	}

	/**
	 * Single-finger gestures go to the detector; after releaseResources the detector is null and
	 * events are consumed without effect.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// manage non multi touch events
		
		if(mGestureDetector!=null)
			return mGestureDetector.onTouchEvent(event);
		else
			return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		log.debug("onSingleTapConfirmed at " + e.getX() + ", " + e.getY());
		
		return false;
	}
	

	/**
	 * Hit-tests the tap against the page's areas and opens the first extra it lands on; it returns
	 * false in every case.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		log.debug("onSingleTapUp at " + e.getX() + ", " + e.getY());
		
		Reader reader = ((ReaderView)getParent()).reader;
		
		// In drawing mode taps are left to the drawing code and never open extras.
		if (reader.getMode()==Reader.Mode.DRAWING)
			return false;
		
		// ignore taps while a previously started operation is still in progress
		if(opInProgress) {
			return false;
		}
		
		// mAreas starts as an empty list and is set by fetchAndDrawAreas.
		if(mAreas == null)
		{
			log.warn("there are no area in this page!");
			return false;
		}
		
		log.debug("there are %d areas: ", mAreas.size());
		if(mPdfPage!=null)
		{
			// The tap is mapped from view pixels to the page data's coordinate space, e.g. page
			// data width 1200 on a 600 px wide view maps x = 150 to 300.
			float realX = (e.getX()*(mPdfPage.pageData.getWidth()/getWidth()));
			float realY = (e.getY()*(mPdfPage.pageData.getHeight()/getHeight()));
			for(IArea area : mAreas)
			{
				// Rect.contains includes the left and top edges and excludes the right and bottom
				// ones.
				Rect areaRect = new Rect((int)area.getX(), (int)area.getY(), (int)(area.getX() + area.getWidth()), (int)(area.getY() + area.getHeight()));
				log.debug("AREA (%d) RECT: %s | TAP POINT: %f, %f", area.getAreaId(), areaRect.toShortString(), realX, realY);
				if(areaRect.contains((int)realX, (int)realY))
				{
					String areaType = area.getType();
					
					//right on hit!
					log.debug("HIT " + areaType + " AREA: " + area.getAreaId());
					
					// Only "extra" areas trigger actions; a hit on a zoom area or any other type
					// ends the search without action.
					if(areaType.equals("extra"))
					{
						long issueId = mPdfPage.pageData.getIssueId();
						
						IExtra extra = issueManager.getIssue().getExtraForPageIdAndAreaId(issueId, area.getPageId(), area.getAreaId());
						
						String extraType = extra.getExtraType();
						
						log.debug("EXTRA TYPE: " + extraType + ",  VIEW MODE: " + extra.getViewMode());
						
						// Rich text opens the article reader for this page; the hit extra's own
						// data chooses the article and fragment.
						if(extraType.equals("richText")) {
							log.debug("... rich text");
							
							// Articles whose file is empty are dropped; with none left, the tap
							// does nothing.
							List<IArticle> articles = issueManager.getIssue().getArticlesForPagePosition(issueId, mPdfPage.pageData.getPosition());
							
							// keep only articles whose file is not empty
							List<IArticle> goodArticles = new ArrayList<IArticle>();
							for(IArticle a : articles) {
								if(fileManager.getIssueArticleFile(a.getIssueId(), a.getId()).length()>0) {
									goodArticles.add(a);
								}
							}
							
							if(goodArticles.size()>0) {
								Intent i = new Intent(getContext(), VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());
								i.putExtra("RICHTEXT_ISSUE_ID", mPdfPage.pageData.getIssueId());
								i.putExtra("RICHTEXT_ARTICLE_ID", goodArticles.get(0).getId());
								
								// Without a parsed definition the activity is not started; with
								// one, its first item must exist.
								ExtraDefinition extraDef = issueManager.parseExtra(extra);
								
								if(extraDef != null) {
									ExtraData data = (ExtraData) extraDef.getItems().get(0); 
									
									if(goodArticles.size()>0) {
										// This replaces the first article's id with the one named
										// by the extra's file name, which must parse as a long.
										i.putExtra("RICHTEXT_ARTICLE_ID", Long.parseLong(data.getFileName()));
										i.putExtra("RICHTEXT_ARTICLE_FRAGMENT_ID", data.getFragment());
										
										log.debug("FRAGMENT: " + data.getFragment());
									}
									
									getContext().startActivity(i);
									
									// The two-second block stops repeated taps from starting the
									// activity again.
									performOpInProgress();
									
									return false;
								}
							}
							
							
							return false;
						}
						
						// Clear extras have no button, so the tap itself dispatches by type; the
						// interactive ones also receive this view and the tap position.
						if(extra.getViewMode().equals("clear"))
						{
							log.debug("Extra clear of type: " + extraType);
							if (extraType.equals("link"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraLink(mContext, extra);
								
								return false;
							}
							if (extraType.equals("gallery"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraGallery(mContext, extra);
								
								return false;
							}
							if (extraType.equals("audio"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraAudio(mContext, extra);
								
								return false;
							}
							if (extraType.equals("video"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraVideo(mContext, extra);
								
								return false;
							}
							if (extraType.equals("html"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraHtml(mContext, extra);
								
								return false;
							}
							if (extraType.equals("pageLink"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraPageLink(mContext, extra);
								
								return false;
							}
							if (extraType.equals("fileAttachment"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraAttachment(mContext, extra);
								
								return false;
							}
							if (extraType.equals("digitest"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraInteractiveTest(mContext, this, extra, e.getRawX(), e.getRawY());
								
								return false;
							}
							if (extraType.equals("indepthPopup"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraIndepth(mContext, this, extra, e.getX(), e.getY());
								
								return false;
							}
							if (extraType.equals("group"))
							{
								VPApplication.getInstance().getExtraActionController().openExtraGroup(mContext, this, extra, e.getRawX(), e.getRawY());
								
								return false;
							}
						}
						
						// The first area hit ends the search, so overlapping areas behind it are
						// not tested.
						break;
					}
					else
					if(areaType.equals("zoom"))
					{
						log.debug("... zoom area");
						break;
					}
					else
					{
						break;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		log.debug("onLongPress at " + e.getX() + ", " + e.getY());
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	/**
	 * Returning true on down makes the detector keep receiving the rest of the gesture, which
	 * single tap and double tap need.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	/**
	 * Double taps are consumed without action here.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		log.debug("onDoubleTap at " + e.getX() + ", " + e.getY());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		return true;
	}

	/**
	 * Set by deletePaths to the 40x40 box around the latest touch.
	 */
	private RectF touchBox;
    /**
     * Grid background shown on the drawing layer; it sits behind the raster, which this view draws
     * on top.
     */
    public void showGridPattern() {
        if (mDrawingView != null) {
            mDrawingView.setBackgroundResource(R.drawable.viewer_grid_pattern_repeat_xy);
        }
    }
    
    /**
     * The grid stays while any punctual note is prepared for drag.
     */
    public void hideGridPattern() {
        if (!isAnyPunctualNoteReadyForDrag()) {
            if (mDrawingView != null) {
                mDrawingView.setBackgroundResource(R.drawable.transparent_bg_resource);
            }
        }
    }
    
    /**
     * Reporting opaque lets the framework skip drawing what lies beneath this page.
     */
    @Override
	public boolean isOpaque() { return true; }
    
    private boolean isAnyPunctualNoteReadyForDrag() {
        int count = mNoteViewList.size();
        if (count>0) {
            for(int i = 0; i < count; i++) {
                PunctualNoteView child = mNoteViewList.get(i);
                if(child.isPreparedForDrag()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Turns the resized note bounds into page fractions, saves the note, and gives the view the
     * new pixel size.
     */
    @Override
    public void onTextOverlayNoteViewSizeChanged(TextOverlayNoteView noteView, int left, int top, int right, int bottom) {
    	log.debug("new view bounds: " + left + ", " + top + ", " + right + ", " + bottom);
    	
    	// Fractions are taken against this view's current size, e.g. left 100 on a 1000 px wide
    	// view is stored as x 0.1.
    	float relativeX = (float)left / getWidth();
    	float relativeY = (float)top / getHeight();
    	float relativeWidth = (float)(right-left) / getWidth();
    	float relativeHeight = (float)(bottom-top) / getHeight();
    	
    	log.debug("new view relative x, y: " + relativeX + ", " + relativeY);
    	log.debug("new view relative w, h: " + relativeWidth + ", " + relativeHeight);
    	
    	// Only width and height are updated in the note's JSON data; the position goes into the
    	// note's x and y.
    	TextOverlayData data = TextOverlayData.parseData(noteView.getNoteData().getData());
    	data.width= relativeWidth;
		data.height = relativeHeight;
		
    	noteView.getNoteData().setData(data.toJsonString());
    	noteView.getNoteData().setXY(relativeX, relativeY);
    	noteView.setPositionInPage(relativeX, relativeY);
    	// Saved at once, so every resize is stored without a separate save step.
    	issueManager.getIssue().saveNote(noteView.getNoteData());
    	
    	// The new layout params keep the view at its resized pixel size until onLayout recomputes
    	// it from the saved fractions.
    	noteView.setLayoutParams(new LayoutParams(right-left, bottom-top));
    }
}
