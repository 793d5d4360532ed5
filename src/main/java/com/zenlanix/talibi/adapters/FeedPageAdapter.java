/*
 * Keeps its own copy of the feed items and builds one FeedPageFragment per item; addItems replaces
 * the list, and getItemPosition makes every page rebuild after a change.
 */
package com.zenlanix.talibi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenlanix.talibi.fragments.FeedPageFragment;
import com.zenlanix.talibi.models.FeedItem;

import java.util.ArrayList;

/**
 * The news feed as pages, one item a page.
 */
public class FeedPageAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<FeedItem> items = new ArrayList<>();

    public FeedPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return FeedPageFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The pages are made anew whenever the items change.
     */
    @Override
    public int getItemPosition(Object object) {
        // Without this, the pager would keep showing the fragments it already has after addItems.
        return POSITION_NONE;
    }

    /**
     * Replaces the list rather than appending to it, whatever the name suggests.
     */
    public void addItems(ArrayList<FeedItem> feedItems) {
        items.clear();
        items.addAll(feedItems);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
