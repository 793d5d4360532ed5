/*
 * Shows call services in a RecyclerView, each row with the service's icon, title and number, and a
 * separator under every row but the last. addItems replaces the list and redraws every row.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.CallService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class CallServiceAdapter extends RecyclerView.Adapter<CallServiceAdapter.ViewHolder> {
    private final Context context;
    private ArrayList<CallService> items = new ArrayList<CallService>();

    public CallServiceAdapter(Context context) {
        this.context = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView icon;
        TextView titleView;
        TextView numberView;
        View separator;

        public ViewHolder(View itemView) {
            super(itemView);
            icon =  (CircleImageView) itemView.findViewById(R.id.service_icon);
            titleView = (TextView) itemView.findViewById(R.id.service_title);
            numberView = (TextView) itemView.findViewById(R.id.service_number);
            separator = itemView.findViewById(R.id.separator);
        }

    }

    /**
     * Clears first, so calling it twice leaves only the second list.
     */
    public void addItems(ArrayList<CallService> data) {
        this.items.clear();
        this.items.addAll(data);
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.call_service_row_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CallService item = items.get(position);
        // The icon comes from the item as a Drawable, not loaded from a URI.
        holder.icon.setImageDrawable(item.getIcon());
        holder.titleView.setText(item.getTitle());
        holder.numberView.setText(item.getNumber());
        // With 4 services only position 3 hides the separator; the else branch restores it on a
        // recycled row that was last before.
        if(position+1 == items.size()) holder.separator.setVisibility(View.GONE);
        else holder.separator.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
