/*
 * Shows a list of buses in a RecyclerView, each row giving the bus name, its operator's name and a
 * circle filled with the bus's own background colour. addItems replaces the whole list and redraws
 * it.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.Bus;

import java.util.ArrayList;

public class BusAdapter extends RecyclerView.Adapter<BusAdapter.ViewHolder> {

    private final Context context;
    private ArrayList<Bus> items = new ArrayList<Bus>();

    public BusAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout circle;
        TextView name;
        TextView name2;
        TextView type;
        View separator;

        public ViewHolder(View itemView) {
            super(itemView);
            circle = (LinearLayout) itemView.findViewById(R.id.circle);
            name = (TextView) itemView.findViewById(R.id.name);
            name2 = (TextView) itemView.findViewById(R.id.name2);
            type = (TextView) itemView.findViewById(R.id.type);
            separator = itemView.findViewById(R.id.separator);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every row, since getItemViewType is not overridden.
        View v = LayoutInflater.from(context).inflate(R.layout.bus_row_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Bus item = items.get(position);
        holder.name.setText(item.getName());
        // The same name is set on both name and name2.
        holder.name2.setText(item.getName());
        // Every bus needs an operator here, since its name is read without a null check.
        holder.type.setText(item.getOperator().getName());

        // The fill is set according to the kind of drawable the layout gives the circle. Any other
        // drawable kind keeps its colour from the layout. mutate gives this row its own drawable
        // state, which the circles of the other rows would otherwise share.
        final Drawable background = holder.circle.getBackground().mutate();
        if (background instanceof ShapeDrawable) {
            ShapeDrawable shapeDrawable = (ShapeDrawable) background;
            // The colour is expected without a leading hash, which is added here, so "1E88E5"
            // becomes "#1E88E5"; Color.parseColor throws IllegalArgumentException for anything it
            // cannot read, such as a value that already starts with a hash.
            shapeDrawable.getPaint().setColor(Color.parseColor("#"+item.getBgColor()));
        }
        else if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(Color.parseColor("#"+item.getBgColor()));
        }
        else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background;
            colorDrawable.setColor(Color.parseColor("#"+item.getBgColor()));
        }

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Clears before adding, so the list is replaced, then every row is redrawn.
     */
    public void addItems(ArrayList<Bus> data) {
        this.items.clear();
        this.items.addAll(data);
        notifyDataSetChanged();
    }
}
