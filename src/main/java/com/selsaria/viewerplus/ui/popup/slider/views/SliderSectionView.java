/*
 * A tappable section title in the slider. setSection() stores the section and shows its title; a
 * tap, when a pager was supplied, scrolls that pager to the item for the section's first page and
 * moves the highlight here by unselecting every sibling and then selecting this view.
 */
package com.selsaria.viewerplus.ui.popup.slider.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

public class SliderSectionView extends LinearLayout {

	private TextView section;
	private View selection;
	private ISection descriptor;

	/**
	 * Null when built from XML through the AttributeSet constructor, in which case taps do
	 * nothing.
	 */
	private HorizontalSlidePage pager;

	public SliderSectionView(Context context,
			final HorizontalSlidePage pager) {
		super(context);
		this.inflate(context, R.layout.popup_slider_section, this);

		this.pager = pager;

		init();
	}

	public SliderSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflate(context, R.layout.popup_slider_section, this);

		init();
	}

	private void init() {

		section = (TextView) this.findViewById(R.id.slider_section_text);
		selection = this.findViewById(R.id.slider_section_selection);

		section.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				if (pager != null) {
					// First page 7 maps to item 7 / 2 = 3, two pages per item. setSection must
					// have run before a tap.
					pager.setCurrentItem(
							descriptor.getFirstPage() / 2,
							true);

					// Every child of the parent is cast to SliderSectionView, so the parent must
					// hold only section views.
					LinearLayout theOnlyChild = (LinearLayout) ((SliderSectionView) SliderSectionView.this)
							.getParent();
					for (int i = 0; i < theOnlyChild.getChildCount(); i++) {
						SliderSectionView ssv = (SliderSectionView) theOnlyChild
								.getChildAt(i);
						ssv.unselect();
					}

					SliderSectionView.this.select();

				}

			}
		});
	}

	public void setSection(ISection descriptor) {
		this.descriptor = descriptor;
		section.setText(descriptor.getTitle());
	}

	public void select() {
		selection.setVisibility(View.VISIBLE);
	}

	public void unselect() {
		selection.setVisibility(View.GONE);
	}

}
