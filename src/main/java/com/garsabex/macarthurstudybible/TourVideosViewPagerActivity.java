/*
 * Shows the tour videos in a swipeable pager with dot indicators, and asks the selected page's
 * video fragment to play each time a page is selected and once shortly after start-up. A Done
 * button is visible only on the last page. It closes the activity, and when the launch intent sets
 * the startup flag it first restarts the sign-in flow as a new task. Playback finds a page's
 * fragment by building the "android:switcher:<pager id>:<position>" tag and looking it up in the
 * fragment manager; if no fragment is found, or it is not a TourVideoFragment, nothing plays.
 */
package com.garsabex.macarthurstudybible;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garsabex.macarthurstudybible.adapters.TourVideosViewPagerAdapter;
import com.garsabex.macarthurstudybible.fragments.TourVideoFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;

import me.relex.circleindicator.CircleIndicator;

public class TourVideosViewPagerActivity extends BaseFragmentActivity {

    /**
     * Boolean extra; when true, Done opens the startup flow before finishing.
     */
    public static final String EXTRA_STARTUP_ACTIVITY_ON_FINISH = "EXTRA_STARTUP_ACTIVITY_ON_FINISH";

    private boolean mStartupOnFinish = false;
    private TourVideosViewPagerAdapter mAdapter;
    private CircleIndicator mCircleIndicator;
    private Button mDoneButton;

    private ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour_videos_view_pager);

        Bundle extras = getIntent().getExtras();

        if(extras != null && extras.containsKey(EXTRA_STARTUP_ACTIVITY_ON_FINISH)) {
            mStartupOnFinish = extras.getBoolean(EXTRA_STARTUP_ACTIVITY_ON_FINISH);
        }

        mViewPager = (ViewPager) findViewById(R.id.tour_videos_view_pager);
        mCircleIndicator = (CircleIndicator) findViewById(R.id.tour_videos_circle_indicator);
        mDoneButton = (Button) findViewById(R.id.tour_videos_done_button);

        mAdapter = new TourVideosViewPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                playVideo(position);

                // Example: with 3 pages, position 2 equals 3 - 1, so the button shows; at
                // positions 0 and 1 it is GONE.
                mDoneButton.setVisibility(position == (mAdapter.getCount() - 1) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // onPageSelected does not fire for the page shown when the adapter is first set, so the
        // first video is started separately. The 350 ms delay gives the pager time to create its
        // page fragments, since playVideo does nothing until the tagged fragment exists.
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                playVideo(0);
            }
        }, 350);

        // Bound after the adapter is set, because the indicator reads its page count from the
        // pager's adapter.
        mCircleIndicator.setViewPager(mViewPager);

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(mStartupOnFinish) {
                    Intent intent = new Intent(TourVideosViewPagerActivity.this, StartupActivity.class);
                    // CLEAR_TASK replaces the whole task with the startup screen. Without the
                    // flag, finish() just returns to whatever launched the tour.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                TourVideosViewPagerActivity.this.finish();

            }
        });

        AnalyticsHelper.sendScreenView("Tour Videos Screen");

    }


    @Override
    public void onResume() {
        super.onResume();

        mAdapter.notifyDataSetChanged();

    }

    // Tag under which the pager adapter registers the fragment at a position
    private String getFragmentTag(int viewPagerId, int fragmentPosition)
    {
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    private void playVideo(int fragmentPosition)
    {
        // Example: pager id 42 and position 1 give the tag "android:switcher:42:1".
        String tag = this.getFragmentTag(mViewPager.getId(), fragmentPosition);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if(fragment != null && fragment instanceof TourVideoFragment) {
            ((TourVideoFragment) fragment).playVideo();
        }
    }
}
