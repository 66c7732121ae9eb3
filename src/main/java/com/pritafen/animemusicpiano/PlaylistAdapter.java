package com.pritafen.animemusicpiano;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each (title and description, the current track in bold), in the row
 * layout the screen passes. A tap on a row goes to the ItemClickListener; a long-press opens the screen's context
 * menu, built by the ContextMenuListener for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives RecyclerView's adapter position, which is NO_POSITION (-1) while the row is being
     * removed or the list is being rebuilt.
     */
    public interface ItemClickListener {
        /** A row was tapped; position is negative when the row is no longer in the list. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        /** Fills the context menu of the row at position (negative when the row is no longer in the list). */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemListener;
    private final ContextMenuListener menuListener;
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemListener, ContextMenuListener menuListener,
                           Playlist playlist, int layoutRes) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /**
     * Redraws every row, so replacing the playlist also moves the bold current-track mark.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null if there is none. */
    public Object getItem(int position) {
        // Range check through isValidIndex, so a stale or NO_POSITION position from a click gives
        // null instead of an exception.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout must contain item_title and item_description, which the holder looks up.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only runs when getItemCount is above zero, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Set on every bind, because a recycled row may still carry the bold face of the row it
        // showed before.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.item_title);
            description = (TextView) row.findViewById(R.id.item_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // May pass -1 (NO_POSITION) when tapped during a list change; the listener must check
            // for it.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
