/*
 * Drives the settings screen, which switches between a login form, an account-info view and a
 * create-account form inside one layout, plus notification and daily devotional reminder switches.
 * onCreateView binds every widget, shows a blocking progress dialog until the push-notification
 * installation lookup returns, restores the reminder, then calls updateScreenWidgets, which picks
 * the visible form from isCreateAccount and the logged-in state and attaches the matching
 * listeners. Login and registration go through WebServiceAPI with shared completion listeners;
 * registration may first archive a stored purchase receipt, and a successful registration chains
 * straight into login. Each request's progress dialog is shown under one back-stack tag and popped
 * by that tag when the reply arrives.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.constants.Enums.HeaderToolbarScrollOffset;
import com.garsabex.macarthurstudybible.constants.Enums.MainActivityBackgroundType;
import com.garsabex.macarthurstudybible.constants.Enums.SnapBackAction;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment.ChangePasswordDialogType;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.DevotionalHelper;
import com.garsabex.macarthurstudybible.helpers.FirebaseTokenHelper;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.GsonHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.listeners.SyncCompleteListener;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.LoginResult;
import com.garsabex.macarthurstudybible.models.RegisterRequest;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.models.firebase.FirebaseInstallation;
import com.garsabex.macarthurstudybible.models.firebase.FirebaseTopics;
import com.garsabex.macarthurstudybible.net.RESTRequester.RESTRequestCompletionListener;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;
import com.garsabex.macarthurstudybible.ui.TintableImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Implements OnTimeSetListener so the TimePickerDialog built in showTimePickerDialog reports the
 * chosen time back through onTimeSet on this fragment.
 */
