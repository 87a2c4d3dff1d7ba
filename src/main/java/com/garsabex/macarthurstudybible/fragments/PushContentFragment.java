/*
 * Shows one push notification's content on its own screen. newInstance packs a PushContent into
 * the fragment arguments, onCreate reads it back, and onCreateView fills in an optional image, an
 * HTML-rendered title and body, and an optional link button. Colors follow the night-reading
 * setting, and text sizes and typeface come from the current BibleFormatter. The host activity
 * must implement ToolbarListener: onAttach stores it, onCreateOptionsMenu uses it to strip the
 * shared toolbar down to a back button, and onDetach drops it.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.PushContent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class PushContentFragment extends BaseFragment 
{
	private ToolbarListener 					mCallback;		
	
	private PushContent 						mPushContent;
	
	private FrameLayout							mMasterLayout;
	
	private ImageView							mImageView;
	
	private TextView							mTitleTextView;
	
	private TextView							mDescriptionTextView;
	
	private Button								mButton;
	
	private DisplayImageOptions 				mDisplayImageOptions;
	
	public final static String PARAMS_PUSH_CONTENT = "PARAMS_PUSH_CONTENT";
	
	
	//public constructors
	public static PushContentFragment newInstance(PushContent pushContent)
	{				
		Bundle args = new Bundle();
		PushContentFragment pushContentFragment = new PushContentFragment();
		
		// The content goes into the arguments bundle as a Serializable, so it is still there when
		// the fragment is recreated, and onCreate reads it back under the same key.
		args.putSerializable(PARAMS_PUSH_CONTENT, pushContent);
		pushContentFragment.setArguments(args);
		
		return pushContentFragment;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//set parameters
		Bundle args = getArguments();
		// Without arguments, mPushContent stays null and onCreateView fills none of the content
		// views; it still applies colors, sizes and typeface.
		if (args != null) 
		{
			mPushContent = (PushContent)args.getSerializable(PARAMS_PUSH_CONTENT);
		}
		
		//call to allow this fragment to add menu options
		setHasOptionsMenu(true);
		
		//google analytics
		AnalyticsHelper.sendScreenView("Push Content Screen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		super.onCreateView(inflater, container, savedInstanceState);
        
		View v = inflater.inflate(R.layout.fragment_push_content, container, false);
		
		mMasterLayout = (FrameLayout)v.findViewById(R.id.push_content_master_layout);
		
		mImageView = (ImageView)v.findViewById(R.id.push_content_image_view);
		
		mTitleTextView = (TextView)v.findViewById(R.id.push_content_title_text_view);
		
		mDescriptionTextView = (TextView)v.findViewById(R.id.push_content_description_text_view);
		
		mButton = (Button)v.findViewById(R.id.push_content_button);
		
		// While the image downloads it shows a transparent placeholder, then fades in over 350 ms.
		// The image is cached in memory and on disk, and EXIF orientation is honored.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(new ColorDrawable(android.graphics.Color.TRANSPARENT))
		.displayer(new FadeInBitmapDisplayer(350))
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		//set contents
		if(mPushContent != null)
		{
			//check if we have an image
			if(!TextUtils.isEmpty(mPushContent.getImageURL()))
			{
				//set image
				ImageLoader.getInstance().displayImage(mPushContent.getImageURL(), mImageView, mDisplayImageOptions);
			}
			//we do not have an image to show
			else
			{
				//hide image view
				mImageView.setVisibility(View.GONE);
			}
			
			// Html.fromHtml turns markup in the title into styled text, so tags are rendered
			// rather than shown literally.
			mTitleTextView.setText(Html.fromHtml(mPushContent.getTitle()));
			
			// The body is also rendered from HTML. The LinkMovementMethod set next is what makes
			// anchors in it respond to taps; without it, links would be styled but do nothing.
			mDescriptionTextView.setText(Html.fromHtml(mPushContent.getBody()));
			//set movement method
			mDescriptionTextView.setMovementMethod(new LinkMovementMethod());
			
			//check if button needs to be displayed
			if(!TextUtils.isEmpty(mPushContent.getLinkURL()) && !TextUtils.isEmpty(mPushContent.getLinkText()))
			{
				//set button title
				mButton.setText(Html.fromHtml(mPushContent.getLinkText()));
				
				//set button click listener
				mButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{						
						// This handler is attached only when both the link URL and the link text
						// are non-empty. Otherwise the button keeps whatever text and behavior the
						// layout gives it.
						AnalyticsHelper.sendEvent("Push Content Screen", "Touch", "Push Content Button", (long)1);
						
						// ACTION_VIEW with the parsed URI leaves the choice of app to the system,
						// such as a browser for an http link.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mPushContent.getLinkURL()));
						startActivity(i);
					}
				});
			}
		}
		
		//determine if night reading mode is on
		boolean nightReadingMode = SettingsHelper.getSettingNightReadingMode();
		
		// Night mode gives a black background with white text, and day mode gives white with
		// black. Title and description always use the same text color.
		mMasterLayout.setBackgroundColor(getResources().getColor(nightReadingMode ? R.color.black : R.color.white));
		
		mTitleTextView.setTextColor(getResources().getColor(nightReadingMode ? R.color.white : R.color.black));
		mDescriptionTextView.setTextColor(getResources().getColor(nightReadingMode ? R.color.white : R.color.black));
		
		//set text sizes, typeface
		BibleFormatter bibleFormatter = SettingsHelper.getCurrentBibleFormatter();
		
		// Sizes are applied in raw pixels (COMPLEX_UNIT_PX), so the formatter's values are used as
		// given. The title gets the section-header size and the body gets the Bible text size.
		mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bibleFormatter.getSectionHeaderTextSize());
		mDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bibleFormatter.getBibleTextSize());
		
        mTitleTextView.setTypeface(bibleFormatter.getBibleTypeface());
        mDescriptionTextView.setTypeface(bibleFormatter.getBibleTypeface());
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		//check if we have a callback
		if(mCallback != null)
		{
			//set toolbar titles
			mCallback.setTitle(null);
			// The search, menu and verse-detail parts of the toolbar are hidden, and only the back
			// control stays visible.
			mCallback.setToolbarSearch(View.GONE);
			mCallback.setToolbarMenu(View.GONE);
			mCallback.setToolbarVerseDetail(View.GONE);
			mCallback.setToolbarBack(View.VISIBLE, -1);
			//set app background
			mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
			//set footer visibility
			mCallback.setFooterMasterVisibility(View.GONE);
			mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);
			//set subtoolbar visibility
			mCallback.setSubToolbarVisibility(View.GONE);
			//set toolbar search action visibility
			mCallback.setToolbarSearchAction(View.GONE);
			//make sure toolbar is always visible
			mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
		}
	}
	
	//Fragment lifecycle methods
	public void onAttach(Activity activity) 
	{	        
        super.onAttach(activity);
        try 
        {
        	// onAttach runs before onCreateOptionsMenu, so the callback is in place when the
        	// toolbar is configured. The cast fails fast if the host does not implement
        	// ToolbarListener.
        	mCallback = (ToolbarListener)activity;
        }
        catch (ClassCastException e) 
        {       	
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
    }	
	
	@Override
	public void onDetach() 
	{
		super.onDetach();
		
		// Dropping the reference stops the fragment from holding the activity after detach. The
		// null check in onCreateOptionsMenu then skips all toolbar work.
		mCallback = null;
	}
}
