package com.mivorio.dev62321.app247539;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the player controls, taken from the theme: the toolbar theme's colour, the colour
 * that reads on it and a dimmed one for inactive controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * @return the resource an attribute of the context's theme points at, 0 if none
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to the final
        // resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return the colour attribute's value in the context's theme, 0 if not set
     */
    public static int resolveColor(Context context, int attr)
    {
        // Recycled right after reading; the array must not be used after recycle().
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * @param themeResId a toolbar theme (style resource)
     * @return the colour that theme gives the toolbar ({@code android:colorPrimary})
     */
    public static int getThemeColor(Context context, int themeResId)
    {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.colorPrimary });
        // Black when the theme does not set colorPrimary.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * @return the text and icon colour that reads on the given colour: white on dark, black on
     *         light, both at 87%
     */
    public static int getPrimaryColor(int color)
    {
        // Weighted luminance from 0 to 255. For pure red (255, 0, 0), 255 * 299 / 1000 gives 76,
        // below 128, so white is returned.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // Alpha 0xDF is 223 of 255, about 87%.
        return luminance < 128 ? 0xDFFFFFFF : 0xDF000000;
    }

    /**
     * @return the primary colour halfway to the background colour, for inactive controls
     */
    public static int getSecondaryColor(int color, int primaryColor)
    {
        // Each channel is the average of the two. Alpha comes from the primary colour. For
        // example, white on black gives 127 grey.
        return Color.argb(Color.alpha(primaryColor),
                (Color.red(color) + Color.red(primaryColor)) / 2,
                (Color.green(color) + Color.green(primaryColor)) / 2,
                (Color.blue(color) + Color.blue(primaryColor)) / 2);
    }
}