public class SettingsFragment extends BaseFragment implements
		TimePickerDialog.OnTimeSetListener {

	/**
	 * Bundle key under which the RegisterRequest rides through the receipt-archiving call, so
	 * mPostReceiptCompletionListener can register with it afterwards; RegisterRequest must
	 * therefore stay Serializable.
	 */
	private static final String EXTRA_REGISTRATION_REQUEST = "EXTRA_REGISTRATION_REQUEST";

	private FrameLayout mSettingsMasterLayout;
	private ScrollView mLoginScrollView;
	private TextView mHeaderLoginTextView;
	private TextView mEmailLoginTextView;
	private EditText mEmailLoginEditText;
	private TextView mNameInfoTextView;
	private TextView mPasswordLoginTextView;
	private EditText mPasswordLoginEditText;
	private TextView mEmailInfoTextView;
	private TextView mForgotPasswordTextView;
	private LinearLayout mLoginMasterLayout;
	private LinearLayout mLoggedInMasterLayout;
	private Button mLogInButton;
	private Button mCreateButton;
	private TextView mPasswordHiddenTextView;
	private TextView mChangePasswordTextView;

	private TextView mLogOutTextView;
	private Switch mBibleUpdatesSwitch;
	private Switch mAppUpdatesSwitch;
	private Switch mFreeOffersSwitch;
	private Switch mDevotionalAlarmSwitch;
	private TextView mDevotionalAlarmSubTitleTextView;
	private TintableImageView mDevotionalAlarmClockButton;

	/**
	 * True while the create-account form is showing; updateScreenWidgets, setListeners and
	 * onCreateBackPressed all branch on it, and a successful login or a handled back press resets
	 * it to false.
	 */
	private boolean isCreateAccount;
	private ScrollView mCreateScrollView;
	private EditText mFirstNameCreateEditText;
	private EditText mLastNameCreateEditText;
	private EditText mEmailCreateEditText;
	private EditText mPasswordCreateEditText;
	private EditText mConfirmPasswordCreateEditText;
	private Switch mMinistryUpdateEmailsSwitch;
	private Button mCreateAnAccountButton;

	/* Callback to the host activity's toolbar */
	private ToolbarListener mCallback;

	// newInstance constructor for creating fragment with arguments
	public static SettingsFragment newInstance() {
		// The bundle stays empty; nothing in this class reads arguments back, and the getArguments
		// call in onCreate discards its result.
		Bundle args = new Bundle();
		SettingsFragment settingsFragment = new SettingsFragment();
		settingsFragment.setArguments(args);
		return settingsFragment;
	}

	/**
	 * Registering for the options menu matters because onCreateOptionsMenu is where the toolbar
	 * title and the rest of the host chrome are configured for this screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* calls BaseFragment onCreate */
		super.onCreate(savedInstanceState);

		/* recovers any arguments passed into this fragment */
		getArguments();

		/* lets activity know that the fragment has a subroutine for the menu */
		setHasOptionsMenu(true);

		/* sends an analytics screen view */
		AnalyticsHelper.sendScreenView("Settings Screen");
	}

	/**
	 * All widget references must be bound before the progress dialog, reminder restore and
	 * updateScreenWidgets run, since those steps touch the fields directly.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/* Calls BaseFragment onCreateView. */
		super.onCreateView(inflater, container, savedInstanceState);

		/* Inflates the view used for this fragment. */
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		/* Gets references to layouts. */
		mSettingsMasterLayout = (FrameLayout) v
				.findViewById(R.id.settings_master_layout);

		/* Gets references to login layouts. */
		mLoginScrollView = (ScrollView) v
				.findViewById(R.id.settings_login_scroll_view);
		mHeaderLoginTextView = (TextView) v
				.findViewById(R.id.settings_header_login_text_view);
		mEmailLoginTextView = (TextView) v
				.findViewById(R.id.settings_email_login_text_view);
		mEmailLoginEditText = (EditText) v
				.findViewById(R.id.settings_email_login_edit_text);
		mNameInfoTextView = (TextView) v
				.findViewById(R.id.settings_name_info_text_view);
		mPasswordLoginTextView = (TextView) v
				.findViewById(R.id.settings_password_login_text_view);
		mPasswordLoginEditText = (EditText) v
				.findViewById(R.id.settings_password_login_edit_text);
		mEmailInfoTextView = (TextView) v
				.findViewById(R.id.settings_email_info_text_view);
		mForgotPasswordTextView = (TextView) v
				.findViewById(R.id.settings_forgot_password_text_view);
		mLoginMasterLayout = (LinearLayout) v
				.findViewById(R.id.settings_login_master_layout);
		mLogInButton = (Button) v.findViewById(R.id.settings_log_in_button);
		mCreateButton = (Button) v.findViewById(R.id.settings_create_button);

		/* Gets references to logged-in layouts. */
		mLoggedInMasterLayout = (LinearLayout) v
				.findViewById(R.id.settings_logged_in_master_layout);
		mPasswordHiddenTextView = (TextView) v
				.findViewById(R.id.settings_password_hidden_text_view);
		mChangePasswordTextView = (TextView) v
				.findViewById(R.id.settings_change_password_text_view);

		mLogOutTextView = (TextView) v
				.findViewById(R.id.settings_logout_text_view);

		/* Gets references to notification layouts. */
		mBibleUpdatesSwitch = (Switch) v
				.findViewById(R.id.settings_bible_version_updates_switch);
		mAppUpdatesSwitch = (Switch) v
				.findViewById(R.id.settings_app_updates_switch);
		mFreeOffersSwitch = (Switch) v
				.findViewById(R.id.settings_free_offers_switch);
		mDevotionalAlarmSwitch = (Switch) v
				.findViewById(R.id.settings_devotional_alarm_switch);
		mDevotionalAlarmSubTitleTextView = (TextView) v
				.findViewById(R.id.settings_devotional_alarm_sub_title_text_view);
		mDevotionalAlarmClockButton = (TintableImageView) v
				.findViewById(R.id.settings_devotional_alarm_clock_button);

		/* Gets references to create an account layouts. */
		mCreateScrollView = (ScrollView) v
				.findViewById(R.id.settings_create_scroll_view);
		mFirstNameCreateEditText = (EditText) v
				.findViewById(R.id.settings_first_name_create_edit_text);
		mLastNameCreateEditText = (EditText) v
				.findViewById(R.id.settings_last_name_create_edit_text);
		mEmailCreateEditText = (EditText) v
				.findViewById(R.id.settings_email_create_edit_text);
		mPasswordCreateEditText = (EditText) v
				.findViewById(R.id.settings_password_create_edit_text);
		mConfirmPasswordCreateEditText = (EditText) v
				.findViewById(R.id.settings_confirm_password_create_edit_text);
		mMinistryUpdateEmailsSwitch = (Switch) v
				.findViewById(R.id.settings_ministry_update_emails_switch);
		mCreateAnAccountButton = (Button) v
				.findViewById(R.id.settings_create_an_account_button);

		/* shows progress dialog. */
		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(
				null, R.string.progress_alert_loading);
		// The loading dialog goes on the fragment's own FragmentManager, not the child one,
		// because dismissLoadingDialog pops the same tag from getFragmentManager; login and
		// registration dialogs use the child manager instead.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.anim_fade_in_enlarge,
				R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge,
				R.anim.anim_fade_out_shrink);
		ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
		// Non-cancelable, so the screen stays blocked until loadFirebaseInstallationInfo ends in
		// one of its token callbacks or the installation reply arrives.
		dialog.setCancelable(false);
		dialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");

		// Asynchronous: it returns at once, and its callbacks later set the three topic switches
		// and dismiss the dialog shown above.
		loadFirebaseInstallationInfo();

		/* Sets the state of the devotional reminder switch. */
		mDevotionalAlarmSwitch.setChecked(!TextUtils
				.isEmpty(SettingsHelper
						.getString(
								"SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY",
								null)));
		// The switch state was set before setListeners runs at the end of this method, so
		// restoring it fires no devotional listener, sends no analytics and opens no time picker.
		mDevotionalAlarmClockButton.setEnabled(mDevotionalAlarmSwitch
				.isChecked());
		// A stored value such as 06:30 is parsed with the HH:mm pattern into a Calendar, giving
		// hour 6 and minute 30; setDevotionalReminderTime then re-enables the reminder with those
		// values and writes the subtitle.
		if (mDevotionalAlarmSwitch.isChecked()) {
			final Calendar calendar = Calendar.getInstance();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm",
					Locale.getDefault());
			try {
				calendar.setTime(simpleDateFormat
						.parse(SettingsHelper
								.getString(
										"SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY",
										null)));
				setDevotionalReminderTime(calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE));
			} catch (ParseException e) {
				// An unparseable stored time is treated as no reminder: the switch is unchecked
				// and the key cleared, so the next creation of this view starts with the reminder
				// disabled.
				e.printStackTrace();
				/* Turns the devotional alarm off. */
				mDevotionalAlarmSwitch.setChecked(false);
				SettingsHelper
						.setString(
								"SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY",
								null);
				/* Sets subtitle of devotional alarm. */
				mDevotionalAlarmSubTitleTextView
						.setText(R.string.settings_devotional_alarm_sub_title_disabled_label);
			}
		} else {
			/* Sets subtitle of devotional alarm. */
			mDevotionalAlarmSubTitleTextView
					.setText(R.string.settings_devotional_alarm_sub_title_disabled_label);
		}

		/* updates display */
		updateScreenWidgets();

		// Returns before the installation lookup completes; that callback updates the switches on
		// this view later.
		return v;
	}

	/**
	 * Configures the host toolbar for this screen: the title follows the login state, the back
	 * control is shown, and menus, footers and the sub-toolbar are hidden.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		/* calls BaseFragment onCreateOptionsMenu. */
		super.onCreateOptionsMenu(menu, inflater);

		// mCallback is null until onAttach runs, so every toolbar update in this class is guarded.
		if (mCallback != null) {
			AppState appState = AppState.getInstance(getActivity());
			mCallback
					.setTitle(appState.isCurrentUserLoggedIn() ? R.string.toolbar_title_settings_logged_in
							: R.string.toolbar_title_settings_login);
			mCallback.setToolbarMenu(View.GONE);
			mCallback.setToolbarVerseDetail(View.GONE);
			mCallback.setToolbarBack(View.VISIBLE, -1);
			mCallback
					.setBackground(MainActivityBackgroundType.PRIMARY_COLOR);
			mCallback.setFooterMasterVisibility(View.GONE);
			mCallback.setFooterVerseActionVisibility(View.GONE,
					SnapBackAction.NONE, null);
			mCallback.setSubToolbarVisibility(View.GONE);
			mCallback
					.scrollToolbarVisible(HeaderToolbarScrollOffset.TOOLBAR);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		/* links in the callback interface to the host activity */
		try {
			// A host activity that does not implement ToolbarListener fails fast here with a
			// message naming its class.
			mCallback = (ToolbarListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getClass().getSimpleName()
					+ " must implement ToolbarListener.");
		}
	}

	/**
	 * Called after every mode or login change; it swaps the two scroll views, refreshes the
	 * visible form, applies night mode and reattaches listeners, so callers never repeat those
	 * steps themselves.
	 */
	public void updateScreenWidgets() {
		mLoginScrollView.setVisibility(isCreateAccount ? View.GONE
				: View.VISIBLE);
		mCreateScrollView.setVisibility(isCreateAccount ? View.VISIBLE
				: View.GONE);
		if (isCreateAccount) {
			updateCreateWidgets();
		} else {
			updateLoginWidgets();
		}

		boolean nightReadingMode = SettingsHelper.getSettingNightReadingMode();
		// Night mode is expressed as the selected state of the root layout, so any selected-state
		// resources on it decide the colours.
		mSettingsMasterLayout.setSelected(nightReadingMode);

		// Runs on every refresh; click listeners are guarded by hasOnClickListeners so they are
		// attached once, while checked-change listeners simply replace the previous one.
		setListeners();
	}

	private void updateLoginWidgets() {
		AppState appState = AppState.getInstance(getActivity());
		User currentUser = appState.getCurrentUser();
		// Requires both the logged-in flag and a stored User, so a flag without a user still shows
		// the login form.
		boolean loggedIn = appState.isCurrentUserLoggedIn()
				&& currentUser != null;

		/* updates toolbar navigation */
		if (mCallback != null) {
			mCallback
					.setTitle(loggedIn ? R.string.toolbar_title_settings_logged_in
							: R.string.toolbar_title_settings_login);
		}

		/* updates general information */
		mHeaderLoginTextView
				.setText(loggedIn ? R.string.settings_header_account_info
						: R.string.settings_header_login);
		// The same label views serve both states: the email label becomes the account-name label
		// and the password label becomes the account-email label.
		mEmailLoginTextView
				.setText(loggedIn ? R.string.settings_account_name
						: R.string.settings_email);
		mEmailLoginEditText.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		mNameInfoTextView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		mPasswordLoginTextView
				.setText(loggedIn ? R.string.settings_account_email
						: R.string.settings_password);
		mPasswordLoginEditText.setVisibility(loggedIn ? View.GONE
				: View.VISIBLE);
		mEmailInfoTextView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		mForgotPasswordTextView.setVisibility(loggedIn ? View.GONE
				: View.VISIBLE);
		mLoginMasterLayout.setVisibility(loggedIn ? View.GONE : View.VISIBLE);

		/* Hides/shows layouts. */
		mLoggedInMasterLayout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

		/* Loads data for user. */
		if (loggedIn) {
			mNameInfoTextView.setText(currentUser.getFormalName());
			mEmailInfoTextView.setText(currentUser.getUsername());
			// Masks the saved password with one asterisk per character, so a seven-character
			// password shows as seven asterisks; this needs the stored User to carry a non-null
			// password, which the login listener copies from the request payload.
			StringBuilder password = new StringBuilder();
			for (int i = 0; i < currentUser.getPassword().length(); i++) {
				password.append('*');
			}
			mPasswordHiddenTextView.setText(password.toString());
		} else {
			// Clearing the login inputs when logged out keeps the previous user's credentials off
			// the form after sign-out.
			mEmailLoginEditText.setText("");
			mPasswordLoginEditText.setText("");
		}

		/* scrolls to the top of the view. */
		mLoginScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * Every entry into create mode starts from blank fields and an unchecked mailing-list switch,
	 * since updateScreenWidgets calls this each time the create form is shown.
	 */
	private void updateCreateWidgets() {
		/* updates toolbar navigation */
		if (mCallback != null) {
			mCallback.setTitle(R.string.settings_header_create_account);
		}

		/* Resets fields. */
		mFirstNameCreateEditText.setText("");
		mLastNameCreateEditText.setText("");
		mEmailCreateEditText.setText("");
		mPasswordCreateEditText.setText("");
		mConfirmPasswordCreateEditText.setText("");
		mMinistryUpdateEmailsSwitch.setChecked(false);

		/* scrolls to the top of the view. */
		mCreateScrollView.smoothScrollTo(0, 0);
	}

	private void setListeners() {
		// Create mode returns early, so notification listeners are attached only while the login
		// or account-info view is showing.
		if (isCreateAccount) {
			setCreateAccountListeners();
			return;
		}
		if (AppState.getInstance(getActivity()).isCurrentUserLoggedIn()) {
			setAccountInfoListeners();
		} else {
			setLoginListeners();
		}

		/* handles notification listeners */
		setNotificationListeners();
	}

	private void setLoginListeners() {
		// Each guard lets updateScreenWidgets be called repeatedly without stacking duplicate
		// click handlers on the same view.
		if (!mForgotPasswordTextView.hasOnClickListeners()) {
			/* handles press of forgot password button */
			mForgotPasswordTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					/* Shows reset password dialog. */
					SettingsTextEntryDialogFragment dialog = SettingsTextEntryDialogFragment
							.newInstance(
									ChangePasswordDialogType.RESET_PASSWORD,
									-1);
					// The reset-password dialog is pushed with its own back-stack tag, so Back
					// removes it without touching the settings screen.
					FragmentTransaction ft1 = getFragmentManager()
							.beginTransaction();
					ft1.setCustomAnimations(R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink,
							R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink);
					ft1.addToBackStack("RESET_PASSWORD_DIALOG_FRAGMENT");
					dialog.show(ft1, "RESET_PASSWORD_DIALOG_FRAGMENT");
				}
			});
		}

		if (!mLogInButton.hasOnClickListeners()) {
			/* handles press of log-in button */
			mLogInButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					/* Sends analytics event. */
					AnalyticsHelper.sendEvent("Login Screen", "Touch",
							"Login Button", 1L);

					/* Closes the keyboard. */
					GeneralHelper.closeKeyboard(v);

					/* gets the username and password */
					String username = mEmailLoginEditText.getText().toString()
							.trim();
					// Both inputs are trimmed, so a value made only of spaces counts as empty and
					// is rejected below.
					String password = mPasswordLoginEditText.getText()
							.toString().trim();

					/* ensures it's a valid username and password */
					if (username.equalsIgnoreCase("")) {
						/* sends analytics event */
						AnalyticsHelper.sendEvent("Login Screen", "Error",
								"Invalid Username", 1L);

						/* shows an alert that the username is invalid */
						MessageHelper
								.showNeutralMessage(
										getActivity(),
										R.string.alert_error_login_invalid_email,
										R.string.alert_error_login_invalid_username);
						// The username is checked before the password, so an entirely empty form
						// reports only the username error.
						return;
					}
					if (password.equalsIgnoreCase("")) {
						/* sends analytics event */
						AnalyticsHelper.sendEvent("Login Screen", "Error",
								"Invalid Password", 1L);

						/* shows an alert that the password is invalid */
						MessageHelper
								.showNeutralMessage(
										getActivity(),
										R.string.alert_error_login_invalid_password_title,
										R.string.alert_error_login_invalid_password);
						return;
					}

					/* Creates bundle for login. */
					Bundle payload = new Bundle();
					// The credentials travel in the payload so mLoginCompletionListener can copy
					// the password into the saved User on success.
					payload.putString("com.garsabex.macarthurstudybible.USERNAME_EXTRA", username);
					payload.putString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA", password);

					/* shows progress dialog */
					ProgressDialogFragment dialog = ProgressDialogFragment
							.newInstance(null,
									R.string.progress_alert_login_processing);
					// The login dialog lives on the child FragmentManager; both completion
					// listeners pop PROGRESS_DIALOG_FRAGMENT inclusively from that same manager.
					FragmentTransaction ft = getChildFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink,
							R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink);
					ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
					dialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");

					/* logs into the website */
					WebServiceAPI.postLogin(username, password,
							mLoginCompletionListener, payload);
				}
			});
		}

		if (!mCreateButton.hasOnClickListeners()) {
			/* handles press of create account button */
			mCreateButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switching to create mode only flips the flag; updateScreenWidgets does the
					// view swap, field reset and listener setup.
					isCreateAccount = true;
					updateScreenWidgets();
				}
			});
		}
	}

	/**
	 * Tapping the name, email or change-password entries opens SettingsTextEntryDialogFragment in
	 * the matching mode, each under a distinct back-stack tag so the dialogs are popped
	 * independently.
	 */
	private void setAccountInfoListeners() {
		if (!mNameInfoTextView.hasOnClickListeners()) {
			mNameInfoTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					/* Sends analytics event. */
					AnalyticsHelper.sendEvent("Settings Screen", "Touch",
							"Change Name Button", 1L);

					SettingsTextEntryDialogFragment dialog = SettingsTextEntryDialogFragment
							.newInstance(
									ChangePasswordDialogType.NEW_NAME_CONFIRMATION,
									-1);
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink,
							R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink);
					ft.addToBackStack("NEW_NAME_CONFIRMATION_DIALOG_FRAGMENT");
					dialog.show(ft,
							"NEW_NAME_CONFIRMATION_DIALOG_FRAGMENT");
				}
			});
		}

		if (!mEmailInfoTextView.hasOnClickListeners()) {
			mEmailInfoTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					/* Sends analytics event. */
					AnalyticsHelper.sendEvent("Settings Screen", "Touch",
							"Change Email Button", 1L);

					SettingsTextEntryDialogFragment dialog = SettingsTextEntryDialogFragment
							.newInstance(
									ChangePasswordDialogType.NEW_EMAIL_CONFIRMATION,
									-1);
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink,
							R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink);
					ft.addToBackStack("NEW_EMAIL_CONFIRMATION_DIALOG_FRAGMENT");
					dialog.show(ft,
							"NEW_EMAIL_CONFIRMATION_DIALOG_FRAGMENT");
				}
			});
		}

		if (!mChangePasswordTextView.hasOnClickListeners()) {
			mChangePasswordTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					/* Sends analytics event. */
					AnalyticsHelper.sendEvent("Settings Screen", "Touch",
							"Change Password Button", 1L);

					SettingsTextEntryDialogFragment dialog = SettingsTextEntryDialogFragment
							.newInstance(
									ChangePasswordDialogType.EXISTING_PASSWORD_VALIDATION,
									-1);
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink,
							R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink);
					ft.addToBackStack("EXISTING_PASSWORD_VALIDATION_DIALOG_FRAGMENT");
					dialog.show(
							ft,
							"EXISTING_PASSWORD_VALIDATION_DIALOG_FRAGMENT");
				}
			});
		}

		// Sign-out asks for confirmation first; only the Yes button changes any state.
		if (!mLogOutTextView.hasOnClickListeners()) {
			/* handles press of log-out button */
			mLogOutTextView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					/* Sends analytics event. */
					AnalyticsHelper.sendEvent("Settings Screen", "Touch",
							"Sign Out Button", 1L);

					MessageHelper.showYNMessage(
							getActivity(),
							getString(R.string.sign_out_alert_title),
							getString(R.string.sign_out_alert_description),
							getString(android.R.string.yes),
							new DialogInterface.OnClickListener() {

								// Yes clears the stored user and the local user passages, then
								// refreshes so the login form and login title return.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									/* logs out the user */
									AppState.getInstance(
											SettingsFragment.this.getActivity())
											.clearCurrentUserSettings();

									/* clears user's saved passages */
									ESVDatabase.clearUserPassages();

									/* updates display */
									updateScreenWidgets();
								}
							}, getString(android.R.string.no),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									/* close the dialog */
									dialog.dismiss();
								}
							});
				}
			});
		}
	}

	/**
	 * Each topic switch stores its choice in SettingsHelper and subscribes or unsubscribes the
	 * matching FirebaseMessaging topic, so the stored flag and the subscription always change
	 * together.
	 */
	private void setNotificationListeners() {
		mBibleUpdatesSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AnalyticsHelper.sendEvent(
								"Notification Settings Screen", "Touch",
								"Bible Updates Switch", 1L);
						SettingsHelper.setBoolean(
								"SUBSCRIPTION_BIBLE_UPDATES", isChecked);

						FirebaseMessaging firebaseMessaging = FirebaseMessaging
								.getInstance();
						if (isChecked) {
							firebaseMessaging.subscribeToTopic("bible_updates");
						} else {
							firebaseMessaging
									.unsubscribeFromTopic("bible_updates");
						}
					}
				});
		// A long press on the Bible-updates switch copies the device notification token to the
		// clipboard; returning true marks the long press as handled.
		mBibleUpdatesSwitch.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				copyFirebaseTokenToClipboard();
				return true;
			}
		});
		mAppUpdatesSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AnalyticsHelper.sendEvent(
								"Notification Settings Screen", "Touch",
								"App Updates Switch", 1L);
						SettingsHelper.setBoolean(
								"SUBSCRIPTION_APP_UPDATES", isChecked);

						FirebaseMessaging firebaseMessaging = FirebaseMessaging
								.getInstance();
						if (isChecked) {
							firebaseMessaging.subscribeToTopic("app_updates");
						} else {
							firebaseMessaging
									.unsubscribeFromTopic("app_updates");
						}
					}
				});
		mFreeOffersSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AnalyticsHelper.sendEvent(
								"Notification Settings Screen", "Touch",
								"Free Offers Switch", 1L);
						SettingsHelper.setBoolean(
								"SUBSCRIPTION_FREE_OFFERS", isChecked);

						FirebaseMessaging firebaseMessaging = FirebaseMessaging
								.getInstance();
						if (isChecked) {
							firebaseMessaging.subscribeToTopic("free_offers");
						} else {
							firebaseMessaging
									.unsubscribeFromTopic("free_offers");
						}
					}
				});
		mDevotionalAlarmSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						/* Sends analytics event. */
						AnalyticsHelper.sendEvent(
								"Notification Settings Screen", "Touch",
								"Devotional Updates Switch", 1L);

						// Turning the reminder on first enables it at the current time and only
						// then opens the picker, so dismissing the picker leaves the reminder set
						// to the moment the switch was flipped.
						if (isChecked) {
							final Calendar calendar = Calendar.getInstance();
							setDevotionalReminderTime(
									calendar.get(Calendar.HOUR_OF_DAY),
									calendar.get(Calendar.MINUTE));
							showTimePickerDialog();
						} else {
							/* Sets subtitle of devotional alarm. */
							mDevotionalAlarmSubTitleTextView
									.setText(R.string.settings_devotional_alarm_sub_title_disabled_label);

							/* Disables the devotional reminder. */
							DevotionalHelper.disableReminder(getActivity());
						}
						// The clock button is usable only while the reminder switch is on.
						mDevotionalAlarmClockButton.setEnabled(isChecked);
					}
				});
		// Guarded like the click listeners, so the enabled state below is synced only on the first
		// attach; later changes come from the switch listener above.
		if (!mDevotionalAlarmClockButton.hasOnClickListeners()) {
			mDevotionalAlarmClockButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsHelper.sendEvent("Notification Settings Screen",
							"Touch", "Devotional Updates Time Button", 1L);

					showTimePickerDialog();
				}
			});
			mDevotionalAlarmClockButton.setEnabled(mDevotionalAlarmSwitch
					.isChecked());
		}
	}

	/**
	 * The mailing-list switch only reports analytics here; its value is read when the registration
	 * request is built.
	 */
	private void setCreateAccountListeners() {
		mMinistryUpdateEmailsSwitch
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AnalyticsHelper.sendEvent("Create Account Screen",
								"Touch", "Email Mailing List Switch", 1L);
					}
				});

		if (!mCreateAnAccountButton.hasOnClickListeners()) {
			/* handles press of activate account button */
			mCreateAnAccountButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AnalyticsHelper.sendEvent("Create Account Screen", "Touch",
							"Next Button", 1L);

					/* validates all fields */
					if (!validateAllFields())
						return;

					/* Creates new account request object. */
					RegisterRequest registerRequest = new RegisterRequest();
					// Create-form values are copied untrimmed, unlike the login inputs.
					registerRequest
							.setFirstName(mFirstNameCreateEditText.getText()
									.toString());
					registerRequest
							.setLastName(mLastNameCreateEditText.getText()
									.toString());
					registerRequest
							.setEmailAddress(mEmailCreateEditText.getText()
									.toString());
					registerRequest.setPassword(mPasswordCreateEditText
							.getText().toString());
					registerRequest.setConfirmPassword(mConfirmPasswordCreateEditText
							.getText().toString());
					registerRequest.setEmailOptIn(mMinistryUpdateEmailsSwitch
							.isChecked());

					/*
					 * Sets the purchase receipt data from Google in registration
					 * request.
					 */
					String iapReceipt = SettingsHelper.getString(
							"SETTINGS_IAP_RECEIPT_KEY", null);
					// A stored purchase receipt is parsed as JSON with Gson and nested under
					// receipt_data, with the receipt type set to google; a receipt that is not
					// valid JSON makes the parser throw before any dialog is shown.
					if (iapReceipt != null) {
						JsonObject jsonObject = new JsonObject();
						jsonObject.add("receipt_data",
								new JsonParser().parse(iapReceipt));
						registerRequest.setIapPurchaseReceipt(jsonObject);
						registerRequest.setIapPurchaseReceiptType("google");
					}

					/* shows progress dialog */
					ProgressDialogFragment dialog = ProgressDialogFragment
							.newInstance(null,
									R.string.progress_alert_register_processing);
					FragmentTransaction ft = getChildFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink,
							R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink);
					ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
					dialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");

					/*
					 * Archives the purchase receipt before registering, if
					 * there is one.
					 */
					iapReceipt = SettingsHelper.getString(
							"SETTINGS_IAP_RECEIPT_KEY", null);
					// With a receipt, it is archived first and the RegisterRequest travels in the
					// payload to mPostReceiptCompletionListener; without one, registration goes
					// out directly with no payload.
					if (iapReceipt != null) {
						Bundle payload = new Bundle();
						payload.putSerializable(EXTRA_REGISTRATION_REQUEST,
								registerRequest);
						WebServiceAPI.postArchiveInAppPurchase(iapReceipt,
								mPostReceiptCompletionListener, payload);
					} else {
						/* Registers an account. */
						WebServiceAPI.postRegister(registerRequest,
								mRegisterCompletionListener, null);
					}
				}
			});
		}
	}

	/**
	 * Second step of the receipt path: registers with the request carried in the payload whatever
	 * the archive call returned, since restResult is not inspected.
	 */
	private RESTRequestCompletionListener mPostReceiptCompletionListener = new RESTRequestCompletionListener() {

		@Override
		public void onRequestCompleted(RESTResult restResult, Bundle payload) {
			/*
			 * Registers an account.
			 */
			RegisterRequest registerRequest = (RegisterRequest) payload
					.getSerializable(EXTRA_REGISTRATION_REQUEST);
			WebServiceAPI.postRegister(registerRequest,
					mRegisterCompletionListener, null);
		}
	};

	/**
	 * Handles the registration reply; on success it logs in straight away using the credentials
	 * still sitting in the create form, which updateCreateWidgets clears only on the next entry
	 * into create mode.
	 */
	private RESTRequestCompletionListener mRegisterCompletionListener = new RESTRequestCompletionListener() {

		@Override
		public void onRequestCompleted(RESTResult restResult,
				Bundle originalPayload) {
			/* removes the progress dialog */
			try {
				// getChildFragmentManager throws once the fragment is detached, so a reply
				// arriving after the screen is gone only prints the exception.
				getChildFragmentManager().popBackStack(
						"PROGRESS_DIALOG_FRAGMENT",
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			/* checks for success or failure of registration request */
			if (restResult.isSuccessful()) {
				/* gets the username and password */
				String username = mEmailCreateEditText.getText().toString();
				String password = mPasswordCreateEditText.getText().toString();

				/* creates bundle for login */
				Bundle payload = new Bundle();
				payload.putString("com.garsabex.macarthurstudybible.USERNAME_EXTRA", username);
				payload.putString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA", password);

				/* shows progress dialog */
				try {
					// The login dialog reuses the PROGRESS_DIALOG_FRAGMENT tag, so the inclusive
					// pop in mLoginCompletionListener removes it.
					ProgressDialogFragment dialog = ProgressDialogFragment
							.newInstance(null,
									R.string.progress_alert_login_processing);
					FragmentTransaction ft = getChildFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink,
							R.anim.anim_fade_in_enlarge,
							R.anim.anim_fade_out_shrink);
					ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
					dialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				/* logs into the website */
				WebServiceAPI.postLogin(username, password,
						mLoginCompletionListener, payload);
			} else {
				/* tries to get error from WebServiceError */
				String message;
				// The server's error message is parsed into a WebServiceError; when that yields
				// null, the generic error string is shown instead.
				WebServiceError webServiceError = WebServiceError
						.getError(restResult.getErrorData().getMessage());
				if (webServiceError != null) {
					message = webServiceError.getError();
				} else {
					message = getString(R.string.alert_general_error_message);
				}

				/* sends analytics event */
				AnalyticsHelper
						.sendEvent(
								"Create Account Screen",
								(originalPayload != null ? originalPayload
										.getString("EXTRA_URL_STRING", "")
										: ""),
								message,
								1L);

				/* shows an alert on the screen */
				try {
					// Alert failures are caught and printed so a reply arriving after the screen
					// has gone does not crash the app.
					MessageHelper.showNeutralMessage(getActivity(), message);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Handles every login reply, whether started from the login button or chained after a
	 * successful registration.
	 */
	private RESTRequestCompletionListener mLoginCompletionListener = new RESTRequestCompletionListener() {

		@Override
		public void onRequestCompleted(RESTResult restResult,
				Bundle originalPayload) {
			/* removes the progress dialog */
			try {
				getChildFragmentManager().popBackStack(
						"PROGRESS_DIALOG_FRAGMENT",
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			/* checks for success or failure of login request */
			if (restResult.isSuccessful()) {
				/* subscribe to topics */
				configureFirebaseTopics();

				/* gets user data from login */
				LoginResult result = GsonHelper.getObject(LoginResult.class,
						restResult.getSuccessData().getResponseData());

				/* saves current user settings */
				User currentUser = new User(result);
				// The password comes from the request payload rather than the login result; a null
				// payload leaves the User without one, and the masking loop in updateLoginWidgets
				// reads it.
				if (originalPayload != null) {
					currentUser
							.setPassword(originalPayload
									.getString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA"));
				}
				// Saving before the sync starts matters because updateScreenWidgets, called below
				// and again when syncing completes, reads the logged-in user from AppState.
				AppState.getInstance(getActivity()).saveCurrentUserSettings(
						currentUser);

				/* syncs user data */
				new ESVDatabase.AsyncAllGTY(getActivity(),
						new SyncCompleteListener() {

							@Override
							public void onSyncComplete() {
								// The sync may finish after the fragment is removed; without this
								// check getActivity would be null for the broadcast below.
								if (!isAdded()) {
									return;
								}

								/*
								 * refreshes the user passages view in main activity
								 */
								Intent refreshIntent = new Intent();
								// Receivers registered for this action reload their list of user
								// passages after the sync.
								refreshIntent
										.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
								getActivity().sendBroadcast(refreshIntent);

								/* updates screen */
								updateScreenWidgets();
							}
						}).executeTask();

				// Leaves create mode so a login that followed registration lands on the
				// account-info view; this runs immediately, before the sync finishes.
				isCreateAccount = false;
				updateScreenWidgets();
			} else {
				/* tries to get error from WebServiceError */
				String message;
				// Failure mirrors the registration path: parsed server error or generic message,
				// reported to analytics with the payload's EXTRA_URL_STRING, or an empty string,
				// as the action.
				WebServiceError webServiceError = WebServiceError
						.getError(restResult.getErrorData().getMessage());
				if (webServiceError != null) {
					message = webServiceError.getError();
				} else {
					message = getString(R.string.alert_general_error_message);
				}

				/* sends analytics event */
				AnalyticsHelper.sendEvent("Login Screen",
						(originalPayload != null ? originalPayload
								.getString("EXTRA_URL_STRING", "") : ""),
						message, 1L);

				/* shows an alert on the screen */
				try {
					MessageHelper.showNeutralMessage(getActivity(), message);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	/**
	 * Checks the create form in a fixed order and stops at the first failure, showing one alert
	 * and sending one analytics event; true means the request may be built.
	 */
	private boolean validateAllFields() {
		/* gathers the user's *Create an Account* info */
		String firstName = mFirstNameCreateEditText.getText().toString();
		String lastName = mLastNameCreateEditText.getText().toString();
		String emailAddress = mEmailCreateEditText.getText().toString();
		String password = mPasswordCreateEditText.getText().toString();
		String confirmPassword = mConfirmPasswordCreateEditText.getText()
				.toString();

		/*
		 * makes sure that all fields have valid input and gives error
		 * messages accordingly
		 */
		/* First Name */
		if (firstName.equalsIgnoreCase("") || firstName.length() == 0) {
			/* sends analytics event */
			AnalyticsHelper.sendEvent("Create Account Screen", "Error",
					"Invalid First Name", 1L);

			/* shows an alert on the screen */
			MessageHelper.showNeutralMessage(getActivity(),
					R.string.alert_error_create_account_invalid_first_name_title,
					R.string.alert_error_create_account_empty_first_name);
			return false;
		}

		/* Last Name */
		if (lastName.equalsIgnoreCase("") || lastName.length() == 0) {
			/* sends analytics event */
			AnalyticsHelper.sendEvent("Create Account Screen", "Error",
					"Invalid Last Name", 1L);

			/* shows an alert on the screen */
			MessageHelper.showNeutralMessage(getActivity(),
					R.string.alert_error_create_account_invalid_last_name_title,
					R.string.alert_error_create_account_empty_last_name);
			return false;
		}

		/* Email Address */
		if (emailAddress.equalsIgnoreCase("") || emailAddress.length() == 0) {
			/* sends analytics event */
			AnalyticsHelper.sendEvent("Create Account Screen", "Error",
					"Invalid Email Address", 1L);

			/* shows an alert on the screen */
			MessageHelper
					.showNeutralMessage(
							getActivity(),
							R.string.alert_error_create_account_invalid_email_address_title,
							R.string.alert_error_create_account_empty_email_address);
			return false;
		}
		// Format is checked only after emptiness, so an empty address gets the empty-field message
		// rather than the format message.
		if (!GeneralHelper.isEmailAddressFormatValid(emailAddress)) {
			/* sends analytics event */
			AnalyticsHelper.sendEvent("Create Account Screen", "Error",
					"Invalid Email Address", 1L);

			/* shows an alert on the screen */
			MessageHelper
					.showNeutralMessage(
							getActivity(),
							R.string.alert_error_create_account_invalid_email_address_title,
							R.string.alert_error_create_account_invalid_email_address);
			return false;
		}

		/* Password */
		if (password.equalsIgnoreCase("") || password.length() == 0) {
			/* sends analytics event */
			AnalyticsHelper.sendEvent("Create Account Screen", "Error",
					"Invalid Password", 1L);

			/* shows an alert on the screen */
			MessageHelper
					.showNeutralMessage(
							getActivity(),
							R.string.alert_error_create_account_invalid_password_title,
							R.string.alert_error_create_account_empty_password);
			return false;
		}
		// Minimum length is six characters: abc12 fails here, while abc123 passes on to the match
		// check.
		if (password.length() < 6) {
			/* sends analytics event */
			AnalyticsHelper.sendEvent("Create Account Screen", "Error",
					"Invalid Password Strength", 1L);

			/* shows an alert on the screen */
			MessageHelper
					.showNeutralMessage(
							getActivity(),
							R.string.alert_error_create_account_invalid_password_title,
							R.string.alert_error_create_account_invalid_password_strength);
			return false;
		}
		// TextUtils.equals compares exactly, so Secret1 against secret1 fails; neither field is
		// trimmed before comparing.
		if (!TextUtils.equals(password, confirmPassword)) {
			/* sends analytics event */
			AnalyticsHelper
					.sendEvent("Create Account Screen", "Error",
							"Invalid Matching Passwords", 1L);

			/* shows an alert on the screen */
			MessageHelper
					.showNeutralMessage(
							getActivity(),
							R.string.alert_error_create_account_invalid_password_title,
							R.string.alert_error_create_account_invalid_matching_passwords);
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when the press was used to leave the create form back to the login form;
	 * otherwise false, so the caller handles the press itself.
	 */
	public boolean onCreateBackPressed() {
		boolean createBackPressHandled = isCreateAccount;
		if (isCreateAccount) {
			isCreateAccount = false;
			updateScreenWidgets();
		}
		return createBackPressHandled;
	}

	/**
	 * The picker always opens on the current time, not on the stored reminder, and follows the
	 * device's 12- or 24-hour setting.
	 */
	private void showTimePickerDialog() {
		final Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity())).show();
	}

	/**
	 * Every confirmed pick goes through setDevotionalReminderTime, which schedules and relabels in
	 * one step.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		setDevotionalReminderTime(hourOfDay, minute);
	}

	/**
	 * Enables the reminder through DevotionalHelper, then builds the subtitle from the same hour
	 * and minute. For 19:05 the label reads 19:05 on a 24-hour device and 7:05 PM otherwise; 9:05
	 * gives 9:05 or 9:05 AM.
	 */
	private void setDevotionalReminderTime(int hourOfDay, int minute) {
		DevotionalHelper.enableReminder(getActivity(), hourOfDay, minute);

		// Only hour and minute are overwritten; the date part stays today's and does not affect
		// the formatted text.
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);

		CharSequence devotionalReminderTime12HourFormat = DateFormat.format(
				"h:mm a", calendar.getTime());
		CharSequence devotionalReminderTime = DateFormat.is24HourFormat(getActivity()) ? DateFormat
				.format("H:mm", calendar.getTime())
				: devotionalReminderTime12HourFormat;

		/* Sets the subtitle of the devotional alarm switch. */
		mDevotionalAlarmSubTitleTextView
				.setText(getString(
						R.string.settings_devotional_alarm_sub_title_enabled_label,
						devotionalReminderTime));
	}

	/**
	 * Pops the loading dialog shown in onCreateView from the fragment's own manager; failures
	 * after detachment are printed and ignored.
	 */
	private void dismissLoadingDialog() {
		try {
			getFragmentManager().popBackStack(
					"PROGRESS_DIALOG_FRAGMENT",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches the notification token, asks WebServiceAPI for this installation's record, and
	 * checks each topic switch whose topic appears in it. Both token outcomes and any reply,
	 * successful or not, dismiss the loading dialog.
	 */
	private void loadFirebaseInstallationInfo() {
		FirebaseTokenHelper.fetchToken(new FirebaseTokenHelper.TokenListener() {
			@Override
			public void onTokenReceived(String token) {
				WebServiceAPI.getFirebaseInstallationInfo(token,
						"YOUR_FIREBASE_API_KEY",
						new RESTRequestCompletionListener() {
							@Override
							public void onRequestCompleted(RESTResult result, Bundle bundle) {
								dismissLoadingDialog();
								if (result.isSuccessful()) {
									FirebaseInstallation installation = new Gson().fromJson(
											result.getSuccessData().getResponseData(), FirebaseInstallation.class);
									// Any null level skips the update and leaves the switches as
									// they were.
									if (installation != null && installation.getFirebaseRel() != null &&
											installation.getFirebaseRel().getFirebaseTopics() != null) {
										FirebaseTopics topics = installation.getFirebaseRel().getFirebaseTopics();
										// A topic counts as subscribed when the record has any
										// value for it. Android fires onCheckedChanged when
										// setChecked changes the state, so if
										// setNotificationListeners has already attached its
										// listeners, each changed switch also stores its flag,
										// sends analytics and re-subscribes or unsubscribes.
										mBibleUpdatesSwitch.setChecked(
												topics.getBibleUpdatesTopic() != null);

										mAppUpdatesSwitch.setChecked(
												topics.getAppUpdatesTopic() != null);

										mFreeOffersSwitch.setChecked(
												topics.getFreeOffersTopic() != null);
									}
								}
							}
						}, null);
			}

			// Without a token the switches keep their current state and only the loading dialog is
			// closed.
			@Override
			public void onTokenUnavailable() {
				dismissLoadingDialog();
			}
		});
	}

	/**
	 * Copies the token as plain text labelled Device ID and confirms with a toast; a missing
	 * clipboard service ends silently without a toast.
	 */
	private void copyFirebaseTokenToClipboard() {
		FirebaseTokenHelper.fetchToken(new FirebaseTokenHelper.TokenListener() {
			@Override
			public void onTokenReceived(String token) {
				ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard == null) {
					return;
				}

				ClipData clip = ClipData.newPlainText("Device ID", token);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity(), "Copied Device Notification ID", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onTokenUnavailable() {
				Toast.makeText(getActivity(), "Device Notification ID unavailable", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called after every successful login; a flag never stored defaults to true, so a fresh
	 * install subscribes to all three topics. A false flag skips that topic but does not
	 * unsubscribe from it.
	 */
	private void configureFirebaseTopics() {
		/* subscribes the user to notifications */
		FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
		if (SettingsHelper.getBoolean(
				"SUBSCRIPTION_BIBLE_UPDATES", true)) {
			firebaseMessaging.subscribeToTopic("bible_updates");
		}
		if (SettingsHelper.getBoolean(
				"SUBSCRIPTION_APP_UPDATES", true)) {
			firebaseMessaging.subscribeToTopic("app_updates");
		}
		if (SettingsHelper.getBoolean(
				"SUBSCRIPTION_FREE_OFFERS", true)) {
			firebaseMessaging.subscribeToTopic("free_offers");
		}
	}
}
