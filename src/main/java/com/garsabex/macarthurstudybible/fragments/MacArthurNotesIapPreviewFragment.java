/*
 * Shows a preview offer for the MacArthur notes of one Bible chapter, with the chapter title and
 * price in its text and preview, purchase and restore actions. newInstance stores the price string
 * and a Serializable BibleReference in the arguments, and onCreate restores both. onAttach casts
 * the host activity to ToolbarListener and InAppPurchaseListener before onCreateView runs. The
 * click handlers record analytics, set the preview-viewed setting, and forward to the host, and
 * the preview action receives the stored reference.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;

public class MacArthurNotesIapPreviewFragment extends BaseFragment
{
	public static final String ARG_MACARTHUR_NOTES_PRICE = "ARG_MACARTHUR_NOTES_PRICE";
    /**
     * Key for the BibleReference, which is stored with putSerializable and read back with
     * getSerializable plus a cast.
     */
    public static final String ARG_BIBLE_RANGE = "ARG_BIBLE_RANGE";

	private InAppPurchaseListener mIAPListener;
    private ToolbarListener mCallback;

	private TextView mDescriptionTextView;
	private Button mPreviewButton, mPurchaseButton;
    private TextView mRestorePurchaseTextView;

    private String mNotesPrice;
	/**
	 * Restored from the arguments in onCreate; onCreateView reads its chapter title and the
	 * preview tap passes it to the host.
	 */
	private BibleReference mBibleReference;
	
	public MacArthurNotesIapPreviewFragment()
	{
	}

    /**
     * Both values go into the arguments Bundle so they survive recreation through the empty
     * constructor.
     */
    public static MacArthurNotesIapPreviewFragment newInstance(String notesPrice, BibleReference bibleReference)
    {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MACARTHUR_NOTES_PRICE, notesPrice);
        bundle.putSerializable(ARG_BIBLE_RANGE, bibleReference);
        MacArthurNotesIapPreviewFragment macArthurNotesIapAdFragment = new MacArthurNotesIapPreviewFragment();
        macArthurNotesIapAdFragment.setArguments(bundle);
        return macArthurNotesIapAdFragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			if (arguments.containsKey(ARG_MACARTHUR_NOTES_PRICE))
			{
                mNotesPrice = arguments.getString(ARG_MACARTHUR_NOTES_PRICE);
			}

            if (arguments.containsKey(ARG_BIBLE_RANGE))
            {
                // getSerializable returns Object, so it is cast back to BibleReference; the key
                // holds whatever newInstance stored.
                mBibleReference = (BibleReference) arguments.getSerializable(ARG_BIBLE_RANGE);
            }
		}
		
		setHasOptionsMenu(true);
		
		AnalyticsHelper.sendScreenView("MacArthur Notes In App Purchase Preview Screen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.fragment_macarthur_notes_iap_preview, container, false);

		mDescriptionTextView = (TextView) rootView.findViewById(R.id.macarthur_notes_iap_preview_description);
		mPreviewButton = (Button) rootView.findViewById(R.id.macarthur_notes_iap_preview_button);
		mPurchaseButton = (Button) rootView.findViewById(R.id.macarthur_notes_iap_purchase_button);
        mRestorePurchaseTextView = (TextView) rootView.findViewById(R.id.macarthur_notes_iap_restore_purchase_label);

		// Requires the fragment to have been created with a non-null BibleReference; the chapter
		// title and the price fill the first and second format arguments of the description
		// string.
		mDescriptionTextView.setText(getString(R.string.macarthur_notes_iap_preview_description, mBibleReference.getChapterTitle(), mNotesPrice));
	
		mPreviewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AnalyticsHelper.sendEvent("MacArthur Notes In App Purchase Preview Screen", "Touch", "Access Preview Button", 1L);
				
				// Setting this flag to true records that the preview was opened; the purchase
				// button below sets it back to false.
				SettingsHelper.setBoolean("SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY", true);
				
				if (mIAPListener != null)
				{
	                // The same reference shown in the description is passed on, so the host
	                // previews that chapter's notes.
	                mIAPListener.startPreviewMacArthurNotes(mBibleReference);
				}
			}
		});

        mPurchaseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AnalyticsHelper.sendEvent("MacArthur Notes In App Purchase Preview Screen", "Touch", "Purchase John's Notes Button", 1L);
                
                // Matches the ad fragment: starting a purchase clears the preview-viewed flag.
                SettingsHelper.setBoolean("SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY", false);

                if (mIAPListener != null)
                {
                    mIAPListener.startPurchaseMacArthurNotes();
                }
            }
        });

        mRestorePurchaseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("MacArthur Notes In App Purchase Preview Screen", "Touch", "Restore Purchase Button", 1L);
                if (mIAPListener != null) {
                    mIAPListener.startRestorePurchase();
                }
                // Shown on every tap, right after the restore request returns, whether or not a
                // listener exists.
                MessageHelper.showNeutralMessage(getActivity(), R.string.alert_iap_macarthur_notes_restore_purchase_clarification);
            }
        });
		
		return (rootView);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		if (mCallback != null)
		{
			mCallback.setTitle(null);
			mCallback.setToolbarSearch(View.GONE);
			mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
	        mCallback.setToolbarBack(View.VISIBLE, -1);
			// Differs from the ad screen's setup only in using the wood background instead of
			// white.
			mCallback.setBackground(Enums.MainActivityBackgroundType.WOOD);
			mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);
			mCallback.scrollFootersOffScreen();
			mCallback.setSubToolbarVisibility(View.GONE);
			mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
		}	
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
			// Each cast is in its own try block, so the error message names the interface that the
			// host does not implement.
			mIAPListener = (InAppPurchaseListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.getClass().getSimpleName() + " must implement InAppPurchaseListener.");
		}
	}
}
