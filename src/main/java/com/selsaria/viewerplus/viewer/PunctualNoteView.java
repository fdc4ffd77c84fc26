/*
 * Shows a note as a square icon on a page that can be clicked to edit or dragged to a new place.
 * Its position is kept as fractions of the page size and comes from the note in setNoteData. A
 * click broadcasts an edit request. A long click starts a system drag, and so does the first touch
 * after prepareForDrag has enlarged the icon. The drag carries this view as local state, hides the
 * icon and shows the page grid. stopDrag, called by the drop listener, restores the icon and hides
 * the grid.
 */
package com.selsaria.viewerplus.viewer;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.receivers.PunctualNoteEditRequestReceiver;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.utils.VPUtilities;

public class PunctualNoteView extends ImageView {

    private static final Logger log = LoggerFactory.getLogger(PunctualNoteView.class,
            LogcatWrapper.LogcatWrapperMode.DEFAULT );

    /**
     * The icon is 64 dp square normally and 64 x 2.0 = 128 dp square while prepared for a drag.
     */
    private static final int ICON_SIZE_DP = 64;
    private static final float DRAG_FACTOR = 2.0f;

    /**
     * Fractions of the page's width and height, not pixels. init starts it at the center, 0.5,
     * 0.5.
     */
    private PointF mPositionInPage;
    private INote mNoteData;
    /**
     * Set only by the constructor taking a PageView. The drag methods and onDetachedFromWindow all
     * call into it.
     */
    private PageView pageView;
    /**
     * True from prepareForDrag until the next touch-down starts the drag. The shadow builder also
     * reads it to size the shadow.
     */
    boolean preparedForDrag = false;



    public PunctualNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PunctualNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PunctualNoteView(Context context, PageView v) {
        super(context);
        setDefaultLayoutParams();
        pageView = v;
        init();
    }

    private void setDefaultLayoutParams() {
        setLayoutParams(new RelativeLayout.LayoutParams(
                VPUtilities.dpToPx(getContext(), ICON_SIZE_DP),
                VPUtilities.dpToPx(getContext(), ICON_SIZE_DP)));
        requestLayout();
    }

