/*
 * Lists past trips in a RecyclerView, one row per RouteHistory showing its start and end place
 * names; addItems swaps in a new list and rebinds everything, and onBindViewHolder reads that list
 * by position.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.Place;
import com.zenlanix.talibi.models.RouteHistory;

import java.util.ArrayList;

public class RouteHistoryAdapter extends RecyclerView.Adapter<RouteHistoryAdapter.ViewHolder> {

    private final Context context;
    private ArrayList<RouteHistory> items = new ArrayList<>();

    public RouteHistoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.history_row_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Both places are dereferenced directly, so each history entry needs a start and an end
        // place.
        final RouteHistory routeHistory = items.get(position);
        final Place startPlace = routeHistory.getStartPlace();
        final Place endPlace = routeHistory.getEndPlace();
        holder.startPlaceView.setText(startPlace.getName());
        holder.endPlaceView.setText(endPlace.getName());

        // The separator is hidden only on the last row: with 3 items, position 2 gives 2 + 1 == 3
        // and GONE, while positions 0 and 1 get VISIBLE. Both states are set because a recycled
        // holder keeps the visibility from its last binding.
        holder.endSeparator.setVisibility(position + 1 == items.size() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clears and then copies the given entries into the adapter's own list, so later adds or
     * removes on data do not reach the adapter.
     */
    public void addItems(ArrayList<RouteHistory> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        TextView startPlaceView;
        TextView endPlaceView;
        View endSeparator;

        ViewHolder(View itemView) {
            super(itemView);
            startPlaceView = (TextView)itemView.findViewById(R.id.history_start_place);
            endPlaceView = (TextView)itemView.findViewById(R.id.history_end_place);
            endSeparator = itemView.findViewById(R.id.end_separator);
        }
    }
}
