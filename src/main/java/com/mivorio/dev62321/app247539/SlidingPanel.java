/*
 * Lays out children as a LinearLayout and takes itself out of layout once a fade animation loaded
 * from resources finishes: the constructor attaches animationListener to that animation, and its
 * end callback sets visibility to GONE. SavedState carries a visibility int through a Parcel,
 * written after the base state and read back in the same order.
 */
package com.mivorio.dev62321.app247539;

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
 * A {@link LinearLayout} panel that hides itself once its fade animation has ended.
 */
public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean isAnimating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable; 300 is used when the attribute is absent.
        duration = a.getInt(0, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // animationListener is a field initializer, which runs before this constructor body, so it
        // is already non-null here.
        fadeAnimation.setAnimationListener(animationListener);
    }

    static class SavedState extends View.BaseSavedState {
        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Must stay in step with the Parcel constructor, which reads the int right after the
            // base state.
            out.writeInt(visibility);
        }

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /* ---- ANIMATION LISTENER ---- */

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout, so neighbouring views reclaim its space.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };
}
