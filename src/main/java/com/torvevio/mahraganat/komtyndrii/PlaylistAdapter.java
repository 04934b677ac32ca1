/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the list held in the
 * playlist field, and setPlaylist swaps that list and rebinds every row. Each row is created once
 * with its click and context-menu listeners, which look up the row's current adapter position when
 * they fire, so recycled rows report the right track. A row's selected state follows the current
 * index only when the row is bound, so a change of current track shows only after a notify call.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with the title and description. A tap reports the
 * track to the TrackListener, a long press opens its context menu through the ContextListener.
 * The row of the current track is selected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackListener {
        void onTrackSelected(int index);
    }

    public interface ContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackListener trackListener;
    private final ContextListener contextListener;
    private final int rowLayoutResId;
    /**
     * May be null, and the list then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackListener trackListener,
            ContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.trackListener = trackListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist in the same list. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return the track at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the data is being refreshed; the listener receives that value
                // unchanged.
                trackListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // playlist is not null here, because getItemCount returns 0 without one. position is below
        // its size, so item is never null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // isCurrent is false for every row when the list has no current track.
        holder.itemView.setSelected(playlist.isCurrent(position));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with the ids title and description.
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }
}
