/*
 * Tints an ImageView's drawable through a color filter taken from a ColorStateList. At
 * construction the list comes from attribute index 0, either as a resource reference or as an
 * inline color, and the color for the current drawable state is applied with tintMode (SRC_IN by
 * default). setImageTint replaces the list and mode at runtime. drawableStateChanged reapplies the
 * tint for stateful lists, so states such as pressed pick their own color.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that allows to specify and change tint
 */
public class TintableImageView extends ImageView {
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // TRANSPARENT is used when no state matches. Under SRC_IN, which keeps the drawable's
            // alpha but replaces its color, a transparent result makes the image disappear.
            final int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // A null context skips attribute loading, leaving no tint.
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A reference such as @color/x yields a nonzero id and resolves through
                // AppCompatResources. An inline color like #FF0000 gives id 0 and is read as a
                // single-color list instead.
                final int id = a.getResourceId(0, 0);
                if (id != 0) {
                    // Resolve the color state list from the resource id when one is given
                    tintList = AppCompatResources.getColorStateList(context, id);
                } else {
                    tintList = a.getColorStateList(0);
                }
                // Recycled before applyTint, which needs only tintList.
                a.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Not found resource means broken view - no tint will be used
        }
    }

    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        this.tintMode = tintMode;

        if (this.tintList != null) {
            // The filter is set at once for the current state, and invalidate forces a redraw with
            // it. Passing null instead removes any filter, including one set from XML.
            super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can change color with state, so a plain single-color list is not
        // reapplied on every state change.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
