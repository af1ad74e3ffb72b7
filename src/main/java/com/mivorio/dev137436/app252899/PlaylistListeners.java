/*
 * Adapts a Playlist to a RecyclerView. getItemCount and getItem read the current playlist, and
 * onBindViewHolder fills each row from an AudioItem, the optional cache provider and the
 * playlist's player state. Taps and context-menu requests go to the two listeners with the row's
 * position at the moment of the event. Replacing the playlist or the provider through a setter
 * redraws every row, because no finer change is reported. A null playlist shows an empty list.
 */
package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The list of a playlist's tracks: title, date, description, the cache state and saved position
 * from the CacheStatusProvider (when there is one), and the current track's player state. A tap
 * selects a track; a long press opens its context menu.
 */
public class PlaylistListeners extends RecyclerView.Adapter<PlaylistListeners.ViewHolder> {

    public interface PlaylistClickListener {
        void onItemClick(int index);
    }

    public interface PlaylistLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final PlaylistClickListener clickListener;
    private final PlaylistLongClickListener longClickListener;
    private Playlist playlist;
    /**
     * May be null, and then rows show no cache status.
     */
    private CacheStatusProvider cacheStatusProvider;

    public PlaylistListeners(Context context, PlaylistClickListener clickListener,
            PlaylistLongClickListener longClickListener, Playlist playlist, CacheStatusProvider cacheStatusProvider) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.cacheStatusProvider = cacheStatusProvider;
    }

    public PlaylistListeners(Context context, PlaylistClickListener clickListener,
            PlaylistLongClickListener longClickListener, Playlist playlist) {
        this(context, clickListener, longClickListener, playlist, null);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheStatusProvider(CacheStatusProvider cacheStatusProvider) {
        this.cacheStatusProvider = cacheStatusProvider;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Returns null instead of failing while no playlist is set; otherwise the index goes
        // straight to the playlist.
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is made, because
                // a holder is reused for different rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Setting this listener makes the row long-clickable, so a long press builds the
                // menu here with the row's current position.
                longClickListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.text(R.id.title, item.title);
        Date date = DateParser.parse(item.date);
        // A date DateParser can read is shown relative to now; an unreadable one is shown as the
        // raw string.
        holder.text(R.id.date, date != null ? DateParser.getRelativeTime(date, new Date()) : item.date);
        holder.text(R.id.description, item.description);

        // Starts empty so the status view is hidden when there is no provider, the state is NONE
        // and no position is saved.
        String status = "";
        if (cacheStatusProvider != null) {
            CacheItem.CacheState state = cacheStatusProvider.getStatus(item.uri);
            int progress = cacheStatusProvider.getProgress(item.uri);
            if (state != CacheItem.CacheState.NONE) {
                status = state.name();
            }
            if (progress > 0) {
                // The time gets a leading space only when a state name comes before it. A non-NONE
                // state with progress 90 gives the name, a space and formatTime(90); NONE with 90
                // gives the time alone.
                status += (status.isEmpty() ? "" : " ") + FormatUtils.formatTime(progress);
            }
        }
        holder.text(R.id.status, status);
        // Only the current track shows the player state's name; other rows pass an empty string,
        // which hides the view.
        holder.text(R.id.mark, playlist.isCurrent(position) ? playlist.playerState.name() : "");
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        /** Shows the text, or hides the view when there is none. */
        void text(int id, String text) {
            TextView view = itemView.findViewById(id);
            view.setText(text);
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
