/*
 * Shows one study resource as HTML in a WebView under an animated toolbar title, and lets links in
 * that page open Bible verses, other resources or images. onCreate takes the resource and optional
 * anchor from saved state or arguments. onCreateView builds the view and loads either introduction
 * HTML, whose title comes from its title tag, or the resource's own HTML. loadStudyResourceHTML
 * then jumps to the anchor or scroll offset. Link clicks arrive through the web view client's
 * OnLinkClickListener callbacks, and in-page resource links swap mStudyResource and mAnchorLinkId
 * in place. onSaveInstanceState keeps those fields, so a recreated fragment reopens the last
 * resource shown.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MacArthurNotesManager;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.helpers.StudyResourcesHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.OnResourceLoadListener;
import com.garsabex.macarthurstudybible.models.StudyResource;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.StudyResourceSnapBack;
import com.garsabex.macarthurstudybible.ui.AvenirMediumTextView;

public class StudyResourceFragment extends BaseFragment implements StudyResourcesHelper.StudyResourceWebViewClient.OnLinkClickListener {
    /**
     * Bundle keys used both for the arguments and for the saved state, so onCreate reads either
     * source with the same keys.
     */
    private static final String ARG_STUDY_RESOURCE = "ARG_STUDY_RESOURCE";
    private static final String ARG_ANCHOR_LINK_ID = "ARG_ANCHOR_LINK_ID";

    /**
     * Argument key for the starting vertical offset, later passed straight to WebView.scrollTo.
     */
    public static final String PARAMS_SCROLL_AMOUNT = "PARAMS_SCROLL_AMOUNT";

    // References to xml elements
    private ImageView mBackImageView;
    private TextSwitcher mToolbarTitleTextSwitcher;
    private View mTabletSpacer;
    private WebView mWebView;
    private RelativeLayout mWebViewParentLayout;

    // Model property member variables
    private StudyResource mStudyResource;
    private String mPendingIntroductionTitle;
    private String mAnchorLinkId;

    // Other member variables
    private OnFragmentInteractionListener mListener;
    private ToolbarListener mCallback;
    /**
     * Stays 0 unless the arguments carry an offset; loadStudyResourceHTML only scrolls when this
     * is positive and no anchor is set.
     */
    private int mScrollAmount = 0;
    private BibleReaderNavigationListener mBibleReaderNavCallback;

    public static StudyResourceFragment newInstance(StudyResource studyResource) {
        Bundle args = new Bundle();
        StudyResourceFragment fragment = new StudyResourceFragment();
        args.putSerializable(ARG_STUDY_RESOURCE, studyResource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the resource at a chosen spot; when anchorLinkId is non-null it takes precedence over
     * scrollAmount in loadStudyResourceHTML.
     */
    public static StudyResourceFragment newInstance(StudyResource studyResource, String anchorLinkId, int scrollAmount) {
        Bundle args = new Bundle();
        StudyResourceFragment fragment = new StudyResourceFragment();
        args.putSerializable(ARG_STUDY_RESOURCE, studyResource);
        args.putString(ARG_ANCHOR_LINK_ID, anchorLinkId);
        args.putInt(PARAMS_SCROLL_AMOUNT, scrollAmount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first and arguments only fill fields still null, so a resource
        // reached through an in-page link, which onSaveInstanceState stores, wins over the one
        // first passed in.
        if (savedInstanceState != null) {
            mAnchorLinkId = savedInstanceState.getString(ARG_ANCHOR_LINK_ID);
            mStudyResource = (StudyResource) savedInstanceState.getSerializable(ARG_STUDY_RESOURCE);
        }

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_STUDY_RESOURCE)) {
                if (mStudyResource == null) {
                    mStudyResource = (StudyResource) args.getSerializable(ARG_STUDY_RESOURCE);
                }
            }
            if (args.containsKey(ARG_ANCHOR_LINK_ID)) {
                if (mAnchorLinkId == null) {
                    mAnchorLinkId = args.getString(ARG_ANCHOR_LINK_ID);
                }
            }
            // Not part of the saved state, so it is re-read from the arguments on every create;
            // getInt yields 0 when the key is absent.
            mScrollAmount = args.getInt(PARAMS_SCROLL_AMOUNT);
        }

        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("Study Resource Detail Screen");
        AnalyticsHelper.sendEvent("Study Resource Detail Screen", "View Resource", String.valueOf(mStudyResource.getId()), 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_study_resource, container, false);
        // Set up view element references
        mWebViewParentLayout = (RelativeLayout) rootView.findViewById(R.id.webview_parent_layout);
        mWebView = (WebView) rootView.findViewById(R.id.macarthur_notes_web_view);

        mBackImageView = (ImageView) rootView.findViewById(R.id.macarthur_notes_header_back_button);
        mToolbarTitleTextSwitcher = (TextSwitcher) rootView.findViewById(R.id.macarthur_notes_title_label);

        mTabletSpacer = rootView.findViewById(R.id.macarthur_notes_tablet_spacer);

        // findViewById gives null when the inflated layout has no such view, so the spacer is
        // shown only in layouts that define it.
        if (mTabletSpacer != null) {
            mTabletSpacer.setVisibility(View.VISIBLE);
        }

        // Set up click listeners
        mBackImageView.setImageResource(R.drawable.ic_menu_arrow_back);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back arrow delegates to the activity's back handling rather than popping
                // anything itself.
                getActivity().onBackPressed();
            }
        });

        // The factory is called for each of the switcher's two children, which alternate with the
        // fade animations set below whenever setText is used.
        mToolbarTitleTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                AvenirMediumTextView textView = new AvenirMediumTextView(getActivity());
                textView.setTextColor(getResources().getColor(R.color.white));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.global_toolbar_title_text_size));
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                textView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                return textView;
            }
        });

        mToolbarTitleTextSwitcher.setInAnimation(getActivity(), R.anim.anim_fade_in);
        mToolbarTitleTextSwitcher.setOutAnimation(getActivity(), R.anim.anim_fade_out);

        // The frame behind the page follows the night reading setting, black or white.
        mWebViewParentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), SettingsHelper.getSettingNightReadingMode() ? R.color.black : R.color.white));
        mWebView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        // JavaScript must be on for the javascript:scrollAnchor call made by loadStudyResourceHTML
        // to run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new StudyResourcesHelper.StudyResourceWebViewClient(this));

        if (mStudyResource != null) {
            // Introductions are fetched as full HTML by note id and titled from that HTML; other
            // resources carry their own title and content.
            if (TextUtils.equals(mStudyResource.getType(), Enums.StudyResourceType.INTRODUCTION.toString())) {
                mWebView.setVisibility(View.GONE);

                String macArthurNotesHTML = MacArthurNotesManager.getMacArthurIntroductionHTML(getActivity(), mStudyResource.getId(), MacArthurNotesManager.MacArthurNoteTheme.STUDY_RESOURCE);

                // For HTML starting with "<title>Romans</title>", startPos is 0 + 7 = 7 and endPos
                // is 13, so the title becomes "Romans".
                final String titleTagName = "<title>";
                final String titleEndTagName = "</title>";
                int startPos = macArthurNotesHTML.indexOf(titleTagName) + titleTagName.length();
                int endPos = macArthurNotesHTML.indexOf(titleEndTagName);
                if (startPos > -1 && endPos > -1 && startPos <= endPos) {
                    setToolbarTitle(macArthurNotesHTML.substring(startPos, endPos));
                }

                loadStudyResourceHTML(macArthurNotesHTML);
                mWebView.setVisibility(View.VISIBLE);
            } else {
                // setCurrentText swaps the text without the fade animation, unlike
                // setToolbarTitle.
                mToolbarTitleTextSwitcher.setCurrentText(Html.fromHtml(mStudyResource.getTitle()).toString());
                loadStudyResourceHTML(mStudyResource.getContentHTML(getActivity(), StudyResourcesHelper.StudyResourceTheme.LIGHT));
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (mCallback != null) {
            // mCallback is null before onAttach and after onDetach, so the menu request is skipped
            // then.
            mCallback.setToolbarMenu(8);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement all three listener interfaces; a missing one fails here
        // with a ClassCastException naming it, before any view exists.
        try {
            mCallback = (ToolbarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }

        try {
            mBibleReaderNavCallback = (BibleReaderNavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement BibleReaderNavigationListener.");
        }

        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host references after detach lets the null checks in the click callbacks
        // skip work instead of reaching a gone activity.
        mCallback = null;
        mBibleReaderNavCallback = null;
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fades the page in from its current alpha over half the general animation duration each
        // time the fragment resumes.
        AlphaAnimation alphaAnimation = new AlphaAnimation(mWebView.getAlpha(), 1);
        alphaAnimation.setDuration(getResources().getInteger(R.integer.general_animation_half_duration_millis));
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        mWebView.startAnimation(alphaAnimation);
        mWebView.setVisibility(View.VISIBLE);

        getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Fades the page out when stopped and leaves it INVISIBLE at the end, so onResume has
        // something to fade back in.
        AlphaAnimation alphaAnimation = new AlphaAnimation(mWebView.getAlpha(), 0);
        alphaAnimation.setDuration(getResources().getInteger(R.integer.general_animation_half_duration_millis));
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mWebView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        mWebView.startAnimation(alphaAnimation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the resource and anchor are saved; the scroll offset comes back from the arguments
        // instead.
        outState.putSerializable(ARG_STUDY_RESOURCE, mStudyResource);
        outState.putString(ARG_ANCHOR_LINK_ID, mAnchorLinkId);
    }

    public StudyResource getStudyResource() {
        return mStudyResource;
    }

    public String getAnchorLinkId() {
        return mAnchorLinkId;
    }

    public int getScrollAmount() {
        return mScrollAmount;
    }

    /**
     * Html.fromHtml strips markup and decodes entities, so "Romans &amp; Galatians" is shown as
     * "Romans & Galatians", with the switcher's fade.
     */
    public void setToolbarTitle(String title) {
        mToolbarTitleTextSwitcher.setText(Html.fromHtml(title).toString());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onImagePressedInWebView(String uri);
    }

    private void loadStudyResourceHTML(String htmlContent) {
        // The base URL points relative links and images in the HTML at the app's files directory.
        mWebView.loadDataWithBaseURL("file:///data/data/com.garsabex.macarthurstudybible/files/", htmlContent, "text/html", "UTF-8", null);

        // The anchor jump waits 500 ms so the just-loaded page can define scrollAnchor before it
        // is called; the anchor id is inserted inside double quotes.
        if (mAnchorLinkId != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:scrollAnchor(\"" + mAnchorLinkId + "\");");
                }
            }, 500);
        } else if (mScrollAmount > 0) {
            // post defers the scroll until after the current message, once the load has started,
            // because scrolling first would act on the old content.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mWebView.scrollTo(0, mScrollAmount);
                }
            });
        }
    }

    @Override
    public void onBibleVerseClicked(BibleReference bibleReference) {
        AnalyticsHelper.sendEvent("Study Resource Detail Screen", "Touch Study Resource Bible Verse Link", bibleReference.toString(), 1);
        if (mBibleReaderNavCallback != null) {
            // Records the current resource, anchor and live scroll position so the bible reader
            // can offer a way back here.
            SnapBack snapBack = new StudyResourceSnapBack(mStudyResource, mAnchorLinkId, mWebView.getScrollY());
            snapBack.setBreadcrumb(getFragmentManager());
            mBibleReaderNavCallback.onShowBibleLocation(bibleReference, snapBack);
        }
    }

    @Override
    public void onStudyResourceClicked(StudyResource studyResource, String anchorLinkId) {
        // A link that did not resolve to a resource leaves the page as it is.
        if (studyResource == null) {
            return;
        }

        AnalyticsHelper.sendEvent("Study Resource Detail Screen", "Touch Study Resource Link", studyResource.getTitle(), 1);

        mStudyResource = studyResource;
        // An empty anchor becomes null so loadStudyResourceHTML takes the scroll branch;
        // mScrollAmount is not reset, so a positive value from the arguments is applied to the new
        // resource too.
        mAnchorLinkId = TextUtils.isEmpty(anchorLinkId) ? null : anchorLinkId;

        setToolbarTitle(studyResource.getTitle());

        // The content is always rendered with the LIGHT theme here, as in onCreateView, and
        // loading goes through the same anchor and scroll handling.
        loadStudyResourceHTML(studyResource.getContentHTML(mWebView.getContext(), StudyResourcesHelper.StudyResourceTheme.LIGHT));
    }

    @Override
    public void onStudyResourceImageClicked(String imageURL) {
        // Image taps are handed to the host activity and ignored when the fragment is detached.
        if (mListener != null) {
            mListener.onImagePressedInWebView(imageURL);
        }
    }

    private OnResourceLoadListener mIntroductionCompletionListener = new OnResourceLoadListener() {
        @Override
        public void onLoadSuccessful(String filename, String htmlContent) {
            // Clears any title waiting for the introduction to load, since the loaded HTML now
            // supplies it.
            mPendingIntroductionTitle = null;

            String startingTag = "<title>";
            String endingTag = "</title>";
            // Same title-tag extraction as in onCreateView: for "<title>Psalms</title>" at index 0
            // this gives indices 7 and 13 and the title "Psalms".
            int startIndex = htmlContent.indexOf(startingTag) + startingTag.length();
            int endIndex = htmlContent.indexOf(endingTag);
            if (startIndex > -1 && endIndex > -1 && startIndex <= endIndex) {
                String title = htmlContent.substring(startIndex, endIndex);
                setToolbarTitle(title);
            }
            loadStudyResourceHTML(htmlContent);
            // Makes the page visible once the loaded HTML has been handed to the WebView.
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadUnsuccessful() {
            // Do nothing
        }
    };
}
