/*
 * Shows commentary HTML for one Bible chapter in a WebView, with a fading toolbar title and back
 * controls. onCreate reads the reference, title, HTML and scroll offset from the arguments,
 * preferring a saved reference. onCreateView builds the views, pads them for system bars and calls
 * loadMacArthurNotes. That method either shows the supplied HTML or starts an asynchronous load
 * whose listener fills the WebView. Link taps come back through the listener methods: verse links
 * hand the activity a snap-back record of the current page, and resource links load an
 * introduction or study resource in place, or pop the back stack and open the purchase screen for
 * users who aren't paid. A resource tap made before StudyResourceManager is initialized is parked
 * in two pending fields and replayed by a broadcast receiver that is registered only between
 * onResume and onPause.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garsabex.macarthurstudybible.MainActivity;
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
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.StudyResource;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.snap_back.MacArthurNoteSnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.ui.AvenirMediumTextView;

/**
 * Implements the link-click callbacks so the WebView client created in loadMacArthurNotes can
 * report verse and resource taps back to this fragment.
 */
public class MacArthurNotesFragment extends BaseFragment implements MacArthurNotesManager.MacArthurNotesWebViewClient.OnLinkClickListener
{
    /**
     * Argument keys read in onCreate; PARAMS_BIBLE_REFERENCE is also the key under which
     * onSaveInstanceState stores the current reference.
     */
    public static final String PARAMS_BIBLE_REFERENCE = "PARAMS_BIBLE_REFERENCE";
    public static final String PARAMS_TITLE = "PARAMS_TITLE";
    public static final String PARAMS_HTML_CONTENT = "PARAMS_HTML_CONTENT";
    public static final String PARAMS_SCROLL_AMOUNT = "PARAMS_SCROLL_AMOUNT";

    /**
     * Both are the host activity, cast in onAttach; attaching to an activity that lacks either
     * interface throws.
     */
    private ToolbarListener mCallback;
    private BibleReaderNavigationListener mBibleReaderNavCallback;
    private LinearLayout mNotesLayout;
    private RelativeLayout mWebViewParentLayout;
    private TextView mJohnsNotesTextView;
    private ImageView mBackImageView;
    private TextSwitcher mToolbarTitleTextSwitcher;
    private WebView mMacArthurNotesWebView;

    /**
     * HTML currently in the WebView; when it is null or empty, loadMacArthurNotes fetches the
     * chapter notes instead of showing it.
     */
    private String mHTMLContent;
    private BibleReference mBibleReference;
    /**
     * Vertical pixel offset applied once after loading; 0 or less means no scroll.
     */
    private int mScrollAmount = 0;
    private String mTitle;
    /**
     * Anchor id passed to the page's scrollAnchor script; scrollToAnchorIfNeeded clears it after
     * one use.
     */
    private String mAnchorLinkId;
    /**
     * Resource tap waiting for the study resources to load; the receiver replays it and then sets
     * both fields back to null.
     */
    private String mPendingIntroductionTitle;
    private String mPendingIntroductionAnchorLinkId;

