package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity: only its hook for keeping an object
 * across a configuration change, which the framework's retain call now runs.
 */
public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called while the activity is destroyed for a configuration change.
     * @return the object to keep, or null
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
