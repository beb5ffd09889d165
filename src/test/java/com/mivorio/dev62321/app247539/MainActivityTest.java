/*
 * Checks that MainActivity's list shows one row per screen in SCREENS order, each row's text being
 * the string resource named Audio plus the number plus _activity_title, and that tapping a row
 * records a start of the matching activity class.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String[] SCREENS = { "25655", "25657", "25660", "25661", "25663", "25664", "25665", "25667",
            "25671", "25672", "25673", "25676", "26663", "26665", "26694", "26905", "26909", "27230", "27282", "27295",
            "28055", "28171", "28211", "28216", "28287", "31341" };

    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            titles.add(adapter.getItem(i).toString());
        }
        List<String> expected = new ArrayList<String>();
        for (String screen : SCREENS)
        {
            // The title is resolved by name at run time; a screen without its string gets id 0,
            // and getString then throws Resources.NotFoundException.
            expected.add(activity.getString(activity.getResources().getIdentifier("Audio" + screen + "_activity_title", "string", activity.getPackageName())));
        }
        assertEquals(expected, titles);

        // Finds the row by its title, taps it, then checks that the recorded intent names
        // Audio26909 under the package.
        int position = titles.indexOf(activity.getString(R.string.Audio26909_activity_title));
        list.performItemClick(null, position, position);
        assertEquals("com.mivorio.dev62321.app247539.Audio26909", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
