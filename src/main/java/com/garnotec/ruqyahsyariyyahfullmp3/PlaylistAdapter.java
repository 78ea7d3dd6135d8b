/*
 * Feeds a RecyclerView from a Playlist that can be swapped at runtime. onCreateViewHolder inflates
 * the row layout given to the constructor, and onBindViewHolder fills the title and description
 * from getItem, making the title bold when the playlist reports that position as current. Each
 * TrackHolder sends its row's tap and long-press menu to the two listeners given to the
 * constructor, passing the holder's adapter position. A null playlist gives zero rows and null
 * items.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold. A tap reports the row to
 * the click listener; a long press opens a context menu that the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the adapter position read at tap time, which can be RecyclerView.NO_POSITION (-1)
     * if the row is tapped while a data change such as setPlaylist is still pending.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Gets the context menu being built for a long-pressed row, plus that row's position, and adds
     * the items itself.
     */
    public interface TrackMenuListener {
        void onTrackMenu(ContextMenu menu, int position);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            // The holder registers itself for both events, so every row forwards to the
            // adapter-wide clickListener and menuListener; both must be non-null when an event
            // arrives.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onTrackMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Redraws every row, because notifyDataSetChanged gives no hint of what changed; passing null
     * empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.getSize();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // NORMAL is set explicitly because holders are recycled: without it, a row that was bold
        // for an earlier current track would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }
}
