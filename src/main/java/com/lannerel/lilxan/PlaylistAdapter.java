/*
 * Binds a Playlist to recycler rows and passes taps and context menus to the screen's
 * ItemClickListener. onBindViewHolder fills each row from its item. Only the row at the current
 * index shows the playlist's playback state, and every other row hides that view. setPlaylist
 * swaps the data and redraws every row, and a null playlist gives zero rows. A row's context menu
 * gets the screen's entries first, then, for a valid row, the adapter's own actions, which carry
 * the row position as their item id.
 */
package com.lannerel.lilxan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track: title, description and, on the current row, the playback state. A tap plays
 * the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The screen whose theme colours the rows follow.
     */
    public interface ThemeColorListener {
    }

    /**
     * Each RowHolder calls this with the position it holds when the event fires.
     */
    public interface ItemClickListener {
        void onItemClick(int position);

        /**
         * Adds the screen's own entries to a row's context menu.
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    /**
     * The inflated layout must hold views with the ids title, description and state, because
     * RowHolder looks all three up.
     */
    private final int rowLayout;
    /**
     * May be null. It is replaced only through setPlaylist, so the adapter and the list it reports
     * never drift apart.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ThemeColorListener themeColorListener, ItemClickListener clickListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist may differ from the old one in both length
        // and content.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns null when there is no playlist, instead of failing.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A count of 0 with no playlist means onBindViewHolder is never asked for a row in that
        // case.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Only called for positions below getItemCount, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Holders are reused, so a row that is no longer current gets an empty text rather than
        // keeping an old state.
        holder.state.setText(current ? playlist.playbackState.name() : "");
        // GONE rather than INVISIBLE, so rows that are not current take no space for the state.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
    }

    /**
     * The row actions the screen handles: 14 play; on the current row 16 pause, 17 stop and 18
     * rewind; on a downloadable row 12 download, 11 download and play, 13 cancel and 19 delete.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        // The group id names the action and the item id carries the row position, so the screen
        // learns both from the chosen MenuItem. An order of 0 keeps the items in the order they
        // are added.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        // A row whose item is null still gets play and, when current, the playback actions.
        if (item != null && item.isDownloadable()) {
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            state = row.findViewById(R.id.state);
            // The listeners are set once per holder and stay in place as the holder is bound to
            // other rows.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows any moves made since the row was
            // bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries are added for any position. The adapter's own actions are added
            // only when the playlist holds that index.
            clickListener.onCreateItemContextMenu(menu, position);
            if (playlist != null && playlist.isValidIndex(position)) {
                addRowActions(menu, position);
            }
        }
    }
}
