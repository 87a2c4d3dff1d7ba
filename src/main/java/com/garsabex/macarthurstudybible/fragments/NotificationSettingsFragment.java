/*
 * Shows a settings screen where three switches each map to one Firebase Cloud Messaging topic, and
 * a fourth switch with a clock button controls a devotional reminder. On view creation a
 * non-cancelable progress dialog is pushed onto the back stack. The device's messaging token is
 * then fetched and used to ask a web service for this installation's current topic subscriptions.
 * Every outcome of that chain pops the dialog, and only a successful response sets the three topic
 * switches. Toggling a topic switch subscribes or unsubscribes at once. The devotional switch,
 * clock button and time picker all funnel into setDevotionalReminderTime, which enables the
 * reminder and rewrites the description label.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.DevotionalHelper;
import com.garsabex.macarthurstudybible.helpers.FirebaseTokenHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.firebase.FirebaseInstallation;
import com.garsabex.macarthurstudybible.models.firebase.FirebaseTopics;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment to Manage Notification Settings
 */

public class NotificationSettingsFragment extends BaseFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Tied to the "bible_updates" topic; a long press on it copies the messaging token instead of
     * toggling.
     */
    private Switch mBibleUpdatesSwitch;

    /**
     * Tied to the "app_updates" topic.
     */
    private Switch mAppUpdatesSwitch;

    /**
     * Tied to the "free_offers" topic.
     */
    private Switch mFreeOffersSwitch;

    private Switch mDevotionalUpdatesSwitch;

    /**
     * Enabled only while the devotional switch is checked; opens the time picker.
     */
    private ImageButton mDevotionalUpdatesClockImageButton;

    /**
     * Holds either the disabled label or the enabled label filled in with the formatted reminder
     * time.
     */
    private TextView mDevotionalUpdatesDescriptionTextView;

    private Button mSaveButton;

    /**
     * Host activity, cast in onAttach; used only to set up the toolbar, background and footers for
     * this screen.
     */
    private ToolbarListener mCallback;

    public NotificationSettingsFragment() {
    }

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static NotificationSettingsFragment newInstance() {
        Bundle args = new Bundle();
        NotificationSettingsFragment fragment = new NotificationSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

        // Needed so onCreateOptionsMenu runs, which is where the host toolbar gets configured.
        setHasOptionsMenu(true);

        AnalyticsHelper.sendScreenView("Notification Settings Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_notification_settings, container, false);

        mBibleUpdatesSwitch = (Switch)mainView.findViewById(R.id.bible_updates_switch);
        mAppUpdatesSwitch = (Switch)mainView.findViewById(R.id.app_updates_switch);
        mFreeOffersSwitch = (Switch)mainView.findViewById(R.id.free_offers_switch);
        mDevotionalUpdatesSwitch = (Switch)mainView.findViewById(R.id.devotional_updates_switch);
        mDevotionalUpdatesClockImageButton = (ImageButton)mainView.findViewById(R.id
                .devotional_updates_clock_image_button);
        mDevotionalUpdatesDescriptionTextView = (TextView)mainView.findViewById(R.id
                .devotional_updates_description_text_view);
        mSaveButton = (Button)mainView.findViewById(R.id.notification_settings_save_button);

        // Show Loading
        ProgressDialogFragment pdf = ProgressDialogFragment.newInstance(null, R.string
                .progress_alert_loading);
        // Added to the back stack under a fixed name so dismissLoadingDialog can pop it by that
        // same name; being non-cancelable, it stays up until the token and installation lookup
        // reports back.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
                R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
        pdf.setCancelable(false);
        pdf.show(ft, "PROGRESS_DIALOG_FRAGMENT");

        // Asynchronous; its callbacks dismiss the dialog above and may check the three topic
        // switches later.
        loadFirebaseInstallationInfo();

        // Check devotional reminder setting
        mDevotionalUpdatesSwitch.setChecked(! TextUtils.isEmpty(SettingsHelper.getString(
                "SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null)));
        // A non-empty stored time string is the only sign that the reminder is on. The switch is
        // checked here before its listener is attached below, so doing so neither opens the picker
        // nor disables the reminder.
        mDevotionalUpdatesClockImageButton.setEnabled(mDevotionalUpdatesSwitch.isChecked());
        if (mDevotionalUpdatesSwitch.isChecked()) {
            Calendar reminderTime = Calendar.getInstance();
            // The stored value is read as a 24-hour "HH:mm" string, e.g. "07:30" parses to hour 7,
            // minute 30 on the epoch date; only the hour and minute are used.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            try {
                reminderTime.setTime(sdf.parse(SettingsHelper.getString(
                        "SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null)));
                // Re-enables the reminder with the stored time each time the view is built, and
                // fills in the description.
                setDevotionalReminderTime(reminderTime.get(Calendar.HOUR_OF_DAY), reminderTime
                        .get(Calendar.MINUTE));
            }
            catch (ParseException e) {
                e.printStackTrace();
                // An unparseable value is treated as no reminder: the switch goes off and the key
                // is cleared, so the next load takes the disabled branch.
                mDevotionalUpdatesSwitch.setChecked(false);
                SettingsHelper.setString("SETTINGS_DEVOTIONAL_REMINDER_TIME_KEY", null);
                mDevotionalUpdatesDescriptionTextView.setText(R.string
                        .notification_settings_devotional_updates_sub_title_disabled_label);
            }
        }
        else {
            mDevotionalUpdatesDescriptionTextView.setText(R.string
                    .notification_settings_devotional_updates_sub_title_disabled_label);
        }

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("Notification Settings Screen", "Touch",
                        "Save Button", 1L);
            }
        });

        // Each topic switch subscribes or unsubscribes as soon as it changes, independent of the
        // save button.
        mBibleUpdatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Notification Settings Screen", "Touch",
                        "Bible Updates Switch", 1L);
                FirebaseMessaging instance = FirebaseMessaging.getInstance();
                if (isChecked) {
                    instance.subscribeToTopic("bible_updates");
                } else {
                    instance.unsubscribeFromTopic("bible_updates");
                }
            }
        });

        // Returning true consumes the long press, so the switch does not also toggle when it is
        // released.
        mBibleUpdatesSwitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Copy Firebase Token to Clipboard if requested
                copyFirebaseTokenToClipboard();
                return true;
            }
        });

        mAppUpdatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Notification Settings Screen", "Touch",
                        "App Updates Switch", 1L);
                FirebaseMessaging instance = FirebaseMessaging.getInstance();
                if (isChecked) {
                    instance.subscribeToTopic("app_updates");
                } else {
                    instance.unsubscribeFromTopic("app_updates");
                }
            }
        });

        mFreeOffersSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Notification Settings Screen", "Touch",
                        "Free Offers Switch", 1L);
                FirebaseMessaging instance = FirebaseMessaging.getInstance();
                if (isChecked) {
                    instance.subscribeToTopic("free_offers");
                } else {
                    instance.unsubscribeFromTopic("free_offers");
                }
            }
        });

        // Turning the switch on sets the reminder to the current time before the picker opens, so
        // if the picker is dismissed without a choice the reminder stays at that time. Turning it
        // off clears the reminder through DevotionalHelper.
        mDevotionalUpdatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Notification Settings Screen",
                        "Touch", "Devotional Updates Switch", 1L);

                if (isChecked) {
                    Calendar d = Calendar.getInstance();
                    setDevotionalReminderTime(d.get(Calendar.HOUR_OF_DAY), d.get(Calendar.MINUTE));
                    showTimePickerDialog();
                }
                else {
                    mDevotionalUpdatesDescriptionTextView.setText(R.string
                            .notification_settings_devotional_updates_sub_title_disabled_label);
                    DevotionalHelper.disableReminder(getActivity());
                }
                // The clock button follows the switch, so a time can only be picked while the
                // reminder is on.
                mDevotionalUpdatesClockImageButton.setEnabled(isChecked);
            }
        });

        mDevotionalUpdatesClockImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("Notification Settings Screen", "Touch",
                        "Devotional Updates Time Button", 1L);
                showTimePickerDialog();
            }
        });

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // mCallback is null only if onAttach has not run. These calls hide the main menu, verse
        // detail, footers and sub-toolbar, show a back button and set the wood background.
        if (mCallback != null) {
            mCallback.setTitle(R.string.toolbar_title_notification_settings);
            mCallback.setToolbarMenu(View.GONE);
            mCallback.setToolbarVerseDetail(View.GONE);
            mCallback.setToolbarBack(View.VISIBLE, -1);
            mCallback.setBackground(Enums.MainActivityBackgroundType.WOOD);
            mCallback.setFooterMasterVisibility(View.GONE);
            mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);
            mCallback.setSubToolbarVisibility(View.GONE);
            mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Rethrown with a message naming the activity, so a host without ToolbarListener fails
            // at attach time.
            mCallback = (ToolbarListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }
    }

    /**
     * Popping inclusively by name removes the progress dialog's transaction and anything added
     * after it. Any exception from the pop is only logged.
     */
    private void dismissLoadingDialog() {
        try {
            getFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager
                    .POP_BACK_STACK_INCLUSIVE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a token fetch, then a web request for that token's installation record; the dialog is
     * dismissed on every completion path, whether or not the request succeeds.
     */
    private void loadFirebaseInstallationInfo() {
        FirebaseTokenHelper.fetchToken(new FirebaseTokenHelper.TokenListener() {
            @Override
            public void onTokenReceived(final String aToken) {
                WebServiceAPI.getFirebaseInstallationInfo(aToken, "YOUR_FIREBASE_API_KEY", new RESTRequester
                        .RESTRequestCompletionListener() {
                    @Override
                    public void onRequestCompleted(RESTResult aResult, @Nullable Bundle aExtras) {
                        dismissLoadingDialog();
                        // A failed request leaves all three switches as they are.
                        if (aResult.isSuccessful()) {
                            Gson gson = new Gson();
                            FirebaseInstallation firebaseInstallation = gson.fromJson(aResult
                                    .getSuccessData().getResponseData(), FirebaseInstallation.class);
                            // Any level of the parsed object may be absent; if one is null, no
                            // switch is touched.
                            if (null != firebaseInstallation && null != firebaseInstallation.getFirebaseRel() &&
                                    null != firebaseInstallation.getFirebaseRel().getFirebaseTopics()) {
                                FirebaseTopics firebaseTopics = firebaseInstallation.getFirebaseRel()
                                        .getFirebaseTopics();
                                // A topic counts as subscribed when its entry is present at all;
                                // e.g. a response holding only the app updates entry checks that
                                // switch and unchecks the other two.
                                mBibleUpdatesSwitch.setChecked(null != firebaseTopics.getBibleUpdatesTopic());
                                mAppUpdatesSwitch.setChecked(null != firebaseTopics.getAppUpdatesTopic());
                                mFreeOffersSwitch.setChecked(null != firebaseTopics.getFreeOffersTopic());
                            }
                        }
                    }
                }, null);
            }

            @Override
            public void onTokenUnavailable() {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Fetches the token again rather than keeping it. On success it puts the token on the
     * clipboard labelled "Device ID" and confirms with a toast; otherwise a toast reports that it
     * is unavailable.
     */
    private void copyFirebaseTokenToClipboard() {
        FirebaseTokenHelper.fetchToken(new FirebaseTokenHelper.TokenListener() {
            @Override
            public void onTokenReceived(final String aToken) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context
                        .CLIPBOARD_SERVICE);
                // getSystemService can return null; then nothing is copied and no toast is shown.
                if (clipboard == null) return;
                ClipData clip = ClipData.newPlainText("Device ID", aToken);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getActivity(), "Copied Device Notification ID", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTokenUnavailable() {
                Toast.makeText(getActivity(), "Device Notification ID unavailable", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showErrorMessage() {
        MessageHelper.showNeutralMessage(getActivity(), R.string
                        .alert_error_saving_push_notification_settings_title, R.string
                        .alert_error_saving_push_notification_settings_description, android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void showSuccessMessage() {
        Toast.makeText(getActivity(), R.string.notification_settings_toast_successfully_saved_settings, Toast
                .LENGTH_LONG).show();
    }

    /**
     * The picker always opens at the current time, not at the saved reminder time, and follows the
     * device's 12- or 24-hour setting. The chosen time reaches onTimeSet because this fragment is
     * passed as the listener.
     */
    private void showTimePickerDialog() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), this, hour, minute, DateFormat
                .is24HourFormat(getActivity()));
        mTimePicker.show();
    }

    /**
     * Shared by the load, switch-on and picker paths: it enables the reminder, then builds a
     * Calendar for today with the given hour and minute only to format them. For hour 14, minute 5
     * the label gets "2:05 PM", or "14:05" when the device uses 24-hour time.
     */
    private void setDevotionalReminderTime(int hour, int minute) {
        // Enable Reminder
        DevotionalHelper.enableReminder(getActivity(), hour, minute);

        Calendar d = Calendar.getInstance();
        d.set(Calendar.HOUR_OF_DAY, hour);
        d.set(Calendar.MINUTE, minute);

        CharSequence formattedTime = DateFormat.format("h:mm a", d.getTime());
        if (DateFormat.is24HourFormat(getActivity())) {
            formattedTime = DateFormat.format("H:mm", d.getTime());
        }
        mDevotionalUpdatesDescriptionTextView.setText(getString(R.string
                .notification_settings_devotional_updates_sub_title_enabled_label, formattedTime));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Called by the TimePickerDialog when the user confirms a time.
        setDevotionalReminderTime(hourOfDay, minute);
    }
}
