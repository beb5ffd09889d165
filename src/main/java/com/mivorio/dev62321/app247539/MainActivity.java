package com.mivorio.dev62321.app247539;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity
{
    /**
     * Index i holds the class name of title i in the list adapter, so a tapped position maps
     * straight to the screen it names.
     */
    private final List<String> screenClassNames = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        try
        {
            PackageManager packageManager = getPackageManager();
            // GET_ACTIVITIES is what fills activities; without it the array would be left empty of
            // the app's screens.
            for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            {
                // Every activity of the app but this one is a screen, titled by its label.
                if (!info.name.equals(getClass().getName()))
                {
                    screenClassNames.add(info.name);
                    titles.add(info.loadLabel(packageManager));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is always found.
        }
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        // Valid because titles and screenClassNames are filled in the same loop and the same
        // order.
        startActivity(new Intent().setClassName(this, screenClassNames.get(position)));
    }
}
