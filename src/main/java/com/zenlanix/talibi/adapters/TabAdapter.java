/*
 * Keeps two parallel lists that addFragment fills and the pager reads by position, giving the
 * page, its title and the page count. addFragment does not call notifyDataSetChanged, so the tabs
 * are meant to be added before the adapter is given to a ViewPager.
 */
package com.zenlanix.talibi.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The home screen's tabs: one fragment and title each, in the order they are added.
 */
public class TabAdapter extends FragmentPagerAdapter {

    /**
     * fragments and titles share indexes, and addFragment is their only writer, so both lists
     * always have the same length.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
