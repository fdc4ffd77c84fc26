/*
 * Plain holder that pairs a paragraph's HTML text with a list of images; ParagraphView reads the
 * text field directly.
 */
package com.selsaria.viewerplus.testrichtext;

import java.util.List;

public class ParagraphDescriptor {
	
	List<ImageDescriptor> images;
	/**
	 * Holds HTML markup, which ParagraphView passes through Html.fromHtml before display.
	 */
	String spannedText;
	
	public ParagraphDescriptor() {
		
	}
	
	ParagraphDescriptor(String spannedText, List<ImageDescriptor> images) {
		this.spannedText = spannedText;
		this.images = images;
	}
	
	public List<ImageDescriptor> getImages() {
		return images;
	}
	
	public String getSpannedText() {
		return spannedText;
	}

	public void setImages(List<ImageDescriptor> images) {
		this.images = images;
	}

	public void setSpannedText(String spannedText) {
		this.spannedText = spannedText;
	}

}
