/*
 * Drives the app end to end under Robolectric. It starts the launcher activity, finds the row
 * whose text matches the label of the chosen screen, taps it, and opens the activity that the tap
 * started. open() builds and sets up each activity from its intent, then lets AppServices run
 * pending work. find() walks the view tree depth-first for the first view of a type, and print()
 * with describe() turns the visible views and options menu into text on standard out. The server
 * from AppServices.setUpHost() stays open for the whole run and closes when the try block ends.
 */
package com.mivorio.dev62321.app247539;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric from its launcher, opens the screen named by the
 * property {@code screen} (default Audio25657), plays its first track and prints what it shows.
 * {@code mvn -B -q test -Dtest=AppStart -Dscreen=Audio25657 -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppServices.class, AppServices.ManagedDialogs.class, AppServices.SelfStop.class})
public class AppStart
{
    // Asserts nothing: the text printed to standard out is the result of the run.
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        // The screen is a simple class name under the package; it is joined to the package name
        // below to form the activity component, so with no property set the component is the
        // package name plus ".Audio25657".
        String screen = System.getProperty("screen", "Audio25657");
        // Closing the server ends the try, so every request the screens make during the run has to
        // happen inside this block.
        try (LocalHttpServer server = AppServices.setUpHost())
        {
            Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
            Activity launcher = open(launch);
            // The launcher's list shows screen labels, not class names, so the label is read from
            // the chosen activity's manifest entry and matched against row text.
            CharSequence label = packageManager.getActivityInfo(new ComponentName(app, app.getPackageName() + "." + screen), 0)
                .loadLabel(packageManager);
            ListView list = launcher.findViewById(android.R.id.list);
            int position = 0;
            // Linear search from row 0 that stops at the first row whose toString equals the
            // label; position is then that row's index, which performItemClick takes as both
            // position and id.
            while (!label.toString().equals(list.getItemAtPosition(position).toString()))
            {
                position++;
            }
            list.performItemClick(null, position, position);
            // Under Robolectric the click only records the started intent on the shadow, and
            // open() turns that intent into a live activity.
            Activity activity = open(shadowOf(launcher).getNextStartedActivity());
            print("opened", activity);

            // The first RecyclerView found depth-first under the content view is taken as the
            // track list; child 0 is its first laid-out row.
            RecyclerView recycler = find(activity.findViewById(android.R.id.content), RecyclerView.class);
            recycler.getChildAt(0).performClick();
            // Advances the app's clock by 1.5 s so the tapped track can prepare and start before
            // the second print.
            AppServices.idleFor(1500);
            print("first track tapped, 1.5 s later", activity);
            AppServices.shutdown();
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException
    {
        // The class is loaded from the component the intent names, so the intent must be explicit;
        // asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are laid out before they are read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Lets work that the new activity posted run before it is returned.
        AppServices.idle();
        return controller.get();
    }

    // Depth-first, pre-order: returns the view itself if it matches, otherwise the first match
    // among its children in child order, or null when nothing in the subtree matches; a matching
    // ViewGroup is returned before its children are searched.
    private static <T extends View> T find(View view, Class<T> type)
    {
        if (type.isInstance(view))
        {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private static void print(String when, Activity activity)
    {
        // Header line such as "== Title (opened)".
        StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append(" (").append(when).append(")\n");
        describe(activity.findViewById(android.R.id.content), out);
        // Null when the activity has no options menu, and then no menu line is printed.
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null)
        {
            // Refreshes titles and checked states before they are read, as the system does before
            // showing the menu.
            activity.onPrepareOptionsMenu(menu);
            out.append("menu:");
            for (int i = 0; i < menu.size(); i++)
            {
                MenuItem item = menu.getItem(i);
                out.append(i > 0 ? ", " : " ").append(item.getTitle());
                // For an item with a submenu, each checked entry is appended in brackets after the
                // item's title, e.g. "Title [Checked entry]".
                for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
                {
                    if (item.getSubMenu().getItem(j).isChecked())
                    {
                        out.append(" [").append(item.getSubMenu().getItem(j).getTitle()).append(']');
                    }
                }
            }
            out.append('\n');
        }
        System.out.print(out);
    }

    /** The shown views: text with its id, the seek bar, the buttons, and the list's rows. */
    private static void describe(View view, StringBuilder out)
    {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Resource entry name of the id, or null for a view without one; a null id prints as
        // "null" in the seek bar and button lines.
        String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : null;
        // A track list is printed row by row and not descended into further: each row's texts are
        // gathered in their own builder and joined on one line with " | ", and the activated row
        // is marked with ">".
        if (view instanceof RecyclerView)
        {
            out.append("tracks (> current):\n");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View row = ((ViewGroup) view).getChildAt(i);
                StringBuilder texts = new StringBuilder();
                describe(row, texts);
                out.append(row.isActivated() ? "  > " : "    ").append(texts.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (view instanceof SeekBar)
        {
            SeekBar seekBar = (SeekBar) view;
            // Printed as id: progress/max, e.g. "seek: 300/1000 (disabled)".
            out.append(id).append(": ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(seekBar.isEnabled() ? "" : " (disabled)").append('\n');
        }
        else if (view instanceof TextView && ((TextView) view).length() > 0)
        {
            // Only non-empty text reaches this line; text from a view without an id is printed
            // without a prefix.
            out.append(id != null ? id + ": " : "").append(((TextView) view).getText()).append('\n');
        }
        else if (view instanceof ImageButton)
        {
            out.append("button: ").append(id).append('\n');
        }
        // Children are visited after the view itself and in child order, so the output follows the
        // tree from top to bottom.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
