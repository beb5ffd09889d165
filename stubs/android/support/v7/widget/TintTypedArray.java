/*
 * Wraps a TypedArray, resolving colours via AppCompatResources.
 */
package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's TintTypedArray: a framework TypedArray whose colour
 * state lists are loaded with the context's theme.
 */
public class TintTypedArray {
    private final Context context;
    private final TypedArray wrapped;

    private TintTypedArray(Context context, TypedArray array) {
        this.context = context;
        wrapped = array;
    }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs,
            int defStyleAttr, int defStyleRes) {
        return new TintTypedArray(context,
                context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public int getResourceId(int index, int defValue) {
        return wrapped.getResourceId(index, defValue);
    }

    public ColorStateList getColorStateList(int index) {
        int resId = wrapped.getResourceId(index, 0);
        // A null AppCompatResources result is returned here; the support library falls back to the
        // wrapped array.
        return resId != 0 ? AppCompatResources.getColorStateList(context, resId) : wrapped.getColorStateList(index);
    }

    public void recycle() {
        wrapped.recycle();
    }
}
