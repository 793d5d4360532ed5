/*
 * Hosts a two-page ViewPager, sign-in first and sign-up second, and moves between the pages when
 * one asks through the OnSwipeRequest callback that this activity implements.
 */
package com.zenlanix.talibi.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.fragments.SignInFragment;
import com.zenlanix.talibi.fragments.SignUpFragment;

/**
 * Sign-in at page 0 and sign-up at page 1; each page's links swipe to the other.
 */
public class LoginActivity extends AppCompatActivity implements SignInFragment.OnSwipeRequest {

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives sign-up; getCount keeps positions to 0 and 1.
                return position == 0 ? new SignInFragment() : new SignUpFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    @Override
    public void onSwipe(int position) {
        // Animates the move; position is the page index, 0 for sign-in and 1 for sign-up.
        mViewPager.setCurrentItem(position, true);
    }
}
