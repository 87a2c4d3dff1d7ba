/*
 * Shows a scrolling list of study-resource rows in a RecyclerView and routes taps on them to the
 * next screen. The list and category come from the arguments Bundle; when no list is passed, five
 * fixed category rows are shown instead. onCreate reads the arguments, picks the toolbar title
 * from the first item and sends a screen-view event. onViewCreated wires up the adapter, and
 * onCreateOptionsMenu pushes the title and toolbar state to the host activity. Adapter callbacks
 * either push another list or devotional fragment onto the back stack, or hand a tapped resource
 * to the activity, which must implement both listener interfaces.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.ResourceDetailAdapter;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.interfaces.StudyResourceListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.managers.StudyResourceManager;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.StudyResource;
import com.garsabex.macarthurstudybible.ui.DividerItemDecoration;

import java.util.ArrayList;

public class StudyResourceListFragment extends BaseFragment
        implements ResourceDetailAdapter.ResourceDetailListListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Both values are stored with putSerializable, so the item list and the category enum travel
     * as Serializable objects and are read back the same way in onCreate.
     */
    private static final String ARG_RECYCLER_ITEMS = "ARG_RECYCLER_ITEMS";
    private static final String ARG_CATEGORY_TYPE = "ARG_CATEGORY_TYPE";

    private RecyclerView mRecyclerView;

    private ResourceDetailAdapter mRecyclerAdapter;
    /**
     * Stays null when no list was passed; onViewCreated then fills it with the static category
     * rows.
     */
    private ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> mRecyclerItems;

    /**
     * Drives the analytics names in onCreate and onStudyResourcePressed; switching on it requires
     * a non-null category in the arguments.
     */
    private Enums.StudyResourceCategories mCategory;
    private String mParam2;
    /**
     * Computed in onCreate and only applied later in onCreateOptionsMenu, which the framework
     * calls after onCreate once setHasOptionsMenu(true) is set.
     */
    private String mToolbarTitle = "";

    // Listeners:
    private ToolbarListener mCallback;
    private StudyResourceListener mStudyResourceListener;

    /**
     * Because the framework can re-create the fragment through this constructor, all state is
     * passed in the arguments Bundle and rebuilt in onCreate.
     */
    public StudyResourceListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StudyResourceListFragment.
     */
    public static StudyResourceListFragment newInstance(
            ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> recyclerItems,
            Enums.StudyResourceCategories category) {
        StudyResourceListFragment fragment = new StudyResourceListFragment();

        // A null recyclerItems is stored as-is and makes the new fragment show the root category
        // list.
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECYCLER_ITEMS, recyclerItems);
        args.putSerializable(ARG_CATEGORY_TYPE, category);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Unchecked cast; the stored object is whatever list newInstance put under this key.
            mRecyclerItems = (ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem>) getArguments().getSerializable(ARG_RECYCLER_ITEMS);
            mCategory = (Enums.StudyResourceCategories) getArguments().getSerializable(ARG_CATEGORY_TYPE);
        }

        // Set Toolbar title:
        mToolbarTitle = "Resources";
        // Only the first item decides the title. A StudyResource is matched case-insensitively
        // against each StudyResourceType string: a first item whose type matches CHART gives the
        // CHARTS category string as title. A type matching none of the six leaves "Resources".
        if ((mRecyclerItems != null) && (mRecyclerItems.size() > 0)) {
            ResourceDetailAdapter.BaseResourceDetailListItem item = mRecyclerItems.get(0);
            if (item instanceof ResourceDetailAdapter.StudyResourceListItem) {
                ResourceDetailAdapter.StudyResourceListItem listItem = (ResourceDetailAdapter.StudyResourceListItem) item;
                StudyResource studyResource = listItem.getStudyResource();

                if (studyResource != null) {
                    if (studyResource.getType().equalsIgnoreCase(Enums.StudyResourceType.ARTICLE.toString())) {
                        mToolbarTitle = Enums.StudyResourceCategories.ARTICLES.toString();
                    } else if (studyResource.getType().equalsIgnoreCase(Enums.StudyResourceType.CHART.toString())) {
                        mToolbarTitle = Enums.StudyResourceCategories.CHARTS.toString();
                    } else if (studyResource.getType().equalsIgnoreCase(Enums.StudyResourceType.DIAGRAM.toString())) {
                        mToolbarTitle = Enums.StudyResourceCategories.DIAGRAMS.toString();
                    } else if (studyResource.getType().equalsIgnoreCase(Enums.StudyResourceType.MAP.toString())) {
                        mToolbarTitle = Enums.StudyResourceCategories.MAPS.toString();
                    } else if (studyResource.getType().equalsIgnoreCase(Enums.StudyResourceType.ILLUSTRATION.toString())) {
                        mToolbarTitle = Enums.StudyResourceCategories.ILLUSTRATIONS.toString();
                    } else if (studyResource.getType().equalsIgnoreCase(Enums.StudyResourceType.INTRODUCTION.toString())) {
                        mToolbarTitle = Enums.StudyResourceCategories.INTRODUCTIONS.toString();
                    }
                }
            }

            // Checked separately from the block above, so a devotional first item replaces the
            // title with the devotional string resource.
            if (item instanceof ResourceDetailAdapter.DevotionalListItem) {
                mToolbarTitle = getString(R.string.devotional_title);
            }
        }

        // Without this the framework never calls onCreateOptionsMenu, and the toolbar would keep
        // the previous screen's title and buttons.
        setHasOptionsMenu(true);

        // Categories not listed here send no screen view.
        switch (mCategory) {
            case INTRODUCTIONS:
                AnalyticsHelper.sendScreenView("Book Introductions List Screen");
                break;
            case STUDY_RESOURCES:
                AnalyticsHelper.sendScreenView("Study Resources List Screen");
                break;
            case ARTICLES:
                AnalyticsHelper.sendScreenView("Article Study Resources List Screen");
                break;
            case CHARTS:
                AnalyticsHelper.sendScreenView("Chart Study Resources List Screen");
                break;
            case DIAGRAMS:
                AnalyticsHelper.sendScreenView("Diagram Study Resources List Screen");
                break;
            case ILLUSTRATIONS:
                AnalyticsHelper.sendScreenView("Illustration Study Resources List Screen");
                break;
            case MAPS:
                AnalyticsHelper.sendScreenView("Map Study Resources List Screen");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_study_resource_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the adapter setup below, which dereferences mRecyclerView.
        bindLayout(view);

        // Static items:
        if (mRecyclerItems == null) {
            mRecyclerItems = new ArrayList<>();

            mRecyclerItems.add(new ResourceDetailAdapter.StudyResourceCategoryListItem(Enums.StudyResourceCategories.ARTICLES));
            mRecyclerItems.add(new ResourceDetailAdapter.StudyResourceCategoryListItem(Enums.StudyResourceCategories.CHARTS));
            mRecyclerItems.add(new ResourceDetailAdapter.StudyResourceCategoryListItem(Enums.StudyResourceCategories.DIAGRAMS));
            mRecyclerItems.add(new ResourceDetailAdapter.StudyResourceCategoryListItem(Enums.StudyResourceCategories.MAPS));
            mRecyclerItems.add(new ResourceDetailAdapter.StudyResourceCategoryListItem(Enums.StudyResourceCategories.ILLUSTRATIONS));
        }

        // mCallback was set in onAttach, which runs before onViewCreated, so the adapter receives
        // the host's ToolbarListener.
        mRecyclerAdapter = new ResourceDetailAdapter(getActivity(), mRecyclerItems, this, mCallback);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Update toolbar:
        if (mCallback != null) {
            // Shows only the back control and hides the menu, verse-detail, footer and sub-toolbar
            // views for this list screen.
            mCallback.setTitle(mToolbarTitle);
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
            mCallback.setToolbarBack(View.VISIBLE, -1);
            mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
            mCallback.setFooterMasterVisibility(View.GONE);
            mCallback.setSubToolbarVisibility(View.GONE);
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Each cast failure is rethrown with a message naming the missing interface, so attaching
        // to a host that lacks either one fails immediately.
        try {
            mCallback = (ToolbarListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getSimpleName() + " must implement ToolbarListener.");
        }

        try {
            mStudyResourceListener = (StudyResourceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getSimpleName() + " must implement StudyResourceListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the null check in onCreateOptionsMenu stops further toolbar calls on the
        // activity.
        mCallback = null;
    }

    private void bindLayout(View view) {
        // A null view leaves mRecyclerView unassigned.
        if (view == null) {
            return;
        }

        mRecyclerView = view.findViewById(R.id.recycler_view);
    }

    // ***********************************************************************************************
    // ** ResourceDetailAdapter.ResourceDetailListListener Methods
    // ***********************************************************************************************
    public void onRelatedResourcePressed(Resource resource) {
    }

    @Override
    public void onStudyResourceCategoryPressed(Enums.StudyResourceCategories category) {
        if (category == null) {
            return;
        }

        // Builds the rows for the tapped category from the shared StudyResourceManager and opens
        // them in a new instance of this same fragment.
        StudyResourceManager manager = StudyResourceManager.getInstance();
        ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> recyclerItems = manager.getStudyResourceListItems(category);
        StudyResourceListFragment fragment = StudyResourceListFragment.newInstance(recyclerItems,
                category);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The first two animations play when moving forward, the last two when the back stack pops
        // back to this list.
        transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, // slide in from the right
                R.anim.anim_slide_exit_rtl,         // slide out to the left
                R.anim.anim_slide_enter_ltr,        // slide in from the left
                R.anim.anim_slide_exit_ltr);        // slide out to the right
        transaction.replace(R.id.container,
                fragment, "STUDY_RESOURCE_LIST_FRAGMENT");
        // Adding to the back stack lets Back restore the current list instead of leaving the
        // container.
        transaction.addToBackStack("STUDY_RESOURCE_LIST_FRAGMENT");
        transaction.commit();
    }

    @Override
    public void onVideoPlayPressed(String youtubeURL) {
    }

    @Override
    public void onStudyResourcePressed(StudyResource studyResource) {
        // Screen and action names follow mCategory: MAPS gives "Map Study Resources List Screen"
        // with "Touch Study Resource List Item", INTRODUCTIONS gets its own action, and any other
        // category nulls both.
        String screenName = null;
        String action = "Touch Study Resource List Item";
        switch (mCategory) {
            case INTRODUCTIONS:
                screenName = "Book Introductions List Screen";
                action = "Touch Book Introduction List Item";
                break;
            case STUDY_RESOURCES:
                screenName = "Study Resources List Screen";
                break;
            case ARTICLES:
                screenName = "Article Study Resources List Screen";
                break;
            case CHARTS:
                screenName = "Chart Study Resources List Screen";
                break;
            case DIAGRAMS:
                screenName = "Diagram Study Resources List Screen";
                break;
            case ILLUSTRATIONS:
                screenName = "Illustration Study Resources List Screen";
                break;
            case MAPS:
                screenName = "Map Study Resources List Screen";
                break;
            default:
                screenName = null;
                action = null;
                break;
        }

        // The event is sent only for a non-null resource, with its title as label and a value of
        // 1.
        if (studyResource != null) {
            AnalyticsHelper.sendEvent(screenName,
                    action,
                    studyResource.getTitle(),
                    1L);
        }


        // The activity is asked to show the resource even when it is null; it receives a null
        // second argument and a zero third argument.
        if (mStudyResourceListener != null) {
            mStudyResourceListener.onShowStudyResource(studyResource,
                    null, 0);
        }
    }

    public void onSeeMorePressed(Resource resource) {

    }

    @Override
    public void onDevotionalPressed(Devotional devotional) {
        showDevotionalList(devotional);
    }

    /**
     * Pushed the same way as a category list, so Back returns here. Any exception while building
     * or committing the transaction is printed and swallowed, leaving the current screen shown.
     */
    private void showDevotionalList(Devotional devotional) {
        if (devotional == null) {
            return;
        }

        try {
            DevotionListFragment fragment = DevotionListFragment.newInstance(devotional);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.anim_slide_enter_rtl, // slide in from the right
                    R.anim.anim_slide_exit_rtl,         // slide out to the left
                    R.anim.anim_slide_enter_ltr,        // slide in from the left
                    R.anim.anim_slide_exit_ltr);        // slide out to the right
            transaction.replace(R.id.container,
                    fragment, "DEVOTIONAL_FRAGMENT");
            transaction.addToBackStack("DEVOTIONAL_FRAGMENT");
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
