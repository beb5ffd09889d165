package com.mivorio.dev62321.app247539;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the play order and the repeat mode. Built by
 * a PlaylistExpander from the screen's track arrays, saved and read back by a PlaylistLoader.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaybackOrder
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked, or the current track played to its end.
     */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    /**
     * The owning screen's class name.
     */
    public String id;

    public String name;

    /**
     * Asset folder that asset tracks' URIs are relative to.
     */
    public String folder;

    public RepeatMode repeatMode = RepeatMode.OFF;

    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

    /**
     * The service's playback state when it was handed this playlist; screens save it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public String description;

    public String author;

    public String imageUrl;

    public String artist;

    public String album;

    public String genre;

    public String link;

    /**
     * A track's index is its position here; order and currentIndex refer to these indexes.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * setCurrentIndex does not check the range; an index out of range reads as no current track
     * through getItem.
     */
    private int currentIndex = -1;

    /**
     * Shuffled play order as track indexes; null until shuffled.
     */
    private int[] order;

    /**
     * True when any track of the arrays is not a bundled asset: such a list is expanded and saved
     * by the screen's playlist service rather than built straight from the resources.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        // Only pairs present in both arrays are checked; e.g. 5 types and 3 files check the first
        // 3 types.
        int count = Math.min(types.length, resources.getStringArray(trackFilesRes).length);
        for (int i = 0; i < count; i++)
        {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Called before comparing playlists; there is nothing to prepare.
     */
    public static void prepare()
    {
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is selected.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /**
     * Index of this very item, -1 if absent.
     */
    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    /**
     * Index of the first track with this URI, -1 if absent.
     */
    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Makes a new random play order that starts at the current track.
     */
    public void shuffle()
    {
        // Shuffled indexes, e.g. 4 tracks with current track 2 and shuffle [3, 2, 0, 1] become [2,
        // 3, 0, 1].
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf makes this remove the value currentIndex; remove(int) would remove
            // whatever sits at that position.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }

        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. A finished track is played again under ONE_TRACK;
     * past the last track the list starts over when asked by the user or under ALL_TRACKS, else
     * it stays and false is returned.
     */
    public boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }

        // Only a track that finished repeats under ONE_TRACK; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }

        // positionOf gives -1 with no current track in either order, so the move goes to position
        // 0, the first track in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size())
        {
            // Past the end a manual next always wraps; a completed track wraps only under
            // ALL_TRACKS. E.g. 3 tracks, the last one completed under OFF: false, and the current
            // index is kept.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = 0;
        }
        // Maps a play-order position to a track index; under SHUFFLE this may build the order
        // first.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }

        // With no current track this selects the first track in play order rather than the last.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0)
        {
            // From the first track, previous wraps to the last in play order.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * The same playlist, perhaps another copy of it: the same id.
     */
    public boolean matches(Playlist other)
    {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other)
    {
        return this == other;
    }

    /**
     * The same tracks in the same play order, so one need not be shuffled to follow the other.
     */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == this)
        {
            return true;
        }
        if (other == null || other.size() != size())
        {
            return false;
        }

        for (int i = 0; i < items.size(); i++)
        {
            // Each side follows its own play order; under SHUFFLE this may build an order on
            // either playlist as a side effect. A null URI counts as a difference.
            String uri = getItemUri(indexAt(i));
            if (uri == null || !uri.equals(other.getItemUri(other.indexAt(i))))
            {
                return false;
            }
        }

        return true;
    }

    private int[] order()
    {
        // Rebuilding after the track count changes throws away the old order and puts the current
        // track first.
        if (order == null || order.length != items.size())
        {
            shuffle();
        }
        return order;
    }

    private int indexAt(int position)
    {
        return playbackOrder == PlaybackOrder.SHUFFLE ? order()[position] : position;
    }

    private int positionOf(int index)
    {
        // -1 is passed through unchanged so callers read it as before the first position.
        if (playbackOrder == PlaybackOrder.SHUFFLE && index != -1)
        {
            int[] shuffled = order();
            for (int i = 0; i < shuffled.length; i++)
            {
                if (shuffled[i] == index)
                {
                    return i;
                }
            }
            return -1;
        }
        return index;
    }

    /**
     * Builds a playlist from parallel track arrays; the screens build their initial list with it
     * and the playlist services the expanded one. Cancelled from another thread with cancel().
     */
    public static class PlaylistExpander
    {
        /**
         * Asset folder of the tracks; becomes the playlist's folder.
         */
        public String path;

        public String id;

        public String name;

        public LoadMode loadMode = LoadMode.AUTOMATIC;

        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;

        public String author;

        public String imageUrl;

        public String artist;

        public String album;

        public String genre;

        public String link;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Volatile because cancel() is called from another thread while tracks are added.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not kept; id and name stay null until set.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string-array resources.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /**
         * Adds one track per file; index i of the other arrays belongs to file i.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only PENDING moves to RUNNING, so a cancelled expander stays cancelled.
            if (state == PlaylistLoader.LoaderState.PENDING)
            {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Stops at a cancel; tracks added before it are kept. The file count sets the track
            // count.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                // A shorter or null title, description or type array yields null for the missing
                // entries.
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.TrackType.parse(at(trackTypes, i))));
            }
            return this;
        }

        /**
         * A playlist is named after its asset folder: where only one of name and path is set, it
         * stands for both, so a playlist expanded from another's id and name keeps its folder.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // E.g. path "tracks" with name null gives name and folder "tracks"; with both null
            // both stay null.
            playlist.name = name != null ? name : path;
            playlist.folder = path != null ? path : name;
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.link = link;
            // The track list is copied, but the AudioItem objects are shared with the expander.
            playlist.items.addAll(items);
            // A cancelled expander still returns the partial playlist, but stays CANCELLED.
            if (!isCancelled())
            {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return playlist;
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private static String at(String[] values, int index)
        {
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and reads it back.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /**
         * When the loaded copy was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;

        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        /**
         * A loader that saves this playlist.
         */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, an unreadable one
         * IOException.
         */
        public void load(Context context, String filename) throws IOException
        {
            begin();
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename))
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked between 8 KB reads; on cancel the bytes read so far are
                    // dropped.
                    while ((count = in.read(buffer)) != -1 && !isCancelled())
                    {
                        bytes.write(buffer, 0, count);
                    }
                }
                if (isCancelled())
                {
                    // A cancelled load returns without an exception and leaves json and timestamp
                    // as they were; callers must check isCancelled.
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp throws JSONException, so the load fails as an IOException.
                timestamp = json.getLong("timestamp");
                finish();
            }
            catch (IOException | JSONException e)
            {
                fail();
                // JSON errors are wrapped so callers see one exception type, with state FAILED
                // unless cancelled.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist that was loaded, or null if nothing was.
         */
        public Playlist getPlaylist(Context context)
        {
            // A loader that only saved also reaches FINISHED but has no json, so it returns null.
            if (json == null || state != LoaderState.FINISHED)
            {
                return null;
            }

            // org.json's put drops a key whose value is null, so the null fallbacks here restore
            // save's null fields.
            PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
            expander.path = json.optString("folder", null);
            // Only enum names as written by save are read back; an absent key gives the default.
            expander.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            expander.playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", PlaybackOrder.SEQUENTIAL.name()));
            expander.description = json.optString("description", null);
            expander.author = json.optString("author", null);
            expander.imageUrl = json.optString("imageUrl", null);
            expander.artist = json.optString("artist", null);
            expander.album = json.optString("album", null);
            expander.genre = json.optString("genre", null);
            expander.link = json.optString("link", null);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++)
            {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.parse(track.optString("type", null)));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                expander.items.add(item);
            }
            // Built through the expander so the name and folder fallback of build applies here as
            // well.
            return expander.build();
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException
        {
            begin();
            try
            {
                JSONObject out = new JSONObject();
                // Read back by load into timestamp; a file without it fails to load.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackOrder", playlist.playbackOrder.name());
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("imageUrl", playlist.imageUrl);
                out.put("artist", playlist.artist);
                out.put("album", playlist.album);
                out.put("genre", playlist.genre);
                out.put("link", playlist.link);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Written by enum name and read back through TrackType.parse.
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE))
                {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish();
            }
            catch (IOException | JSONException e)
            {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        private void begin()
        {
            // Only PENDING starts; a second load or save on a finished loader leaves it FINISHED,
            // since finish only moves from RUNNING.
            if (state == LoaderState.PENDING)
            {
                state = LoaderState.RUNNING;
            }
        }

        private void finish()
        {
            if (state == LoaderState.RUNNING)
            {
                state = LoaderState.FINISHED;
            }
        }

        private void fail()
        {
            // A cancel is never overwritten by a failure.
            if (state != LoaderState.CANCELLED)
            {
                state = LoaderState.FAILED;
            }
        }
    }
}
