package com.mivorio.dev62321.app247539;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A drop-in replacement for the standard {@link android.widget.ImageView} which can automatically
 * apply a tint to its drawable.
 */
public class TintableImageView extends ImageView {
    /**
     * SRC_IN replaces the drawable's colour with the tint colour while keeping its alpha.
     */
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

    /**
     * Applies the current tint.
     */
    private void applyTint() {
        if (tintList != null) {
            // When no state in the list matches, the colour falls back to 0.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    /**
     * Loads tint parameters from XML attributes.
     * @param context       Context
     * @param attributeSet  Attribute set
     * @param defaults      Default style attribute
     */
    private void loadTintAttributes(Context context, AttributeSet attributeSet, int defaults) {
        // With a null context, no tint is loaded and the image is left as is.
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attributeSet, R.styleable.TintableImageView, defaults, 0);

                // A colour resource id is resolved through AppCompatResources, so colour lists
                // that reference theme attributes work on older platforms. Otherwise the
                // attribute's value is read directly.
                int tintId = a.getResourceId(0, 0);
                tintList = tintId != 0 ? AppCompatResources.getColorStateList(context, tintId) : a.getColorStateList(0);
                a.recycle();
                applyTint();
            }
            catch (Resources.NotFoundException e) {
                // a missing tint resource leaves the image untinted
            }
        }
    }

    /**
     * Sets the color list and mode to be used for tinting.
     * @param list  ColorStateList to use
     * @param mode  PorterDuff mode
     */
    public final void setImageTintList(ColorStateList list, PorterDuff.Mode mode) {
        // Passing a null list removes any existing colour filter. The mode is still stored.
        tintList = list;
        tintMode = mode;

        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        }
        else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists can change colour between states, so other lists are not reapplied
        // on every state change.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
