package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.TourVideosViewPagerActivity;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;

public class AboutFragment extends BaseFragment {

    private LinearLayout mAboutMasterLayout;
    private TextView mAboutText;
    private TextView mTheStudyBibleText;
    private TextView mCopyrightInfoText;
    private Button mRateAppButton;
    private Button mFeedbackButton;
    private Button mWebsiteButton;
    private Button mGiveButton;
    private Button mTourButton;

    /**
     * Set in onCreateView from the package info and reused in the feedback email body; it stays
     * null if the package lookup fails.
     */
    private String versionName;

    /**
     * Host activity seen as ToolbarListener, assigned in onAttach and null-checked before each use
     * in onCreateOptionsMenu.
     */
    private ToolbarListener mCallback;


    public AboutFragment() {
        //empty constructor
    }

    /**
     * Uses an empty arguments bundle, so getArguments in onCreate returns a bundle rather than
     * null.
     */
    public static AboutFragment newInstance() {
        Bundle args = new Bundle();
        AboutFragment about = new AboutFragment();
        about.setArguments(args);

        return about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();

        // Without this flag onCreateOptionsMenu is never called, and the toolbar would never be
        // set up for this screen.
        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("About Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View aboutView = inflater.inflate(R.layout.fragment_about, container, false);

        mAboutMasterLayout = (LinearLayout) aboutView.findViewById(R.id.about_master_layout);
        mAboutText = (TextView) aboutView.findViewById(R.id.about_john_macarthur_text);
        mTheStudyBibleText = (TextView) aboutView.findViewById(R.id.about_the_study_bible_text);
        mCopyrightInfoText = (TextView) aboutView.findViewById(R.id.about_copyright_info_text);
        mRateAppButton = (Button) aboutView.findViewById(R.id.about_rate_app_button);
        mFeedbackButton = (Button) aboutView.findViewById(R.id.about_feedback_button);
        mWebsiteButton = (Button) aboutView.findViewById(R.id.about_website_button);
        mGiveButton = (Button) aboutView.findViewById(R.id.about_give_button);
        mTourButton = (Button) aboutView.findViewById(R.id.about_tour_button);

        // The root layout is marked selected when night reading mode is on, so any selected-state
        // styling in the layout follows the setting.
        mAboutMasterLayout.setSelected(SettingsHelper.getSettingNightReadingMode());

        // The movement method makes links in the HTML clickable; without it the links render but
        // do not respond to taps.
        mAboutText.setMovementMethod(new LinkMovementMethod());
        mAboutText.setText(Html.fromHtml(getString(R.string.about_text)));

        mTheStudyBibleText.setMovementMethod(new LinkMovementMethod());
        mTheStudyBibleText.setText(Html.fromHtml(getString(R.string.about_the_study_bible_text)));

        // Only the movement method is set here; the text waits until the version name has been
        // looked up.
        mCopyrightInfoText.setMovementMethod(new LinkMovementMethod());

        PackageInfo pInfo;
        // Looks up this app's own package with no extra flags; on NameNotFoundException the stack
        // trace is printed and versionName keeps its earlier value.
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mCopyrightInfoText.setText(Html.fromHtml(getString(R.string.about_copyright_info_text, versionName)));

        //hook up button clicks
        mRateAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("About Screen", "Touch", "Rate App Button", 1L);

                // The package name is substituted into the store URL format, so the link always
                // points at the listing of the running build.
                String linkString = String.format(getString(R.string.url_play_store_link), getActivity().getPackageName());

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(linkString));
                startActivity(i);
            }
        });

        mFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("About Screen", "Touch", "Give Feedback Button", 1L);

                // The arguments are the app version, the OS release and the device model, in that
                // order, and they must match the placeholders in the body resource.
                String aboutFeedbackBody = String.format(getString(R.string.about_feedback_body),
                        versionName,
                        Build.VERSION.RELEASE,
                        Build.MODEL);

                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_feedback_subject));
                i.putExtra(Intent.EXTRA_TEXT, aboutFeedbackBody);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                // The message/rfc822 type limits the chooser to email-capable apps, and
                // createChooser shows the picker on every tap instead of reusing a default.
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, getString(R.string.about_feedback)));
            }
        });

        mWebsiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("About Screen", "Touch", "Grace to You Website Button", 1L);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.url_gty_website)));
                startActivity(i);
            }
        });

        mGiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("About Screen", "Touch", "Give Button", 1L);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.url_gty_donation_website)));
                startActivity(i);
            }
        });

        mTourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("About Screen", "Touch", "Tour Button", 1L);

                // An explicit intent that opens the tour activity inside this app.
                Intent i = new Intent(getActivity(), TourVideosViewPagerActivity.class);
                startActivity(i);
            }
        });

        return aboutView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the menu, verse detail, sub-toolbar and both footers; shows the back button with
        // -1; sets the primary-colour background; and scrolls so the toolbar is visible.
        if (mCallback != null) {
            mCallback.setTitle(R.string.toolbar_title_about);
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
            mCallback.setToolbarBack(View.VISIBLE, -1);
            mCallback.setBackground(Enums.MainActivityBackgroundType.PRIMARY_COLOR);
            mCallback.setSubToolbarVisibility(View.GONE);
            mCallback.setFooterMasterVisibility(View.GONE);
            mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
        }
    }

    /**
     * This deprecated Activity overload is where mCallback is set; a host that lacks
     * ToolbarListener fails at once, with its class name in the message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interface. If
        // not, it throws an exception
        try {
            mCallback = (ToolbarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName()
                    + " must implement ToolbarListener.");
        }
    }

}