    /**
     * Shared by the label and the arrow, so both behave like the system back button.
     */
    private android.view.View.OnClickListener mBackButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            getActivity().onBackPressed();
        }
    };

    /**
     * Receives the result of the asynchronous load started in loadMacArthurNotes.
     */
    private OnResourceLoadListener mNotesCompletionListener = new OnResourceLoadListener()
    {
        @Override
        public void onLoadSuccessful(String title, String html)
        {

            // Kept so getHTMLContent and the snap-back record hold the page that is actually
            // shown.
            mHTMLContent = html;

            // The base URL lets relative references in the HTML resolve against the app's files
            // directory.
            mMacArthurNotesWebView.loadDataWithBaseURL("file:///data/data/com.garsabex.macarthurstudybible/files/", mHTMLContent, "text/html", "UTF-8", null);
            mMacArthurNotesWebView.setVisibility(View.VISIBLE);

            if (mScrollAmount > 0)
            {
                // Posted so the scroll runs after the current main-thread work rather than
                // immediately after starting the load.
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mMacArthurNotesWebView.scrollTo(0, mScrollAmount);
                    }
                });
            }
        }

        // Nothing is done on failure, so the WebView stays hidden as loadMacArthurNotes left it.
        @Override
        public void onLoadUnsuccessful()
        {
        }
    };

    private BroadcastReceiver mStudyResourcesLoadedSuccessfulReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts only while attached and only when a tap was deferred; other broadcasts are
            // ignored.
            if (isAdded() && mPendingIntroductionTitle != null)
            {
                try
                {
                    // 1 pops the named entry inclusively
                    getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", 1);
                }
                catch (Exception ex)
                {
                    // A failed pop is only logged, so the pending resource still loads.
                    ex.printStackTrace();
                }

                loadStudyResource(mPendingIntroductionTitle, mPendingIntroductionAnchorLinkId);
                // Cleared after replay so a later broadcast doesn't load the same resource again.
                mPendingIntroductionTitle = null;
                mPendingIntroductionAnchorLinkId = null;
            }
        }
    };

    // Creates the fragment with its arguments
    public static MacArthurNotesFragment newInstance(BibleReference bibleReference, String title, String html, int scrollAmount)
    {
        // bibleReference must be non-null, since its book and chapter are read.
        Bundle args = new Bundle();
        MacArthurNotesFragment fragment = new MacArthurNotesFragment();

        // Only the book and chapter are passed, not the verse
        BibleReference bibleReferenceParams = new BibleReference(bibleReference.getBook(), bibleReference.getChapter());
        args.putSerializable(PARAMS_BIBLE_REFERENCE, bibleReferenceParams);

        args.putString(PARAMS_TITLE, title);

        args.putString(PARAMS_HTML_CONTENT, html);

        // Later handed to WebView.scrollTo as a y offset; for example, 1200 opens the page 1200
        // pixels down.
        args.putInt(PARAMS_SCROLL_AMOUNT, scrollAmount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Saved state wins over the arguments, so a reference changed through setBibleReference
        // survives recreation; title, HTML and scroll always come from the arguments.
        if (savedInstanceState != null)
        {
            // Restore the saved bible reference
            mBibleReference = (BibleReference) savedInstanceState.getSerializable(PARAMS_BIBLE_REFERENCE);
        }

        if (args != null)
        {
            // Fall back to the bible reference passed in the arguments
            if (mBibleReference == null && args.containsKey(PARAMS_BIBLE_REFERENCE))
            {
                mBibleReference = (BibleReference) args.getSerializable(PARAMS_BIBLE_REFERENCE);
            }

            // getInt gives 0 when the key is missing, which means no scroll.
            mScrollAmount = args.getInt(PARAMS_SCROLL_AMOUNT);

            mTitle = args.getString(PARAMS_TITLE);
            mHTMLContent = args.getString(PARAMS_HTML_CONTENT);
        }

        // Needed so onCreateOptionsMenu is called, and it reapplies the activity chrome.
        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("MacArthur Notes Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_macarthur_notes, container, false);

        mNotesLayout = (LinearLayout) rootView.findViewById(R.id.macarthur_notes_layout);
        mJohnsNotesTextView = (TextView) rootView.findViewById(R.id.macarthur_notes_johns_notes_title);
        mBackImageView = (ImageView) rootView.findViewById(R.id.macarthur_notes_header_back_button);
        mToolbarTitleTextSwitcher = (TextSwitcher) rootView.findViewById(R.id.macarthur_notes_title_label);
        mWebViewParentLayout = (RelativeLayout) rootView.findViewById(R.id.webview_parent_layout);
        mMacArthurNotesWebView = (WebView) rootView.findViewById(R.id.macarthur_notes_web_view);

        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (getResources().getBoolean(R.bool.isXLargeTablet))
        {
        }
        else if (getResources().getBoolean(R.bool.isTablet) && display.getRotation() == Surface.ROTATION_0)
        {
        }
        else if (getResources().getBoolean(R.bool.isTablet) && display.getRotation() != Surface.ROTATION_0)
        {
        }

        mJohnsNotesTextView.setVisibility(View.VISIBLE);
        mBackImageView.setImageResource(R.drawable.global_bluearrow);
        // Turns the arrow image a quarter turn.
        mBackImageView.setRotation(90.0f);

        mJohnsNotesTextView.setOnClickListener(mBackButtonClickListener);
        mBackImageView.setOnClickListener(mBackButtonClickListener);

        // The switcher alternates between two views made here; each setText fades the old title
        // out and the new one in.
        mToolbarTitleTextSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                TextView textView = new AvenirMediumTextView(getActivity());
                textView.setTextColor(getResources().getColor(R.color.white));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.global_toolbar_title_text_size));
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return textView;
            }
        });

        mToolbarTitleTextSwitcher.setInAnimation(getActivity(), R.anim.anim_fade_in);
        mToolbarTitleTextSwitcher.setOutAnimation(getActivity(), R.anim.anim_fade_out);

        // Only the parent follows the night reading setting (black or white); the WebView itself
        // gets the accent color.
        mWebViewParentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), SettingsHelper.getSettingNightReadingMode() ? R.color.black : R.color.white));
        mMacArthurNotesWebView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        WebSettings webSettings = mMacArthurNotesWebView.getSettings();
        // Anchor jumps run the page's scrollAnchor function through javascript: URLs, which need
        // JavaScript enabled.
        webSettings.setJavaScriptEnabled(true);
        mMacArthurNotesWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        applyWindowInsets(rootView);

        loadMacArthurNotes();

        // Covers a view rebuilt while an anchor id is still set; unlike scrollToAnchorIfNeeded it
        // waits 100 ms and doesn't clear the id.
        if (mAnchorLinkId != null)
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mMacArthurNotesWebView.loadUrl("javascript:scrollAnchor(\"" + mAnchorLinkId + "\");");
                }
            }, 100);
        }

        return rootView;
    }

    /**
     * Adds system bar and cutout insets to the padding from the layout: the toolbar takes the
     * left, top and right insets, and the content takes the left, right and bottom insets.
     */
    private void applyWindowInsets(View rootView)
    {
        View masterLayout = mNotesLayout;

        // mNotesLayout is found in onCreateView before this call, so the lookup by id is used only
        // when that view is missing.
        if (masterLayout == null)
        {
            masterLayout = rootView.findViewById(R.id.macarthur_notes_master_layout);
        }

        View toolbarLayout = rootView.findViewById(R.id.macarthur_notes_toolbar_layout);

        // If any of the three views is missing, no listener is set and the layout padding stays as
        // inflated.
        if (masterLayout == null || toolbarLayout == null || mWebViewParentLayout == null)
        {
            return;
        }

        // Base paddings are captured once so repeated inset passes don't add up; for example, a
        // base top of 16 px with a 24 px status bar gives 40 px every time.
        final int baseToolbarLeftPadding = toolbarLayout.getPaddingLeft();
        final int baseToolbarTopPadding = toolbarLayout.getPaddingTop();
        final int baseToolbarRightPadding = toolbarLayout.getPaddingRight();
        final int baseToolbarBottomPadding = toolbarLayout.getPaddingBottom();
        final int baseWebViewLeftPadding = mWebViewParentLayout.getPaddingLeft();
        final int baseWebViewTopPadding = mWebViewParentLayout.getPaddingTop();
        final int baseWebViewRightPadding = mWebViewParentLayout.getPaddingRight();
        final int baseWebViewBottomPadding = mWebViewParentLayout.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(masterLayout, (view, insets) ->
        {
            Insets windowBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            toolbarLayout.setPadding(
                    baseToolbarLeftPadding + windowBars.left,
                    baseToolbarTopPadding + windowBars.top,
                    baseToolbarRightPadding + windowBars.right,
                    baseToolbarBottomPadding);
            mWebViewParentLayout.setPadding(
                    baseWebViewLeftPadding + windowBars.left,
                    baseWebViewTopPadding,
                    baseWebViewRightPadding + windowBars.right,
                    baseWebViewBottomPadding + windowBars.bottom);
            // The insets are returned unchanged rather than consumed.
            return insets;
        });
        // Requests a pass so the listener runs even if insets were already dispatched.
        ViewCompat.requestApplyInsets(masterLayout);
    }

    /**
     * Hides the activity's toolbar menu and sets its primary-color background; it does nothing
     * before onAttach has set mCallback.
     */
    private void applyActivityChrome()
    {
        if (mCallback == null)
        {
            return;
        }

        mCallback.setToolbarMenu(View.GONE);
        mCallback.setBackground(Enums.MainActivityBackgroundType.PRIMARY_COLOR);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        applyActivityChrome();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mCallback = (ToolbarListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }

        try
        {
            mBibleReaderNavCallback = (BibleReaderNavigationListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement BibleReaderNavigationListener.");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplied on each resume because other screens may change the shared toolbar and
        // background.
        applyActivityChrome();

        if (getActivity() != null)
        {
            // Registered only while resumed, so a broadcast that arrives while paused is missed
            // and the pending resource waits for the next one.
            registerNotExportedReceiver(mStudyResourcesLoadedSuccessfulReceiver, new IntentFilter("com.garsabex.macarthurstudybible.LOAD_STUDY_RESOURCES_SUCCESSFUL_NOTIFICATION_KEY"));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (getActivity() != null)
        {
            // Pairs with the registration in onResume.
            getActivity().unregisterReceiver(mStudyResourcesLoadedSuccessfulReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the current bible reference
        outState.putSerializable(PARAMS_BIBLE_REFERENCE, mBibleReference);
    }


    public BibleReference getBibleReference()
    {
        return mBibleReference;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getHTMLContent()
    {
        return mHTMLContent;
    }

    /**
     * Returns the offset from the arguments, not the WebView's live scroll position.
     */
    public int getScrollAmount()
    {
        return mScrollAmount;
    }

    private void loadMacArthurNotes()
    {
        if (mMacArthurNotesWebView != null)
        {
            // A new client is set on each call so links in the page report back through this
            // fragment.
            mMacArthurNotesWebView.setWebViewClient(new MacArthurNotesManager.MacArthurNotesWebViewClient(this));

            // Both HTML and title are needed to show supplied content; if either is empty, the
            // title comes from the chapter and the notes are fetched, which requires
            // mBibleReference to be non-null.
            if (TextUtils.isEmpty(mHTMLContent) || TextUtils.isEmpty(mTitle))
            {
                mTitle = mBibleReference.getChapterTitle();

                mToolbarTitleTextSwitcher.setText(Html.fromHtml(mTitle));

                // Stays hidden until mNotesCompletionListener shows it after a successful load.
                mMacArthurNotesWebView.setVisibility(View.GONE);

                MacArthurNotesManager.LoadMacArthurNotesTask loadMacArthurNotesTask = new MacArthurNotesManager.LoadMacArthurNotesTask(getActivity(), mBibleReference,
                        MacArthurNotesManager.MacArthurNoteTheme.LIGHT, mNotesCompletionListener);
                loadMacArthurNotesTask.executeTask();
            }
            else
            {
                // The title goes through Html.fromHtml, so tags and entities in it are rendered
                // rather than shown as text.
                mToolbarTitleTextSwitcher.setText(Html.fromHtml(mTitle));

                mMacArthurNotesWebView.loadDataWithBaseURL("file:///data/data/com.garsabex.macarthurstudybible/files/", mHTMLContent, "text/html", "UTF-8", null);

                if (mScrollAmount > 0)
                {
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mMacArthurNotesWebView.scrollTo(0, mScrollAmount);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the text between the first "<title>" and the first "</title>" (case-sensitive), or
     * null; for "<html><title>Intro</title>", the start is 6 + 7 = 13 and the result is "Intro".
     */
    private String getLoadedHtmlTitle(String html)
    {
        if (TextUtils.isEmpty(html))
        {
            return null;
        }

        int titleStartIndex = html.indexOf("<title>");
        int titleEndIndex = html.indexOf("</title>");

        // Missing tags, or a close tag before the open tag, give null instead of a bad substring.
        if (titleStartIndex < 0 || titleEndIndex < 0 || titleStartIndex >= titleEndIndex)
        {
            return null;
        }

        return html.substring(titleStartIndex + 7, titleEndIndex);
    }

    /**
     * Runs the anchor jump 500 ms after loading starts, a fixed delay not tied to the page
     * finishing, and clears the id so it runs only once.
     */
    private void scrollToAnchorIfNeeded()
    {
        if (TextUtils.isEmpty(mAnchorLinkId))
        {
            return;
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The id is put inside double quotes in the script, so an id containing a quote
                // would break the call.
                mMacArthurNotesWebView.loadUrl("javascript:scrollAnchor(\"" + mAnchorLinkId + "\");");
                mAnchorLinkId = null;
            }
        }, 500);
    }

    private boolean isArticleResourceTitle(String title)
    {
        return !TextUtils.isEmpty(title) && title.startsWith("article-");
    }

    private boolean isIntroductionResourceTitle(String title)
    {
        // A title starting with "article-" is never an introduction, even if it contains
        // "introduction".
        return !TextUtils.isEmpty(title) && title.contains("introduction") && !isArticleResourceTitle(title);
    }

    /**
     * The first match wins, so order matters: "article-chart-x" gives CHARTS, not ARTICLES, and
     * any title containing "map" gives MAPS; matching is case-sensitive.
     */
    private Enums.StudyResourceCategories getStudyResourceCategory(String title)
    {
        if (TextUtils.isEmpty(title))
        {
            return null;
        }

        if (title.contains("chart"))
        {
            return Enums.StudyResourceCategories.CHARTS;
        }

        if (title.contains("diagram"))
        {
            return Enums.StudyResourceCategories.DIAGRAMS;
        }

        if (title.contains("map"))
        {
            return Enums.StudyResourceCategories.MAPS;
        }

        if (title.contains("illustration"))
        {
            return Enums.StudyResourceCategories.ILLUSTRATIONS;
        }

        if (isArticleResourceTitle(title))
        {
            return Enums.StudyResourceCategories.ARTICLES;
        }

        if (isIntroductionResourceTitle(title))
        {
            return Enums.StudyResourceCategories.INTRODUCTIONS;
        }

        return null;
    }

    /**
     * Builds the introduction HTML synchronously; it returns false and leaves the current page
     * when there is no activity, no WebView or no HTML.
     */
    private boolean loadIntroduction(String title, String anchorLinkId)
    {
        if (getActivity() == null || mMacArthurNotesWebView == null)
        {
            return false;
        }

        String introductionHtml = MacArthurNotesManager.getMacArthurIntroductionHTML(getActivity(), title, MacArthurNotesManager.MacArthurNoteTheme.LIGHT);

        if (TextUtils.isEmpty(introductionHtml))
        {
            return false;
        }

        String introductionTitle = getLoadedHtmlTitle(introductionHtml);

        // Without a <title> in the HTML, the previous toolbar title stays.
        if (!TextUtils.isEmpty(introductionTitle))
        {
            setToolbarTitle(introductionTitle);
        }

        mHTMLContent = introductionHtml;
        // The anchor is set before loading so scrollToAnchorIfNeeded sees it; an empty id becomes
        // null and no jump is scheduled.
        mAnchorLinkId = TextUtils.isEmpty(anchorLinkId) ? null : anchorLinkId;
        mMacArthurNotesWebView.loadDataWithBaseURL("file:///data/data/com.garsabex.macarthurstudybible/files/", mHTMLContent, "text/html", "UTF-8", null);
        scrollToAnchorIfNeeded();
        mMacArthurNotesWebView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Introductions go to loadIntroduction; every other title needs a category and a matching item
     * from StudyResourceManager, and any miss leaves the page unchanged.
     */
    private void loadStudyResource(String resourceTitle, String anchorLinkId)
    {
        if (TextUtils.isEmpty(resourceTitle) || mMacArthurNotesWebView == null)
        {
            return;
        }

        if (isIntroductionResourceTitle(resourceTitle))
        {
            loadIntroduction(resourceTitle, anchorLinkId);
            return;
        }

        StudyResourceManager studyResourceManager = StudyResourceManager.getInstance();
        Enums.StudyResourceCategories studyResourceCategory = getStudyResourceCategory(resourceTitle);

        if (studyResourceCategory == null)
        {
            return;
        }

        StudyResource studyResource = studyResourceManager.getStudyResourceListItem(studyResourceCategory, resourceTitle);

        if (studyResource == null)
        {
            return;
        }

        setToolbarTitle(studyResource.getTitle());
        // HTML is built with the light theme, using the WebView's context.
        mHTMLContent = studyResource.getContentHTML(mMacArthurNotesWebView.getContext(), StudyResourcesHelper.StudyResourceTheme.LIGHT);
        mAnchorLinkId = TextUtils.isEmpty(anchorLinkId) ? null : anchorLinkId;
        mMacArthurNotesWebView.loadDataWithBaseURL("file:///data/data/com.garsabex.macarthurstudybible/files/", mHTMLContent, "text/html", "UTF-8", null);
        scrollToAnchorIfNeeded();
        mMacArthurNotesWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps mTitle in step with the shown title so snap-back records and getTitle match the
     * toolbar; the views must already exist.
     */
    public void setToolbarTitle(String title)
    {
        mTitle = title;
        mToolbarTitleTextSwitcher.setText(Html.fromHtml(title));
    }

    public void setBibleReference(BibleReference bibleReference)
    {
        // Reloads only when the chapter title differs; mBibleReference must already be non-null.
        if (!mBibleReference.getChapterTitle().equals(bibleReference.getChapterTitle()))
        {
            mBibleReference = bibleReference;
            // Clearing the HTML makes loadMacArthurNotes take the fetch path even though mTitle is
            // still set.
            mHTMLContent = null;
            loadMacArthurNotes();
        }
    }

    @Override
    public void onBibleVerseClicked(BibleReference bibleReference)
    {
        AnalyticsHelper.sendEvent("MacArthur Notes Screen", "Touch MacArthur Note Bible Verse Link", bibleReference.toString(), 1L);

        if (mBibleReaderNavCallback != null)
        {
            // Captures the reference, title, HTML and live scroll position so the activity can
            // bring this page back as it was.
            SnapBack snapBack = new MacArthurNoteSnapBack(mBibleReference, mTitle, mHTMLContent, mMacArthurNotesWebView.getScrollY());
            snapBack.setBreadcrumb(getFragmentManager());

            mBibleReaderNavCallback.onShowBibleLocation(bibleReference, snapBack);
        }
    }

    @Override
    public void onStudyResourceClicked(String resourceTitle, String anchorLinkId)
    {
        AnalyticsHelper.sendEvent("MacArthur Notes Screen", "Touch MacArthur Note Bible Intro Link", resourceTitle, 1L);

        User user = AppState.getInstance(getActivity()).getCurrentUser();

        // A missing user counts the same as an unpaid one.
        if (user == null || !user.isPaidUser())
        {
            try
            {
                // Pops the top back-stack entry before the purchase screen is shown; a failure is
                // only logged.
                getFragmentManager().popBackStack();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if (getActivity() != null && getActivity() instanceof MainActivity)
            {
                ((MainActivity) getActivity()).showMacArthurNotesIapFragment(mBibleReference);
            }

            return;
        }

        StudyResourceManager studyResourceManager = StudyResourceManager.getInstance();

        // Wait for the study resources to finish loading before opening this resource
        if (!isIntroductionResourceTitle(resourceTitle) && !studyResourceManager.isInitialized())
        {
            mPendingIntroductionTitle = resourceTitle;
            mPendingIntroductionAnchorLinkId = anchorLinkId;
            return;
        }

        loadStudyResource(resourceTitle, anchorLinkId);
    }
}
