/*
 * Shows a purchase offer for the MacArthur notes, with the price inserted into the description
 * text, and hands purchase and restore taps to the hosting activity. newInstance stores the price
 * in the fragment's arguments, and onCreate reads it back into a field. onAttach casts the host
 * activity to ToolbarListener and InAppPurchaseListener, and the fragment lifecycle runs it before
 * onCreate and onCreateView. onCreateView builds the layout and wires the click handlers, and
 * onCreateOptionsMenu uses ToolbarListener to give the screen a white background with only a back
 * button.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.InAppPurchaseListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.ui.AvenirBookTextView;

public class MacArthurNotesIapAdFragment extends BaseFragment
{
	/**
	 * Bundle key that newInstance writes and onCreate reads; the preview fragment uses the same
	 * string value.
	 */
	public static final String ARG_MACARTHUR_NOTES_PRICE = "ARG_MACARTHUR_NOTES_PRICE";

	/**
	 * Holds the host activity, cast in onAttach; the purchase and restore taps are forwarded to
	 * it.
	 */
	private InAppPurchaseListener mIAPListener;
    private ToolbarListener mCallback;

	private TextView mTitleTextView;
	private AvenirBookTextView mDescriptionTextView;
	private Button mPurchaseButton;
    private TextView mRestorePurchaseTextView;

    /**
     * Stays null when the arguments lack the price key; otherwise it is the format argument for
     * the description string.
     */
    private String mNotesPrice;
	
	/**
	 * The framework rebuilds fragments through this no-argument constructor, which is why the
	 * price travels in the arguments Bundle instead of a constructor parameter.
	 */
	public MacArthurNotesIapAdFragment()
	{
	}

    /**
     * Use this factory instead of the constructor so the price is saved in the arguments and
     * restored when the fragment is recreated.
     */
    public static MacArthurNotesIapAdFragment newInstance(String notesPrice)
    {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MACARTHUR_NOTES_PRICE, notesPrice);
        MacArthurNotesIapAdFragment macArthurNotesIapAdFragment = new MacArthurNotesIapAdFragment();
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
		}
		
		// Without this call onCreateOptionsMenu would not run, and the toolbar would keep the
		// previous screen's setup.
		setHasOptionsMenu(true);
		
		AnalyticsHelper.sendScreenView("MacArthur Notes In App Purchase Ad Screen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		String tempDescription;
		
		View rootView = inflater.inflate(R.layout.fragment_macarthur_notes_iap_ad, container, false);

		mTitleTextView = (TextView) rootView.findViewById(R.id.macarthur_notes_iap_ad_title);
		mDescriptionTextView = (AvenirBookTextView) rootView.findViewById(R.id.macarthur_notes_iap_ad_description);
		mPurchaseButton = (Button) rootView.findViewById(R.id.macarthur_notes_iap_purchase_button);
        mRestorePurchaseTextView = (TextView) rootView.findViewById(R.id.macarthur_notes_iap_restore_purchase_label);

		tempDescription = getString(R.string.macarthur_notes_iap_ad_description);

		// The image span is built here but the spannable is never applied to the description view
		SpannableStringBuilder descriptionSpannableString = new SpannableStringBuilder(tempDescription);

		ImageSpan imageSpan = new ImageSpan(getActivity(), R.drawable.macarthur_notes_book_image);

		descriptionSpannableString.setSpan(imageSpan, 20, 20, 0);
		
		// Night reading mode selects white text and any other mode selects black, so the text
		// contrasts with the background.
		mTitleTextView.setTextColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
		mDescriptionTextView.setTextColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
		
		mDescriptionTextView.setText(getString(R.string.macarthur_notes_iap_ad_description, mNotesPrice));
	
		mPurchaseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AnalyticsHelper.sendEvent("MacArthur Notes In App Purchase Ad Screen", "Touch", "Purchase John's Notes Button", 1L);
				
				// A purchase tap resets the preview-viewed flag to false, while the preview
				// screen's preview button sets it to true.
				SettingsHelper.setBoolean("SETTINGS_USER_MACARTHUR_NOTES_PREVIEW_VIEWED_KEY", false);
				
				// Once onAttach has succeeded this is non-null, because a failed cast there throws
				// instead of leaving the field unset.
				if (mIAPListener != null)
				{
					mIAPListener.startPurchaseMacArthurNotes();
				}
			}
		});

		mRestorePurchaseTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.sendEvent("MacArthur Notes In App Purchase Ad Screen", "Touch", "Restore Purchase Button", 1L);
				if (mIAPListener != null) {
					mIAPListener.startRestorePurchase();
				}
				// The clarification message appears on every tap, even when there is no listener
				// to start the restore.
				MessageHelper.showNeutralMessage(getActivity(), R.string.alert_iap_macarthur_notes_restore_purchase_clarification);
			}
		});
		
		return (rootView);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// Hides the title, search, menu, verse detail, footers and sub-toolbar, shows the back
		// button with -1 as its second argument, and scrolls the toolbar into view.
		if (mCallback != null)
		{
			mCallback.setTitle(null);
			mCallback.setToolbarSearch(View.GONE);
			mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
	        mCallback.setToolbarBack(View.VISIBLE, -1);
			mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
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
            // The cast failure is rethrown with the host class's simple name, so a host that does
            // not implement ToolbarListener fails at attach time.
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
		
		try
		{
			mIAPListener = (InAppPurchaseListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.getClass().getSimpleName() + " must implement InAppPurchaseListener.");
		}
	}
}
