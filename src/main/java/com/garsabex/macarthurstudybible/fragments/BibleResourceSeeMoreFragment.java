/*
 * Shows one resource's title, author and HTML body text on a detail screen, and sets up the host
 * activity's toolbar and footer for that screen. newInstance stores the resource in the argument
 * bundle, and onCreate reads it back into mResource. onCreateView then binds the three text views,
 * applies fonts, fills in title and author, and colors the text by the night-reading setting. The
 * host must implement ToolbarListener: onAttach casts it and onDetach clears it, so toolbar
 * changes only happen while the fragment is attached.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.FontHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.Resource;

public class BibleResourceSeeMoreFragment extends BaseFragment
{
    private final String TAG = getClass().getSimpleName();
    private static final String ARG_RESOURCE = "ARG_RESOURCE";
    private Resource mResource;
    private ToolbarListener mCallback;
    private TextView mTitleTextView;
    private TextView mAuthorTextView;
    private TextView mSummaryTextView;
    private TextView mSeeMoreTextView;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every runnable posted to it runs on that thread.
     */
    private Handler mHandler = new Handler();

    public BibleResourceSeeMoreFragment() {}

    /**
     * The framework recreates fragments through the empty constructor and restores their
     * arguments, so the resource travels in the bundle rather than through a constructor.
     */
    public static BibleResourceSeeMoreFragment newInstance(Resource resource)
    {
        BibleResourceSeeMoreFragment fragment = new BibleResourceSeeMoreFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESOURCE, resource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so mResource and the other fields
        // persist across rotation without onCreate running again.
        setRetainInstance(true);
        // Arguments are only set by newInstance, and onCreateView relies on mResource having been
        // read here.
        if (getArguments() != null) {
            mResource = (Resource) getArguments().getSerializable(ARG_RESOURCE);
        }
        // Without this flag onCreateOptionsMenu is never called, and the toolbar would not be
        // configured for this screen.
        setHasOptionsMenu(true);
        AnalyticsHelper.sendScreenView("See More Bible Resource Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_bible_resource_see_more, container, false);
        // bindLayout must run first, because applyFonts and the setText calls below use the fields
        // it assigns.
        bindLayout(view);
        applyFonts(view);
        mTitleTextView.setText(mResource.getTitle());
        mAuthorTextView.setText(mResource.getAuthor());
        // The HTML summary is set later on the main thread through the handler
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(mRunnable);
            }
        });
        // The thread only posts mRunnable and does no parsing itself, so the summary appears after
        // onCreateView has returned rather than during it.
        thread.start();

        // Colors are chosen once per view creation, so a changed setting shows only when the view
        // is next created.
        if (SettingsHelper.getSettingNightReadingMode()) {
            mTitleTextView.setTextColor(getResources().getColor(R.color.white));
            mAuthorTextView.setTextColor(getResources().getColor(R.color.white));
            mSummaryTextView.setTextColor(getResources().getColor(R.color.white));
        } else {
            mTitleTextView.setTextColor(getResources().getColor(R.color.black));
            mAuthorTextView.setTextColor(getResources().getColor(R.color.black));
            mSummaryTextView.setTextColor(getResources().getColor(R.color.black));
        }
        return view;
    }

    /**
     * This can dereference mSummaryTextView safely because it is only posted from onCreateView,
     * after bindLayout has run.
     */
    private Runnable mRunnable = new Runnable() {
        public void run() {
            mSummaryTextView.setText(Html.fromHtml(mResource.getBodyText()));
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // mCallback is null after onDetach, and in that case no toolbar change is made.
        if (mCallback != null)
        {
            mCallback.setTitle(null);
            mCallback.setToolbarSearch(View.GONE);
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
            mCallback.setToolbarBack(View.VISIBLE, -1);
            mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
            mCallback.setFooterMasterVisibility(View.GONE);
            mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);
            mCallback.setSubToolbarVisibility(View.GONE);
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            mCallback = (ToolbarListener) activity;
        } catch (ClassCastException e) {
            // The rethrown exception names the activity's class, so a missing interface is easy to
            // trace.
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallback = null;
    }

    private void bindLayout(View view)
    {
        // On a null view the fields stay unassigned and nothing is bound.
        if (view == null)
            return;

        mTitleTextView = (TextView) view.findViewById(R.id.resource_detail_title_text_view);
        mAuthorTextView = (TextView) view.findViewById(R.id.resource_detail_author_text_view);
        mSummaryTextView = (TextView) view.findViewById(R.id.resource_detail_summary_text_view);
    }

    private void applyFonts(View view)
    {
        if (view == null)
            return;

        mTitleTextView.setTypeface(FontHelper.getAvenirBlack(getActivity()));
        mAuthorTextView.setTypeface(FontHelper.getAvenirBookOblique(getActivity()));
        mSummaryTextView.setTypeface(FontHelper.getAvenirRoman(getActivity()));
    }
}
