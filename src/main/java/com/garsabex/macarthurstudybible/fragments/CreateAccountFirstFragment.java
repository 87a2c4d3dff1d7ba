/*
 * A sign-up screen that checks the typed details and then either hands the filled form to the host
 * activity or registers the account itself. When a stored purchase receipt exists, the receipt is
 * archived first, and registration is posted from that request's callback, with the form carried
 * in a Bundle. After a successful registration the user is logged in with the typed email and
 * password. The login result is then saved as the current user and reported to the activity. While
 * requests run, a progress dialog sits on the child back stack under "PROGRESS_DIALOG_FRAGMENT",
 * and the callbacks pop it.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.FontHelper;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.GsonHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.LoginResult;
import com.garsabex.macarthurstudybible.models.RegisterRequest;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

public class CreateAccountFirstFragment extends BaseFragment {
    //-----CONSTANTS------//
    //region Private Constants
    private static final String EXTRA_REGISTRATION_REQUEST = "EXTRA_REGISTRATION_REQUEST";
    //endregion


    //-----INTERFACES------//
    //region Interfaces
    public interface OnFragmentInteractionListener {
        /**
         * Called only when the physical mailing opt-in box is checked. The validated form, with
         * any receipt attached, goes to the activity and this fragment sends no network request.
         */
        void onNextClicked(RegisterRequest requestForm);
        /**
         * Called after a successful automatic login, once the user has been saved through
         * AppState.
         */
        void onLoginSuccessful();
    }
    //endregion


    //-----MEMBER VARIABLES------//
    //region Private Member Variables
    private OnFragmentInteractionListener mListener;

    /**
     * View references are assigned in bindLayout and read by validation, the click handler and the
     * register callback, so they must be bound before any of these run.
     */
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mEmailAddressEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private CheckBox mEmailOptInCheckBox;
    private CheckBox mMailingOptInCheckBox;
    private Button mNextButton;
    //endregion


    //-----REQUEST CALLBACKS------//
    //region Request Callbacks
    private RESTRequester.RESTRequestCompletionListener mPostReceiptCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle userData) {
            // userData is the extras Bundle built in the click handler, which holds the serialized
            // RegisterRequest. The archive result itself is not read, and registration is posted
            // either way.
            RegisterRequest form = (RegisterRequest) userData.getSerializable(EXTRA_REGISTRATION_REQUEST);

            WebServiceAPI.postRegister(form,
                    mRegisterCompletionListener,
                    null);
        }
    };

    /**
     * Handles the register response. It removes the registration progress dialog and then, on
     * success, shows a login progress dialog and starts the automatic login.
     */
    private RESTRequester.RESTRequestCompletionListener mRegisterCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle userData) {
            // A response can arrive after the fragment is removed. Returning here avoids touching
            // the child fragment manager, views or resources of a detached fragment.
            if (!isAdded()) {
                return;
            }

            try {
                FragmentManager fm = getChildFragmentManager();
                // Pops the dialog pushed by the click handler, including its own entry. Failures
                // are only printed, so the result is still handled.
                fm.popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (result.isSuccessful()) {
                // Log the user in automatically
                String user = mEmailAddressEditText.getText().toString();
                String password = mPasswordEditText.getText().toString();

                Bundle extras = new Bundle();
                // These extras come back as userData in mLoginCompletionListener, where the
                // password is read back and stored on the User.
                extras.putString("com.garsabex.macarthurstudybible.USERNAME_EXTRA", user);
                extras.putString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA", password);

                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(null, R.string.progress_alert_login_processing);

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                ft.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                // Using the same back-stack name lets the login callback remove this dialog with
                // one inclusive pop.
                ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

                try {
                    progressDialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                WebServiceAPI.postLogin(user, password, mLoginCompletionListener, extras);
            }
            else {
                // The server error message is turned into a WebServiceError. If that yields null,
                // a generic localized message is shown instead.
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String errorMessage;
                if(error != null) {
                    errorMessage = error.getError();
                }
                else {
                    errorMessage = getString(R.string.alert_general_error_message);
                }

                String sectionName = "";
                // Both postRegister calls in this fragment pass null user data, so the null guard
                // keeps sectionName empty in that case.
                if(userData != null) {
                    sectionName = userData.getString("EXTRA_URL_STRING", "");
                }
                AnalyticsHelper.sendEvent("Create Account Screen", sectionName, errorMessage, 1);
                MessageHelper.showNeutralMessage(getActivity(), errorMessage);
            }
        }
    };

    /**
     * Handles the login response. On success it builds and saves the User and notifies the
     * activity. On failure it reports and shows the error.
     */
    private RESTRequester.RESTRequestCompletionListener mLoginCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle userData) {
            try {
                FragmentManager fm = getChildFragmentManager();
                // Here the dialog is popped before the isAdded check. The try/catch only prints
                // any exception thrown while doing so.
                fm.popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (!isAdded()) {
                return;
            }

            if (result.isSuccessful()) {
                // The success body is parsed into LoginResult, which seeds the new User.
                LoginResult loginResult = GsonHelper.getObject(LoginResult.class, result.getSuccessData().getResponseData());
                User user = new User(loginResult);

                if (userData != null) {
                    // The password is taken from the extras passed to postLogin, not from the
                    // login response.
                    user.setPassword(userData.getString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA"));
                }

                AppState.getInstance(getActivity()).saveCurrentUserSettings(user);

                // Send the success message back to our parent activity
                if (mListener != null) {
                    mListener.onLoginSuccessful();
                }
            } else {
                WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
                String errorMessage;
                if(error != null) {
                    errorMessage = error.getError();
                }
                else {
                    errorMessage = getString(R.string.alert_general_error_message);
                }

                String sectionName = "";
                if(userData != null) {
                    sectionName = userData.getString("EXTRA_URL_STRING", "");
                }
                AnalyticsHelper.sendEvent("Create Account Screen", sectionName, errorMessage, 1);
                MessageHelper.showNeutralMessage(getActivity(), errorMessage);
            }
        }
    };
    //endregion


    //-----LIFECYCLE------//
    //region Lifecycle Methods
    public static CreateAccountFirstFragment newInstance() {
        // The arguments Bundle is empty; the fragment takes no parameters.
        CreateAccountFirstFragment fragment = new CreateAccountFirstFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        AnalyticsHelper.sendScreenView("Create Account Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view must be inflated and bound before the listeners and label code below, since
        // they use the bound fields.
        View rootView = inflater.inflate(R.layout.fragment_create_account_first, container, false);

        bindLayout(rootView);

        applyFonts(rootView);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.sendEvent("Create Account Screen", "Touch", "Next Button", 1);

                // Nothing is built or sent unless every field check passes. A failing check has
                // already shown its own message.
                if (validateAllFields()) {
                    RegisterRequest requestForm = new RegisterRequest();
                    requestForm.setFirstName(mFirstNameEditText.getText().toString());
                    requestForm.setLastName(mLastNameEditText.getText().toString());
                    requestForm.setEmailAddress(mEmailAddressEditText.getText().toString());
                    requestForm.setPassword(mPasswordEditText.getText().toString());
                    requestForm.setConfirmPassword(mConfirmPasswordEditText.getText().toString());
                    requestForm.setEmailOptIn(mEmailOptInCheckBox.isChecked());
                    requestForm.setMailingOptIn(mMailingOptInCheckBox.isChecked());

                    // A stored purchase receipt, if any, is parsed as JSON and nested under
                    // "receipt_data", then tagged with type "google" on the form.
                    String receiptString = SettingsHelper.getString("SETTINGS_IAP_RECEIPT_KEY", null);

                    if (receiptString != null) {
                        JsonObject receiptObject = new JsonObject();
                        receiptObject.add("receipt_data", new JsonParser().parse(receiptString));

                        requestForm.setIapPurchaseReceipt(receiptObject);
                        requestForm.setIapPurchaseReceiptType("google");
                    }

                    // The checkbox decides the path: checked hands the form to the activity,
                    // unchecked registers here behind a progress dialog.
                    if (mMailingOptInCheckBox.isChecked()) {
                        if (mListener != null) {
                            mListener.onNextClicked(requestForm);
                        }
                    } else {
                        ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(null, R.string.progress_alert_register_processing);

                        FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        ft.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                        // Registered under the name that both callbacks pop inclusively.
                        ft.addToBackStack("PROGRESS_DIALOG_FRAGMENT");

                        progressDialog.show(ft, "PROGRESS_DIALOG_FRAGMENT");

                        // With a receipt, the archive request goes first and its callback posts
                        // the registration. Without one, registration is posted directly.
                        String receiptData = SettingsHelper.getString("SETTINGS_IAP_RECEIPT_KEY", null);
                        if (receiptData != null) {
                            Bundle extras = new Bundle();
                            // The form is serialized into the extras so
                            // mPostReceiptCompletionListener can recover it when the archive
                            // request finishes.
                            extras.putSerializable(EXTRA_REGISTRATION_REQUEST, requestForm);

                            WebServiceAPI.postArchiveInAppPurchase(receiptData,
                                    mPostReceiptCompletionListener,
                                    extras);
                        } else {
                            WebServiceAPI.postRegister(requestForm,
                                    mRegisterCompletionListener,
                                    null);
                        }
                    }
                }
            }
        });

        // Sets the starting label from the checkbox's current state. The listener below keeps it
        // in step, so the label shows which path a click will take.
        if (mMailingOptInCheckBox.isChecked()) {
            mNextButton.setText(getResources().getString(R.string.create_account_next_button));
        } else {
            mNextButton.setText(getResources().getString(R.string.create_account_submit_button));
        }

        mMailingOptInCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the label and an analytics event change here; the checkbox itself is read
                // again when Next is clicked.
                AnalyticsHelper.sendEvent("Create Account Screen", "Touch", "Physical Mailing List Switch", 1);

                if (isChecked) {
                    mNextButton.setText(getResources().getString(R.string.create_account_next_button));
                } else {
                    mNextButton.setText(getResources().getString(R.string.create_account_submit_button));
                }
            }
        });

        mEmailOptInCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsHelper.sendEvent("Create Account Screen", "Touch", "Email Mailing List Switch", 1);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener interface. Otherwise a
            // ClassCastException naming the activity is thrown during attach.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so late callbacks skip onNextClicked and onLoginSuccessful through
        // their null checks.
        mListener = null;
    }
    //endregion


    //-----PRIVATE HELPERS------//
    //region Private Helper Methods
    private boolean validateAllFields() {
        boolean isSuccessful = false;

        String firstNameString = mFirstNameEditText.getText().toString();
        String lastNameString = mLastNameEditText.getText().toString();
        String emailString = mEmailAddressEditText.getText().toString();
        String passwordString = mPasswordEditText.getText().toString();
        String confirmPasswordString = mConfirmPasswordEditText.getText().toString();

        if ( (firstNameString.equalsIgnoreCase("")) || (firstNameString.length() == 0) ) {
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid First Name", 1);
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_create_account_invalid_first_name_title, R.string.alert_error_create_account_empty_first_name);
        }
        else if ( (lastNameString.equalsIgnoreCase("")) || (lastNameString.length() == 0) ) {
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Last Name", 1);
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_create_account_invalid_last_name_title, R.string.alert_error_create_account_empty_last_name);
        }
        else if ( (emailString.equalsIgnoreCase("")) || (emailString.length() == 0) ) {
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Email Address", 1);
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_create_account_invalid_email_address_title, R.string.alert_error_create_account_empty_email_address);
        }
        else if (!GeneralHelper.isEmailAddressFormatValid(emailString)) {
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Email Address", 1);
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_create_account_invalid_email_address_title, R.string.alert_error_create_account_invalid_email_address);
        }
        else if ( (passwordString.equalsIgnoreCase("")) || (passwordString.length() == 0) ) {
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Password", 1);
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_create_account_invalid_password_title, R.string.alert_error_create_account_empty_password);
        }
        else if (passwordString.length() < 6) {
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Password Strength", 1);
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_create_account_invalid_password_title, R.string.alert_error_create_account_invalid_password_strength);
        }
        else if (!TextUtils.equals(passwordString, confirmPasswordString)) {
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Matching Passwords", 1);
            MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_create_account_invalid_password_title, R.string.alert_error_create_account_invalid_matching_passwords);
        }
        else {
            isSuccessful = true;
        }

        return isSuccessful;
    }

    private void bindLayout(View rootView) {
        // With a null root view, no fields are assigned.
        if (rootView == null) {
            return;
        }

        // The casts depend on the layout giving these ids the matching widget types, otherwise a
        // ClassCastException is thrown here.
        mFirstNameEditText = (EditText) rootView.findViewById(R.id.create_account_first_name_edit_text);
        mLastNameEditText = (EditText) rootView.findViewById(R.id.create_account_last_name_edit_text);
        mEmailAddressEditText = (EditText) rootView.findViewById(R.id.create_account_email_edit_text);
        mPasswordEditText = (EditText) rootView.findViewById(R.id.create_account_password_edit_text);
        mConfirmPasswordEditText = (EditText) rootView.findViewById(R.id.create_account_confirm_password_edit_text);
        mEmailOptInCheckBox = (CheckBox) rootView.findViewById(R.id.create_account_email_check_box);
        mMailingOptInCheckBox = (CheckBox) rootView.findViewById(R.id.create_account_mail_list_check_box);
        mNextButton = (Button) rootView.findViewById(R.id.create_account_next_button);
    }

    private void applyFonts(View rootView) {
        // The root view is not used beyond this guard; the fonts go on the fields already set by
        // bindLayout.
        if (rootView == null) {
            return;
        }

        // Fonts
        FontHelper.getInstance().setFont(getActivity(), mFirstNameEditText, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mLastNameEditText, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mEmailAddressEditText, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mPasswordEditText, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mConfirmPasswordEditText, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mEmailOptInCheckBox, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mMailingOptInCheckBox, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mNextButton, FontHelper.FONT_TYPE.AVENIR_ROMAN);
    }
    //endregion
}
