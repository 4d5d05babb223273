package com.lordalio.djgoyang2jariremixoffline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the names of a playlist's tracks in the grid; each view's tag is its AudioItem.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder>
{
    private final List<AudioItem> tracks;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;

    TrackAdapter(List<AudioItem> tracks, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
    {
        this.tracks = tracks;
        this.clickListener = clickListener;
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
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);
    }

    static final class Holder extends RecyclerView.ViewHolder
    {
        Holder(View itemView)
        {
            super(itemView);
        }
    }
}
