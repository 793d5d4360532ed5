/*
 * Binds Place items to stop rows that show a name and a description, in the order given.
 * BusActivity keeps a matching list, so a tapped position maps to the same place.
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

import java.util.ArrayList;

/**
 * Lists bus stops: name and description.
 */
public class StopSearchAdapter extends RecyclerView.Adapter<StopSearchAdapter.ViewHolder> {

    private final Context context;
    /**
     * Own list: addItems copies the given places in, so later changes to the caller's list do not
     * show until addItems is called again.
     */
    private final ArrayList<Place> items = new ArrayList<>();

    public StopSearchAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.stop_row_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Place place = items.get(position);
        holder.name.setText(place.getName());
        // The description is set as given, even when null, unlike the place-search rows, which
        // hide a missing one.
        holder.description.setText(place.getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the whole list.
     */
    public void addItems(ArrayList<Place> places) {
        items.clear();
        items.addAll(places);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
