/*
 * The adapter holds the caller's track list by reference and binds each row to a TextView item
 * view. That row carries its AudioItem as its tag, so the one click handler, the adapter itself,
 * knows which track was tapped. A tap starts SoundboardService with the PLAY action, the track URI
 * as data and its name as the title extra. Long presses go to the listener supplied by the caller.
 */
package com.lordalio.djgoyang2jariremixoffline;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the names of a playlist's tracks in the grid; each view's tag is its AudioItem.
 * A tap sends SoundboardService PLAY for the track.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> implements View.OnClickListener
{
    /**
     * Not copied; if the caller changes the list, it must notify the adapter.
     */
    private final List<AudioItem> tracks;
    private final View.OnLongClickListener longClickListener;

    TrackAdapter(List<AudioItem> tracks, View.OnLongClickListener longClickListener)
    {
        this.tracks = tracks;
        this.longClickListener = longClickListener;
    }

    @Override
    public int getItemCount()
    {
        return tracks.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position)
    {
        AudioItem item = tracks.get(position);
        ((TextView) holder.itemView).setText(item.name);
        // Rebinding a recycled view replaces the tag, so onClick always reads the item now shown.
        holder.itemView.setTag(item);
        // Every row shares this one listener.
        holder.itemView.setOnClickListener(this);
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void onClick(View view)
    {
        final AudioItem item = (AudioItem) view.getTag();
        // The intent names the service explicitly and carries the track URI as its data, not as an
        // extra.
        final Intent intent = new Intent("com.lordalio.djgoyang2jariremixoffline.soundboard.action.PLAY",
                Uri.parse(item.downloadUrl), view.getContext(), SoundboardService.class);
        // The title travels as an extra, under the key defined by AudioService.
        intent.putExtra(AudioService.EXTRA_TITLE, item.name);
        view.getContext().startService(intent);
    }

    static final class Holder extends RecyclerView.ViewHolder
    {
        Holder(View itemView)
        {
            super(itemView);
        }
    }
}
