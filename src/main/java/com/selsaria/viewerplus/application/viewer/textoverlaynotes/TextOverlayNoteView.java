/*
 * Shows one text-overlay note on a page: the note's raw data is parsed into text, colors and font
 * size, and its position is kept as a point in the page. When built with a PageView, the view
 * reports its size changes to that page and shows or hides the page grid as resize mode toggles. A
 * click outside resize mode broadcasts a request carrying the note's identifiers and a minimum
 * size. setNoteData must run before clicks, dragging or size queries, since they read the stored
 * note.
 */
package com.selsaria.viewerplus.application.viewer.textoverlaynotes;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.core.data.receivers.TextOverlayRequestReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.viewer.PageView;

public class TextOverlayNoteView extends TextViewExpandable {
  private static final Logger log = LoggerFactory.getLogger(TextOverlayNoteView.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

  /**
   * Starts at (0.5, 0.5) and is then overwritten with the note's X and Y by setNoteData.
   */
  private PointF mPositionInPage;
  private INote mNoteData;
  private PageView pageView;

  public TextOverlayNoteView(Context context, PageView v) {
	  super(context);
	  pageView = v;
	  init();
  }

  /**
   * Constructors taking attributes leave pageView null, so size changes and resize toggles are not
   * passed to any page.
   */
  public TextOverlayNoteView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  init();
  }

  public TextOverlayNoteView(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	  init();
  }
  
  private void init() {
	  	mPositionInPage = new PointF(.5f, .5f);
	  	
	  	setOnSizeChangedListener(new TextViewExpandable.OnSizeChangedListener() {			
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				if(pageView!=null){
					log.debug("setOnSizeChangedListener");
					pageView.onTextOverlayNoteViewSizeChanged(TextOverlayNoteView.this, w, h, oldw, oldh);
				}					
				
			}
		});
	  	
	  	setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!enableResizeMode){
					// Minimum size is sent as a fraction of the page, e.g. a 200 px minimum width
					// on a 1000 px wide page gives 0.2.
					float w=getResources().getDimension(R.dimen.textoverlay_min_width)/pageView.getWidth();
					float h=getResources().getDimension(R.dimen.textoverlay_min_height)/pageView.getHeight();
					TextOverlayRequestReceiver.sendBroadcast(getContext(), mNoteData.getIssueId(), mNoteData.getObjectId(), mNoteData.getId(), mNoteData.getNoteContentType(), w, h);;
				}
			}
		});
	  
  }
  
	public void prepareForDrag() {
		// Only TEXTOVERLAY notes get their text refreshed; other content types go straight to
		// resize mode.
		switch (mNoteData.getNoteContentType()) {
		case TEXTOVERLAY:
			log.debug("TEXTOVERLAY icon_punctual_note_drag");
			this.setText(mNoteData.getData());
			break;
		}
		this.enableResizeMode(true);
		preparedForDrag = true;
	}
  
  @Override
  public void enableResizeMode(boolean enabled) {
  	super.enableResizeMode(enabled);
  	if (pageView != null) {
	  	if (enabled)
	  		pageView.showGridPattern();
	  	else
	  		pageView.hideGridPattern();
  	}
  }
  
	
	public void stopDrag() {
		this.setVisibility(View.VISIBLE);
	}
	
  public void setPositionInPage(float x, float y) {
  	mPositionInPage.x = x;
  	mPositionInPage.y = y;
  }
  
  /**
   * Returns the stored point itself, so a caller changing it changes the view's recorded position.
   */
  public PointF getPositionInPage() {
  	return mPositionInPage;
  }
  
  public void setNoteData(INote noteData) {
  	mNoteData = noteData;
  	switch (mNoteData.getNoteContentType()) {
	case TEXTOVERLAY:
		log.debug("icon_punctual_note");
		this.setText(mNoteData.getData());
		break;
	}
  	setPositionInPage(mNoteData.getX(), mNoteData.getY());
  }

  public INote getNoteData() {
    return mNoteData;
  }
  
  @Override
  public void setText(CharSequence text) {
		// Input is the note's raw encoded data, not display text; only the parsed text reaches the
		// widget, together with the parsed background, font size and font color.
		final TextOverlayData data = TextOverlayData.parseData(text.toString());
		log.info("Set textOverlay params: bgColor:%s fontSize:%s fontColor:%s", data.backgroundColor, data.fontSize, data.fontColor);
		super.setText(data.text);
		super.setBackgroundColor(data.backgroundColor);
		super.setTextSize(data.fontSize);
		super.setTextColor(data.fontColor);
		
	  this.invalidate();
  }
  
  public float getNoteWidth() {
  	// Re-parses the note data on every call, so the result follows the currently stored data.
  	TextOverlayData data = TextOverlayData.parseData(mNoteData.getData());
  	return data.width;
  }
  public float getNoteHeight() {
  	TextOverlayData data = TextOverlayData.parseData(mNoteData.getData());
  	return data.height;
  }
  
  public interface OnTextOverlayNoteViewSizeChangedListener {
  	void onTextOverlayNoteViewSizeChanged(TextOverlayNoteView view, int w, int h, int oldw, int oldh);
  }
  
}
