package com.mivorio.dev62321.app247539;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track in the screen's row layout, with the current
 * track marked. A tap plays the track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
    public interface ItemClickListener
    {
        /**
         * @param position the track's index in the playlist
         */
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        /**
         * Adds the screen's items for the track to its context menu, with the index as item id.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the list then shows no rows.
     */
    private Playlist playlist;

    /**
     * @param playlist the tracks, may be null until loaded
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track, null without a playlist or for an index out of range
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    /**
     * Adds the download items (groups 11 to 13 and 19, which the screens handle) for a track that
     * can be downloaded, by its state in the cache: Download and play and Download while it is not
     * cached, Remove while it is queued or downloading, Delete once it is cached. Nothing is added
     * until the screen holds its cache service.
     */
    public static void addCacheItems(ContextMenu menu, int position, AudioItem item, AudioCacheService cacheService)
    {
        // Live streams and tracks that cannot be cached never get download items.
        if (item == null || cacheService == null || !item.isCacheable() || item.type.isLiveStream())
        {
            return;
        }
        CacheItem.CacheState state = cacheService.getCacheItem(item.uri).state;
        // An item in flight only offers to cancel, whatever else the cache reports for it.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            // The item id is the track's index, so the screen's handler gets the track back from
            // the menu item.
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (cacheService.isItemReady(item.uri))
        {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        else
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // Dividers are added on each attach to a RecyclerView.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(recyclerView.getContext(), null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The parent supplies layout params but the row is not attached; RecyclerView adds it
        // itself.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        // Non-null, since position is below getItemCount, which is 0 without a playlist.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The current track's row is activated; other rows are cleared, as views are reused.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * A track's row.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerVisibilityProvider
    {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * The screen's items, then the playback items for the track (groups 14 to 18, which the
         * screens handle).
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The screen's items come first and are added even when the track cannot be found.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            // getItem is null for NO_POSITION (-1) or a stale index, so then only the screen's
            // items appear.
            if (item == null)
            {
                return;
            }
            boolean live = item.type.isLiveStream();
            // Live streams get the stream play item (group 15) and never Play from start.
            if (live)
            {
                menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
            }
            else
            {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Pause and Stop are offered only for the current track.
            if (playlist.isCurrentIndex(position))
            {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                if (!live)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
                }
            }
        }

        @Override
        public boolean shouldShowDivider()
        {
            // Every track row shows a divider.
            return true;
        }
    }
}
