package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;

/**
 * Stand-in for the support library's AppCompatResources: loads a colour state list resource
 * with the context's theme.
 */
public final class AppCompatResources {
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        // Unlike the library, this ignores the theme below M.
        return context.getResources().getColorStateList(resId);
    }
}
