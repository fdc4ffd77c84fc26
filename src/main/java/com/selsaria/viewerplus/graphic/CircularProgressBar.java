/*
 * Draws a gray ring, a white arc that grows clockwise from the top in proportion to an integer
 * percentage, and that number centered inside the ring. setPercentage stores the value and
 * invalidates, and onDraw recomputes the geometry from the current size on every pass. A tap shows
 * a short toast whose text depends on the downloading flag, so setDownloading only changes what
 * the next tap reports. showCircularProgress and hideCircularProgress switch between VISIBLE and
 * GONE.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.selsaria.viewerplus.R;

/**
 * A progress bar that has a number over a circular filling progress animation.
 */
public class CircularProgressBar extends View {

    private TextPaint percentagePaint;
    private Paint      progressPaint;
    private Paint      backPaint;
    /**
     * Half the height of a digit, added to the center so the text baseline sits low enough for the
     * digits to look vertically centered.
     */
    private float percentegeVerticalOffset;
    private RectF      oval;
    private int percentage;
    /**
     * Starts true in init, so a tap reports the in-progress text until setDownloading(false) is
     * called.
     */
    private boolean isDownloading;
    private String downloadInProgressToastText;
    private String downloadStoppedToastText;


    public CircularProgressBar (Context context,
                                AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CircularProgressBar (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar (Context context) {
        super(context);
        init();
    }

    private void init () {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(5);

        backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backPaint.setColor(Color.GRAY);
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(7);

        percentagePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        percentagePaint.setTextSize(getResources().getDimension(R.dimen.circular_progress_text_size));
        percentagePaint.setColor(Color.WHITE);
        percentagePaint.setTextAlign(Paint.Align.CENTER);
        percentagePaint.setFakeBoldText(true);
        Rect rect = new Rect();
        // Measures a single digit because the text is always a number, so one height serves every
        // value.
        percentagePaint.getTextBounds("0", 0, 1, rect);
        percentegeVerticalOffset = rect.height()/2;

        oval = new RectF();
        // Both toast texts are read once here; the click handler only picks between them.
        isDownloading = true;
        downloadInProgressToastText = getResources().getString(R.string.progressive_download_in_progress);
        downloadStoppedToastText = getResources().getString(R.string.progressive_download_stopped);
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), isDownloading ? downloadInProgressToastText:downloadStoppedToastText, Toast.LENGTH_SHORT).show();    
            }
        });

    }

    public void showCircularProgress() {
        setVisibility(VISIBLE);
    }

    public void hideCircularProgress() {
        setVisibility(GONE);
    }


    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
        invalidate();
    }

    public void setDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float centerX = w/2;
        float centerY = h/2;
        // A radius of a third of the shorter side gives a ring two thirds of the view across,
        // leaving margin for the stroke widths.
        float radius = Math.min(w,h)/3;
        oval.set(centerX-radius, centerY-radius, centerX+radius, centerY+radius);
        // The gray background is drawn first so the white progress arc paints over it.
        canvas.drawArc(oval, 0, 360, true, backPaint);
        // Starts at -90 degrees, which is the top of the circle, and sweeps clockwise.
        canvas.drawArc(oval, -90, getAngleFromPercentage(), false, progressPaint);
        canvas.drawText(String.valueOf(percentage),centerX,centerY+percentegeVerticalOffset, percentagePaint);
    }

    /**
     * Maps percentage to a sweep angle; 0 gives 0 and 100 gives 360. Example: 25 gives 360*25/100
     * = 90 degrees, a quarter ring. Other values go through the same formula unclamped.
     */
    private float getAngleFromPercentage() {
        float val = 360F;
        if(percentage ==0)
            val =0F;
        else if(percentage == 100)
            val =360F;
        else
            val = (360*percentage)/100F;
        return val;
    }
}