    private void setDragLayoutParams() {
        setLayoutParams(new RelativeLayout.LayoutParams(
                VPUtilities.dpToPx(getContext(), (int) (ICON_SIZE_DP*DRAG_FACTOR)),
                VPUtilities.dpToPx(getContext(), (int) (ICON_SIZE_DP*DRAG_FACTOR))));
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While armed, every touch event is consumed, so no click or long click fires. Only
        // ACTION_DOWN starts the drag and disarms. After that, ImageView handles touches and
        // drives the click listeners.
        if(preparedForDrag){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                startDrag();
                preparedForDrag = false;
            }
            return  true;
        }
        else
            return super.onTouchEvent(event);
    }

    private void init() {
        mPositionInPage = new PointF(0.5f, 0.5f);
        setImageResource(R.drawable.icon_punctual_note);

        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    // Needs setNoteData to have run first, since each value in the request comes
                    // from the note.
                    PunctualNoteEditRequestReceiver.sendBroadcast(PunctualNoteView.this.getContext(),
                            PunctualNoteView.this.mNoteData.getIssueId(),
                            PunctualNoteView.this.mNoteData.getObjectId(),
                            PunctualNoteView.this.mNoteData.getId(),
                            PunctualNoteView.this.mNoteData.getNoteContentType());
            }
        });

        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                log.debug("onLongClick");

                // Posting runs startDrag on a later turn of the UI thread, after this callback has
                // returned true.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        startDrag();
                    }
                });
                return true;
            }
        });
    }

    public void startDrag() {
        // The default size only applies at the next layout, so the shadow builder still sees the
        // current size. Both paths give a 128 dp shadow: the armed path keeps the enlarged width,
        // and the long-click path doubles 64 dp.
        setDefaultLayoutParams();
        // The clip is empty; the drop listener finds this view through the local state passed as
        // the third argument.
        ClipData data = ClipData.newPlainText("", "");
        MyDragShadowBuilder shadowBuilder = new MyDragShadowBuilder(this);
        this.startDrag(data, shadowBuilder, this, 0);
        pageView.showGridPattern();
        // INVISIBLE keeps the icon's place in the layout while only the shadow shows.
        setVisibility(INVISIBLE);
    }

    /**
     * Enlarges the icon and shows the drag image for the note type without starting a drag. A type
     * not listed keeps its current image.
     */
    public void prepareForDrag(){
        setDragLayoutParams();
        switch(mNoteData.getNoteContentType()){
            case TEXT:
                log.debug("TEXT icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_note_drag);
                break;
            case TEXTOVERLAY:
                log.debug("TEXTOVERLAY icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_note_drag);
                break;
            case AUDIO:
                log.debug("AUDIO icon_punctual_vocalnote_drag");
                setImageResource(R.drawable.icon_punctual_vocal_note_drag);
                break;
            case HYPERLINK:
                log.debug("HYPERLINK icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_hyperlink_note_drag);
                break;
            case UNKNOWN:
                log.debug("UNKNOWN icon_punctual_note_drag");
                setImageResource(R.drawable.icon_punctual_note_drag);
                break;
        }
        pageView.showGridPattern();
        preparedForDrag = true;
    }

    /**
     * Restores only visibility, icon and grid; startDrag already reset the size.
     */
    public void stopDrag() {
        setVisibility(View.VISIBLE);
        switch(mNoteData.getNoteContentType()){
            case TEXT:
                setImageResource(R.drawable.icon_punctual_note);
                break;
            case TEXTOVERLAY:
                log.debug("textoverlay");
                setImageResource(R.drawable.icon_punctual_note);
                break;
            case AUDIO:
                log.debug("icon_punctual_vocalnote");
                setImageResource(R.drawable.icon_punctual_vocal_note);
                break;
            case HYPERLINK:
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_hyperlink_note);
                break;
            case UNKNOWN:
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_note);
                break;
        }

        pageView.hideGridPattern();
    }

    public void setPositionInPage(float x, float y) {
        // Changes the PointF in place, so a point obtained from getPositionInPage sees later
        // moves.
        mPositionInPage.x = x;
        mPositionInPage.y = y;
    }

    public PointF getPositionInPage() {
        return mPositionInPage;
    }

    /**
     * A TEXT note matches no case and keeps the image already set, which after init is the plain
     * note icon.
     */
    public void setNoteData(INote noteData) {
        mNoteData = noteData;

        switch(mNoteData.getNoteContentType()){
            case TEXTOVERLAY:
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_note);
                break;
            case AUDIO:
                log.debug("icon_punctual_vocalnote");
                setImageResource(R.drawable.icon_punctual_vocal_note);
                break;
            case HYPERLINK:
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_hyperlink_note);
                break;
            case UNKNOWN:
                log.debug("icon_punctual_note");
                setImageResource(R.drawable.icon_punctual_note);
                break;
        }

        setPositionInPage(mNoteData.getX(), mNoteData.getY());
    }

    public INote getNoteData(){
        return mNoteData;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pageView.hideGridPattern();
    }

    private class MyDragShadowBuilder extends DragShadowBuilder {

        private Drawable shadow;
        private int width, height;

        public MyDragShadowBuilder(View v) {
            super(v);

            // Picks the drag image for the note's type, read from the outer view's note data.
            switch(mNoteData.getNoteContentType()) {
                case TEXT:
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                    break;
                case TEXTOVERLAY:
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                    break;
                case AUDIO:
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_vocal_note_drag);
                    break;
                case HYPERLINK:
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_hyperlink_note_drag);
                    break;
                case UNKNOWN:
                    shadow = v.getContext().getResources().getDrawable(R.drawable.icon_punctual_note_drag);
                    break;
            }
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {

            // the shadow is enlarged unless the view already has the drag size
            if(preparedForDrag){
                width = getView().getWidth();
                height = getView().getHeight();
            }
            else{
                width = (int) (getView().getWidth() * DRAG_FACTOR);
                height = (int) (getView().getHeight() * DRAG_FACTOR);
            }

            shadow.setBounds(0, 0, width, height);

            size.set(width, height);
            // The touch point is the shadow's center, matching the drop listener, which centers
            // the note on the drop point.
            touch.set((int)(width / 2.0f), (int)(height /2.0f));
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }

    public boolean isPreparedForDrag(){
        return preparedForDrag;
    }
}
