package com.mivorio.dev230101.app279721;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as a list of rows, one per track, each with the track's title. The playlist's
 * current track is marked: its row is activated and selected and gets its own colours. A tap on a
 * row reports the track's index to the ItemClickListener, and a long press opens a context menu that
 * the ItemMenuListener fills; the activity's onContextItemSelected then handles the choice.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * Told when a row is tapped.
     */
    public interface ItemClickListener {
        void onTrackClicked(int index);
    }

    /**
     * Fills the context menu of the row at index when it is long-pressed.
     */
    public interface ItemMenuListener {
        void populateItemMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    /**
     * Colours are resolved once here and kept as ints, so a later theme or configuration change
     * needs a new adapter.
     */
    private final int rowBackground;
    private final int rowText;
    private final int currentRowBackground;
    private final int currentRowText;
    /**
     * May be null. The row count is then 0, so onBindViewHolder, which reads it unchecked, is
     * never reached.
     */
    private Playlist playlist;

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.playlist_row_title);
            itemView.setOnClickListener(this);
            // Setting the listener also makes the row long-clickable; a long press builds the menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at the time of the tap, so a list changed since binding still
            // reports the right track.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                clickListener.onTrackClicked(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A long press on a row that is being removed gives NO_POSITION, and the menu is then
            // left empty.
            if (position != RecyclerView.NO_POSITION)
                menuListener.populateItemMenu(menu, position);
        }
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        rowBackground = ContextCompat.getColor(context, R.color.playlist_row_background);
        rowText = ContextCompat.getColor(context, R.color.playlist_row_text);
        currentRowBackground = ContextCompat.getColor(context, R.color.playlist_row_current_background);
        currentRowText = ContextCompat.getColor(context, R.color.playlist_row_current_text);
    }

    /**
     * Shows the given playlist instead, and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rows also show the current-track mark, so a change of the current index appears only
        // after the rows are rebound.
        notifyDataSetChanged();
    }

    /**
     * The track shown at position, or null when there is no playlist or no such position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row's XML layout params apply. Attaching stays false because
        // RecyclerView adds the view itself.
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = item.title;
        // A track without a title shows its file or address instead of an empty row.
        if (title == null || title.length() == 0)
            title = item.url;
        holder.titleView.setText(title);
        // The mark is decided at bind time from the playlist's current index.
        boolean current = position == playlist.getCurrentIndex();
        // All four states are set in both cases, so a recycled row never keeps the mark of the row
        // it showed before.
        holder.itemView.setActivated(current);
        holder.itemView.setSelected(current);
        holder.itemView.setBackgroundColor(current ? currentRowBackground : rowBackground);
        holder.titleView.setTextColor(current ? currentRowText : rowText);
    }
}
