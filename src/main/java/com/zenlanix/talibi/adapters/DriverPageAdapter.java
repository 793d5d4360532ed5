/*
 * Serves DriverPageFragment instances from a list as pages of a FragmentStatePagerAdapter. Pages
 * are appended by addItem and removed by index, and getItemPosition lets the pager find moved or
 * removed pages after each change.
 */
package com.zenlanix.talibi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.fragments.DriverPageFragment;

import java.util.ArrayList;

/**
 * Pager of driver pages, in the order the drivers accepted, as their markers are.
 */
public class DriverPageAdapter extends FragmentStatePagerAdapter {


    private ArrayList<DriverPageFragment> items = new ArrayList<DriverPageFragment>();

    public DriverPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return items.get(position);
    }

    public void addItem(DriverPageFragment f) {
        // Appended, so that the pages already shown keep their positions.
        items.add(f);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment still listed reports its current index; a removed one reports POSITION_NONE,
        // so notifyDataSetChanged makes the pager drop it.
        int position = items.indexOf(object);
        if (position >= 0) {
            return position;
        } else {
            return POSITION_NONE;
        }
    }

    public void removeItem(int index) {

        // A negative index counts as 0, so removeItem(-1) with two pages removes the first; an
        // index at or past the size removes nothing but still notifies.
        if (index < 0) {
            index = 0;
        }
        if(index < items.size()) {
            items.remove(index);
            App.debug("DriverPge", "Removing page");
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }
}
