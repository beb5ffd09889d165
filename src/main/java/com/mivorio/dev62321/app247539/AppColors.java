package com.mivorio.dev62321.app247539;

import android.content.Context;

/**
 * The app's label, for the "listening to" text that is shared when no track gives one.
 */
public final class AppColors
{
    private AppColors()
    {
    }

    /**
     * @return the string resource of the app's label, 0 if the label is not a resource
     */
    public static int getAppNameResId(Context context)
    {
        // labelRes is 0 when the manifest gives the label as a literal string, not as a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param resId a resource from {@link #getAppNameResId}; 0 or -1 reads the label itself
     */
    public static String getAppName(Context context, int resId)
    {
        if (resId > 0)
        {
            return context.getString(resId);
        }
        // Any id that is not positive ends here, and the label is loaded through the package
        // manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
