/*
 * A single saved-item card: a bar title and icon on top, an optional page image with an optional
 * overlay, and an optional title and body text. Every constructor inflates the same layout and
 * caches its child views, after which setItem fills them all in one call.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.viewerplus.R;

public class SavedItemView extends LinearLayout {

    private ImageView icon;
    private ImageView page;
    private ImageView overlay;
    private TextView barTitle;
    private TextView title;
    private TextView text;

    public SavedItemView(Context context) {
        super(context);
        init(context);
    }

    public SavedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SavedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflating with this view as root attaches the layout's children to this LinearLayout, which
     * is why findViewById on this view finds them.
     */
    private void init(Context context) {
        inflate(context, R.layout.view_saved_item, this);
        icon = (ImageView) findViewById(R.id.saved_item_icon);
        page = (ImageView) findViewById(R.id.saved_item_cover);
        barTitle = (TextView) findViewById(R.id.saved_item_bar_title);
        title = (TextView) findViewById(R.id.saved_item_title);
        text = (TextView) findViewById(R.id.saved_item_text);
        overlay = (ImageView) findViewById(R.id.saved_item_overlay);
    }

    /**
     * Each optional part is driven by null: a non-null value shows it, while null hides it with
     * GONE so it takes no space and also clears its content, so a reused card keeps nothing from
     * its last item. For example, a null pageBitmap, overlayBitmap and title with a non-null text
     * leaves only the bar, the icon and the text visible.
     */
    public void setItem(String topTitle, int iconRes, Bitmap pageBitmap, String title, String text, Bitmap overlayBitmap) {
        barTitle.setText(topTitle);
        icon.setImageResource(iconRes);

        if (pageBitmap != null) {
            page.setVisibility(VISIBLE);
            page.setImageBitmap(pageBitmap);
        } else {
            page.setVisibility(GONE);
            page.setImageBitmap(null);
        }

        if (overlayBitmap != null) {
            overlay.setVisibility(VISIBLE);
            overlay.setImageBitmap(overlayBitmap);
        } else {
            overlay.setVisibility(GONE);
            overlay.setImageBitmap(null);
        }

        if (title != null) {
            this.title.setVisibility(VISIBLE);
            this.title.setText(title);
        } else {
            this.title.setVisibility(GONE);
            this.title.setText("");
        }

        if (text != null) {
            this.text.setVisibility(VISIBLE);
            this.text.setText(text);
        } else {
            this.text.setVisibility(GONE);
            this.text.setText("");
        }
    }

}
