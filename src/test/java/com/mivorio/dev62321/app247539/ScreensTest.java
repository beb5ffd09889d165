/*
 * Runs the shared ScreenTestBase tests and its own against each of the 15 screens in screens(),
 * which have player buttons, an options menu, shuffle and repeat indicators and track downloads.
 * screen() renders the list, title, times, seek bar and play or pause button into one string for
 * comparison. menuItem() and menu() drive the options menu. downloadItems() and cachedFiles() read
 * the download entries of a row's long-press menu and the audio_cache directory. Each test starts
 * from the screen that setUp opened.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens, each opened with its services routed as on a device. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {AppServices.class, AppServices.ManagedDialogs.class, AppServices.SelfStop.class})
public class ScreensTest extends ScreenTestBase
{
    // Group ids of the row context menu items, passed to contextMenu() and pick().
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    // DELETE is 19, outside the 11 to 13 range, so downloadItems() tests it on its own.
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, REMOVE = 13, DELETE = 19;

    // Each run is named after its screen.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[] {
            "Audio25657",
            "Audio25660",
            "Audio25664",
            "Audio28287",
            "Audio31341",
            "Audio25673",
            "Audio25676",
            "Audio25665",
            "Audio25667",
            "Audio27282",
            "Audio28211",
            "Audio26694",
            "Audio26909",
            "Audio25671",
            "Audio25672",
        })
        {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    // The name selects the activity class and the remote track URL in the base class.
    public ScreensTest(String name)
    {
        super(name);
    }

    /** The rows (> marks the current track), title, times, seek bar (in whole seconds) and the play or pause button. */
    private String screen()
    {
        // E.g. playing High tone for 1.5 s renders "Low tone, >High tone, Remote tone, Live
        // stream, High tone 0:01/0:03 1/3 pause".
        StringBuilder out = new StringBuilder();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            out.append(list.getChildAt(i).isActivated() ? ">" : "").append(text(list.getChildAt(i), R.id.row_title)).append(", ");
        }
        View content = activity.findViewById(android.R.id.content);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Seek bar progress and max are in milliseconds and divided by 1000 with integer division;
        // a visible pause button means playback is running.
        return out + text(content, R.id.track_title) + " " + text(content, R.id.time_current) + "/" + text(content, R.id.time_total)
            + " " + seekBar.getProgress() / 1000 + "/" + seekBar.getMax() / 1000 + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play");
    }

    private MenuItem menuItem(int id)
    {
        // The options menu that Robolectric recorded for the activity.
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Preparing again each time makes checked states reflect the current modes before the item
        // is read.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private void menu(int id)
    {
        // The menu action is selected and then the app's work is run to idle.
        activity.onOptionsItemSelected(menuItem(id));
        AppServices.idle();
    }

    // Right after opening, the list is filled, the playlist file is saved and nothing plays.
    @Test
    public void listFillsFromItsArraysThroughItsPlaylistService() throws Exception
    {
        // With no track chosen, the times and the seek bar are all zero.
        assertEquals("Low tone, High tone, Remote tone, Live stream, No track 0:00/0:00 0/0 play", screen());
        assertTrue(activity.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void tappingARowPlaysItAndTheTitleTimesAndSeekBarFollow()
    {
        // Row 1 is High tone, 3 seconds long.
        tap(row(1));
        assertEquals("Low tone, >High tone, Remote tone, Live stream, High tone 0:00/0:03 0/3 pause", screen());
        AppServices.idleFor(1500);
        // 1500 ms later the time and the seek bar read 1 of 3 seconds.
        assertEquals("Low tone, >High tone, Remote tone, Live stream, High tone 0:01/0:03 1/3 pause", screen());
    }

    // Play starts with row 0; pause keeps the position; next and previous restart at 0:00; stop
    // clears the title but keeps the duration.
    @Test
    public void playPauseStopNextAndPrevious()
    {
        tap(activity.findViewById(R.id.play));
        AppServices.idleFor(1000);
        tap(activity.findViewById(R.id.pause));
        AppServices.idleFor(1000);
        // After 1 s of playing and 1 s paused, the position is still 1 second.
        assertEquals(">Low tone, High tone, Remote tone, Live stream, Low tone 0:01/0:03 1/3 play", screen());
        tap(activity.findViewById(R.id.play));
        assertEquals(">Low tone, High tone, Remote tone, Live stream, Low tone 0:01/0:03 1/3 pause", screen());
        tap(activity.findViewById(R.id.next));
        assertEquals("Low tone, >High tone, Remote tone, Live stream, High tone 0:00/0:03 0/3 pause", screen());
        tap(activity.findViewById(R.id.prev));
        assertEquals(">Low tone, High tone, Remote tone, Live stream, Low tone 0:00/0:03 0/3 pause", screen());
        menu(R.id.stop);
        // Stop keeps Low tone marked as current and 0:03 as the total.
        assertEquals(">Low tone, High tone, Remote tone, Live stream, No track 0:00/0:03 0/3 play", screen());
    }

    // Shuffle on and repeat one track are chosen, the screen is destroyed and opened again, and
    // the menu, the indicators and the service must all show both modes.
    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossARestart() throws Exception
    {
        // The shuffle indicator's colour filter while off, used as the reference for on and off.
        Object inactive = ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        // Full shutdown, so the modes can only come back from what the app stored.
        controller.pause().stop().destroy();
        open();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked() && menuItem(R.id.repeat_mode_single).isChecked());
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // A different filter than before means the shuffle indicator shows as on.
        assertFalse(inactive.equals(shuffle.getColorFilter()));
        // Repeat one track shows the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(row(0));
        AudioService service = AppServices.get(AudioService.class);
        // The modes reach the service once a row is played.
        assertEquals(Playlist.PlaybackOrder.SHUFFLE + " " + Playlist.RepeatMode.ONE_TRACK, service.getPlaybackOrder() + " " + service.getRepeatMode());

        // The indicators are buttons too: shuffle off, repeat from one track on to all tracks.
        tap(shuffle);
        // Tapping the repeat indicator moves from one track to all tracks and shows a toast.
        tap(repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, shuffle.getColorFilter());
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL + " " + Playlist.RepeatMode.ALL_TRACKS, service.getPlaybackOrder() + " " + service.getRepeatMode());
        // The menu's check marks follow the indicator taps.
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked() && menuItem(R.id.repeat_mode_all).isChecked());
    }

    // Sharing a row includes its URL for the remote track; sharing what plays names the asset with
    // no URL.
    @Test
    public void sharesATrackOrWhatIsPlaying()
    {
        contextMenu(2, SHARE);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // remote is the local server URL of this screen's remote.wav.
        assertEquals("Listening to Remote tone " + remote, share.getStringExtra(Intent.EXTRA_TEXT));
        tap(row(1));
        menu(R.id.share);
        // High tone is an asset, so the shared text ends at its title.
        assertEquals("Listening to High tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    // With settings writes denied, the screen asks to allow them, then asks for storage
    // permission, and only then sets the three sounds; a live stream is refused.
    @Test
    public void setsRingtoneNotificationAndAlarmSoundOnceAllowedButNoLiveStream()
    {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Settings writes start out denied, so setting a ringtone has to ask for them first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, RINGTONE);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog opens the system settings screen for a result.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppServices.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Settings writes are allowed before the result comes back, so the screen moves on to the
        // storage permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code is RINGTONE, the same value as the menu group that started the request.
        activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        contextMenu(1, NOTIFICATION);
        contextMenu(2, ALARM);
        List<String> sounds = new ArrayList<>();
        for (String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT})
        {
            sounds.add(Settings.System.getString(activity.getContentResolver(), setting));
        }
        // The service inserts Low tone, High tone, Remote tone in that order.
        String media = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/";
        // The three sounds point to media entries 1, 2 and 3 in insertion order.
        assertEquals(Arrays.asList(media + 1, media + 2, media + 3), sounds);
        contextMenu(3, ALARM);
        // A live stream is refused as an alarm sound.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    // With nothing playing, going to the current track only shows a toast; refresh shows its
    // action view until the reload finishes.
    @Test
    public void goesToTheCurrentTrackAndRefreshesTheList() throws Exception
    {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        MenuItem refresh = menuItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The action view is expanded while the refresh is still pending, before any idling.
        assertTrue(refresh.isActionViewExpanded());
        AppServices.idle();
        // Running the queued work finishes the refresh and collapses the action view.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("Low tone, High tone, Remote tone, Live stream, No track 0:00/0:00 0/0 play", screen());
    }

    // The small screen qualifier keeps the list short enough that it really scrolls to position 2.
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void aRotationKeepsTheDialogAndTheListPosition()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(2);
        // Gives the scroll 100 ms to take effect before the dialog opens.
        AppServices.idleFor(100);
        contextMenu(0, TRACK_INFO);
        controller.recreate();
        activity = controller.get();
        AppServices.idle();
        list = activity.findViewById(R.id.recycler);
        // After the rotation, position 2 is again the first fully visible row.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Low tone|-|-|-|-|A short low tone bundled with the app.|", trackInfo());
    }

    /** The download items (groups 11 to 13 and 19) that the row's long-press menu offers. */
    private List<Integer> downloadItems(int index)
    {
        // Builds the row's long-press menu as a long press would.
        ContextMenuBuilder menu = longPress(index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            int group = menu.getItem(i).getGroupId();
            // Keeps groups 11 to 13 and 19, e.g. [11, 12] for a remote track not yet downloaded.
            if (group >= DOWNLOAD_AND_PLAY && group <= REMOVE || group == DELETE)
            {
                groups.add(group);
            }
        }
        return groups;
    }

    private int cachedFiles()
    {
        // list() returns null while the directory does not exist yet, counted as 0.
        String[] files = new File(activity.getFilesDir(), "audio_cache").list();
        return files != null ? files.length : 0;
    }

    // Only the remote track, row 2, offers downloads; once downloaded it offers only delete, also
    // after a restart.
    @Test
    public void downloadsARemoteTrackKeepsItAcrossARestartAndDeletesIt() throws Exception
    {
        // The asset and the live stream offer nothing; the remote track offers download-and-play
        // and download.
        assertEquals("[] [11, 12] []", downloadItems(0) + " " + downloadItems(2) + " " + downloadItems(3));
        contextMenu(2, DOWNLOAD);
        assertEquals(1, cachedFiles());
        controller.pause().stop().destroy();
        AppServices.idle();
        // Closing the screen writes the cache index file.
        assertTrue(activity.getFileStreamPath("audio_cache.dat").exists());
        open();
        assertEquals("[19]", downloadItems(2).toString());
        // A second download finds the file in the cache, fetches nothing and leaves no download notification.
        AppServices.get(AudioCacheService.class).download(remote);
        AppServices.idle();
        assertEquals(1, cachedFiles());
        // No download notification is left over for the second download.
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        contextMenu(2, DELETE);
        assertEquals(0, cachedFiles());
        // After delete the remote track can be downloaded again.
        assertEquals("[11, 12]", downloadItems(2).toString());
    }

    // The delete is picked without running queued work, so it is still pending when the screen
    // closes.
    @Test
    public void aDeleteEndsWellAfterTheScreenIsClosed() throws Exception
    {
        contextMenu(2, DOWNLOAD);
        pick(2, DELETE);
        controller.pause().stop().destroy();
        AppServices.idle();
        // The cached file is gone even though the screen was already destroyed.
        assertEquals(0, cachedFiles());
        open();
        assertEquals("[11, 12]", downloadItems(2).toString());
    }

    // Files removed from disk behind the cache index must not show up as downloaded.
    @Test
    public void aCachedFileGoneFromDiskIsOfferedForDownloadAgain() throws Exception
    {
        contextMenu(2, DOWNLOAD);
        controller.pause().stop().destroy();
        AppServices.idle();
        // As in a new process: the index is read back from audio_cache.dat.
        AppServices.shutdown();
        // Deletes every cached file while the index file stays in place.
        for (File file : new File(activity.getFilesDir(), "audio_cache").listFiles())
        {
            assertTrue(file.delete());
        }
        open();
        // The row offers the download again instead of delete.
        assertEquals("[11, 12]", downloadItems(2).toString());
    }

    // Download-and-play caches the file and plays it as a file, not as a stream.
    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCachedFile()
    {
        contextMenu(2, DOWNLOAD_AND_PLAY);
        assertEquals(1, cachedFiles());
        AudioService service = AppServices.get(AudioService.class);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Remote tone", service.getNowPlayingText());
    }

    // While the held download runs, only REMOVE is offered; after REMOVE and release no file is
    // kept, and a new download completes.
    @Test
    public void removeCancelsARunningDownloadAndALaterDownloadCompletes() throws Exception
    {
        // Holds the server's response for the remote file, controlled through the two latches
        // returned.
        CountDownLatch[] held = server.hold("/" + name + "/remote.wav");
        pick(2, DOWNLOAD);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 10 s on the first latch before checking the menu.
        assertTrue(held[0].await(10, TimeUnit.SECONDS));
        assertEquals("[13]", downloadItems(2).toString());
        pick(2, REMOVE);
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the held response only after REMOVE has been handled on the main looper.
        held[1].countDown();
        AppServices.idle();
        // The removed download leaves no file in the cache.
        assertEquals(0, cachedFiles());
        assertEquals("[11, 12]", downloadItems(2).toString());
        contextMenu(2, DOWNLOAD);
        assertEquals(1, cachedFiles());
        assertEquals("[19]", downloadItems(2).toString());
    }

    // REMOVE of the running download must not drop a second download queued behind it.
    @Test
    public void removeLeavesTheDownloadQueuedBehindItToComplete() throws Exception
    {
        // 100 zero bytes served as a second WAV file for the queued download.
        server.serve("/" + name + "/queued.wav", "audio/wav", new byte[100]);
        CountDownLatch[] held = server.hold("/" + name + "/remote.wav");
        pick(2, DOWNLOAD);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(held[0].await(10, TimeUnit.SECONDS));
        // Queued while the remote download is still held at the server.
        AppServices.get(AudioCacheService.class).download(LocalHttpServer.url("/" + name + "/queued.wav"));
        pick(2, REMOVE);
        shadowOf(Looper.getMainLooper()).idle();
        held[1].countDown();
        AppServices.idle();
        // Exactly one cached file, the queued one.
        assertEquals(1, cachedFiles());
        // No download notification remains once the queue is done.
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }
}
