package com.zenlanix.talibi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenlanix.talibi.App;
import com.zenlanix.talibi.fragments.DriverPageFragment;

import java.util.ArrayList;

/**
 * Pager of driver pages in which the newest page comes first.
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
        // Inserting at index 0 makes the new page the first one and moves every earlier page one
        // place right.
        items.add(0, f);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        DriverPageFragment fragment = (DriverPageFragment) object;
        int position = items.indexOf(fragment);
        if (position >= 0) {
            return position;
        } else {
            return POSITION_NONE;
        }
    }

    public void removeItem(int index) {

        // A negative index removes the first page. An index past the end removes nothing, but the
        // pager is still notified.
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
