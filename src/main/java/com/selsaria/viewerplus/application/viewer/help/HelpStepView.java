/*
 * Compound view for one help page: it inflates a layout with an image and two text labels into
 * itself and offers setters for them. Every constructor runs init, so the child references are set
 * however the view is created.
 */
package com.selsaria.viewerplus.application.viewer.help;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.TypefacedTextView;

public class HelpStepView extends LinearLayout {
	
	private static final Logger log = LoggerFactory
			.getLogger(HelpStepView.class);

	private ImageView image;
	private TypefacedTextView label1;
	private TypefacedTextView label2;
	
	public HelpStepView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HelpStepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HelpStepView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Inflates with this view as root so the children attach directly; the lookups must come after
	 * the inflate to find them.
	 */
	private void init(Context context) {
		inflate(context, R.layout.view_help_step, this);
		image = (ImageView) findViewById(R.id.help_image_view);
		label1 = (TypefacedTextView) findViewById(R.id.help_text_label1); 
		label2 = (TypefacedTextView) findViewById(R.id.help_text_label2);
    }
	
	/**
	 * Two overloads: one takes a resource id, the other a ready Drawable as HelpActivity's adapter
	 * supplies.
	 */
	public void setImage(int imageResource) {
		image.setImageResource(imageResource);
	}

	public void setImage(Drawable imageResource) {
		image.setImageDrawable(imageResource);
	}

	/**
	 * The first text goes to label1 and the second to label2, each logged at debug level first.
	 */
	public void setLabel(Spanned spannedText1, Spanned spannedText2) {
		log.debug("spannedText1: " + spannedText1);
		log.debug("spannedText2: " + spannedText2);
		label1.setText(spannedText1);
		label2.setText(spannedText2);
	}
}
