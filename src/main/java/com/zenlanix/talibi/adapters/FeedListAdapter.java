/*
 * Binds FeedItem entries to ListView rows and reuses recycled rows. It reads the caller's list by
 * reference, so changes to that list show only after the caller notifies the adapter.
 */
package com.zenlanix.talibi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.FeedItem;

import java.util.ArrayList;

/**
 * The news feed as a list, over the caller's own list: its author's picture, name, text and time.
 */
public class FeedListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<FeedItem> items;

    public FeedListAdapter(Context context, ArrayList<FeedItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FeedItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids come from FeedItem's own id rather than from the position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every field is set below, so no value from its
        // previous item remains.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.feed_row_item, parent, false);
        // The time stamp is a string of epoch milliseconds, parsed with Long.parseLong and shown
        // relative to now in whole minutes; e.g. a stamp 180000 ms old reads as 3 minutes ago.
        FeedItem item = items.get(position);
        ((TextView) view.findViewById(R.id.name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.status)).setText(item.getStatus());
        ((TextView) view.findViewById(R.id.date)).setText(android.text.format.DateUtils.getRelativeTimeSpanString(
                Long.parseLong(item.getTimeStamp()), System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS));
        // App's shared image loader fills the photo view from the profile picture address.
        App.instance().getImageLoader().displayImage(item.getProfilePic(), (ImageView) view.findViewById(R.id.photo));
        return view;
    }
}
