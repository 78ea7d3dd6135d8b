/*
 * A LinearLayout that reads its animation duration from XML attributes and loads a fade animation
 * when it is built. It also holds a listener that removes the panel from layout once an animation
 * it is attached to ends, and a SavedState that carries one int through a Parcel.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel with a configurable animation duration and a fade animation
 */
public class SlidingPanel extends LinearLayout {

    private int     duration        = 300;
    private boolean visible         = false;
    private Animation fadeAnimation = null;


	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.SlidingPanel, 0, 0 );
        // Index 0 of the SlidingPanel styleable; when the attribute is absent the value stays 300.
        duration = a.getInt(0, 300);
        // Values are read before recycle, because the TypedArray must not be used after it is
        // returned.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE both hides the panel and frees its space in the parent, unlike INVISIBLE.
            setVisibility(View.GONE);
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // The read order must mirror writeToParcel: superclass state first, then the int, or
            // the values come back shifted.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Android rebuilds the state through this CREATOR when the Parcel is read back.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
