/*
 * A toolbar image button that, while selected and with a non-zero marker colour, draws a line
 * along its top or bottom edge over the image. Each constructor runs this class's init, which
 * creates the Paint and, only when attributes are given, reads the marker colour and position.
 * Through the one-argument constructor the parent's init is skipped and the colour stays 0, so no
 * marker is drawn until setSelectionMarkerColor is called.
 */
package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.selsaria.viewerplus.R;

public class ToolbarImageButtonSelectable extends ToolbarImageButton {

    public static final int SELECTION_MARKER_POSITION_TOP = 0;
    public static final int SELECTION_MARKER_POSITION_BOTTOM = 1;

    /**
     * Stroke width in pixels. The line is offset by half of it, so the stroke, centred on the
     * line, covers the edge: at height 48 the bottom line sits at y 45 and spans y 42 to 48.
     */
    private static final int SELECTION_MARKER_HEIGHT = 6;

    private int selectionMarkerColor = 0;
    private int selectionPosition = SELECTION_MARKER_POSITION_BOTTOM;

    private Paint paint;

    public ToolbarImageButtonSelectable(Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarImageButtonSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarImageButtonSelectable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A colour of 0 turns the marker off.
        if (selectionMarkerColor != 0 && isSelected()) {
            paint.setColor(selectionMarkerColor);
            paint.setStrokeWidth(SELECTION_MARKER_HEIGHT);
            paint.setAntiAlias(true);
            switch(selectionPosition) {
                case SELECTION_MARKER_POSITION_TOP:
                    // The canvas is local to this view, so the line uses the view's own width
                    // and height rather than its position in the parent.
                    canvas.drawLine(0, (SELECTION_MARKER_HEIGHT/2), getWidth(), (SELECTION_MARKER_HEIGHT/2), paint);
                    break;

                // Any position other than the top constant falls through to the bottom edge.
                default:
                case SELECTION_MARKER_POSITION_BOTTOM:
                    canvas.drawLine(0, getHeight() - (SELECTION_MARKER_HEIGHT/2), getWidth(), getHeight() - (SELECTION_MARKER_HEIGHT/2), paint);
                    break;
            }
        }
    }

    private void init(Context context, AttributeSet attrs) {
        paint = new Paint();

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToolbarButton);

            // If attributes are given but this one is not, -1 is stored, which is non-zero, so the
            // marker is still drawn when selected.
            selectionMarkerColor = a.getInteger(R.styleable.ToolbarButton_selectionMarkerColor, -1);
            this.selectionPosition = a.getInt(R.styleable.ToolbarButton_selectionMarkerPosition, SELECTION_MARKER_POSITION_BOTTOM);

            a.recycle();
        }
    }

    /**
     * Nothing here requests a redraw, so the change shows on the next draw.
     */
    public void setSelectionMarkerColor(int color) {
        selectionMarkerColor = color;
    }

    public void setSelectionPosition(int position) {
        this.selectionPosition = position;
    }
}
