/*
 * Shows a driver's accepted offer for a course, with name, rating, distance and duration, and
 * counts down the driver's waiting time once a second. The Course comes in through the arguments
 * set by newInstance and is read in onCreate, and onViewCreated uses it without a null check. The
 * contact button plays a raw sound, opens CourseActivity with the same course and finishes the
 * host activity. The countdown reposts mRunnable on mHandler until the time drops below zero or
 * the fragment is detached.
 */
package com.zenlanix.talibi.fragments;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.talibi.R;
import com.zenlanix.talibi.activities.CourseActivity;
import com.zenlanix.talibi.helpers.Utils;
import com.zenlanix.talibi.models.Course;
import com.zenlanix.talibi.models.Driver;
import com.zenlanix.talibi.models.Place;

public class DriverPageFragment extends Fragment {
    private static final String ARG_EXTRA_COURSE = "arg_driver_extra";
    private static final String ARG_EXTRA_START_PLACE = "arg_start_place_extra";
    private static final String ARG_EXTRA_END_PLACE = "arg_end_place_extra";
    private static final String ARG_EXTRA_PRICE = "arg_price_extra";

    private TextView mDisplayName;
    private TextView mDistanceText;
    private TextView mDurationText;
    private TextView mWaitingTime;
    private ImageView mPhoto;
    private Driver mDriver;
    private Course mCourse;
    private Place mStartPlace;
    private Place mEndPlace;
    private long mPrice;

    public DriverPageFragment() {}

    /**
     * The offer is stored as a Parcelable argument so it is restored with the fragment when the
     * system recreates it.
     */
    public static DriverPageFragment newInstance(Course driverOffer) {
        DriverPageFragment fragment = new DriverPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EXTRA_COURSE, driverOffer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCourse = getArguments().getParcelable(ARG_EXTRA_COURSE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_driver_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhoto = (ImageView) view.findViewById(R.id.photo);
        mDistanceText = (TextView) view.findViewById(R.id.distance);
        TextView rateAverage = (TextView) view.findViewById(R.id.rate_average);
        // Concatenating with "" converts the note to a String for setText.
        rateAverage.setText("" + mCourse.getDriver().getNote());
        mDisplayName = (TextView) view.findViewById(R.id.display_name);

        mDisplayName.setText(String.format(getString(R.string.driver_accepted_your_offer),
                Utils.ucWords(mCourse.getDriver().getDisplayName())));

        mDistanceText.setText(String.format(getString(R.string.distance_time),
                Utils.formatDist(mCourse.getDistance()), Utils.toTime(mCourse.getDuration())));

        view.findViewById(R.id.contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //play sound effect
                int resID=getResources().getIdentifier("alert2", "raw", getActivity().getPackageName());
                final MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), resID);
                // The player is released on completion rather than right away, because the sound
                // keeps playing while CourseActivity opens and this activity finishes.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.release();
                    }
                });

                mediaPlayer.start();

                Intent intent = new Intent(getActivity(), CourseActivity.class);
                intent.putExtra(CourseActivity.EXTRA_COURSE, mCourse);
                startActivity(intent);
                getActivity().finish();
            }
        });

        mWaitingTime = (TextView) view.findViewById(R.id.wait_time);
        // Seeds the countdown; the first tick runs one second later and subtracts 1000 before
        // displaying, so the starting value itself is never shown.
        currentWaitTime = mCourse.getDriverWaitingTime();
        mHandler.postDelayed(mRunnable, 1000L);
    }

    private long currentWaitTime = 0;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, and
     * currentWaitTime is read and written only from posts on that looper and onViewCreated.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick removes 1000 to match the 1000 ms delay. Starting from 3000, the label
            // shows 2000, 1000 and 0 on successive ticks; the next tick reaches -1000 and stops
            // without reposting, leaving 0 on screen.
            currentWaitTime = currentWaitTime - 1000L;
            if (currentWaitTime >= 0) {
                // A detached fragment cannot call getString, so the tick returns without
                // reposting, which ends the countdown for good.
                if (!isAdded())
                    return;

                // Only the first two elements of the formatted time are used, joined with a colon.
                final String[] time = Utils.formatTime(currentWaitTime);
                mWaitingTime.setText(String.format(getString(R.string.driver_unavailable_in),
                        time[0] + ":" + time[1]));

                mHandler.postDelayed(this, 1000L);
            }
        }
    };
}
