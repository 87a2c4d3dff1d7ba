/*
 * Shows one Devotional passed in through the fragment arguments. Its HTML title and description
 * are rendered with colors from the night reading setting and text size and typeface from the
 * current BibleFormatter. Because onCreate turns on the options menu, onCreateOptionsMenu sets up
 * the host toolbar through ToolbarListener: search, menu and footers are hidden, and back and
 * share are shown. shareDevotional is public for the host to call and sends a plain-text share
 * intent whose subject and link depend on the devotional type.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.Devotional;

/**
 * DailyDevotionalFragment
 * <p/>
 * Shows a single devotional.
 */
public class DailyDevotionalFragment extends BaseFragment {
    /**
     * Parameters Keys
     */
    public static final String PARAMS_DEVOTIONAL = "PARAMS_DEVOTIONAL";

    /**
     * Parameter Values
     */
    private Devotional mDevotional;

    /**
     * Callbacks
     */
    private ToolbarListener mCallback;

    /**
     * Widgets
     */
    private LinearLayout mMasterLayout;
    /**
     * Bound in onCreateView and then styled there from the settings.
     */
    private TextView mTitleTextView;
    private TextView mDescriptionTextView;

    public DailyDevotionalFragment() {
        // Required empty constructor
    }

    /**
     * Single means of instantiating a DailyDevotionalFragment.
     *
     * @return DailyDevotionalFragment instance.
     */
    public static DailyDevotionalFragment newInstance(Devotional devotional) {
        // Devotional must be Serializable for putSerializable. A null devotional leaves
        // mDevotional null, so the text views are never filled and sharing does nothing.
        Bundle args = new Bundle();
        DailyDevotionalFragment fragment = new DailyDevotionalFragment();
        args.putSerializable(PARAMS_DEVOTIONAL, devotional);
        fragment.setArguments(args);

        return fragment;
    }

    ////////////////////
    // Activity Methods
    ////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parameters
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read before the view is built, so onCreateView and shareDevotional can rely on it.
            mDevotional = (Devotional) arguments.getSerializable(PARAMS_DEVOTIONAL);
        }

        // This fragment has its own menu
        setHasOptionsMenu(true);

        // Google Analytics
        AnalyticsHelper.sendScreenView("Today's Devotional Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate layout
        View view = inflater.inflate(R.layout.fragment_daily_devotional, container, false);

        // Bind widgets
        mMasterLayout = (LinearLayout)view.findViewById(R.id.devotional_master_layout);
        mTitleTextView = (TextView)view.findViewById(R.id.devotional_title_text_view);
        mDescriptionTextView = (TextView)view.findViewById(R.id.devotional_description_text_view);
        /* Set Devotional Text */
        if (mDevotional != null) {
            // Html.fromHtml turns the markup into styled text. LinkMovementMethod makes links in
            // the description clickable.
            mTitleTextView.setText(Html.fromHtml(mDevotional.getTitle()));
            mDescriptionTextView.setText(Html.fromHtml(mDevotional.getDescription()));
            mDescriptionTextView.setMovementMethod(new LinkMovementMethod());
        }

        // Check night reading mode
        boolean nightReadingMode = SettingsHelper.getSettingNightReadingMode();
        // Colors are applied even without a devotional. Night mode gives a black background with
        // white text; otherwise the colors are reversed.
        mMasterLayout.setBackgroundColor(getResources().getColor(nightReadingMode ? R.color.black : R.color.white));
        mTitleTextView.setTextColor(getResources().getColor(nightReadingMode ? R.color.white : R.color.black));
        mDescriptionTextView.setTextColor(getResources().getColor(nightReadingMode ? R.color.white : R.color.black));

        // Apply bible formatter
        BibleFormatter bibleFormatter = SettingsHelper.getCurrentBibleFormatter();
        // COMPLEX_UNIT_PX treats the formatter's sizes as raw pixels with no sp scaling. The title
        // uses the section header size and the description uses the body size.
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bibleFormatter.getSectionHeaderTextSize());
        mDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bibleFormatter.getBibleTextSize());
        mTitleTextView.setTypeface(bibleFormatter.getBibleTypeface());
        mDescriptionTextView.setTypeface(bibleFormatter.getBibleTypeface());

        // Return view
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // This runs because onCreate called setHasOptionsMenu(true). Every toolbar change goes
        // through mCallback, so nothing changes when the fragment is not attached.
        if (mCallback != null) {
            mCallback.setTitle(null);

            // Toolbar setup
            mCallback.setToolbarSearch(View.GONE);
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarBack(View.VISIBLE, -1);

            // Body setup
            mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
            mCallback.setFooterMasterVisibility(View.GONE);
            mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);

            // Other fragment returns
            mCallback.setSubToolbarVisibility(View.GONE);
            mCallback.setToolbarSearchAction(View.GONE);
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);

            // Share
            mCallback.setShareButtonVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ToolbarListener. Otherwise attaching fails with a
            // ClassCastException naming its class.
            mCallback = (ToolbarListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a later onCreateOptionsMenu skips all toolbar changes.
        mCallback = null;
    }

    /**
     * Share a devotional via an intent.
     */
    public void shareDevotional() {
        // With no devotional the method returns without starting anything.
        if (mDevotional != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            // Subject and link by devotional type
            switch (mDevotional.getDevotionalType()) {
                // Types 0 to 3 each set their own subject string and share link as EXTRA_TEXT. Any
                // other type matches no case, and the chooser still opens with neither extra.
                case 1: {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.devotional_daily_bible_share));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.devotionals.example/resources/devotionals/daily-bible");
                    break;
                }

                case 3: {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.devotional_daily_readings_one_share));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.devotionals.example/resources/devotionals/daily-readings");
                    break;
                }

                case 0: {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.devotional_drawing_near_share));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.devotionals.example/resources/devotionals/drawing-near");
                    break;
                }

                case 2: {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.devotional_strength_for_today_share));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.devotionals.example/resources/devotionals/strength-for-today");
                    break;
                }
            }

            sendIntent.setType("text/plain");
            // The chooser title reuses the verse-share string. getActivity() is called twice here,
            // so the fragment must be attached when this runs.
            getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.verse_detail_share_bible_text_title)));
        }
    }
}
