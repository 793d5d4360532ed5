/*
 * newInstance builds each page, storing the item as a Parcelable argument. onViewCreated reads
 * that argument back and fills the name and status texts of the feed_page_item layout. The image
 * is fetched through the app's shared image loader. A click listener is attached only when the
 * item carries a URL.
 */
package com.zenlanix.talibi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.FeedItem;

/**
 * One news item as a page: its image, who wrote it and what; a tap opens its link, when it has
 * one.
 */
public class FeedPageFragment extends Fragment {

    private static final String ARG_FEED_ITEM = "arg_feed_item";

    public static FeedPageFragment newInstance(FeedItem item) {
        FeedPageFragment fragment = new FeedPageFragment();
        Bundle args = new Bundle();
        // The item travels in the arguments bundle rather than in a field, because the system
        // recreates fragments with the no-argument constructor and restores only their arguments.
        args.putParcelable(ARG_FEED_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feed_page_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment must come from newInstance; without arguments, getArguments() returns null
        // here.
        final FeedItem item = getArguments().getParcelable(ARG_FEED_ITEM);
        ((TextView) view.findViewById(R.id.name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.status)).setText(item.getStatus());
        App.instance().getImageLoader().displayImage(item.getImage(), (ImageView) view.findViewById(R.id.image));
        // Without a URL no listener is set, so taps on the page do nothing.
        if (item.getUrl() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW leaves the choice of app to the system, for example a browser
                    // for an http link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl())));
                }
            });
        }
    }
}
