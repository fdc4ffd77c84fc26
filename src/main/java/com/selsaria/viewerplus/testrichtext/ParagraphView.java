/*
 * Lays out one paragraph as a text view with a fixed drawable placed over its top-left corner, and
 * wraps the text beside that image. setParagraph rebuilds both child views. A one-shot global
 * layout listener then waits until the image is measured, and makeSpan turns the image's height
 * and width into a leading margin span over the HTML text. The measured size is kept in
 * finalHeight and finalWidth between those two steps.
 */
package com.selsaria.viewerplus.testrichtext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

@SuppressLint("NewApi")
public class ParagraphView extends RelativeLayout {
	
	TypefacedTextView textView;
	
	ImageView image;
	
	ParagraphDescriptor paragraph;
	SpannableString mSpannableString;
	
	/**
	 * Measured image size in pixels, zero until the first layout pass after setParagraph.
	 */
	int finalHeight, finalWidth;

	public ParagraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ParagraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParagraphView(Context context) {
		super(context);
	}
	
	/**
	 * Resets all state and replaces the children, so ParagraphAdapter can rebind the same view to
	 * another row.
	 */
	public void setParagraph(ParagraphDescriptor paragraph) {
		this.paragraph = paragraph;
		image = null;
		textView = null;
		finalHeight = 0;
		finalWidth = 0;
		// Without this, a recycled row would pile up text and image views from each earlier
		// binding.
		removeAllViews();
		setLayout();
	}
	
	private void setLayout() {
		
		textView = new TypefacedTextView(getContext());
		textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		textView.setTypeface("light");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, VPUtilities.dpToPx(getContext(), 18));
		
		image = new ImageView(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		image.setMaxWidth(VPUtilities.dpToPx(getContext(), 100));
		image.setLayoutParams(params);
		image.setImageResource(R.drawable.help_step1);
		
		addView(textView);
		addView(image);
		
		// Wait for the image to be measured before wrapping the text around it
		ViewTreeObserver vto = image.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		    @Override 
		    public void onGlobalLayout() { 
		        // Removing the listener at once makes makeSpan run a single time per binding; left
		        // registered, it would fire again on every later layout pass.
		        image.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
		        finalHeight = image.getMeasuredHeight(); 
		        finalWidth = image.getMeasuredWidth();
		        makeSpan();
		    } 
		});
	}
	
	private void makeSpan() {
		String plainText = paragraph.spannedText;
		int allTextStart = 0;
		int allTextEnd = Html.fromHtml(paragraph.spannedText).length() - 1;
		Rect bounds = new Rect();
		// Measured only when the text has at least ten characters.
		if (plainText != null && plainText.length() >= 10) {
			textView.getPaint().getTextBounds(plainText.substring(0,10), 0, 1, bounds);
		}
		float fontSpacing = textView.getPaint().getFontSpacing();
		// Counts the text lines the image covers, rounded up: an image 100 px tall with 30 px font
		// spacing gives ceil(3.33) = 4 lines.
		int lines = (int) Math.ceil(finalHeight / fontSpacing);
		mSpannableString = new SpannableString(Html.fromHtml(paragraph.spannedText));
		// The span gets that line count and the image width plus a 10 px gap, for example 4 lines
		// and 110 px for a 100 px wide image.
		MyLeadingMarginSpan2 span = new MyLeadingMarginSpan2(lines, finalWidth + 10);
		mSpannableString.setSpan(span, allTextStart, allTextEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(mSpannableString);
	}

}
