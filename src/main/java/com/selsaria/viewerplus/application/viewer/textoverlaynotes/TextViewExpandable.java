/*
 * A resizable, draggable text overlay: a RelativeLayout inflated with a text view and eight edge
 * and corner handle images. A long press starts a platform drag with this view as the shadow,
 * after switching on resize mode and hiding the view. In resize mode the handles are visible. Each
 * handle's touch listener loads the current bounds on DOWN, then on MOVE shifts one or two edges
 * by the raw pointer delta, clamped to the minimum size, and lays the view out directly. On UP or
 * CANCEL it reports the margin-inset bounds to the size listener. startResize and stopResize stop
 * the nearest AdapterView ancestor from intercepting touches while a gesture runs.
 */
package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class TextViewExpandable extends RelativeLayout {
	
	final private static Logger log = LoggerFactory.getLogger(
			TextViewExpandable.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

	/**
	 * Base text size in pixels, set by setTextSize; setScaleFactor multiplies this value, so it
	 * stays 0 until setTextSize has been called.
	 */
	private float textSize;
	private TypefacedTextView tv;
	private ImageView btnTopLeft;
	private ImageView btnTopCenter;
	private ImageView btnTopRight;
	private ImageView btnCenterRight;
	private ImageView btnBottomRight;
	private ImageView btnBottomCenter;
	private ImageView btnBottomLeft;
	private ImageView btnCenterLeft;
	/**
	 * Smallest width and height, in pixels, that a handle drag may shrink the view to; both are
	 * read from dimension resources in init.
	 */
	private int MIN_WIDTH;
	private int MIN_HEIGHT;
	/**
	 * Inset, in pixels, added to left/top and subtracted from right/bottom when bounds are
	 * reported to the size listener.
	 */
	private int margin;

	/**
	 * Working bounds in parent coordinates, shared by all eight handles; each handle's DOWN
	 * reloads them from the view's current position before MOVE edits them.
	 */
	int left = 0;
	int right = 0;
	int top = 0;
	int bottom = 0;

	/**
	 * Last raw screen pointer position per edge; MOVE uses the difference from the new raw
	 * position, so the offset between screen and parent coordinates cancels out.
	 */
	int prevLeft = 0;
	int prevRight = 0;
	int prevTop = 0;
	int prevBottom = 0;

	int widthMeasureSpec;
	int heightMeasureSpec;

	/**
	 * True while the handles are shown; kept in step with their visibility by
	 * enableResizeMode(boolean).
	 */
	protected boolean enableResizeMode = false;
	/**
	 * When true, the next DOWN on the text view starts a drag and clears this flag.
	 */
	boolean preparedForDrag = false;
	/**
	 * True between startResize and stopResize, that is, while a touch gesture on the text or a
	 * handle is under way.
	 */
	protected boolean resizing = false;

	/**
	 * Default fill color applied to the text view's background shape, white with partial alpha.
	 */
	private int mBackgroundColor = 0xB3FFFFFF;

	/**
	 * View raised and shown when resize mode is turned on, after which this overlay is raised
	 * above it.
	 */
	protected View outsideClickInterceptor;
	public void setOutsideClickInterceptor(View interceptor){
		outsideClickInterceptor = interceptor;
	}

	// *** CONSTRUCTORS ***
	public TextViewExpandable(Context context) {
		super(context);
		init(context);
	}

	public TextViewExpandable(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextViewExpandable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Inflation must come first, because every findViewById below looks up children of the
	 * inflated layout, and enableResizeMode(false) at the end needs all handles and the text view
	 * already found.
	 */
	private void init(Context context) {

		/*
		 * Inflate layout.
		 */
		inflate(context, R.layout.textoverlay_container, this);
		outsideClickInterceptor=null;
		margin = (int) getResources().getDimensionPixelSize(
				R.dimen.textoverlay_margin);
		MIN_WIDTH = getResources().getDimensionPixelSize(
				R.dimen.textoverlay_min_width);
		MIN_HEIGHT = getResources().getDimensionPixelSize(
				R.dimen.textoverlay_min_height);

		// The drag is posted rather than started inside the callback, so it runs on a later pass
		// of the message loop, after the long click returns true and consumes the event.
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				log.debug("onLongClick");
				
				/*
				 * call drag start
				 */
				v.post(new Runnable() {
					@Override
					public void run() {
						startDrag();
					}
				});
				return true;
			}
		});

		tv = (TypefacedTextView) findViewById(R.id.text_overlay);
		// DOWN on the text blocks parent interception and UP/CANCEL releases it; the listener
		// returns false unless a drag starts, so the text view's own touch handling still gets the
		// event.
		tv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				
				boolean result=false;
				
				final int action = ev.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					startResize();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopResize();
					break;
				default:
					break;
				}
				
				if (preparedForDrag && action == MotionEvent.ACTION_DOWN) {
					startDrag();
					preparedForDrag = false;
					result=true;
				}
				
				return result;
			}
		});

		// Top-left handle: moves the left and top edges while right and bottom stay fixed.
		btnTopLeft = (ImageView) findViewById(R.id.btn_top_left);
		btnTopLeft.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				log.debug("btnTopLeft onTouch");
				
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					startResize();
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					// The start position is clamped to the minimum-size limit; for example, with
					// right=500, MIN_WIDTH=100 and raw X 450, prevLeft becomes 400.
					prevLeft = (int) Math.min(event.getRawX(), right
							- MIN_WIDTH);
					prevTop = (int) Math.min(event.getRawY(), bottom
							- MIN_HEIGHT);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopResize();
					
					// Reports the bounds inset by margin; for example, left=80 with margin=10
					// gives 90. If no MOVE arrived, these are the bounds loaded on DOWN.
					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					
					break;

				case MotionEvent.ACTION_MOVE:

					// The edge follows the pointer delta; for example, left=100, prevLeft=300 and
					// raw X 280 give left=80, so the width grows by 20. Math.min stops left from
					// passing right-MIN_WIDTH.
					left = (int) (Math.min(left - (prevLeft - event.getRawX()),
							right - MIN_WIDTH));
					top = (int) (Math.min(top - (prevTop - event.getRawY()),
							bottom - MIN_HEIGHT));

					prevLeft = (int) event.getRawX();
					prevTop = (int) event.getRawY();

					// EXACTLY specs make the children measure to the new size before layout()
					// places this view at the new bounds directly.
					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();
					break;

				default:
					break;
				}

				// Returning true for every action keeps the rest of the gesture on this handle.
				return true;
			}
		});

		// Top-center handle: moves only the top edge, clamped so the height stays at least
		// MIN_HEIGHT.
		btnTopCenter = (ImageView) findViewById(R.id.btn_top_center);
		btnTopCenter.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				log.debug("btnTopCenter onTouch");
				
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					startResize();
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					prevTop = (int) Math.min(event.getRawY(), bottom
							- MIN_HEIGHT);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:

					stopResize();

					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					break;

				case MotionEvent.ACTION_MOVE:

					top = (int) (Math.min(top - (prevTop - event.getRawY()),
							bottom - MIN_HEIGHT));

					prevTop = (int) event.getRawY();

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();

					break;

				default:
					break;
				}

				return true;
			}
		});

		// Top-right handle: the right edge grows with the pointer, the top edge moves as for the
		// top-left handle.
		btnTopRight = (ImageView) findViewById(R.id.btn_top_right);
		btnTopRight.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				log.debug("btnTopRight onTouch");
				
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
				
					startResize();
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					// Clamped upward so the start is at least left+MIN_WIDTH; for example,
					// left=100, MIN_WIDTH=100 and raw X 150 give prevRight=200.
					prevRight = (int) Math.max(event.getRawX(), left
							+ MIN_WIDTH);
					prevTop = (int) Math.min(event.getRawY(), bottom
							- MIN_HEIGHT);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopResize();
					
					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					break;

				case MotionEvent.ACTION_MOVE:

					// For example, right=400, prevRight=380 and raw X 420 give right=440; Math.max
					// keeps right at or beyond left+MIN_WIDTH.
					right = (int) (Math.max(right - (prevRight - event.getRawX()),
							left + MIN_WIDTH));
					top = (int) (Math.min(top - (prevTop - event.getRawY()),
							bottom - MIN_HEIGHT));

					prevRight = (int) event.getRawX();
					prevTop = (int) event.getRawY();

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();

					break;

				default:
					break;
				}

				return true;
			}
		});

		// Center-right handle: moves only the right edge, so the height spec is rebuilt from
		// unchanged top and bottom.
		btnCenterRight = (ImageView) findViewById(R.id.btn_center_right);
		btnCenterRight.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				log.debug("btnCenterRight onTouch");
				
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					startResize();
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					prevRight = (int) Math.max(event.getRawX(), left
							+ MIN_WIDTH);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopResize();
					
					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					break;

				case MotionEvent.ACTION_MOVE:

					right = (int) (Math.max(right - (prevRight - event.getRawX()),
							left + MIN_WIDTH));

					prevRight = (int) event.getRawX();

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();

					break;

				default:
					break;
				}

				return true;
			}
		});

		// Bottom-right handle: right and bottom both follow the pointer and are clamped below by
		// left+MIN_WIDTH and top+MIN_HEIGHT.
		btnBottomRight = (ImageView) findViewById(R.id.btn_bottom_right);
		btnBottomRight.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				log.debug("btnBottomRight onTouch");
				
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					startResize();
					
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					prevRight = (int) Math.max(event.getRawX(), left
							+ MIN_WIDTH);
					prevBottom = (int) Math.max(event.getRawY(), top
							+ MIN_HEIGHT);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					
					stopResize();

					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					break;

				case MotionEvent.ACTION_MOVE:

					right = (int) (Math.max(right - (prevRight - event.getRawX()),
							left + MIN_WIDTH));
					bottom = (int) (Math.max(bottom
							- (prevBottom - event.getRawY()), top + MIN_HEIGHT));

					prevRight = (int) event.getRawX();
					prevBottom = (int) event.getRawY();

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();

					break;

				default:
					break;
				}

				return true;
			}
		});

		// Bottom-center handle: moves only the bottom edge, kept at least MIN_HEIGHT below top.
		btnBottomCenter = (ImageView) findViewById(R.id.btn_bottom_center);
		btnBottomCenter.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					
					startResize();
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					
					prevBottom = (int) Math.max(event.getRawY(), top
							+ MIN_HEIGHT);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					
					stopResize();

					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					break;

				case MotionEvent.ACTION_MOVE:

					bottom = (int) (Math.max(bottom
							- (prevBottom - event.getRawY()), top + MIN_HEIGHT));

					prevBottom = (int) event.getRawY();

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();

					break;

				default:
					break;
				}

				return true;
			}
		});

		// Bottom-left handle: the left edge is clamped as in the top-left handle and the bottom
		// edge as in the bottom-right handle.
		btnBottomLeft = (ImageView) findViewById(R.id.btn_bottom_left);
		btnBottomLeft.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					startResize();
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					prevLeft = (int) Math.min(event.getRawX(), right
							- MIN_WIDTH);
					prevBottom = (int) Math.max(event.getRawY(), top
							+ MIN_HEIGHT);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopResize();
					
					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					break;

				case MotionEvent.ACTION_MOVE:

					left = (int) (Math.min(left - (prevLeft - event.getRawX()),
							right - MIN_WIDTH));
					bottom = (int) (Math.max(bottom
							- (prevBottom - event.getRawY()), top + MIN_HEIGHT));

					prevBottom = (int) event.getRawY();
					prevLeft = (int) event.getRawX();

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();

					break;

				default:
					break;
				}

				return true;
			}
		});

		// Center-left handle: moves only the left edge, kept at least MIN_WIDTH left of right.
		btnCenterLeft = (ImageView) findViewById(R.id.btn_center_left);
		btnCenterLeft.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
				
					startResize();
					
					top = getTop();
					bottom = getBottom();

					left = getLeft();
					right = getRight();

					prevLeft = (int) Math.min(event.getRawX(), right
							- MIN_WIDTH);

					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopResize();
					
					if (onSizeChangedListener!=null) onSizeChangedListener.onSizeChanged(left+margin, top+margin, right-margin, bottom-margin);
					break;

				case MotionEvent.ACTION_MOVE:

					left = (int) (Math.min(left - (prevLeft - event.getRawX()),
							right - MIN_WIDTH));

					prevLeft = (int) event.getRawX();

					widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(right
							- left, View.MeasureSpec.EXACTLY);
					heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(bottom
							- top, View.MeasureSpec.EXACTLY);

					measure(widthMeasureSpec, heightMeasureSpec);

					layout(left, top, right, bottom);
					invalidate();

					break;

				default:
					break;
				}

				return true;
			}
		});

		// start in non-resize mode
		enableResizeMode(false);
	}

	// *** LISTENER INTERFACES
	public static interface OnSizeChangedListener {
		/**
		 * Receives the bounds in this view's parent coordinates, already inset by margin on each
		 * side.
		 */
		public abstract void onSizeChanged(int left, int top, int right,
				int bottom);
	}

	private OnSizeChangedListener onSizeChangedListener;

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		onSizeChangedListener = listener;
	}
     
	/**
	 * Shows or hides all eight handles and swaps the text background drawable; the color is
	 * reapplied afterwards because the new drawable comes from a resource and does not carry the
	 * stored color.
	 */
	public void enableResizeMode(boolean enabled) {
		enableResizeMode = enabled;

		int controlVisibility = View.INVISIBLE;
		if (enabled) {
			controlVisibility = View.VISIBLE;
		}

		btnTopLeft.setVisibility(controlVisibility);
		btnTopCenter.setVisibility(controlVisibility);
		btnTopRight.setVisibility(controlVisibility);
		btnCenterRight.setVisibility(controlVisibility);
		btnBottomRight.setVisibility(controlVisibility);
		btnBottomCenter.setVisibility(controlVisibility);
		btnBottomLeft.setVisibility(controlVisibility);
		btnCenterLeft.setVisibility(controlVisibility);

		tv.setBackgroundResource(enabled ? R.drawable.textoverlay_border_resize_enabled
				: R.drawable.textoverlay_border_resize_disabled);

		// The cast requires both border drawables to inflate to a GradientDrawable.
		GradientDrawable bgShape = (GradientDrawable) tv.getBackground();
		bgShape.setColor(mBackgroundColor);
		
		// The interceptor is raised first and this view second, so the overlay ends up above the
		// interceptor. Turning resize mode off leaves the interceptor as it is.
		if (enableResizeMode && outsideClickInterceptor!=null){
			outsideClickInterceptor.bringToFront();
			outsideClickInterceptor.setVisibility(View.VISIBLE);
			bringToFront();
		}
		
	}

	public boolean isEnableResizeMode() {
		return enableResizeMode;
	}

	public void setText(CharSequence text) {
		tv.setText(text);
	}

	/**
	 * The size is taken in dp and truncated to int before conversion, so 14.7 becomes 14 dp; the
	 * pixel result is stored as the base for setScaleFactor.
	 */
	public void setTextSize(float size) {
		textSize = VPUtilities.dpToPx(getContext(), (int) size);
		log.info("setTextSize: %f", size);
		log.debug("textSize dpToPx: " + textSize);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Turns on resize mode, then starts a system drag and hides the view; it stays invisible until
	 * its visibility is set again.
	 */
	public void startDrag() {
		enableResizeMode(true);
		View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(this);
		// No clip data is attached; this view is passed as the drag's local state, and flags are
		// 0.
		startDrag(null, shadowBuilder, this, 0);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Walks up the parent chain to the nearest AdapterView and asks it not to intercept touches;
	 * with no such ancestor only the flag changes.
	 */
	private void startResize(){
		
		ViewParent parent = getParent();
		
		while (parent!=null && !(parent instanceof AdapterView)){
			parent = parent.getParent();
		}
		
		if (parent!=null) ((AdapterView<?>)parent).requestDisallowInterceptTouchEvent(true);
		
		resizing = true;
	}
	
	/**
	 * Mirror of startResize: the same AdapterView search, then interception is allowed again.
	 */
	private void stopResize(){
		
		ViewParent parent = getParent();
	
		while (parent!=null && !(parent instanceof AdapterView)){
			parent = parent.getParent();
		}

		if (parent!=null) ((AdapterView<?>)parent).requestDisallowInterceptTouchEvent(false);
		
		resizing = false;
	}

	/**
	 * Scales the stored base and not the current size, so calls do not compound; for example, a
	 * base of 28 px and a factor of 1.5 give 42 px.
	 */
	public void setScaleFactor(float scaleFactor) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleFactor * textSize);
	}

	public void setTextColor(int textColor) {
		tv.setTextColor(textColor);
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	/**
	 * Does not call super: the color goes to the text view's background shape, and it is stored so
	 * that enableResizeMode can reapply it after swapping drawables.
	 */
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		GradientDrawable bgShape = (GradientDrawable) tv.getBackground();
		bgShape.setColor(mBackgroundColor);
	}

	/**
	 * Returns the text view's current text.
	 */
	public CharSequence getText() {
		return tv.getText();
	}

}
