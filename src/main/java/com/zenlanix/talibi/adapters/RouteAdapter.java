/*
 * Shows a list of route items in a RecyclerView, each either a loader row or a route leg with its
 * bus, operator, direction, start and end places and a coloured bus icon. getItemViewType turns
 * each item's type string into a view type, onCreateViewHolder inflates a loader or route row from
 * it, and onBindViewHolder fills only items typed "route". Callers either append one item with
 * addItem or replace the whole list with addItems, and both send RecyclerView the matching
 * notification.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.Bus;
import com.zenlanix.talibi.models.Route;
import com.zenlanix.talibi.models.RouteItem;

import java.util.ArrayList;

public class RouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Backing list for every row; RecyclerView positions index straight into it, so it should
     * change only through addItem or addItems, which send the notification that keeps positions in
     * step.
     */
    private ArrayList<RouteItem> items = new ArrayList<>();

    public RouteAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only view type 1 gets the loader layout; types 0 and 2 both inflate the route row, which
        // onBindViewHolder fills only for "route" items.
        return viewType == 1 ?
                new LoaderViewHolder(LayoutInflater.from(context).inflate(R.layout.route_loader_item, parent, false)) :
                new RouteViewHolder(LayoutInflater.from(context).inflate(R.layout.route_row_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        RouteItem item = items.get(position);
        // item.type must be non-null, since equals is called on it. "loader" gives 1, an empty
        // type gives 2, and any other string, "route" included, gives 0.
        return  (item.type.equals("loader")) ? 1 : (item.type.equals("")) ? 2 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final RouteItem item = items.get(position);

        // Loader rows have no views to fill, and rows of any type other than "route" keep their
        // layout as inflated.
        if(item.type.equals("route")) {
            final RouteViewHolder holder = (RouteViewHolder) viewHolder;
            final Route route = item.route;
            // The bus and its operator are dereferenced directly below, so every route item needs
            // a bus with an operator.
            final Bus bus = route.getBus();

            // The lead-in wording follows the leg's place in the list: the first and second rows
            // each get their own phrase, and every later row the third.
            if (position == 0) {
                holder.bus.setText("Prendre " + bus.getName() + " - " + bus.getOperator().getName());
            } else if (position == 1) {
                holder.bus.setText("Ensuite prendre " + bus.getName() + " - " + bus.getOperator().getName());
            } else {
                holder.bus.setText("Puis prendre " + bus.getName() + " - " + bus.getOperator().getName());
            }
            holder.direction.setText(route.getDirection());
            holder.from.setText(route.getStartPlace().getName());
            holder.to.setText(route.getEndPlace().getName());

            holder.bus_name.setText(bus.getName());
            // The icon's background may be a shape, gradient or plain color drawable depending on
            // the layout, and each needs its own color setter. getBgColor is hex without the '#';
            // Color.parseColor throws IllegalArgumentException on a malformed value.
            // mutate keeps this row's colour off the drawable state that the other rows share.
            final Drawable background = holder.icon.getBackground().mutate();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(Color.parseColor("#" + bus.getBgColor()));
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(Color.parseColor("#" + bus.getBgColor()));
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(Color.parseColor("#" + bus.getBgColor()));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(RouteItem route) {
        // The index is read before adding so it equals the new item's position: with 3 items, the
        // new one lands at 3 and notifyItemInserted(3) animates just that row.
        int index = items.size();
        items.add(route);
        notifyItemInserted(index);
    }

    public void addItems(ArrayList<RouteItem> routes) {
        // Replaces rather than appends: the old items are dropped and notifyDataSetChanged rebinds
        // every visible row.
        items.clear();
        items.addAll(routes);
        notifyDataSetChanged();
    }

    public class RouteViewHolder extends RecyclerView.ViewHolder{
        TextView bus, from, to, direction, bus_name;
        View icon;
        public RouteViewHolder(View itemView) {
            super(itemView);
            bus = (TextView)itemView.findViewById(R.id.bus);
            from = (TextView)itemView.findViewById(R.id.from);
            direction = (TextView)itemView.findViewById(R.id.direction_label);
            to = (TextView)itemView.findViewById(R.id.to);
            icon = itemView.findViewById(R.id.bus_icon);
            bus_name = (TextView)itemView.findViewById(R.id.bus_name);
        }
    }

    private class LoaderViewHolder extends RecyclerView.ViewHolder {
        public LoaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
