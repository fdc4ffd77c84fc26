/*
 * An ImageButton whose image, not its background, is a state list built from up to four drawable
 * resource ids, with its description label shown as a toast on long press. It reads the same
 * ToolbarButton attributes as ToolbarButton and follows the same steps: the two- and
 * three-argument constructors call init to read ids and label, build the image and add the
 * listener. The one-argument constructor skips init entirely. setImageDrawableSelector stores the
 * ids and can be called again to swap the image.
 */
package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

public class ToolbarImageButton extends ImageButton {

    /**
     * A value of -1 means the state has no image, and setImageDrawableSelector adds no entry for
     * it.
     */
    protected int mIdDrawableDefault        = -1;
    protected int mIdDrawableSelected       = -1;
    protected int mIdDrawableDisabled       = -1;
    protected int mIdDrawablePressed        = -1;

    protected String mDescription;

    public ToolbarImageButton(Context context) {
        super(context);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToolbarButton);

        int defaultRes = a.getResourceId(R.styleable.ToolbarButton_drawableDefault, -1);
        int selectedRes = a.getResourceId(R.styleable.ToolbarButton_drawableSelected, -1);
        int disabledRes = a.getResourceId(R.styleable.ToolbarButton_drawableDisabled, -1);
        int pressedRes = a.getResourceId(R.styleable.ToolbarButton_drawablePressed, -1);
        // Stays null when the attribute is absent; the long-click handler then shows no toast.
        this.mDescription = a.getString(R.styleable.ToolbarButton_descriptionLabel);

        // Attributes must all be read before this call; the TypedArray cannot be used afterwards.
        a.recycle();

        // Sets this button image.
        setImageDrawableSelector(defaultRes, selectedRes, pressedRes, disabledRes);
        
        // On long click listener.
        this.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                if(ToolbarImageButton.this.mDescription != null) {
                    VPToastUtils.showToast(ToolbarImageButton.this.mDescription);
                }
                // The press is consumed whether or not a toast was shown.
                return true;
            }
        });
    }

    /**
     * Parameter order is default, selected, pressed, disabled, which is also the order init passes
     * them in.
     */
    public void setImageDrawableSelector(int idDrawableDefault, int idDrawableSelected, int idDrawablePressed, int idDrawableDisabled){
        this.mIdDrawableDefault = idDrawableDefault;
        this.mIdDrawableSelected = idDrawableSelected;
        this.mIdDrawableDisabled = idDrawableDisabled;
        this.mIdDrawablePressed = idDrawablePressed;

        // The drawable shows the first entry whose states match the view, so selected beats
        // pressed and pressed beats disabled.
        StateListDrawable states = new StateListDrawable();

        if(this.mIdDrawableSelected != -1) {
            states.addState(new int[] { android.R.attr.state_selected }, getContext().getResources().getDrawable(this.mIdDrawableSelected));
        }

        if(this.mIdDrawablePressed != -1) {
            states.addState(new int[] { android.R.attr.state_pressed }, getContext().getResources().getDrawable(this.mIdDrawablePressed));
        }

        if(this.mIdDrawableDisabled != -1) {
            states.addState(new int[] { -android.R.attr.state_enabled }, getContext().getResources().getDrawable(this.mIdDrawableDisabled));
        }

        if(this.mIdDrawableDefault != -1) {
            // The empty state set matches any state, so this catch-all entry comes last.
            states.addState(new int[] {}, getResources().getDrawable(this.mIdDrawableDefault));
        }

        // If every id is -1 the image becomes an empty state list and nothing is shown.
        setImageDrawable(states);
    }

    public void setDescriptionLabel(String description){
        mDescription = description;
    }

    public String getDescriptionLabel(){
        return mDescription;
    }
}
