/*
 * Lists the passes of one bus line, each row showing a wait time on the line's colour and the
 * pass's direction name in bold. The BusLine is fixed at construction and shared by every row,
 * while addItems swaps the passes.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.BusLine;
import com.zenlanix.talibi.models.BusPass;

import java.util.ArrayList;

public class BusPassAdapter extends RecyclerView.Adapter<BusPassAdapter.ViewHolder> {

    private final Context context;
    private final BusLine busLine;
    private ArrayList<BusPass> items = new ArrayList<BusPass>();

    public BusPassAdapter(Context context, BusLine busLine) {
        this.context = context;
        this.busLine = busLine;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView direction;
        private final TextView time;
        private final View divider;

        public ViewHolder(View itemView) {
            super(itemView);
            direction = (TextView) itemView.findViewById(R.id.direction);
            time = (TextView) itemView.findViewById(R.id.time);
            divider = itemView.findViewById(R.id.divider);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.bus_line_pass_row_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BusPass pass = items.get(position);
        holder.time.setText(pass.getWaitTime());
        // set background color
        holder.time.setBackgroundColor(Color.parseColor("#"+busLine.getColor()));

        // Html.fromHtml renders the b tags, so only the direction name appears bold after the
        // plain word.
        holder.direction.setText(Html.fromHtml("Direction <b>"+pass.getDirectionName()+"</b>"));
        // The divider is hidden under the last row only: with 3 passes, position 2 gives 2+1 == 3.
        // The else branch is needed because a recycled row may still carry GONE from when it was
        // last.
        if(items.size()==(position+1)) holder.divider.setVisibility(View.GONE);
        else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void addItems(ArrayList<BusPass> data) {
        this.items.clear();
        this.items.addAll(data);
        notifyDataSetChanged();
    }
}
