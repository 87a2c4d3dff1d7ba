/*
 * Runs one of five small text-entry dialogs for account settings: checking the existing password,
 * setting a new password, a new name or a new email, and resetting the password. The
 * ChangePasswordDialogType given to newInstance picks which one. onCreate reads the type and an
 * optional title resource from the arguments. onCreateDialog then fits the description, hints,
 * input types, visible fields and title to that type. The two button listeners validate the input
 * and pass the result to the host activity through SettingsTextEntryDialogListener. AlertDialog
 * buttons close the dialog on every click, so on a validation failure the positive listener asks
 * the activity to open a fresh dialog of the same type carrying an error message.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;

public class SettingsTextEntryDialogFragment extends BaseDialogFragment 
{
	/**
	 * The host activity gets one callback per dialog type when input passes.
	 * showSettingsTextEntryDialogFragment is called back to reopen the dialog with a message
	 * resource and a fragment tag after a failed check.
	 */
	public interface SettingsTextEntryDialogListener 
	{
		//fragment methods
		public void onExistingPasswordValidated();
		/**
		 * Called only with a password of at least six characters that matches its confirmation and
		 * differs from the user's current password.
		 */
		public void onChangePassword(String newPassword);
		/**
		 * Called with the entered text as is; the reset flow does no format check.
		 */
		public void onResetPassword(String emailAddress);
		/**
		 * Called only with an address that passes GeneralHelper's format check, matches its
		 * confirmation and differs from the current username.
		 */
		public void onChangeEmailAddress(String newEmailAddress);
		/**
		 * The first field is passed as the first name and the second as the last name, unvalidated
		 * and possibly empty.
		 */
		public void onChangeNameAddress(String firstName, String lastName);
		//activity methods
		public void showSettingsTextEntryDialogFragment(ChangePasswordDialogType type, int messageResId, String tag);
	}
		
	/**
	 * The type drives three things: the layout set up in onCreateDialog, the checks in the
	 * positive listener, and the analytics labels used in onCreate and both listeners.
	 */
	public enum ChangePasswordDialogType 
	{
		EXISTING_PASSWORD_VALIDATION,
		NEW_PASSWORD_CONFIRMATION,
		NEW_NAME_CONFIRMATION,
		NEW_EMAIL_CONFIRMATION,
		RESET_PASSWORD
		
	}
	
	//private instance variables
	private TextView	mTitle;
	
	private TextView	mDescription;
	
	private EditText	mTextEntryEditText;
	
	private EditText	mConfirmTextEntryEditText;
	
	/**
	 * Set once in onCreate from the arguments. Every switch in this class reads it, so newInstance
	 * must be given a non-null type.
	 */
	private ChangePasswordDialogType mDialogType;
	/** The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
	private SettingsTextEntryDialogListener mListener;
	
	/**
	 * Stays null when newInstance got no title. When it is greater than -1, it takes precedence
	 * over the title each type picks for itself.
	 */
	private Integer						mTitleResId;
		
	//constants
	private static final String PARAMS_DIALOG_TYPE = "PARAMS_DIALOG_TYPE";
	
	/**
	 * Bundle keys. Each is written only when its value is non-null, and onCreate checks
	 * containsKey before reading.
	 */
	private static final String PARAMS_TITLE_RES_ID = "PARAMS_TITLE_RES_ID";
	
	//instance variables
	private DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int id) 
		{
			//declare local variables
			String screenName = null;
			
			// Maps the dialog type to the same screen name that onCreate reports, so the cancel
			// event is grouped with that dialog's screen view.
			switch(mDialogType)
			{
				case EXISTING_PASSWORD_VALIDATION:
					//set screen name
					screenName = "Existing Password Validation Dialog";
					break;
				case NEW_PASSWORD_CONFIRMATION:
					//set screen name
					screenName = "Change Password Dialog";
					break;
				case NEW_NAME_CONFIRMATION:
					//set screen name
					screenName = "Change Name Dialog";
					break;
				case NEW_EMAIL_CONFIRMATION:
					//set screen name
					screenName = "Change Email Address Dialog";
					break;
				case RESET_PASSWORD:
					//set screen name
					screenName = "Reset Password Dialog";
					break;
				default:
					screenName = null;
					break;
			}
			
			//google analytics
			AnalyticsHelper.sendEvent(screenName, "Touch", "Cancel Button", (long)1);
			//close the keyboard
			GeneralHelper.closeKeyboard(mTextEntryEditText);
			//dismiss dialog
			dialog.dismiss();
		}
	};
	
	/**
	 * Reads both fields and runs the checks for the current type. getText().toString() never
	 * yields null, so the length and equality checks below always receive strings.
	 */
	private DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() 
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			//get current user			
			User currentUser = AppState.getInstance(getActivity()).getCurrentUser();
			
			//declare local variables
			String entryText = mTextEntryEditText.getText().toString();
			
			// For the name dialog this field holds the last name. For the existing-password and
			// reset dialogs it is hidden, and its text is read but not used.
			String confirmText = mConfirmTextEntryEditText.getText().toString();
			
			switch(mDialogType)
			{
				// The reset flow forwards whatever was typed, even an empty string, without
				// validation.
				case RESET_PASSWORD:
					
					//check if we have a listener
					if(mListener != null)
					{
						//google analytics
						AnalyticsHelper.sendEvent("Reset Password Dialog", "Touch", "Submit Button", (long)1);
						
						//inform listener that password must be reset
						mListener.onResetPassword(entryText);
					}
					
					break;
					
				// An empty entry never passes, even if the stored password is empty. A mismatch
				// only shows a neutral message; the dialog is not reopened.
				case EXISTING_PASSWORD_VALIDATION:
					
					//check if we have a listener
					if(mListener != null && currentUser != null)
					{
						//google analytics
						AnalyticsHelper.sendEvent("Existing Password Validation Dialog", "Touch", "Submit Button", (long)1);
						//check if the input is equal to the current password
						if(!TextUtils.isEmpty(entryText) && TextUtils.equals(entryText, currentUser.getPassword()))
						{
							//inform listener that the existing password was validated
							mListener.onExistingPasswordValidated();
						}
						//this is invalid
						else
						{
							//google analytics
							AnalyticsHelper.sendEvent("Existing Password Validation Dialog", "Error", "Invalid Password", (long)1);
							
							//let user know that the password is invalid
							MessageHelper.showNeutralMessage(getActivity(), R.string.change_password_alert_password_error_title, 
									R.string.change_password_alert_password_error_description);
						}
					}
					
					break;
				// Checks run in order: length, then match, then reuse. For example, "abc12" with
				// "abc12" fails on length 5 < 6 and reopens with the strength error. "secret1"
				// with "secret2" fails the match. "secret1" twice, when the current password is
				// "secret1", fails as reuse. Any other pair of six or more matching characters
				// reaches onChangePassword.
				case NEW_PASSWORD_CONFIRMATION:
					
					//check if we have a listener
					if(mListener != null && currentUser != null)
					{
						//google analytics
						AnalyticsHelper.sendEvent("Change Password Dialog", "Touch", "Submit Button", (long)1);
						
						//check password strength
						if(entryText.length() >= 6 && confirmText.length() >= 6)
						{
							//check if password matches
							if(TextUtils.equals(entryText, confirmText))
							{
								//check if password has not been used in the past
								if(!currentUser.getPassword().equals(entryText))
								{
									//inform listener that password must be changed
									mListener.onChangePassword(entryText);
								}
								//password has been used in the past
								else
								{
									//google analytics
									AnalyticsHelper.sendEvent("Change Password Dialog", "Error", "Invalid Password Reuse", (long)1);
									
									// Each failure reopens a dialog of the same type under the tag
									// "NEW_PASSWORD_CONFIRMATION_DIALOG_FRAGMENT". The message
									// resource tells the user which rule was broken.
									mListener.showSettingsTextEntryDialogFragment(mDialogType, R.string.change_password_alert_password_reuse_error_description,
											"NEW_PASSWORD_CONFIRMATION_DIALOG_FRAGMENT");
								}
							}
							//password does not match
							else
							{
								//google analytics
								AnalyticsHelper.sendEvent("Change Password Dialog", "Error", "Invalid Matching Passwords", (long)1);
								
								mListener.showSettingsTextEntryDialogFragment(mDialogType, R.string.change_password_alert_password_matching_error_description,
										"NEW_PASSWORD_CONFIRMATION_DIALOG_FRAGMENT");
							}
						}
						//this is invalid
						else
						{
							//google analytics
							AnalyticsHelper.sendEvent("Change Password Dialog", "Error", "Invalid Password Strength", (long)1);
							
							//let user know that password validation failed because it fails security requirements
							mListener.showSettingsTextEntryDialogFragment(mDialogType, R.string.change_password_alert_password_strength_error_description,
									"NEW_PASSWORD_CONFIRMATION_DIALOG_FRAGMENT");
						}
					}
					
					break;
				// The name flow needs no current user and does no validation.
				case NEW_NAME_CONFIRMATION:
					
					//check if we have a listener
					if(mListener != null)
					{
						//google analytics
						AnalyticsHelper.sendEvent("Change Name Dialog", "Touch", "Submit Button", (long)1);
						//inform listener that name must be changed
						mListener.onChangeNameAddress(entryText, confirmText);
					}
					
					break;
				// Mirrors the password flow with the format check first, then the match, then a
				// comparison against the current username. For example, typing the current
				// username in both fields reopens the dialog with the reuse error.
				case NEW_EMAIL_CONFIRMATION:
					
					//check if we have a listener
					if(mListener != null && currentUser != null)
					{
						//google analytics
						AnalyticsHelper.sendEvent("Change Email Address Dialog", "Touch", "Submit Button", (long)1);
						
						//check email address format
						if(GeneralHelper.isEmailAddressFormatValid(entryText))
						{
							//check if they match
							if(TextUtils.equals(entryText, confirmText))
							{	
								//check if email address has not been used in the past
								if(!currentUser.getUsername().equals(entryText))
								{
									//inform listener that email address must be changed
									mListener.onChangeEmailAddress(entryText);
								}
								//email address has been used in the past
								else
								{
									//google analytics
									AnalyticsHelper.sendEvent("Change Email Address Dialog", "Error", "Invalid Email Address Reuse", (long)1);
									
									//let user know that this operation have failed
									mListener.showSettingsTextEntryDialogFragment(mDialogType, R.string.change_email_alert_email_reuse_error_description,
											"NEW_EMAIL_CONFIRMATION_DIALOG_FRAGMENT");
								}
							}
							//email addresses do not match
							else
							{
								//google analytics
								AnalyticsHelper.sendEvent("Change Email Address Dialog", "Error", "Invalid Matching Email Addresses", (long)1);
								
								//let user know that email addresses do not match
								mListener.showSettingsTextEntryDialogFragment(mDialogType, R.string.change_email_alert_email_matching_error_description,
										"NEW_EMAIL_CONFIRMATION_DIALOG_FRAGMENT");
							}
						}
						//the email address format is invalid
						else
						{
							//google analytics
							AnalyticsHelper.sendEvent("Change Email Address Dialog", "Error", "Invalid Email Address", (long)1);
							
							//let user know that email address format is invalid
							mListener.showSettingsTextEntryDialogFragment(mDialogType, R.string.change_email_alert_invalid_email_error_description,
									"NEW_EMAIL_CONFIRMATION_DIALOG_FRAGMENT");
						}
					}
					
					break;
			}
						
		}
	};
	
	//public constructors
    public static SettingsTextEntryDialogFragment newInstance(ChangePasswordDialogType type, Integer titleResId) 	
    {
    	// A null type or title leaves its key out of the bundle, so onCreate leaves the matching
    	// field unset.
    	Bundle args = new Bundle();
    	
    	if(type != null)
    	{	
    		args.putSerializable(PARAMS_DIALOG_TYPE, type);
    	}
    	
    	if(titleResId != null)
    	{
    		args.putInt(PARAMS_TITLE_RES_ID, titleResId);
    	}
    	
        SettingsTextEntryDialogFragment fragment = new SettingsTextEntryDialogFragment();
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// With setCancelable(false) the back key does not dismiss the dialog, so it closes only
		// through its two buttons.
		super.onCreate(savedInstanceState);
		//disable ability to cancel dialog
		setCancelable(false);
		
		Bundle args = getArguments();
		if (args != null) 
    	{
    		if(args.containsKey(PARAMS_DIALOG_TYPE))
    		{
    			// This must be set before the analytics switch below and before onCreateDialog
    			// reads it.
    			mDialogType = (ChangePasswordDialogType)args.getSerializable(PARAMS_DIALOG_TYPE); 
    		}
    		    		
    		if(args.containsKey(PARAMS_TITLE_RES_ID))
    		{
    			mTitleResId = args.getInt(PARAMS_TITLE_RES_ID);
    		}
    	}
		
		// Force device DeviceDefault theme
		setStyle(0, android.R.style.Theme_DeviceDefault_Light_Dialog);
		
		//determine what analytics view to send
		switch(mDialogType)
		{
			// One screen view is sent per creation. The labels match those used by the button
			// listeners.
			case EXISTING_PASSWORD_VALIDATION:
				//google analytics
				AnalyticsHelper.sendScreenView("Existing Password Validation Dialog");
				break;
				
			case NEW_PASSWORD_CONFIRMATION:
				//google analytics
				AnalyticsHelper.sendScreenView("Change Password Dialog");
				break;
								
			case NEW_NAME_CONFIRMATION:
				//google analytics
				AnalyticsHelper.sendScreenView("Change Name Dialog");
				break;
				
			case NEW_EMAIL_CONFIRMATION:
				//google analytics
				AnalyticsHelper.sendScreenView("Change Email Address Dialog");
				break;
				
			case RESET_PASSWORD:
				//google analytics
				AnalyticsHelper.sendScreenView("Reset Password Dialog");
				break;
		}
    }
	
	@Override
	public void onDestroyView() 
	{	
		// Clearing the dismiss message before the base teardown keeps the dialog from sending its
		// stored dismiss message once the view is destroyed.
		if (getDialog() != null) getDialog().setDismissMessage(null);
	    super.onDestroyView();
			
	}
    
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
    	super.onCreateDialog(savedInstanceState);
    	// -1 means no type-specific title. The default branch below hides the title view when it
    	// is still -1 and no explicit title was given.
    	int				titleResId = -1;
    	
    	//inflate layout
    	View view = View.inflate(getActivity(), R.layout.dialog_fragment_settings_text_entry, null);
    	  	
    	//find components
    	mTitle = (TextView)view.findViewById(R.id.settings_text_entry_dialog_title);
    	
    	mDescription = (TextView)view.findViewById(R.id.settings_text_entry_dialog_description);
    	
    	mTextEntryEditText = (EditText)view.findViewById(R.id.settings_text_entry_dialog_edit_text);
    	
    	mConfirmTextEntryEditText = (EditText)view.findViewById(R.id.settings_text_entry_dialog_confirm_edit_text);
    	
    	AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(getActivity());
    	
    	// The cases fall through on purpose. Each guard matches only its own type, and every path
    	// ends in default, which sets the title. The existing-password dialog configures itself
    	// and then falls into the new-password case, so it gets the change-password title. The
    	// reset dialog hides the confirm field and sets no hint.
    	switch(mDialogType)
    	{
    		case EXISTING_PASSWORD_VALIDATION:
    			//set description
    			mDescription.setText(R.string.existing_password_validation_alert_existing_password_description);
    			//set hint
    			mTextEntryEditText.setHint(R.string.existing_password_validation_alert_existing_password_hint);
    			//set input type
    			mTextEntryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    			//disable confirm fields
    			mConfirmTextEntryEditText.setVisibility(View.GONE);
    			
    			//no break statement needed
    		case NEW_PASSWORD_CONFIRMATION:
    			//check if we need to update description if it wasnt already handled in previous case
    			if(mDialogType == ChangePasswordDialogType.NEW_PASSWORD_CONFIRMATION)
    			{    				
    				//set description
    				mDescription.setText(R.string.change_password_alert_new_password_description);
    				//set hint
    				mTextEntryEditText.setHint(R.string.change_password_alert_new_password_hint);
    				//set input type
    				mTextEntryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    				//set confirm hint
    				mConfirmTextEntryEditText.setHint(R.string.change_password_alert_confirmation_password_hint);
    				//set confirm input type
    				mConfirmTextEntryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    			}
    			
    			//title
	        	titleResId = R.string.change_password_alert_title;
	        	
	        	//no break statement needed
    		case NEW_NAME_CONFIRMATION:
    			
    			//check if we need to update description if it wasnt already handled in previous case
    			if(mDialogType == ChangePasswordDialogType.NEW_NAME_CONFIRMATION)
    			{
    				//set description
    				mDescription.setText(R.string.change_name_alert_description);
    				//set hint
    				mTextEntryEditText.setHint(R.string.change_name_alert_first_name_hint);
    				//set input type
    				mTextEntryEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    				//set confirm hint
    				mConfirmTextEntryEditText.setHint(R.string.change_name_alert_last_name_hint);
    				//set confirm input type
    				mConfirmTextEntryEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    				
    				//title
    	        	titleResId = R.string.change_name_alert_title;
    			}
	        	
	        	//no break statement needed
    		case NEW_EMAIL_CONFIRMATION:
    			
    			//check if we need to update description if it wasnt already handled in previous case
    			if(mDialogType == ChangePasswordDialogType.NEW_EMAIL_CONFIRMATION)
    			{
    				//set description
    				mDescription.setText(R.string.change_email_alert_description);
    				//set hint
    				mTextEntryEditText.setHint(R.string.change_email_alert_email_hint);
    				//set input type
    				mTextEntryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    				//set confirm hint
    				mConfirmTextEntryEditText.setHint(R.string.change_email_alert_confirm_email_hint);
    				//set confirm input type
    				mConfirmTextEntryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    				
    				//title
    	        	titleResId = R.string.change_email_alert_title;
    			}
	        	
	        	//no break statement needed
	        	
    		case RESET_PASSWORD:
    			
    			//check if we need to update description if it wasnt already handled in previous case
    			if(mDialogType == ChangePasswordDialogType.RESET_PASSWORD)
    			{
    				//set description
    				mDescription.setText(R.string.reset_password_alert_description);
    				//set input type
    				mTextEntryEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    				//disable confirm fields
	    			mConfirmTextEntryEditText.setVisibility(View.GONE);
	    			
	    			//title
	        		titleResId = R.string.reset_password_alert_title;
    			}
	        	
	        	//no break statement needed
    		default:
    			//set title
    			if(mTitleResId != null && mTitleResId.intValue() > -1)
    	        {
    	        	// An explicit title from newInstance wins. For example, a
    	        	// NEW_NAME_CONFIRMATION dialog created with a non-null title resource shows
    	        	// that title instead of change_name_alert_title.
    	        	mTitle.setText(mTitleResId.intValue());
    	        }    	        
    	        else if(titleResId > -1)
    	        {
    	        	mTitle.setText(titleResId);
    	        }    	        
    	        else
    	        {
    	        	// Hiding the view, rather than leaving it empty, removes its space from the
    	        	// layout.
    	        	mTitle.setVisibility(View.GONE);
    	        }
    			
    	        break;
    	}
    	
        // Both buttons use the same labels for every type. What they do depends entirely on
        // mDialogType inside the two listeners.
        mDialogBuilder
        .setCancelable(true)
        .setNegativeButton(R.string.settings_text_entry_alert_negative_button, mNegativeClickListener)
        .setPositiveButton(R.string.settings_text_entry_alert_positive_button, mPositiveClickListener)
        ;
    	
    	mDialogBuilder.setView(view);
    	
    	//create dialog
        return mDialogBuilder.create();
    }
    
    //Fragment lifecycle methods
  	@Override
  	public void onAttach(Activity activity) 
  	{
  		super.onAttach(activity);
  		
  		//check if this activity has implemented the required interfaces
  		try 
  		{
  			// The cast makes sure every callback in the listeners has a receiver. The null checks
  			// in the positive listener cover clicks that arrive without an attached activity.
  			mListener = (SettingsTextEntryDialogListener)activity;
  		}
  		catch (ClassCastException e) 
  		{
  			// Rethrown with the activity's toString so the failure names the host that lacks the
  			// interface.
  			throw new ClassCastException(activity.toString() + " must implement SettingsTextEntryDialogListener");
  		}
  	}	
}
