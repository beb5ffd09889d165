/*
 * Drives a single audio playlist screen: it lists the tracks, binds to the playback service and
 * the cache service, and keeps list rows, transport controls and cache records in step with them.
 * The playlist is either built straight from resource arrays or requested from the playlist
 * manager service, whose local broadcasts install it through PlaylistManagerReceiver. Service
 * bindings and all four receivers exist only between onStart and onStop. Shuffle and repeat modes
 * persist in a named preferences file and are reapplied to every new playlist. Context-menu
 * actions fetch track info, set ringtone sounds after permission steps, share, and drive caching.
 */
package com.mivorio.dev62321.app247539;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own listener for row
 * clicks and row context menus. It passes itself to the PlaylistAdapter it creates in
 * refreshPlaylistView, so the adapter's callbacks arrive in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio25657 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * This helper is shared by every instance of the screen. isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ActivityChecker activityHelper = new ActivityChecker ();

    /**
     * Handles results from the playlist manager service. The LOADED and EXPANDED cases both take
     * the playlist the manager holds in its static slot, apply the saved shuffle and repeat modes
     * to it, and push it to the list view, the cache sync and, when allowed, the audio service.
     * The NOT_LOADED case falls back to expanding from resources, and ERROR only matters when an
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String actionText = intent.getAction ();
            if ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (actionText))
            {
                // Only hand the new playlist to the service if it isn't playing a different playlist.
                boolean bUpdatePlaylist = audioService != null &&
                    (audioService.getPlaylist () == null || audioService.getPlaylist ().matches (playlist));
                // Both modes are read from preferences before the swap. The assignments below then
                // override whatever modes were stored with the loaded playlist, so the user's last
                // choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode ();
                // When the manager holds no playlist, nothing in this branch runs and the screen
                // keeps its current list.
                Playlist newPlaylist = Audio25657_PlaylistManager.getCurrentPlaylist ();
                if (newPlaylist != null)
                {
                    // Use the playlist stashed in the PlaylistManager and restore repeat and shuffle mode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // Called after the field swap, so inside syncServicePlaylist the playlist
                    // field and the argument are the same object. When the service is on a
                    // matching list, its current track index is carried over before the list is
                    // handed on.
                    syncServicePlaylist (playlist);
                    refreshPlaylistView ();
                    syncCache ();
                    updateShuffleIndicator (getShuffleMode ());
                    updateRepeatIndicator (getRepeatMode ());

                    // Save playlist after assigning shuffle and repeat.
                    savePlaylist ();

                    // Now update the service.
                    if (bUpdatePlaylist)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls (); // Make sure status text, seekbar are being updated.
                    // updateControls only resets the blinker when the service is on another list,
                    // so a service paused on this list needs the blinker started again here to
                    // keep the paused time flashing.
                    if (audioService != null && isPlayingThisPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start ();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (actionText))
            {
                // No saved playlist, so expand it from the resources.
                expandPlaylist ();
            }
            else if ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (actionText))
            {
                // This branch mirrors the loaded case, with two differences. It starts no save,
                // because expandPlaylist already asks the manager to save after expanding. It also
                // does not refresh the controls.
                boolean bUpdatePlaylist = audioService != null &&
                    (audioService.getPlaylist () == null || audioService.getPlaylist ().matches (playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode ();
                Playlist newPlaylist = Audio25657_PlaylistManager.getCurrentPlaylist ();
                if (newPlaylist != null)
                {
                    // Use the playlist stashed in the PlaylistManager and restore repeat and shuffle mode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist (playlist);
                    refreshPlaylistView ();
                    syncCache ();
                    updateShuffleIndicator (getShuffleMode ());
                    updateRepeatIndicator (getRepeatMode ());

                    // Now update the service.
                    if (bUpdatePlaylist)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expansion doesn't leave it running.
                hideRefreshProgress ();
            }
            else if ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (actionText))
            {
                // Nothing to do here.
            }
            else if ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.ERROR".equals (actionText))
            {
                // Hide refresh progress if expanding a playlist failed.
                String status = intent.getStringExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum.valueOf throws IllegalArgumentException when the extra is not the exact
                    // name of a PlaylistStatus constant, so the sender must use the constant
                    // names.
                    PlaylistStatus playlistStatus = Enum.valueOf (PlaylistStatus.class, status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress ();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for a track: the title with up to three non-empty parts in
     * parentheses, separated by commas. For example, title "Song", album empty, artist "Band" and
     * year "1999" gives "Song (Band, 1999)". A remote item gets a space and its uri appended. An
     * item with no title falls back to its uri alone. The result is always passed through the
     * listening_to format string, including when it is empty.
     */
    private String describeItem (AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length () > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // The third parenthesised part comes from item.year.
                String shoutCast = item.year;
                boolean bAlbumAvailable = album != null && album.length () > 0;
                boolean bArtistAvailable = artist != null && artist.length () > 0;
                boolean bShoutCastAvailable = shoutCast != null && shoutCast.length () > 0;
                if (bAlbumAvailable || bArtistAvailable || bShoutCastAvailable)
                {
                    title += " (";
                    if (bAlbumAvailable)
                    {
                        title += album;
                        if (bArtistAvailable)
                        {
                            title += ", " + artist;
                        }
                        if (bShoutCastAvailable)
                        {
                            title += ", " + shoutCast;
                        }
                    }
                    else if (bArtistAvailable)
                    {
                        title += artist;
                        if (bShoutCastAvailable)
                        {
                            title += ", " + shoutCast;
                        }
                    }
                    else if (bShoutCastAvailable)
                    {
                        title += shoutCast;
                    }
                    title += ")";
                }
                result = title;
                // The uri is appended only for remote items. For example, "Song" with uri U
                // becomes "Song U".
                if (item.isRemote ())
                {
                    if (result.length () > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else
            {
                // A null or empty uri leaves result as the empty string, so the format string
                // receives an empty argument.
                String fileUri = item.uri;
                if (fileUri != null && fileUri.length () > 0)
                {
                    result = item.uri;
                }
            }
        }
        return getString (R.string.listening_to, result);
    }

    /**
     * First step of the storage part of setting a ringtone, notification or alarm sound. The
     * request code and playlist index are kept in fields because the dialog handlers and
     * onRequestPermissionsResult need them later. A new call overwrites an earlier one that is
     * still waiting. There are three outcomes: ask with a rationale dialog, ask directly, or act
     * at once when the permission is already held.
     */
    private void ensureStoragePermission (int requestCode, int arg)
    {
        // Save the request, whatever it is.
        // Only the most recent one will be honored.
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;

        // Writing to external storage is a runtime permission, so ask for it if needed.
        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // This is true after the user has denied once without asking not to be asked again. In
            // that case an explanation is shown first, and the system prompt only appears when the
            // user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog (
                    getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // This reads the field rather than the parameter, so if a
                                    // newer request replaced the field while the dialog was open,
                                    // the newer code is the one used.
                                    ActivityCompat.requestPermissions (
                                        Audio25657.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear the request.
                                    permissionRequestCode = -1;
                                    permissionRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener ()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            // Clear the request.
                            permissionRequestCode = -1;
                            permissionRequestArg = -1;
                        }
                    }
                );
            }
            else
            {
                // Ask for permission.
                ActivityCompat.requestPermissions (
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Permission already granted, so go ahead.
            switch (requestCode)
            {
                case RINGTONE_CODE:
                    setRingtone (arg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_CODE:
                    setRingtone (arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_CODE:
                    setRingtone (arg, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the request.
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The age limit in milliseconds
     * goes along as an extra: onCreate passes 86400000 (24 hours) or 0, and onRestart passes
     * 86400000. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist (long maxAgeMillis)
    {
        Intent intent = new Intent ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.action.LOAD", null,
            this, Audio25657_PlaylistManager.class);

        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // We will create the playlist when we get the PLAYLIST_LOADED event.
        startService (intent);
    }

    /**
     * Entry point for a finished track info fetch. The task and pending item are cleared on the
     * caller's thread right away. The text is then built and the dialog shown in a Runnable posted
     * to the handler, because dialog work must happen on the main thread. The artist, album and
     * year rows are blanked, so only the listener details and the description can appear in the
     * dialog.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo2 info)
    {
        clearTrackInfo (this);
        if (handler != null)
        {
            handler.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                    String trackInfoText;
                    // The != compares references, not contents, so this branch is skipped only
                    // when info is null or the very object TrackInfo2.empty () returns.
                    if (info != null && info != TrackInfo2.empty ())
                    {
                        String lineSeparator = System.getProperty ("line.separator");
                        String name;

                        // When the track info has a song title, the dialog title becomes the item
                        // title, a blank line, then the song title. Otherwise it is just the item
                        // title.
                        if (info.getSongTitle ().length () > 0)
                        {
                            name = item.title + lineSeparator + lineSeparator + info.getSongTitle ();
                        }
                        else
                        {
                            name = item.title;
                        }

                        // Each line of the details is a formatted resource string ending with the
                        // platform line separator. A non-zero status selects the online text, and
                        // zero selects the offline text.
                        trackInfoText =
                            getString (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator;

                        trackInfoText += getString (R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineSeparator;

                        trackInfoText += getString (R.string.metadata_peak_listeners,
                            info.peakListeners) + lineSeparator;

                        trackInfoText += getString (R.string.metadata_max_listeners,
                            info.maxListeners) + lineSeparator;

                        trackInfoText += getString (R.string.metadata_bitrate,
                            info.bitrate);

                        trackInfoTitle = name;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }

                    // Set track info values to be displayed.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews (Audio25657.this);

                    // The internal flag that we're showing this is used to determine which
                    // dialog to show in onPrepareDialog ().
                    showingTrackInfo = true;

                    showDialog (DIALOG_TRACK_INFO);
                    isNewHtml (item.uri);
                }
            });
        }
    }

    // The track info helpers (Audio25657$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo (Audio25657 activity, AudioItem item, TrackInfo2 info)
    {
        // Lets the fetch callbacks, which are separate classes, reach the private instance method.
        activity.showTrackInfo (item, info);
    }

    /**
     * Dropping both the task and the pending item means onSaveInstanceState no longer stores the
     * item, and onDestroy has no task left to cancel.
     */
    static void clearTrackInfo (Audio25657 activity)
    {
        activity.currentTask = null;
        activity.pendingItem = null;
    }

    // A new track's info opens scrolled to the top.
    static void updateTrackInfoViews (Audio25657 activity)
    {
        // The dialog restores trackInfoScrollY in onPrepareDialog, so zero makes the new text
        // start at the top.
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoMenu (Audio25657 activity)
    {
        // invalidateOptionsMenu makes the framework rebuild the options menu, so
        // onCreateOptionsMenu and onPrepareOptionsMenu run again.
        activity.invalidateOptionsMenu ();
    }

    /**
     * Text for the track info dialog. showTrackInfo sets these values, onSaveInstanceState stores
     * them and onCreate reads them back, and onPrepareDialog copies them into the views. A null or
     * empty value hides that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Applies a playback order first to the shown playlist, shuffling it when the order is
     * SHUFFLE, and then to the service's playlist. After that it updates the indicator, saves the
     * choice and confirms it with a toast. Passing a null or empty message, as the options menu
     * does, skips the toast only.
     */
    private void setShuffleMode (Playlist.PlaybackOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle ();
            }
        }

        // Do it again for the audio service.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist () : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE)
            {
                // The service's list is shuffled separately unless there is no shown list or
                // hasSameOrder says both lists already have the same order.
                if (playlist == null || !servicePlaylist.hasSameOrder (playlist))
                {
                    servicePlaylist.shuffle ();
                }
            }
        }
        updateShuffleIndicator (mode);

        // Save state.
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                // The order is stored by enum name, and getShuffleMode reads it back with valueOf.
                // Renaming a PlaybackOrder constant therefore makes a stored value throw on the
                // next read. commit writes synchronously, so the value is on disk before the
                // toast.
                editor.putString (PREF_PLAYLIST_MODE, mode.name ());
                editor.commit ();
            }
        }

        // Confirm the change to the user.
        if (message != null && message.length () > 0)
        {
            showToast (message);
        }
    }

    /**
     * pendingItem is the track whose info is being fetched. It survives recreation through the
     * saved state, and a non-null value there makes onCreate treat the info dialog as open.
     * currentTask is the running fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;

    /**
     * A uri that isNewHtml rejects, restored in onCreate and saved in onSaveInstanceState. It is
     * volatile so that a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null uri that differs from lastBadHtml. onPrepareDialog uses this to
     * decide whether a live stream's metadata is fetched or empty info is shown at once.
     */
    private boolean isNewHtml (String html)
    {
        return html != null && !html.equals (lastBadHtml);
    }

    /**
     * Writing system settings cannot be granted through the runtime permission prompt. So after
     * the user confirms, the system's modify-settings screen for this package is opened. The
     * answer arrives in onActivityResult under PERMISSION_REQUEST_CODE, which then continues to
     * the storage step with the saved code and index. Declining or cancelling clears the saved
     * request, so nothing continues later.
     */
    private void requestWriteSettingsPermission (int requestCode, int arg)
    {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;
        showConfirmDialog (
            getString (R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names the package whose setting the system screen
                            // shows.
                            intent.setData (Uri.parse ("package:com.mivorio.dev62321.app247539"));
                            startActivityForResult (intent, PERMISSION_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear the request.
                            permissionRequestCode = -1;
                            permissionRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener ()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    // Clear the request.
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
            }
        );
    }

    /**
     * The same click listener serves both buttons, so each caller switches on the button constant
     * it is given. Dismissing with back or an outside touch goes to the cancel listener instead of
     * the click listener.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder (this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create ().show ();
    }

    /**
     * Created on first use and then reused, so a quick series of messages updates one toast
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;

    private void showToast (String message)
    {
        if (message != null && message.length () > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText (message);
                toast.show ();
            }
        }
    }

    /**
     * -1 means not set yet. onCreate fills it once, and both share actions pass it to
     * AppColors.getAppName.
     */
    int accentColor = -1;
    /**
     * Default ARGB value with alpha 0xdf and full red, green and blue. It is used until
     * applyToolbarTheme works out the real colours.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Colours the music controls. With -1, the active colour comes from the primary colour of the
     * toolbar theme attribute; otherwise the given colour is used as is. The inactive colour is
     * the theme's secondary colour relative to the active one, or the active colour itself when no
     * theme is set. With -1 and no theme, activeColor keeps its previous value. Play, pause, prev,
     * next, the title and both times get the active colour; the shuffle and repeat indicators get
     * the inactive one.
     */
    private void applyToolbarTheme (int overrideToolbarColor)
    {
        if (overrideToolbarColor == -1)
        {
            int toolbarThemeID = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor (ThemeUtils.getThemeColor (this, toolbarThemeID));
            }
        }
        else
        {
            activeColor = overrideToolbarColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeID = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0)
        {
            // The secondary colour is derived from the theme and the chosen active colour, so it
            // is recomputed after every change to activeColor.
            inactiveColor = ThemeUtils.getSecondaryColor (ThemeUtils.getThemeColor (this, toolbarThemeID), activeColor);
        }

        // Override theme colors in the music controls.
        ImageView playButton = (ImageView) findViewById (R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById (R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById (R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor (activeColor);
        }

        TextView trackTimeView = (TextView)findViewById (R.id.time_current);
        if (trackTimeView != null)
        {
            trackTimeView.setTextColor (activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById (R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById (R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById (R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = (ImageView) findViewById (R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTotalTimeView = (TextView)findViewById (R.id.time_total);
        if (trackTotalTimeView != null)
        {
            trackTotalTimeView.setTextColor (activeColor);
        }
    }

    /**
     * -1 in either field means no request is pending. The code is one of RINGTONE_CODE,
     * NOTIFICATION_CODE or ALARM_CODE, and the argument is the index of the track in the playlist.
     * onActivityResult continues only when both fields are set.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;

    /**
     * The preferences value wins. With nothing saved, the default name "OFF" gives OFF. The
     * playlist, service and OFF fallbacks below only apply when getSharedPreferences returns null,
     * because valueOf either returns a constant or throws for an unknown name.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            String mode = prefs.getString (PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name ());
            retval = Playlist.RepeatMode.valueOf (mode);
        }
        if (retval == null)
        {
            if (playlist != null)
            {
                retval = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                retval = audioService.getRepeatMode ();
            }
            else
            {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default when nothing is saved. An unknown
     * saved name makes valueOf throw.
     */
    private Playlist.PlaybackOrder getShuffleMode ()
    {
        Playlist.PlaybackOrder retval = null;
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            String mode = prefs.getString (PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name ());
            retval = Playlist.PlaybackOrder.valueOf (mode);
        }
        if (retval == null)
        {
            if (playlist != null)
            {
                retval = playlist.playbackOrder;
            }
            else if (audioService != null)
            {
                retval = audioService.getPlaybackOrder ();
            }
            else
            {
                retval = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * A named file that holds the shuffle and repeat modes. It is separate from getPreferences,
     * the activity's own file, which savePlaylistState and refreshPlaylistView use for list
     * position and player state.
     */
    private SharedPreferences getPrefs ()
    {
        return getSharedPreferences ("com.mivorio.dev62321.app247539.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves where the list is scrolled so refreshPlaylistView can return there. The player state
     * and current track are saved too, but only when a playlist exists. Nothing is saved before
     * onCreate has set up the layout manager.
     */
    private void savePlaylistState ()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition ();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so the list returns to the top.
            if (firstVisibleItem == -1)
            {
                // Fall back to the top of the list.
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit ();
                if (editor != null)
                {
                    editor.putInt (PREF_LIST_INDEX, firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString (PREF_PLAYER_STATE, playlist.playerState.name ());
                        editor.putInt (PREF_CURRENT_TRACK, playlist.getCurrentIndex ());
                    }
                    editor.commit ();
                }
            }
        }
    }

    /**
     * Uses matches rather than identity, so an equal list held by the service counts as this one.
     * The service receivers and the prev and next buttons depend on this check.
     */
    private boolean isPlayingThisPlaylist ()
    {
        return audioService != null && playlist != null && playlist.matches (audioService.getPlaylist ());
    }

    // Code for actions in context menus.
    private static final int RINGTONE_CODE = 1;
    /**
     * RINGTONE_CODE to ALARM_CODE also serve as runtime permission request codes, so
     * onRequestPermissionsResult can tell which ringtone type to set. Each code is used as a menu
     * group id and read back with getGroupId in onContextItemSelected.
     */
    private static final int NOTIFICATION_CODE = 2;
    private static final int ALARM_CODE = 3;
    private static final int SHARE_CODE = 4;
    private static final int TRACK_INFO_CODE = 6;
    private static final int DOWNLOAD_AND_PLAY_CODE = 11;
    private static final int DOWNLOAD_CODE = 12;
    private static final int REMOVE_CODE = 13;
    private static final int PLAY_CODE = 14;
    private static final int START_CACHE_CODE = 15;
    private static final int PAUSE_CODE = 16;
    private static final int STOP_CODE = 17;
    private static final int RESTART_CODE = 18;
    private static final int DELETE_CODE = 19;

    // Request code for the write settings screen.
    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog is shown first,
     * and showTrackInfo replaces it with the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first two keys live in the getPrefs file and store enum names. The other three live in
     * the activity's own preferences file.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Before API 23 the write-settings permission is granted at install time, and
     * Settings.System.canWrite does not exist, so the answer is simply true.
     */
    private boolean canWriteSettings ()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite (this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only a device reporting
     * PHONE_TYPE_NONE hides the ringtone item and is refused in setRingtone.
     */
    private boolean hasTelephony ()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService (Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static final String EVENT_ID = "Audio";
    /**
     * Returns "audio_event", the lowercase of EVENT_ID followed by "_event".
     */
    private static String getEventName ()
    {
        return EVENT_ID.toLowerCase() + "_event";
    }

    /**
     * Names a sound type for error toasts. Any value other than the three RingtoneManager types
     * throws IllegalArgumentException. The only callers here are setRingtone's own paths, and the
     * types they use come from ensureStoragePermission and onRequestPermissionsResult.
     */
    private String getRingtoneTypeName (int ringtoneType)
    {
        int strId = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
        }
        return getString (strId);
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it's the same playlist.
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist ();
            if (servicePlaylist != null)
            {
                Playlist.prepare ();
                if (!servicePlaylist.isSameObject ((Object) playlist))
                {
                    if (!servicePlaylist.matches (newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex ();
                    // The service list's own index is trusted only when it points at the same item
                    // the service is actually on. Otherwise the lookup starts from the service's
                    // current item.
                    if (index == -1 || !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem ()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem ();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf (currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf (currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one that is out of range for the new list, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex (index))
                    {
                        newPlaylist.setCurrentIndex (index);
                    }
                }
                // Copying the service's state keeps the playlist's playerState, which
                // savePlaylistState stores, in line with the service.
                newPlaylist.playerState = audioService.getState ();
            }
            audioService.setPlaylist (newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass over the shown playlist that makes the cache records agree with the files on
     * disk and, when the service is on this list, with the player state of the current track.
     * doInBackground reads activity fields from a worker thread and returns whether any record
     * changed. onPostExecute then refreshes the list on the main thread. The activity field must
     * be set before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio25657 activity;

        @Override
        protected void onCancelled ()
        {

        }

        @Override
        protected Object doInBackground (Object[] params)
        {
            boolean bNeedUpdate = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache policies are read once per run, so a policy change during the pass
                // takes effect on the next sync.
                boolean bCacheEnabled = CachePolicy.isCachingEnabled ();
                boolean bAutodownload = CachePolicy.isAutoDownloadEnabled ();
                if (activity.audioService != null)
                {
                    boolean bIsPlayingThisPlaylist = activity.playlist.matches (activity.audioService.getPlaylist ());
                    // When the service is on another list, currentItem comes from AudioItem.empty
                    // (), and only bIsPlayingThisPlaylist decides the player-state updates below.
                    AudioItem currentItem = bIsPlayingThisPlaylist ?
                        activity.audioService.getCurrentItem () :
                        AudioItem.empty ();
                    // Walk the playlist and check each item against the cache.
                    int size = activity.playlist.size ();
                    // isCancelled is checked before each item, so cancelling in onStop stops the
                    // pass at the next item rather than at the end of the list.
                    for (int i = 0; i < size && !isCancelled (); ++i)
                    {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches (currentItem);

                            // Sync up flag values with state of the cache.
                            if (activity.cacheService.isItemDownloaded (fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem (fromUri);
                                // Check to see that the files actually exist. If not, clear the cached status.
                                if (cacheItem.cached)
                                {
                                    boolean bIsCached = bCacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length () > 0 &&
                                        new File (activity.cacheService.getItemPath (fromUri)).exists ();

                                    if (!bIsCached)
                                    {
                                        activity.cacheService.setItemFlag (fromUri, false);
                                        bNeedUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record that is not yet flagged is flagged when
                                    // its file exists, and reset to NONE when it doesn't. Either
                                    // way the list is refreshed.
                                    boolean bIsCached = bCacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length () > 0 &&
                                        new File (activity.cacheService.getItemPath (fromUri)).exists ();

                                    if (bIsCached)
                                    {
                                        activity.cacheService.setItemFlag (fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus (fromUri, CacheItem.CacheState.NONE);
                                    }
                                    bNeedUpdate = true;
                                }

                                // The state comes from the record fetched above, so this check
                                // sees the state it had before this pass changed it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED record is downloaded again,
                                // unless the item can't be cached or is a live stream.
                                if (bAutodownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable () && !item.type.isLiveStream ())
                                    {
                                        // Kick off download again.
                                        activity.cacheService.download (item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left in PLAYING or STREAMING, when it is not the
                                    // service's current item on this list, is marked STOPPED so
                                    // only one row shows as active.
                                    if (!bIsPlayingThisPlaylist || !isCurrentItem)
                                    {
                                        // Change item's status to STOPPED.
                                        activity.cacheService.setItemStatus (fromUri, CacheItem.CacheState.STOPPED);
                                        bNeedUpdate = true;
                                    }
                                }
                            }
                            // This runs whether or not the item is downloaded. While the service
                            // plays or is paused on this item, every pass marks a change, so the
                            // list is refreshed each time.
                            if (bIsPlayingThisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying ())
                                {
                                    if (activity.audioService.isStreaming ())
                                    {
                                        activity.cacheService.setItemStatus (fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus (fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    bNeedUpdate = true;
                                }
                                else if (activity.audioService.isPaused ())
                                {
                                    activity.cacheService.setItemStatus (fromUri, CacheItem.CacheState.PAUSED);
                                    bNeedUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run. No player states are
                    // changed, and queued items are not downloaded again.
                    int size = activity.playlist.size ();
                    for (int i = 0; i < size && !isCancelled (); ++i)
                    {
                        AudioItem item = activity.playlist.getItem (i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            // Sync up flag values with state of the cache.
                            if (activity.cacheService.isItemDownloaded (fromUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem (fromUri);
                                // Check to see that the files actually exist. If not, clear the cached status.
                                if (cacheItem.cached)
                                {
                                    boolean bIsCached = bCacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length () > 0 &&
                                        new File (activity.cacheService.getItemPath (fromUri)).exists ();

                                    if (!bIsCached)
                                    {
                                        activity.cacheService.setItemFlag (fromUri, false);
                                        bNeedUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean bIsCached = bCacheEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length () > 0 &&
                                        new File (activity.cacheService.getItemPath (fromUri)).exists ();

                                    if (bIsCached)
                                    {
                                        activity.cacheService.setItemFlag (fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus (fromUri, CacheItem.CacheState.NONE);
                                    }
                                    bNeedUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean (bNeedUpdate);
        }

        @Override
        protected void onPostExecute (Object result)
        {
            Boolean bNeedUpdate = (Boolean)result;
            // A cancelled task doesn't touch the list. The recycler check covers a call made
            // before onCreate has set it up.
            if (!isCancelled () && bNeedUpdate && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }

    /**
     * Holds the most recently started sync so onStop can cancel it. Each call to syncCache
     * replaces it with a new task.
     */
    private CacheSyncTask syncTask;

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache ()
    {
        // Both sources are needed, so the sync is started again from each place that supplies one.
        // These are the playlist broadcasts, the cache service connection and the cache-loaded
        // broadcast.
        if (playlist != null && cacheService != null)
        {
            syncTask = new CacheSyncTask ();
            syncTask.activity = this;
            syncTask.execute ();
        }
    }

    /**
     * Mirrors the playback service on screen, but only while the service plays the shown list;
     * broadcasts about any other list are dropped at the top. TRACK_CHANGED is in the filter but
     * has no branch, so it has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String actionText = intent.getAction ();

            // Make sure this is for the playlist we're currently displaying.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist ();
            if (!isPlayingThisPlaylist)
            {
                // Ignore broadcasts related to playlists other than the one we're displaying.
                return;
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals (actionText))
            {
                String stateText = intent.getStringExtra ("com.mivorio.dev62321.app247539.extra.STATE");
                intent.getIntExtra ("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes Enum.valueOf throw NullPointerException, and a name
                // that is not a constant throws IllegalArgumentException.
                AudioService.PlaybackState state = Enum.valueOf (AudioService.PlaybackState.class, stateText);
                switch (state)
                {
                    // A new track is starting, so the title is taken from the service, the pause
                    // button is shown and the position resets to 0:00.
                    case Preparing:
                        // Set the status text back to the current now playing text.
                        if (audioService != null)
                        {
                            String titleText = audioService.getNowPlayingText ();
                            setTrackTitle (titleText);
                        }
                        updatePlayPauseButtons (true);
                        stopBlinking ();
                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }
                        setCurrentTime ("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again before it is
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById (R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress (0);
                        }
                        setCurrentTime ("0:00");
                        updatePlayPauseButtons (false);
                        stopBlinking ();

                        // Clear the track title unless it already says there's no track.
                        if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                        {
                            setTrackTitle ("");
                        }
                        break;

                    // updateControls reads the duration and position and starts the one-second
                    // position polling. That is why it runs when playback starts, not only when
                    // the screen opens.
                    case Playing:
                        updateControls ();
                        updatePlayPauseButtons (true);
                        stopBlinking ();
                        break;

                    // The pause button is swapped for play and the time text starts to blink. The
                    // blink stops again in the Preparing, Stopped and Playing cases.
                    case Paused:
                        updatePlayPauseButtons (false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start ();
                        }
                        break;

                    default:
                        break;
                }
                // Need to assume some downloads or other states have changed.
                RecyclerView.Adapter adapter = recycler.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals (actionText))
            {
                if (seekBar != null)
                {
                    // The position is used directly as seek bar progress, so it is in the same
                    // unit as the maximum set from getDuration.
                    int seekPosition = intent.getIntExtra ("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seekPosition);
                    setCurrentTime (TimeFormatter.format (seekPosition));
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (actionText))
            {
                String nowPlaying = intent.getStringExtra ("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string, so the title never becomes
                // blank through this path.
                if (nowPlaying == null || nowPlaying.length () == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // When stopped, clear the title unless it already says there's no track.
                    if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals (getString (R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle (nowPlaying);
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals (actionText))
            {
                // A missing message leaves the title as it was.
                String nowPlaying = intent.getStringExtra ("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
                if (nowPlaying != null)
                {
                    setTrackTitle (nowPlaying);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // A cache-loaded broadcast runs the sync again, so the rows pick up the newly
            // available cache records.
            if (AudioCacheService.BROADCAST_LOADED.equals (intent.getAction ()))
            {
                syncCache ();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String actionText = intent.getAction ();
            if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals (actionText))
            {
            }
            else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals (actionText))
            {
            }
        }
    }

    /**
     * Set in onServiceConnected and set to null in onDestroy. Almost every caller checks it for
     * null, because the connection is made asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;

    /**
     * True between a cache connection and its disconnect or unbind. onStart binds only when this
     * is false.
     */
    private boolean cacheBound;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private void updateRepeatIndicator (Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatButton = (ImageView) findViewById (R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int resID = R.drawable.ic_repeat_black_24dp;
            int color = activeColor;
            switch (repeatMode)
            {
                case OFF:
                    resID = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    resID = R.drawable.ic_repeat_one_black_24dp;
                    break;

                case ALL_TRACKS:
                    resID = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                    break;

                default:
                    color = inactiveColor;
                    break;
            }
            repeatButton.setImageDrawable (getResources ().getDrawable (resID));
            repeatButton.setColorFilter (color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour. SHUFFLE keeps whatever icon the
     * button has and only switches to the active colour. Any other value resets the icon and the
     * inactive colour and returns early.
     */
    private void updateShuffleIndicator (Playlist.PlaybackOrder order)
    {
        final ImageButton shuffleButton = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int resID = R.drawable.ic_shuffle_black_24dp;
            int color = activeColor;
            switch (order)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable (getResources ().getDrawable (resID));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable (getResources ().getDrawable (resID));
                    shuffleButton.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter (color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list, so playback of another list always shows play here.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist ();
        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility (View.GONE);
            }
            else
            {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility (View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility (View.GONE);
            }
        }
    }

    // Connection to the audio service.
    private ServiceConnection audioConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference can return null, so the code below checks audioService before using
            // it.
            audioService = (AudioService) binder.serviceReference.get ();
            serviceBound = true;
            updateControls ();
            if (audioService != null && isPlayingThisPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start ();
                }
            }

            // If the playlist has changed, then update the service (or toss the differences).
            // This has to be done before starting to play the track to avoid playing the
            // wrong track by accident.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist ();
                // A service with no list or an empty list adopts this screen's list.
                if (servicePlaylist == null || servicePlaylist.size () == 0)
                {
                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                }
                else if (playlist.matches (servicePlaylist))
                {
                    // Use the service's version of the playlist if they're equal but not the same.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter ();
                    if (adapter != null)
                    {
                        adapter.setPlaylist (servicePlaylist);
                    }
                }
                // An autoplay request from the launching intent wins over a pending refresh, and
                // both are cleared so the track is played only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack  (autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack (0);
                    pendingRefresh = false;
                }
            }

            // Restore shuffle mode and repeat mode indicators.
            updateShuffleIndicator (getShuffleMode ());
            updateRepeatIndicator (getRepeatMode ());
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache database file is selected before the merge, so the records from the
     * older file are merged into the selected one. Only then does the sync start.
     */
    private ServiceConnection cacheConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get ();
            cacheBound = true;

            // Ensure that we're using the cache database for downloaded media.
            cacheService.selectCache ("audio_cache.dat");

            // Merge in statuses from the old cache.
            cacheService.mergeAndDeleteCache ("Audio25657_cache.dat");
            syncCache ();
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            cacheBound = false;
            currentDisplay = null;
        }
    };

    // Toolbar background color.
    private int toolbarColor;

    // Is service bound?
    private boolean serviceBound = false;

    // Was the request made to bind the service? If not, don't unbind.
    private boolean serviceBindRequested = false;

    /**
     * All start as true. They decide which context-menu items appear, and the matching actions
     * check them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    // This is the view with title and description of the track shown as
    // extra info.
    View trackInfoView;

    /**
     * True while the info dialog is meant to be shown. It is cleared by the dialog's OK button and
     * by cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;

    // Blinks time text to show that it's paused.
    private Blinker blinkTimer = new Blinker (new Runnable ()
    {
        @Override
        public void run ()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility (View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility (View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Views looked up on first use. titleView and seekBar are set to null in onStop, and playTrack
     * also clears titleView, so the next access looks them up again.
     */
    private ImageButton playButton, pauseButton;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    private int rotation = -1;

    /**
     * The last title set through setTrackTitle, even when no view existed. Other code compares it
     * with the no-track string to decide whether the title may be overwritten, and it is saved
     * across recreation.
     */
    private String statusText;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistLoadTask currentDisplay;

    /**
     * pendingRefresh asks for track 0 to play once a service and playlist are both present.
     * autoPlayTrack is the index from the launching intent's "AutoPlayTrack" extra, -1 for none.
     * Both are consumed by refreshPlaylistView or onServiceConnected, whichever runs with both
     * present first.
     */
    private boolean pendingRefresh;
    private int autoPlayTrack = -1;

    /**
     * Created when the activity is constructed on the main thread, so the Runnables it posts run
     * on the main thread.
     */
    private final Handler handler = new Handler ();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private void setTrackTitle (String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById (R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText (title);
        }
    }

    private void setCurrentTime (String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText (text);
        }
    }

    private void setTotalTime (String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById (R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText (text);
        }
    }

    /**
     * Starts the refresh spinner when the menu item exists. Otherwise it records the request so
     * onCreateOptionsMenu can start it once the menu is built. The pending flag is saved across
     * recreation for the same reason.
     */
    private void updateRefreshMenu ()
    {
        boolean async = false;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshItem);
        }
        else
        {
            async = true;
        }
        progressPending = async;
    }

    // True if the refresh progress should be started once the menu item exists.
    private boolean progressPending;

    private void hideRefreshProgress ()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem);
        }
        progressPending = false;
    }

    /**
     * Plays the item at the given index of the shown list. The list's current index is set first.
     * If the adapter has no item at that index, or no service is connected, nothing else happens.
     * Otherwise the list is handed to the service and a play intent with the index is sent.
     * Because startService only delivers the command, the screen binds as well when no binding
     * exists.
     */
    private void playTrack (int item)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex (item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter ();
        AudioItem itemToPlay = adapter != null ? (AudioItem)adapter.getItem (item) : null;
        if (itemToPlay != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart (false);

            Intent audioIntent = new Intent (audioService.getPlayAction (), null,
                this, audioService.getClass ());
            audioIntent.putExtra ("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", item);

            startService (audioIntent);
            // Clearing the cached view means the next setTrackTitle looks the title view up again.
            titleView = null;

            // If the service is not bound, bind to it so that we get updated
            // with position changes and state changes when playing starts.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService (audioIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls ();
            }
        }
    }

    /**
     * Negative indexes, such as a row that no longer has a position, are ignored.
     */
    @Override
    public void onItemClick (int index)
    {
        // Play the item.
        if (index < 0)
        {
            return;
        }
        playTrack (index);

        String eventID = getEventName ();
        String activityTitle = getActivityTitleForAnalytics ();

    }

    /**
     * viewId is the track's index in the playlist and becomes each item's id, while the group id
     * says which action the item is. For example, "Set as ringtone" on track 3 has group 1 and id
     * 3. onContextItemSelected decodes the pair. An invalid index builds no menu at all, and a
     * null item still gets the sound and share entries.
     */
    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int viewId)
    {
        // Build a context menu for the selected track.
        if (playlist != null)
        {
            if (playlist.isValidIndex (viewId))
            {
                AudioItem item = playlist.getItem (viewId);
                if (item != null)
                {
                    menu.setHeaderTitle (item.title);

                    // Always show item info.
                    menu.add (TRACK_INFO_CODE, viewId, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle (R.string.audio_context_menu_title);
                }

                // Show "Set as Ringtone" iff there's telephony.
                if (ringtoneEnabled && hasTelephony ())
                {
                    menu.add (RINGTONE_CODE, viewId, 0, R.string.audio_context_menu_ringtone);
                }

                // Show "Set as notification sound."
                if (notificationEnabled)
                {
                    menu.add (NOTIFICATION_CODE, viewId, 0, R.string.audio_context_menu_notification_sound);
                }

                // Show "Set as alarm sound."
                if (alarmEnabled)
                {
                    menu.add (ALARM_CODE, viewId, 0, R.string.audio_context_menu_alarm_sound);
                }

                // Show "Share"
                if (shareEnabled)
                {
                    menu.add (SHARE_CODE, viewId, 0, R.string.audio_context_menu_share);
                }

                // cacheService may still be null here when the cache service has not connected
                // yet.
                PlaylistAdapter.addCacheItems (menu, viewId, playlist.getItem (viewId), cacheService);
            }
        }
    }

    private void expandPlaylist ()
    {
        // Tell the playlist manager to expand the playlist; we get a PLAYLIST_EXPANDED
        // notification when it's ready to go.
        Intent intent = new Intent ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.action.EXPAND", null,
            getApplicationContext (), Audio25657_PlaylistManager.class);

        // The expander carries properties that are not put into the intent, such as
        // playback order and repeat mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        expander.path = "Audio25657/playlist_247539_62321_25657";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode ();
        expander.repeatMode = getRepeatMode ();
        expander.id = this.getClass ().getName ();

        // The expander's list is stored in the manager's static slot before the intent is sent, so
        // the manager can find it when it handles EXPAND. The receiver later reads the expanded
        // list back from the same slot.
        Audio25657_PlaylistManager.setCurrentPlaylist (expander.build ());

        // The four resource array ids are sent rather than their contents, and the manager reads
        // the arrays itself.
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25657_track_files);
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25657_track_titles);
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25657_track_descriptions);
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25657_track_types);

        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
        // Because the manager is asked to save after expanding, the PLAYLIST_EXPANDED branch of
        // the receiver does not start a save of its own.
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);

        // Turn on loader progress for the refresh menu item.
        updateRefreshMenu ();
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and
     * rebinding it on later calls. It then scrolls back to the saved position. When a service is
     * connected, it may also start playback: the autoplay track, or track 0 for a pending refresh.
     */
    private void refreshPlaylistView ()
    {
        if (recycler == null)
        {
            return;
        }
        if (recycler.getAdapter () == null)
        {
            recycler.setAdapter (new PlaylistAdapter (this, this, this,
                playlist, R.layout.audio_list_row_audio25657));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter ();
            if (adapter != null)
            {
                adapter.setPlaylist (playlist);
            }
        }

        // Restore current position.
        SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int indexToScrollTo = prefs.getInt (PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition (indexToScrollTo);
            }
        }

        if (playlist != null && audioService != null)
        {
            // The autoplay track plays when the service is stopped, or when it is paused on
            // another list. While the service is playing, or paused on this same list, nothing is
            // played. Either way the request is dropped.
            if (autoPlayTrack >= 0)
            {
                boolean bSamePlaylist = playlist.matches (audioService.getPlaylist ());
                if (audioService.isStopped ())
                {
                    // Not playing anything; play autoplay track.
                    playTrack (autoPlayTrack);
                }
                else if (audioService.isPaused ())
                {
                    // Paused on a different playlist, so play the autoplay track.
                    if (!bSamePlaylist)
                    {
                        playTrack (autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            }
            else if (!pendingRefresh)
            {
                // No autoplay track, not really doing anything.
                return;
            }
            else
            {
                boolean bSamePlaylist = playlist.matches (audioService.getPlaylist ());
                if (audioService.isStopped ())
                {
                    // Not playing anything; play first track.
                    playTrack (0);
                }
                else if (audioService.isPaused ())
                {
                    // Paused on a different playlist, so play the first track.
                    if (!bSamePlaylist)
                    {
                        playTrack (0);
                    }
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * The refresh action. This is null until onCreateOptionsMenu is called.
     */
    private MenuItem refreshItem;
    /**
     * True if the playlist can be expanded; if not, then there's no menu item.
     */
    private boolean playlistExpandable;
    /**
     * True if the refresh menu item should be displayed.
     */
    private boolean needRefreshAction;

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // The user is back from the system settings screen. If writing settings is now allowed and
        // a request was saved, the storage permission step follows. Otherwise the request is
        // dropped.
        if (requestCode == PERMISSION_REQUEST_CODE)
        {
            // Return from "Modify System Settings" action.
            if (canWriteSettings ())
            {
                if (permissionRequestCode != -1 && permissionRequestArg != -1)
                {
                    ensureStoragePermission (permissionRequestCode, permissionRequestArg);
                }
            }
            else
            {
                // Clear the request.
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }

    /**
     * Handles the transport buttons. Play and pause go to the service as intents. Prev and next go
     * to the service only when it is on this list; otherwise they just move the shown list's
     * selection. The shuffle button toggles between sequential and shuffle, and the repeat button
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick (View v)
    {
        if (v != null)
        {
            int id = v.getId ();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Assign the playlist and set the index properly.
                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;

                    Intent audioIntent = new Intent (
                        audioService.getPlayAction (), null, this, audioService.getClass ());
                    // The track index comes from the shown list's current index, or 0 when there
                    // is no list. The service receives this list just before the intent is sent,
                    // so the index refers to it.
                    audioIntent.putExtra ("com.mivorio.dev62321.app247539.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex () : 0);
                    audioIntent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

                    startService (audioIntent);
                    String eventID = getEventName ();
                    String activityTitle = getActivityTitleForAnalytics ();

                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent audioIntent = new Intent (
                        audioService.getPauseAction (), null, this, audioService.getClass ());
                    startService (audioIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent audioIntent = new Intent (
                        audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (audioIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist ())
                {
                    Intent audioIntent = new Intent (
                        audioService.getPreviousAction (), null, this, audioService.getClass ());
                    startService (audioIntent);
                }
                else if (playlist != null)
                {
                    // Not the playlist the service is playing, so just move the selection.
                    playlist.previous ();
                    RecyclerView.Adapter adapter = recycler.getAdapter ();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged ();
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist ())
                {
                    Intent audioIntent = new Intent (
                        audioService.getNextAction (), null, this, audioService.getClass ());
                    startService (audioIntent);
                }
                else if (playlist != null)
                {
                    // Not the playlist the service is playing, so just move the selection.
                    playlist.next (Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter ();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged ();
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.PlaybackOrder playbackOrder = this.getShuffleMode ();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    setShuffleMode (Playlist.PlaybackOrder.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode (Playlist.PlaybackOrder.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode ();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the shown playlist, updates the indicator,
     * commits the mode name to preferences, and shows the message when there is one. Like the
     * shuffle setter, it is safe to call before the service or the playlist exists.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode (repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator (repeatMode);

        // Save state.
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString (PREF_REPEAT_MODE, repeatMode.name ());
                editor.commit ();
            }
        }

        // Confirm the change to the user.
        if (message != null && message.length () > 0)
        {
            showToast (message);
        }
    }

    /**
     * The item id is the playlist index chosen in onCreateItemContextMenu, and the group id picks
     * the action. An id of -1 is not one of these items and goes to super. A known group returns
     * true even when its action ends up doing nothing. An unknown group is passed to super.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // Ignore selections from other menus.
        int selectedID = item.getItemId ();
        if (selectedID != -1)
        {
            AudioItem audioItem;
            String eventID, activityTitle;

            switch (item.getGroupId ())
            {
                // Only the item is recorded here. The fetch itself starts in onPrepareDialog,
                // which runs every time the progress dialog is shown.
                case TRACK_INFO_CODE:
                    // Show a window with track title and description.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem (selectedID);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream ();
                            pendingItem = audioItem;
                            showDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Setting a sound takes two steps: writing settings, then external storage. If
                // writing settings is not allowed yet, the request detours through the system
                // screen and onActivityResult before reaching ensureStoragePermission.
                case RINGTONE_CODE:
                    if (ringtoneEnabled)
                    {
                        // Setting the ringtone needs permission to write settings and external storage.
                        if (canWriteSettings ())
                        {
                            ensureStoragePermission (RINGTONE_CODE, selectedID);
                        }
                        else
                        {
                            requestWriteSettingsPermission (RINGTONE_CODE, selectedID);
                        }
                    }
                    break;

                case NOTIFICATION_CODE:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings ())
                        {
                            ensureStoragePermission (NOTIFICATION_CODE, selectedID);
                        }
                        else
                        {
                            requestWriteSettingsPermission (NOTIFICATION_CODE, selectedID);
                        }
                    }
                    break;

                case ALARM_CODE:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings ())
                        {
                            ensureStoragePermission (ALARM_CODE, selectedID);
                        }
                        else
                        {
                            requestWriteSettingsPermission (ALARM_CODE, selectedID);
                        }
                    }
                    break;

                case SHARE_CODE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem (selectedID);
                            if (audioItem != null)
                            {
                                // Share the item title, or the name of the app.
                                String title = describeItem (audioItem);
                                // When describeItem returns an empty string, the app name is
                                // shared instead.
                                if (title.length () == 0)
                                {
                                    title = getString (R.string.listening_to, AppColors.getAppName (this, accentColor));
                                }
                                shareIntent = new Intent (Intent.ACTION_SEND);
                                shareIntent.setType ("text/plain");
                                shareIntent.putExtra (Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                            }
                        }
                        else
                        {
                            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                        }
                        if (shareIntent != null)
                        {
                            startActivity (shareIntent);
                        }
                    }
                    break;

                // Downloads the track and asks for it to play afterwards. A PendingIntent for the
                // play action carries the index, playlist id, manager prefix and title, plus a
                // nested PendingIntent that reloads the playlist first. Both use fresh request
                // codes from IdGenerator.next, so they are not merged with earlier PendingIntents
                // that carry an equal intent. Live streams and items that can't be cached are
                // skipped.
                case DOWNLOAD_AND_PLAY_CODE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem (selectedID);
                        if (audioItem != null && audioItem.isCacheable () && !audioItem.type.isLiveStream ())
                        {
                            int startID = IdGenerator.next ();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            // Intent that plays the track once the download is done.
                            Intent startIntent = new Intent ("com.mivorio.dev62321.app247539.audio.action.PLAY", null,
                                this, AudioService.class);

                            startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", selectedID);
                            startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio25657_PlaylistManager.getActionPrefix ());

                            if (title != null && !title.isEmpty ())
                            {
                                startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.TITLE", title);
                            }

                            // And make sure that the playlist gets reloaded before playing.
                            Intent playlistLoadIntent = Audio25657_PlaylistManager.createLoadIntent (
                                this,
                                "Audio25657_playlist.json");

                            startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService (this, IdGenerator.next (),
                                    playlistLoadIntent, 0));

                            PendingIntent startPendingIntent = PendingIntent.getService (this, startID,
                                startIntent, 0);
                            if (startPendingIntent != null)
                            {
                                // Now start the download.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload (audioItem.uri, false, true,
                                        startPendingIntent);
                                }
                                else
                                {
                                    // Start the download through the cache service, with autoplay.
                                    Intent intent = new Intent ("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext (), AudioCacheService.class);
                                    intent.putExtra ("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra ("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                                    intent.putExtra ("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", startPendingIntent);
                                    startService (intent);
                                }
                                eventID = getEventName ();
                                activityTitle = getActivityTitleForAnalytics ();
                            }
                            else
                            {
                                Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
                            }
                        }
                    }
                    break;

                case DOWNLOAD_CODE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem (selectedID);
                        if (audioItem != null && audioItem.isCacheable () && !audioItem.type.isLiveStream ())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download (audioItem.uri);
                            }
                            else
                            {
                                // Use app context to start the service in case the activity stops during
                                // the download.
                                Intent intent = new Intent ("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext (), AudioCacheService.class);
                                intent.putExtra ("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                                intent.putExtra ("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                                startService (intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download only works while the cache service is bound; unlike
                // download and delete, there is no intent fallback.
                case REMOVE_CODE:
                    if (playlist != null && cacheService != null)
                    {
                        audioItem = playlist.getItem (selectedID);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload (audioItem.uri);
                        }
                    }
                    break;

                // Both entries play the chosen track through playTrack.
                case PLAY_CODE:
                case START_CACHE_CODE:
                    playTrack (selectedID);
                    eventID = getEventName ();
                    activityTitle = getActivityTitleForAnalytics ();
                    break;

                case PAUSE_CODE:
                    if (audioService != null && playlist != null)
                    {
                        // Pause, stop and restart act only when the chosen row is the current
                        // index of a list the service is playing. Choosing them on any other row
                        // leaves playback alone.
                        boolean currentTrack = playlist.matches (audioService.getPlaylist ()) &&
                            playlist.isCurrentIndex (selectedID);

                        if (currentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);
                            Intent audioIntent = new Intent (
                                audioService.getPauseAction (), null, this, audioService.getClass ());
                            startService (audioIntent);
                        }
                    }
                    break;

                case STOP_CODE:
                    if (audioService != null && playlist != null)
                    {
                        boolean stopCurrentTrack = playlist.matches (audioService.getPlaylist ()) &&
                            playlist.isCurrentIndex (selectedID);

                        if (stopCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);
                            Intent audioIntent = new Intent (
                                audioService.getStopAction (), null, this, audioService.getClass ());
                            startService (audioIntent);
                        }
                    }
                    break;

                case RESTART_CODE:
                    if (audioService != null && playlist != null)
                    {
                        boolean bUpdated = false;
                        boolean restartCurrentTrack = playlist.matches (audioService.getPlaylist ()) &&
                            playlist.isCurrentIndex (selectedID);

                        // The playing track seeks to 0. The cached progress is reset too when the
                        // cache service is bound.
                        if (restartCurrentTrack)
                        {
                            // Seek the playing track back to the start.
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);
                            audioService.seekTo (0);

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress (playlist.getItemUri (selectedID), 0);
                            }
                            bUpdated = true;
                        }
                        else if (cacheService != null)
                        {
                            // Not playing the item, so just reset its cached progress.
                            cacheService.setItemProgress (playlist.getItemUri (selectedID), 0);
                            bUpdated = true;
                        }
                        if (bUpdated)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter ();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged ();
                            }
                        }
                    }
                    break;

                case DELETE_CODE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem (selectedID);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // A bound cache service deletes directly. Otherwise the delete
                                // goes out as an intent so it still happens.
                                cacheService.deleteCached (audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent ("com.mivorio.dev62321.app247539.AudioCache.action.DELETE",
                                    null, getApplicationContext (), AudioCacheService.class);
                                intent.putExtra ("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                                startService (intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected (item);
            }

            return true;
        }
        return super.onContextItemSelected (item);
    }

    /**
     * Sets up the screen. broadcastManager has to exist before onStart registers the receivers.
     * The music controls are inflated into their stub and wired to onClick. Saved dialog and menu
     * state is restored, and the autoplay index is read from the launching intent. Finally the
     * playlist is obtained: loaded from the saved file, built directly from resources, or left to
     * a manager task that is already running.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (R.string.Audio25657_activity_title);

        // Set up the music controls, if any are there.
        ViewStub musicControlsStub = (ViewStub) findViewById (R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource (R.layout.music_controls);
            // NO_ID keeps the inflated view's own id, so later lookups of R.id.music_controls, as
            // in onToolbarSwatchReady, still find the layout.
            musicControlsStub.setInflatedId (View.NO_ID);

            View musicControlsView = musicControlsStub.inflate ();
            if (musicControlsView == null)
            {
                musicControlsStub.setVisibility (View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener (this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener (this);
        }

        final ImageButton prevButton = (ImageButton) findViewById (R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener (this);
        }

        final ImageButton nextButton = (ImageButton) findViewById (R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener (this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener (this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById (R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener (this);
        }

        recycler = (RecyclerView) findViewById (R.id.recycler);
        // There is no null check, so the layout must contain R.id.recycler. Fixed size tells
        // RecyclerView that adapter changes do not change its size.
        recycler.setHasFixedSize (true);

        layoutManager = new LinearLayoutManager (this);
        recycler.setLayoutManager (layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppColors.getAppNameResId (this);
        }

        // True when an info dialog or its pending fetch is being restored. It sets the age limit
        // passed to loadPlaylist below.
        boolean showingDescription = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean (SHOWING_TRACK_INFO_KEY);
            showingDescription = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString (LAST_BAD_HTML_KEY);

            pendingItem = savedInstanceState.getParcelable (GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
            {
                showingDescription = true;
            }

            trackInfoTitle = savedInstanceState.getString (TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString (TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString (TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString (TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString (TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString (TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt (TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString (STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle (statusText);
            }

            // These are needed to determine whether to start the spinner going when the
            // options menu becomes available.
            progressPending = savedInstanceState.getBoolean (JIGGER_REFRESH_KEY);
            needRefreshAction = savedInstanceState.getBoolean (NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean (PLAYLIST_EXPANDABLE_KEY);
        }

        Intent thisIntentX = getIntent ();
        if (thisIntentX != null)
        {
            autoPlayTrack = thisIntentX.getIntExtra ("AutoPlayTrack", -1);

            boolean fromNotification = thisIntentX.getBooleanExtra ("fromNotification", false);
        }

        pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is started, and the
        // running one will report to the receiver registered in onStart.
        if (!Audio25657_PlaylistManager.isLoadingOrExpanding (this))
        {
            playlistExpandable = Playlist.isExpandable (this,
                R.array.Audio25657_track_types, R.array.Audio25657_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist.
                long maxAge = !showingDescription && !showingTrackInfo ?
                    86400000L : 0L;

                loadPlaylist (maxAge);
            }
            else
            {
                // Simple track list built straight from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
                expander.path = "Audio25657/playlist_247539_62321_25657";
                expander = expander.addTracks (this,
                    R.array.Audio25657_track_files,
                    R.array.Audio25657_track_titles,
                    R.array.Audio25657_track_descriptions,
                    R.array.Audio25657_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode ();
                expander.repeatMode = getRepeatMode ();
                expander.id = this.getClass ().getName ();
                playlist = expander.build ();

                refreshPlaylistView ();
            }
        }
        else
        {
            // Playlist loading or expansion is already in progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable (this,
                    R.array.Audio25657_track_types, R.array.Audio25657_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress restarts the spinner; a load in progress does not.
            if (Audio25657_PlaylistManager.isExpanding (this))
            {
                updateRefreshMenu ();
            }
        }

        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, contentAdLayout);

        WindowManager wm = (WindowManager)this.getSystemService (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay ();
        if (display != null)
        {
            rotation = display.getRotation ();
        }

        // Apply the custom toolbar colors if they exist.
        applyToolbarTheme (-1);
    }

    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String JIGGER_REFRESH_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    private LocalBroadcastManager broadcastManager;

    /**
     * Called only the first time each dialog id is shown, until removeDialog discards it. The info
     * view inflated here is kept in trackInfoView and filled in by onPrepareDialog. Cancelling the
     * progress dialog cancels the running fetch and removes the dialog, so the next request builds
     * a new one.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder (this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create ();
                return infoDialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog (this);
                dialog.setMessage (getString (R.string.getting_track_info));
                dialog.setIndeterminate (true);
                dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // Cancel the running track info task.
                        if (currentTask != null)
                        {
                            currentTask.cancel (true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                break;
        }
        return super.onCreateDialog (id);
    }

    /**
     * The share item is forced into the action bar, or removed when shareMenuShown is false. The
     * refresh item is kept only when the playlist can be expanded. A spinner requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.audio_list_options_menu, menu);

        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem (R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem (R.id.refresh);
            if (progressPending)
            {
                updateRefreshMenu ();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem (R.id.refresh);
        }

        return super.onCreateOptionsMenu (inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad ();
        LinearLayout contentAdLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, contentAdLayout);
    }

    /**
     * Cancels any running fetch and stops the blinker so no callback runs after the activity is
     * gone. The service reference is dropped; onStop has already unbound the service.
     */
    @Override
    protected void onDestroy ()
    {
        // Cancel a pending track info task.
        if (currentTask != null)
        {
            currentTask.cancel (true);
            currentTask = null;
        }
        pendingItem = null;
        blinkTimer.stop ();
        audioService = null;

        super.onDestroy ();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and expands the playlist again.
     * The shuffle items don't set retval, so super also receives them. The repeat items are
     * handled only when a playlist exists. Share builds its text from the service's now-playing
     * text and remote uri, or from the playlist's current item, or falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean retval = false;

        switch (item.getItemId ())
        {
            case R.id.refresh:
                savePlaylistState ();
                expandPlaylist ();
                String eventID = getEventName ();
                String activityTitle = this.getActivityTitleForAnalytics ();
                retval = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();

                retval = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode (Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.stop:
                retval = true;
                // Stop playback.
                if (audioService != null)
                {
                    Intent audioIntent = new Intent (
                        audioService.getStopAction (), null, this, audioService.getClass ());
                    startService (audioIntent);
                }
                break;

            case R.id.share:
                retval = true;

                String shareText = "";
                // A playing track is described by the service's text, with the no-track string
                // excluded. Its uri is added for remote items.
                if (audioService != null && audioService.hasTrack ())
                {
                    String nowPlaying = audioService.getNowPlayingText ();
                    if (nowPlaying != null && nowPlaying.length () > 0 && !nowPlaying.equals (getString (R.string.no_track)))
                    {
                        shareText = getString (R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem ();
                    if (currentItem != null && currentItem.isRemote ())
                    {
                        if (shareText.length () > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Not playing anything right now.
                    int activeTrack = playlist.getCurrentIndex ();
                    if (activeTrack != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem ();
                        shareText = describeItem (currentItem);
                    }
                }
                if (shareText.length () == 0)
                {
                    shareText = getString (R.string.listening_to, AppColors.getAppName (this, accentColor));
                }

                Intent share = new Intent (Intent.ACTION_SEND);
                share.setType ("text/plain");
                share.putExtra (Intent.EXTRA_TEXT, shareText);
                startActivity (share);
                break;

            default:
                break;
        }

        if (!retval)
        {
            retval = super.onOptionsItemSelected (item);
            if (retval)
            {
                retval = true;
            }
            else
            {
                retval = false;
            }
        }
        return retval;
    }

    /**
     * Saving here means the scroll position is stored whenever the screen leaves the foreground,
     * including just before it is recreated.
     */
    @Override
    protected void onPause ()
    {
        super.onPause ();

        // Save scroll state.
        savePlaylistState ();
        retainedForConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown. For the info dialog, every row from artist to
     * description shows its heading, divider and text only when its value is non-empty, and
     * restores the scroll after layout. For the progress dialog, a fetcher is chosen by item type:
     * live streams, bundled assets, and everything else each get their own task. Each task reports
     * through a callback object bound to this activity.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set title and description.
                    TextView textView = (TextView) trackInfoView.findViewById (R.id.title_text);
                    if (textView != null)
                    {
                        // If track title is blank, set it to "Track has no title."
                        String title;
                        if (trackInfoTitle == null || trackInfoTitle.length () <= 0)
                        {
                            title = getString (R.string.track_has_no_title);
                        }
                        else
                        {
                            title = trackInfoTitle;
                        }
                        textView.setText (title);
                    }

                    View heading = (View) trackInfoView.findViewById (R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById (R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById (R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length () <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility (View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText (trackInfoArtist);
                            textView.setVisibility (View.VISIBLE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById (R.id.album_heading);
                    line = (View) trackInfoView.findViewById (R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById (R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length () <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility (View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText (trackInfoAlbum);
                            textView.setVisibility (View.VISIBLE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById (R.id.year_heading);
                    line = (View) trackInfoView.findViewById (R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById (R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length () <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility (View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText (trackInfoYear);
                            textView.setVisibility (View.VISIBLE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById (R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById (R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length () <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility (View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText (trackInfoShoutcast);
                            textView.setVisibility (View.VISIBLE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById (R.id.description_heading);
                    line = (View) trackInfoView.findViewById (R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById (R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length () <= 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility (View.GONE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility (View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility (View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText (trackInfoDescription);
                            textView.setVisibility (View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the dialog has laid out its
                                // text; scrolling earlier would be clamped to the old height.
                                scrollView.post (new Runnable ()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem finalPendingItem = pendingItem;
                if (finalPendingItem != null)
                {
                    if (finalPendingItem.type.isLiveStream ())
                    {
                        // Live stream: ask the stream for its metadata.
                        if (isNewHtml (finalPendingItem.uri))
                        {
                            pendingItem = finalPendingItem;

                            MetadataTask.Callback listener =
                            new Audio25657$16 (this, finalPendingItem);

                            // Kick off the actual work on a separate thread, to be notified when it is done.
                            MetadataTask task = new MetadataTask (listener);
                            currentTask = task;
                            task.execute (new String[] {finalPendingItem.uri});
                        }
                        else
                        {
                            showTrackInfo (finalPendingItem, TrackInfo2.empty ());
                        }
                    }
                    else
                    {
                        pendingItem = finalPendingItem;

                        TrackInfoCallback listener =
                        new Audio25657$17 (this, finalPendingItem);

                        // Kick off the actual work on a separate thread, to be notified when it is done.
                        if (finalPendingItem.isAsset ())
                        {
                            // Read the track metadata from the bundled asset.
                            AssetInfoTask task = new AssetInfoTask (listener);
                            currentTask = task;
                            try
                            {
                                String fromPath = finalPendingItem.uri;
                                // The playlist folder is put in front of the asset path. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder leaves the uri unchanged.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals (assetFolder))
                                {
                                    fromPath = assetFolder + "/" + fromPath;
                                }
                                task.execute (new AssetFileDescriptor[] {getAssets ().openFd (fromPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace ();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post (new Audio25657$18 (this, finalPendingItem));
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask (listener);
                            currentTask = task;
                            task.execute (new String[] {finalPendingItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post (new Audio25657$19 (this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the sub-menu entry that matches the saved mode each time the menu opens. The checked
     * state is never stored, so changing the mode elsewhere needs no menu update.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Check the current shuffle mode and repeat mode as the menu is being opened.
        MenuItem shuffle = menu.findItem (R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu ();
            if (shuffleMenu != null)
            {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode ();
                int id = shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem (id);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked (true);
                }
            }
        }

        // Get the current repeat mode.
        MenuItem repeat = menu.findItem (R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu ();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem (id);
                if (repeatItem != null)
                {
                    repeatItem.setChecked (true);
                }
            }
        }
        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * The request codes here are the ones ensureStoragePermission passed. A grant sets the sound
     * for the saved track index. Any other code goes to super, and the saved request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone (permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone (permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone (permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * When the screen comes back, the playlist is reloaded according to the manager's stored
     * status. EXPANDED expands again from resources, SAVED loads the saved file with a 24-hour
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart ();
        if (playlistExpandable)
        {
            AdManager.refresh ();
            PlaylistStatus status = Audio25657_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist ();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000L;
                loadPlaylist (maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Set while the activity is handed across a configuration change; onPause sets it back to
        // false.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }

    private boolean retainedForConfig;

    /**
     * Saves the dialog and menu state that onCreate reads back. The info dialog's scroll position
     * is read from the live view here, because it is only known while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState (Bundle state)
    {
        super.onSaveInstanceState (state);

        if (pendingItem != null)
        {
            state.putParcelable (GETTING_TRACK_INFO_KEY, pendingItem);
        }

        state.putString (LAST_BAD_HTML_KEY, lastBadHtml);
        state.putBoolean (SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY ();
                state.putInt (TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        state.putString (TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString (TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString (TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString (TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString (TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString (TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        state.putBoolean (JIGGER_REFRESH_KEY, progressPending);
        state.putBoolean (NEED_REFRESH_ACTION_KEY, needRefreshAction);
        state.putBoolean (PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        state.putString (STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service with the START action and the cache service, each only when not
     * already bound or requested. Then registers the four local receivers. Each receiver field is
     * set to null in onStop, so every onStart and onStop pair registers and unregisters each
     * receiver exactly once.
     */
    @Override
    protected void onStart ()
    {
        super.onStart ();
        streamType = PodcastPreferences.getPlayerType (this);

        // Bind to the service so we get its state while we're on screen.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent ("com.mivorio.dev62321.app247539.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService (startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService (new Intent (this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create the local receivers and listen for everything relevant the service produces.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
            filter.addAction ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
            filter.addAction ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
            filter.addAction ("com.mivorio.dev62321.app247539.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver (
                    audioServiceReceiver,
                    filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver (
                    ringtoneReceiver,
                    filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter (AudioCacheService.BROADCAST_LOADED);
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver ();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver (
                    cacheReceiver,
                    filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver ();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver (
                    playlistReceiver,
                    filter);
            }
        }

        // Refreshes the controls from whatever is known now; onServiceConnected refreshes them
        // again once the playback service arrives.
        updateControls ();
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding. The
     * running sync is cancelled, both services are unbound and the receivers are unregistered. The
     * cached views and the spinner are dropped so nothing updates a hidden screen.
     */
    @Override
    protected void onStop ()
    {
        super.onStop ();
        if (playlistExpandable && !Audio25657_PlaylistManager.isSavingOrExpanding (this))
        {
            // Save track info.
            savePlaylist ();
        }
        if (syncTask != null)
        {
            syncTask.cancel (true);
            syncTask = null;
        }
        if (serviceBound)
        {
            unbindService (audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService (cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver (
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (
                ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver (
                cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (
                playlistReceiver);
            playlistReceiver = null;
        }

        // Drop the views.
        titleView = null;
        seekBar = null;
        hideRefreshProgress ();
    }

    /**
     * The playlist is placed in the manager's static slot before the intent is sent, so the
     * manager saves this exact object to the playlist file.
     */
    private void savePlaylist ()
    {
        // Save the track info for the playlist we're managing.
        Intent intent = new Intent ("com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.action.SAVE", null,
            this, Audio25657_PlaylistManager.class);
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25657_playlist.json");
        Audio25657_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }

    /**
     * -1 means no background colour was found, so the controls keep their background but are still
     * recoloured with the text colour.
     */
    @Override
    protected void onToolbarSwatchReady (final int backgroundColor, final int primaryTextColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById (R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor (toolbarColor);
            }
        }

        applyToolbarTheme (primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString (R.string.Audio25657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable ()
    {
        return activityHelper.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }

    /**
     * Sets the track at viewId as the given sound type through SetRingtoneService, which does the
     * work asynchronously. The request is refused with a toast when external storage is not
     * mounted, when the index or item is invalid, for live streams, and for the ringtone type on a
     * device without telephony.
     */
    private void setRingtone (int viewId, final int ringtoneType)
    {
        final String storageState = Environment.getExternalStorageState ();
        if (Environment.MEDIA_MOUNTED.equals (storageState))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex (viewId))
                {
                    item = playlist.getItem (viewId);
                }
                if (item != null)
                {
                    // A live stream can't be used as a ringtone.
                    if (item.type.isLiveStream ())
                    {
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream,
                            getRingtoneTypeName (ringtoneType)),
                            Toast.LENGTH_LONG).show ();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // set on any device.
                    if (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasTelephony ())
                    {
                        // Start the ringtone service and set the ringtone asynchronously.
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra ("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra ("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService (intent);
                    }
                    else
                    {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show ();
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show ();
                }
            }
            else
            {
                Toast.makeText (this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show ();
            }
        }
        else
        {
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
        }
    }

    // Stops the blink timer and leaves the current time visible.
    private void stopBlinking ()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop ();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and time text along. It
     * posts itself again only while the service reports playing, so pausing or stopping ends the
     * chain.
     */
    private Runnable progressRunnable = new Runnable ()
    {
        @Override
        public void run ()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition ();
                    if (progress != -1)
                    {
                        seekBar.setProgress (progress);
                        String timeText = TimeFormatter.format (progress);
                        setCurrentTime (timeText);
                    }
                    else
                    {
                        seekBar.setProgress (progress);
                        setCurrentTime ("0:00");
                    }

                    if (audioService.isPlaying ())
                    {
                        // Come back in 1 second and see where the track is at.
                        seekBar.postDelayed (progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Without a service,
     * or when the service is on another list, everything resets to the no-track state and the rows
     * are rebound. Otherwise the duration and position are shown, the title is filled in if it is
     * still blank, and polling starts while playing.
     */
    private void updateControls ()
    {
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist ())
            {
                seekBar.setEnabled (false);
                seekBar.setProgress (0);
                updatePlayPauseButtons (false);
                setCurrentTime ("0:00");
                setTotalTime ("0:00");
                setTrackTitle (getString (R.string.no_track));

                // Turn off the blinker if it's blinking.
                stopBlinking ();

                RecyclerView.Adapter adapter = recycler.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
                return;
            }
            seekBar.setEnabled (true);
            if (audioService.hasTrack ())
            {
                seekBar.setMax (audioService.getDuration ());

                // Set the status text.
                if (titleView == null ||
                    statusText == null ||
                    statusText.equals (getString (R.string.no_track)))
                {
                    String titleText = audioService.getNowPlayingText ();
                    setTrackTitle (titleText);
                }
                int progress = audioService.getCurrentPosition ();
                String timeText;
                if (progress != -1)
                {
                    seekBar.setProgress (progress);
                    timeText = TimeFormatter.format (progress);
                }
                else
                {
                    seekBar.setProgress (0);
                    timeText = "0:00";
                }
                setCurrentTime (timeText);

                // A duration of -1 shows 0:00, as the position does.
                progress = audioService.getDuration ();
                if (progress != -1)
                {
                    timeText = TimeFormatter.format (progress);
                }
                else
                {
                    timeText = "0:00";
                }
                setTotalTime (timeText);

                if (audioService.isPlaying ())
                {
                    // Come back in one second to check where the track is at.
                    seekBar.postDelayed (progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress (0);
            }
            seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
            {
                @Override
                public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                {
                    // A user drag always moves the time text, but it seeks only when the service
                    // is playing this list.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist ())
                        {
                            audioService.seekTo (progress);
                        }
                        setCurrentTime (TimeFormatter.format (progress));
                    }
                }

                @Override
                public void onStartTrackingTouch (SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch (SeekBar seekBar)
                {

                }
            });

            updatePlayPauseButtons (audioService.isPlaying ());
        }
    }
}
