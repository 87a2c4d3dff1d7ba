/*
 * Shows the child entries of one devotional type as a tappable list and opens the chosen entry in
 * a new screen. The parent Devotional comes in through the arguments bundle that newInstance
 * builds, and onCreate reads it back; onCreateOptionsMenu then styles the host's toolbar from it.
 * Each onResume starts a network request for the children, which onPause cancels, and the result
 * fills an adapter that is kept across view rebuilds. Tapping an item replaces the container with
 * that entry's fragment and records it as read, so the next onResume shows it marked.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.adapters.DevotionalListAdapter;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.models.devotion.DevotionItem;
import com.garsabex.macarthurstudybible.models.devotion.DevotionResponse;
import com.garsabex.macarthurstudybible.ui.DividerItemDecoration;
import com.garsabex.macarthurstudybible.ui.OnItemClickListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DevotionListFragment extends BaseFragment implements OnItemClickListener<DevotionItem>
{
    /**
     * Key under which newInstance stores the parent Devotional and onCreate reads it back.
     */
    private static final String DEVOTION_ARG = "DEVOTION_PARENT_ID_ARG";

    private ToolbarListener callback;
    private Devotional devotional;
    private DevotionalListAdapter adapter;
    private RecyclerView recycler;
    /**
     * The request in flight, if any; it is kept so that onPause and the next onResume can cancel
     * it, which leaves at most one request outstanding.
     */
    private Call<DevotionResponse> devotionResponseCall;

    public static DevotionListFragment newInstance(Devotional devotional)
    {
        DevotionListFragment fragment = new DevotionListFragment();

        Bundle args = new Bundle();
        // Stored as Serializable in the fragment arguments, which the framework keeps when it
        // recreates the fragment, so onCreate can recover it.
        args.putSerializable(DEVOTION_ARG, devotional);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // The host must implement ToolbarListener; if it does not, the cast fails and is
            // rethrown with the activity's class name.
            callback = (ToolbarListener) activity;
        }
        catch(ClassCastException castException)
        {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        devotional = (Devotional) args.getSerializable(DEVOTION_ARG);
        // Created once here rather than in onCreateView, so loaded items survive the view being
        // destroyed and rebuilt; this fragment receives the item clicks.
        adapter = new DevotionalListAdapter(this);

        // Needed for onCreateOptionsMenu to be called, and that method is where the host toolbar
        // is set up.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_devotion_list, container, false);

        recycler = (RecyclerView) view.findViewById(R.id.devotion_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recycler.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if (callback != null)
        {
            // Titles the toolbar with the devotional type and shows only the back control, hiding
            // the menu, verse detail, footer and sub toolbar over a white background.
            callback.setTitle(devotional.getDevotionTypeString());
            callback.setToolbarMenu(View.GONE);
            callback.setToolbarVerseDetail(View.GONE);
            callback.setToolbarBack(View.VISIBLE, -1);
            callback.setBackground(Enums.MainActivityBackgroundType.WHITE);
            callback.setFooterMasterVisibility(View.GONE);
            callback.setSubToolbarVisibility(View.GONE);
            callback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Cancel the response if one already exists
        if(devotionResponseCall != null) devotionResponseCall.cancel();

        // Fetches the children of the parent's type id; enqueue runs the request asynchronously
        // and reports back through the callback below.
        devotionResponseCall = MainApplication.getRestService().getDevotionChildren(devotional.getDevotionTypeIdString());
        devotionResponseCall.enqueue(new Callback<DevotionResponse>()
        {
            @Override
            public void onResponse(Call<DevotionResponse> call, Response<DevotionResponse> response)
            {
                // Do nothing if the fragment is not added.
                if(!isAdded()) return;

                // Set the items if it's successful
                if(response.isSuccessful() && response.body() != null && response.body().channel != null && response.body().channel.items != null)
                {
                    // A successful response whose item list is non-null but empty is still applied
                    // and shows no rows; if the body, channel or items is missing, the error
                    // message is shown instead.
                    adapter.setItems(response.body().channel.items);
                }
                else
                {
                    showDevotionalError();
                }

            }

            @Override
            public void onFailure(Call<DevotionResponse> call, Throwable throwable)
            {
                // Cancellations from onPause, or from a newer onResume, end here silently, without
                // logging or an error message.
                if(call.isCanceled()) return;

                Log.e("DevotionListFragment", "Unable to load devotional list", throwable);

                // Do nothing if the fragment is not added.
                if(!isAdded()) return;
                
                showDevotionalError();
            }
        });

        // Loaded saved read values
        adapter.setReadDevotionIds(SettingsHelper.getReadDevotions());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancel the response
        if(devotionResponseCall != null) devotionResponseCall.cancel();
    }

    @Override
    public void onItemClicked(DevotionItem item)
    {
        try
        {
            // Pops the back stack entry named PROGRESS_DIALOG_FRAGMENT and every entry above it,
            // if that entry is present, before the new screen is pushed.
            getFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // Create the fragment and data bundle
            DailyDevotionalFragment fragment = DailyDevotionalFragment.newInstance(new Devotional(devotional.getDevotionalType(), item));

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The first pair of animations runs when moving forward, and the second pair runs when
            // the back stack pops back to this list.
            ft.setCustomAnimations(R.anim.anim_slide_enter_rtl, R.anim.anim_slide_exit_rtl, R.anim.anim_slide_enter_ltr, R.anim.anim_slide_exit_ltr);
            ft.replace(R.id.container, fragment, "DEVOTIONAL_FRAGMENT");
            ft.addToBackStack("DEVOTIONAL_FRAGMENT");
            ft.commit();

            // Runs after commit, which only schedules the transaction; if anything above throws,
            // the item is not marked read and the exception is only printed.
            SettingsHelper.setDevotionAsRead(item);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void showDevotionalError()
    {
        // The same neutral alert is used for both unusable responses and failed requests.
        MessageHelper.showNeutralMessage(getActivity(), R.string.alert_devotional_error);
    }
}
