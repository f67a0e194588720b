/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the current playlist,
 * onBindViewHolder writes each row's title and description, and each ViewHolder passes its tap and
 * its long-press menu to the two listeners along with its adapter position. The playlist is the
 * only shared state. setPlaylist swaps it and redraws every row, which is also how the current-row
 * mark and its player state get refreshed. With no playlist the list is empty.
 */
package com.ixvenia.gade.mp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (title, or the uri without one, and description), marks the
 * current row with the list's player state, and hands taps and context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** A row was tapped; `position` may be -1 (no position). */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /** Fills a row's context menu. */
    public interface ContextMenuListener {
        void buildTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Null is allowed and reads as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Redraws all rows, since the count, the current index and the player state may all have
        // changed with the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent still
        // supplies the layout params.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            // With no item for the position, the row's views are left as they are.
            return;
        }
        // A null or empty title falls back to the uri.
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        if (playlist.isCurrentIndex(position)) {
            // Only the current row gets the mark, so a playing current track titled High A shows
            // the Playing mark, a space, then High A.
            title = stateMark(playlist.playerState) + title;
        }
        holder.title.setText(title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no room for it.
        holder.description.setVisibility(
                item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static String stateMark(AudioService.PlaybackState state) {
        // Playing, Paused and Preparing each get their own mark, and every other state gets the
        // default mark. Each mark ends in a space that separates it from the title.
        switch (state) {
            case Playing:
                return "\u25B6 ";
            case Paused:
                return "\u275A\u275A ";
            case Preparing:
                return "\u2026 ";
            default:
                return "\u25A0 ";
        }
    }

    /** One row: a tap selects the track, a long press opens its context menu. */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows rows that moved after binding.
            itemClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as a tap: the screen builds the menu for whatever row is at this
            // position now.
            contextMenuListener.buildTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
