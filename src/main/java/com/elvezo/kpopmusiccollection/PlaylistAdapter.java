/*
 * Shows a Playlist's tracks as RecyclerView rows, inflating the given row layout and filling its
 * title and description views, with the current track in bold on a tinted background. Clicks and
 * context-menu requests are passed to the two listeners given at construction, together with the
 * row's adapter position at that moment. setPlaylist swaps in new data and redraws every row.
 */
package com.elvezo.kpopmusiccollection;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a Playlist (title and description), the current track in bold on a tinted row. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * ARGB colour whose top byte, 0x33, makes the tint about one fifth opaque.
     */
    private static final int CURRENT_ROW_TINT = 0x3380cbc4;
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also moves the current-track highlight.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        // The position is read when the click happens, not when the row was bound, so it stays
        // correct after rows move; it can be RecyclerView.NO_POSITION while a row is being
        // removed.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, info) -> menuListener.onItemContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Runs only when getItemCount is above zero, which needs a non-null playlist.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item != null ? item.title : null);
        // Both styles are set on every bind because holders are reused for other rows.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_TINT : Color.TRANSPARENT);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
