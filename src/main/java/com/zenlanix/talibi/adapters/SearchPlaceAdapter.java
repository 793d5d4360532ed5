/*
 * Shows SearchItem rows in two layouts chosen by isHeader: headers with only a title, and places
 * with an icon, a title and an optional description. Callers replace the whole list, swap one row
 * in place, or clear it. getItems exposes the live list, so edits made through it are not
 * announced to the view by this adapter.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.SearchItem;

import java.util.ArrayList;

/**
 * The rows of the place search: headers, and places with their icon, title and description.
 */
public class SearchPlaceAdapter extends RecyclerView.Adapter<SearchPlaceAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PLACE = 1;

    private final Context context;
    private final ArrayList<SearchItem> items = new ArrayList<>();

    public SearchPlaceAdapter(Context context) {
        this.context = context;
    }

    /**
     * One holder class serves both layouts; a view that the inflated layout lacks comes back null
     * from findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView iconView;
        private final TextView title;
        private final TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isHeader() ? TYPE_HEADER : TYPE_PLACE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.search_header_row_item : R.layout.search_row_item;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SearchItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // A null icon view marks a header row, which has only a title, so the other fields are set
        // only for place rows.
        if (holder.iconView != null) {
            holder.description.setText(item.getDescription());
            // A null description hides the line instead of leaving an empty gap, and a recycled
            // row shows it again when the new item has one.
            holder.description.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);
            holder.iconView.setImageResource(item.getIcon());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ArrayList<SearchItem> getItems() {
        return items;
    }

    /**
     * Replaces the whole list.
     */
    public void addItems(ArrayList<SearchItem> searchItems) {
        items.clear();
        items.addAll(searchItems);
        notifyDataSetChanged();
    }

    /**
     * Changes one row without rebinding the others; the position must lie within the current list.
     */
    public void updateItem(int position, SearchItem item) {
        items.set(position, item);
        notifyItemChanged(position);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
