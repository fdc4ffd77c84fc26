/*
 * Renders one article as a thumbnail of its first page plus its title, and restyles itself when
 * selected. setArticle looks up the article's pages through the application singleton and decodes
 * a stored page raster into the image view. The selected flag and night mode together pick the
 * background drawable and label style. setNightMode reapplies the current selection so that the
 * background follows the mode.
 */
package com.selsaria.viewerplus.application.richtext.slider;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.io.File;
import java.util.List;

public class RichTextSliderMiniature extends LinearLayout {
	Context context;
	ImageView miniature;
	TextView label;
	IArticle article;
	boolean nightMode = false;
	/**
	 * Mirrors the selection state so setNightMode can reapply it; isSelected reads this field
	 * rather than the superclass state.
	 */
	boolean isSelected = false;
	int drawableSelectedDay = R.drawable.textversion_slider_miniature_background;
	int drawableSelectedNight = R.drawable.textversion_slider_miniature_background_selected;
	/**
	 * Both colours default to the same resource, so by default only the bold typeface and the
	 * background mark selection.
	 */
	int textColorSelected = getResources().getColor(R.color.black);
	int textColorUnselected = getResources().getColor(R.color.black);
	
	public RichTextSliderMiniature(Context context) {
		super(context);
		this.context = context;
		init();
	}
	public RichTextSliderMiniature(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init(){
		// Inflates the layout into this view itself, so the image and label ids are found among
		// its own children.
		inflate(context, R.layout.activity_richtext_slider_miniature, this);
		this.miniature = (ImageView)findViewById(R.id.richtext_slider_miniature);
		this.label = (TextView)findViewById(R.id.richtext_slider_label);
		label.setTextColor(textColorUnselected);
	}
	
	public void setArticle(IArticle article){
		this.article = article;	
		List<IPage> pages = VPApplication.getInstance().getIssueManager().getIssue().getPagesForArticleId(article.getIssueId(), article.getId());
		// Requires at least one page; the first page's issue id and position choose the raster
		// file.
		Long issueId = pages.get(0).getIssueId();
		int pagePosition = pages.get(0).getPosition();
		File raster = VPApplication.getInstance().getFileManager().getIssuePageRaster(issueId, "15", pagePosition);
		this.miniature.setImageBitmap(BitmapFactory.decodeFile(raster.toString()));
		this.label.setText(article.getTitle());
	}
	
	public IArticle getArticle(){
		return this.article;
	}
	
	public void setNightMode(boolean nightMode){
		this.nightMode = nightMode;	
		// Running setSelected again picks the day or night drawable for the current state.
		this.setSelected(isSelected);
	}
	
	public boolean isNightMode(){
		return this.nightMode;
	}	
	
	@Override
	public void setSelected(boolean selected) {	
		super.setSelected(selected);
		this.isSelected  = selected;		
		if(selected == true){
			label.setTextColor(textColorSelected);						
			label.setTypeface(null, Typeface.BOLD);
			if (nightMode == false) {	
				this.setBackgroundResource(drawableSelectedDay);		
			}
			else {
				this.setBackgroundResource(drawableSelectedNight);
			}			
		}
		else {
			// Deselection uses the same transparent background in both modes.
			this.setBackgroundResource(R.drawable.transparent_bg_resource);	
			label.setTextColor(textColorUnselected);
			label.setTypeface(null, Typeface.NORMAL);
		}
	}
	@Override
	public boolean isSelected() {
		return this.isSelected;
	}
	
	/**
	 * Takes effect on the next setSelected call, not immediately.
	 */
	public void setTextColorSelected(int color){
		this.textColorSelected = color;
	}
	
	public void setTextColorUnselected(int color){
		this.textColorUnselected = color;
	}	
}
