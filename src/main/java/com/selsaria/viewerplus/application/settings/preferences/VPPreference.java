/*
 * Restyles each preference row every time it is bound, after Preference.onBindView has filled it
 * in. It finds the title and summary through the platform view ids and sets their typefaces from
 * VPFontManager.
 */
package com.selsaria.viewerplus.application.settings.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.selsaria.viewerplus.graphic.VPFontManager;

/**
 * Preference whose title and summary use the app font, like {@link VPPreferenceCategory}.
 */
public class VPPreference extends Preference {

    public VPPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VPPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        VPFontManager fontManager = VPFontManager.getInstance(getContext());
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Layouts without a title or summary view are skipped rather than failing. The title gets
        // the "medium" face and the summary the "light" one.
        if (title != null) {
            title.setTypeface(fontManager.getTypeFace("medium"));
        }
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setTypeface(fontManager.getTypeFace("light"));
        }
    }
}
