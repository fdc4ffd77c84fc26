/*
 * A Button whose background is a state list built from up to four drawable resource ids, and whose
 * long press shows its description label as a toast. The two- and three-argument constructors run
 * init, which reads the ids and label from the ToolbarButton XML attributes, builds the background
 * and installs the long-click listener. The one-argument constructor skips init, so the ids stay
 * -1, the label stays null and there is no listener until the setters are called.
 * setBackgroundDrawableSelector can be called again later to replace the background.
 */
package com.selsaria.viewerplus.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.utils.VPToastUtils;

public class ToolbarButton extends Button {

    /**
     * -1 marks a state with no drawable; setBackgroundDrawableSelector adds no entry for such a
     * state.
     */
    protected int mIdDrawableDefault        = -1;
    protected int mIdDrawableSelected       = -1;
    protected int mIdDrawableDisabled       = -1;
    protected int mIdDrawablePressed        = -1;

    protected String mDescription;

    public ToolbarButton(Context context) {
        super(context);
    }

    public ToolbarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        // The TypedArray must be released with recycle once all attributes are read, as it is
        // below.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToolbarButton);

        int defaultRes = a.getResourceId(R.styleable.ToolbarButton_drawableDefault, -1);
        int selectedRes = a.getResourceId(R.styleable.ToolbarButton_drawableSelected, -1);
        int disabledRes = a.getResourceId(R.styleable.ToolbarButton_drawableDisabled, -1);
        int pressedRes = a.getResourceId(R.styleable.ToolbarButton_drawablePressed, -1);
        // Null when the attribute is absent, in which case a long press shows nothing.
        this.mDescription = a.getString(R.styleable.ToolbarButton_descriptionLabel);

        a.recycle();

        // Sets this button background.
        setBackgroundDrawableSelector(defaultRes, selectedRes, pressedRes, disabledRes);

        // On long click listener.
        this.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                if(ToolbarButton.this.mDescription != null) {
                    VPToastUtils.showToast(ToolbarButton.this.mDescription);
                }
                // Returning true consumes the long press even with no label, so no ordinary click
                // is dispatched after it.
                return true;
            }
        });
    }

    /**
     * Arguments come in the order default, selected, pressed, disabled, which differs from the
     * order of the fields.
     */
    public void setBackgroundDrawableSelector(int idDrawableDefault, int idDrawableSelected, int idDrawablePressed, int idDrawableDisabled){
        this.mIdDrawableDefault = idDrawableDefault;
        this.mIdDrawableSelected = idDrawableSelected;
        this.mIdDrawableDisabled = idDrawableDisabled;
        this.mIdDrawablePressed = idDrawablePressed;

        // A StateListDrawable uses the first entry whose states match, so the order below sets
        // priority: a button that is both selected and disabled shows the selected drawable.
        StateListDrawable states = new StateListDrawable();

        if(this.mIdDrawableSelected != -1) {
            states.addState(new int[] { android.R.attr.state_selected }, getContext().getResources().getDrawable(this.mIdDrawableSelected));
        }

        if(this.mIdDrawablePressed != -1) {
            states.addState(new int[] { android.R.attr.state_pressed }, getContext().getResources().getDrawable(this.mIdDrawablePressed));
        }

        if(this.mIdDrawableDisabled != -1) {
            // A negated attribute matches when that state is absent, here when the button is
            // disabled.
            states.addState(new int[] { -android.R.attr.state_enabled }, getContext().getResources().getDrawable(this.mIdDrawableDisabled));
        }

        if(this.mIdDrawableDefault != -1) {
            // An empty state set matches every state, so the default must be added last or it
            // would hide the entries after it.
            states.addState(new int[] {}, getResources().getDrawable(this.mIdDrawableDefault));
        }

        setBackgroundDrawable(states);
    }

    public void setDescriptionLabel(String description){
        mDescription = description;
    }

    public String getDescriptionLabel(){
        return mDescription;
    }
}
