/*
 * Collects the mailing address for the second step of account creation and drives sign-up through
 * to automatic login. The submit handler checks the required fields, combines the first-step
 * RegisterRequest with the address, and shows a progress dialog. If a purchase receipt is stored,
 * it archives the receipt first and registers afterwards; otherwise it registers at once. The
 * register and login callbacks then run in sequence, each popping the named progress dialog. A
 * successful login saves the user and notifies the host activity through
 * OnFragmentInteractionListener.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.FontHelper;
import com.garsabex.macarthurstudybible.helpers.GsonHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.LoginResult;
import com.garsabex.macarthurstudybible.models.RegisterRequest;
import com.garsabex.macarthurstudybible.models.RegisterRequestWithAddress;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

/**
 * Second half of create account screen.
 * <p/>
 * Use the {@link CreateAccountSecondFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CreateAccountSecondFragment extends BaseFragment {

    //////////////
    // Fields
    //////////////
    private OnFragmentInteractionListener mListener;

    /**
     * The ARG key carries the first-step request in the fragment arguments. The EXTRA key carries
     * the built address request through the receipt-archive call's bundle to
     * mPostReceiptCompletionListener.
     */
    private static final String ARG_REGISTRATION_REQUEST = "ARG_REGISTRATION_REQUEST";
    private static final String EXTRA_REGISTRATION_REQUEST = "EXTRA_REGISTRATION_REQUEST";

    /**
     * Set only in onCreate. After sign-up the register callback reads its email address and
     * password to log in.
     */
    private RegisterRequest mRegisterRequest;
    /**
     * These widgets are bound in bindLayout during onCreateView. validateAllFields, applyFonts and
     * the submit handler therefore need the view to exist first.
     */
    private EditText mAddress1EditText;
    private EditText mAddress2EditText;
    private EditText mCityEditText;
    private EditText mStateEditText;
    private EditText mZipcodeEditText;
    private Button mSubmitButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param registerRequest The initial fields on the register request.
     * @return A new instance of fragment CreateAccountSecondFragment.
     */
    public static CreateAccountSecondFragment newInstance(RegisterRequest registerRequest) {
        // Keeping the request in the arguments Bundle lets the framework restore it when it
        // recreates the fragment through the empty constructor. putSerializable requires the
        // request to be Serializable.
        CreateAccountSecondFragment fragment = new CreateAccountSecondFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_REGISTRATION_REQUEST, registerRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CreateAccountSecondFragment() {
        // Required empty public constructor
    }

    ///////////////////////
    // Activity Callbacks
    ///////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mRegisterRequest stays null, and submit will not send anything.
            mRegisterRequest = (RegisterRequest) getArguments().getSerializable(ARG_REGISTRATION_REQUEST);
        }

        // Google Analytics
        AnalyticsHelper.sendScreenView("Physical Address Entry Screen");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_account_second, container, false);

        // Bind layout
        bindLayout(view);
        // applyFonts reads the fields that bindLayout just set, so these two calls must stay in
        // this order.
        applyFonts(view);

        // Submit button
        Button submitButton = (Button)view.findViewById(R.id.create_account_submit_button);
        // Each tap logs an analytics event and starts the chain: validate, build the request, show
        // the dialog, then archive and register, or register directly.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Google Analytics
                AnalyticsHelper.sendEvent("Physical Address Entry Screen", "Touch", "Submit Button", 1L);

                // Request validation
                if (!validateAllFields()) {
                    return;
                }

                // Build the sign up request with the address
                if (mRegisterRequest != null) {
                    // The address request starts from the first-step request and adds the five
                    // address fields. Street 2 is sent even when empty because it is never
                    // validated, and the country is always "US".
                    RegisterRequestWithAddress registerRequestWithAddress = new RegisterRequestWithAddress(mRegisterRequest);
                    registerRequestWithAddress.setStreet1(mAddress1EditText.getText().toString());
                    registerRequestWithAddress.setStreet2(mAddress2EditText.getText().toString());
                    registerRequestWithAddress.setCity(mCityEditText.getText().toString());
                    registerRequestWithAddress.setStateOrProvince(mStateEditText.getText().toString());
                    registerRequestWithAddress.setZipcode(mZipcodeEditText.getText().toString());
                    registerRequestWithAddress.setCountry("US");

                    // Show progress dialog
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null,
                            Integer.valueOf(R.string.progress_alert_register_processing));
                    // The dialog goes on the child back stack under "PROGRESS_DIALOG_FRAGMENT",
                    // the same name the callbacks pop inclusively to dismiss it. If the name is
                    // changed in only one place, the dialog stays on screen.
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
                            R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                    transaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
                    progressDialogFragment.show(transaction, "PROGRESS_DIALOG_FRAGMENT");

                    // Archive a stored purchase receipt first, then register
                    String receipt = SettingsHelper.getString("SETTINGS_IAP_RECEIPT_KEY", null);
                    // With a stored receipt, registration waits. The request rides in
                    // receiptBundle, and mPostReceiptCompletionListener sends it after the archive
                    // call. The return here prevents a second, direct registration. Without a
                    // receipt, registration is sent now with no extras.
                    if (receipt != null) {
                        Bundle receiptBundle = new Bundle();
                        receiptBundle.putSerializable(EXTRA_REGISTRATION_REQUEST, registerRequestWithAddress);
                        WebServiceAPI.postArchiveInAppPurchase(receipt, mPostReceiptCompletionListener, receiptBundle);
                        return;
                    }
                    WebServiceAPI.postRegisterWithAddress(registerRequestWithAddress, mRegisterCompletionListener, null);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnFragmentInteractionListener. Otherwise attaching
        // fails with a ClassCastException that names the activity.
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so a login result that arrives later skips the host notification.
        mListener = null;
    }

    //////////////////////////////////////////
    // Workflow Methods
    //////////////////////////////////////////
    private boolean validateAllFields() {
        // Grab fields
        String address1 = mAddress1EditText.getText().toString();
        // Address 2 is not read here, so it is optional. Address 1, city, state and zip are
        // required.
        String city     = mCityEditText.getText().toString();
        String state    = mStateEditText.getText().toString();
        String zipcode  = mZipcodeEditText.getText().toString();

        // Validate up to 1st empty field
        if (address1.equalsIgnoreCase("") || address1.length() == 0) {
            // Google Analytics
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Address", 1L);

            // Each failure logs an analytics event and shows an alert. The title names the field,
            // but all four checks share one description string.
            MessageHelper.showNeutralMessage(getActivity(),
                    R.string.alert_error_create_account_invalid_address_title,
                    R.string.alert_error_create_account_empty_address_description);
            return false;
        }
        // Checks stop at the first empty field. For example, with address1 "12 Main" and city "",
        // the city alert shows and false is returned without checking state or zip. A value of
        // only spaces has a length above zero and passes.
        if (city.equalsIgnoreCase("") || city.length() == 0) {
            // Google Analytics
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid City", 1L);

            MessageHelper.showNeutralMessage(getActivity(),
                    R.string.alert_error_create_account_invalid_city_title,
                    R.string.alert_error_create_account_empty_address_description);
            return false;
        }
        if (state.equalsIgnoreCase("") || state.length() == 0) {
            // Google Analytics
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid State", 1L);

            MessageHelper.showNeutralMessage(getActivity(),
                    R.string.alert_error_create_account_invalid_state_title,
                    R.string.alert_error_create_account_empty_address_description);
            return false;
        }
        if (zipcode.equalsIgnoreCase("") || zipcode.length() == 0) {
            // Google Analytics
            AnalyticsHelper.sendEvent("Create Account Screen", "Error", "Invalid Zip Code", 1L);

            MessageHelper.showNeutralMessage(getActivity(),
                    R.string.alert_error_create_account_invalid_zip_title,
                    R.string.alert_error_create_account_empty_address_description);
            return false;
        }

        // Reached only when all four required fields are non-empty. Content such as zip format is
        // not checked.
        return true;
    }

    private void bindLayout(View view) {
        // A null view returns early and leaves every widget field null.
        if (view == null) {
            return;
        }

        mAddress1EditText   = (EditText) view.findViewById(R.id.create_account_address1_edit_text);
        mAddress2EditText   = (EditText) view.findViewById(R.id.create_account_address2_edit_text);
        mCityEditText       = (EditText) view.findViewById(R.id.create_account_city_edit_text);
        mStateEditText      = (EditText) view.findViewById(R.id.create_account_state_edit_text);
        mZipcodeEditText    = (EditText) view.findViewById(R.id.create_account_zipcode_edit_text);
        // mSubmitButton is used only for its font. onCreateView looks up the same id again to
        // attach the click handler.
        mSubmitButton       = (Button)   view.findViewById(R.id.create_account_submit_button);
    }

    private void applyFonts(View view) {
        if (view == null) {
            return;
        }

        FontHelper.getInstance().setFont(getActivity(), mAddress1EditText,  FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mAddress2EditText,  FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mCityEditText,      FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mStateEditText,     FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mZipcodeEditText,   FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mSubmitButton,      FontHelper.FONT_TYPE.AVENIR_ROMAN);
    }

    //////////////////
    // Web Response
    //////////////////
    private RESTRequester.RESTRequestCompletionListener mLoginCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        // The final step of the chain, reached from postLogin in the register callback. It first
        // dismisses the login progress dialog; any exception from the pop is printed and ignored,
        // so the result is still handled.
        @Override
        public void onRequestCompleted(RESTResult result, Bundle extras) {
            try {
                getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Check for success
            if (result.isSuccessful()) {
                String responseData = result.getSuccessData().getResponseData();
                // On success the response body is parsed with Gson into a LoginResult, which
                // becomes the saved User.
                LoginResult loginResult = GsonHelper.getObject(LoginResult.class, responseData);

                // Save user
                User user = new User(loginResult);
                // The password does not come from the login response. It is read from the
                // PASSWORD_EXTRA key that mRegisterCompletionListener puts in the bundle it passes
                // to postLogin.
                if (extras != null) {
                    user.setPassword(extras.getString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA"));
                }
                AppState.getInstance(getActivity()).saveCurrentUserSettings(user);

                // Login successfully
                if (mListener != null) {
                    // Skipped if the fragment detached while the request was running.
                    mListener.onLoginSuccessfulWithMailingList();
                }
            }
            // Server error
            else {
                String errorMessage;
                // The alert shows the parsed WebServiceError message when the error data parses,
                // and the general error string otherwise.
                WebServiceError webServiceError = WebServiceError.getError(result.getErrorData().getMessage());
                if (webServiceError != null) {
                    errorMessage = webServiceError.getError();
                }
                else {
                    errorMessage = getString(R.string.alert_general_error_message);
                }

                // Google Analytics
                String url = "";
                if (extras != null) {
                    // The analytics action is the request URL from EXTRA_URL_STRING. It is empty
                    // when there are no extras or the key is absent.
                    url = extras.getString("EXTRA_URL_STRING", "");
                }
                AnalyticsHelper.sendEvent("Physical Address Entry Screen", url, errorMessage, 1L);

                try {
                    // Any exception while showing the alert, for example after the fragment is
                    // gone, is printed and swallowed.
                    MessageHelper.showNeutralMessage(getActivity(), errorMessage);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private RESTRequester.RESTRequestCompletionListener mRegisterCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        // Runs after postRegisterWithAddress, whether it was reached directly from submit or
        // through the receipt listener. On success it chains into login; on failure it reports the
        // error the same way as the login listener.
        @Override
        public void onRequestCompleted(RESTResult result, Bundle extras) {
            try {
                getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Check for success
            if (result.isSuccessful()) {
                // Request login and autologin
                final String emailAddress = mRegisterRequest.getEmailAddress();
                // Credentials come from the first-step request. They go to postLogin as arguments
                // and also in loginBundle, so the login callback can store the password.
                final String hashedPassword = mRegisterRequest.getPassword();
                Bundle loginBundle = new Bundle();
                loginBundle.putString("com.garsabex.macarthurstudybible.USERNAME_EXTRA", emailAddress);
                loginBundle.putString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA", hashedPassword);

                // Show progress dialog
                try {
                    // A new dialog replaces the one popped above, under the same name, so
                    // mLoginCompletionListener can pop it. Failures here are printed and login is
                    // still sent.
                    ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null,
                            Integer.valueOf(R.string.progress_alert_login_processing));
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink,
                            R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                    transaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
                    progressDialogFragment.show(transaction, "PROGRESS_DIALOG_FRAGMENT");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                WebServiceAPI.postLogin(emailAddress, hashedPassword, mLoginCompletionListener, loginBundle);
            }
            // Server error
            else {
                String errorMessage;
                // A failed registration never reaches login. The user stays on this screen with
                // the alert and can submit again.
                WebServiceError webServiceError = WebServiceError.getError(result.getErrorData().getMessage());
                if (webServiceError != null) {
                    errorMessage = webServiceError.getError();
                }
                else {
                    errorMessage = getString(R.string.alert_general_error_message);
                }

                // Google Analytics
                String url = "";
                if (extras != null) {
                    url = extras.getString("EXTRA_URL_STRING", "");
                }
                AnalyticsHelper.sendEvent("Physical Address Entry Screen", url, errorMessage, 1L);

                try {
                    MessageHelper.showNeutralMessage(getActivity(), errorMessage);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private RESTRequester.RESTRequestCompletionListener mPostReceiptCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        // This callback does not pop the progress dialog, so the dialog shown at submit stays up
        // until the register callback removes it. The archive result is not checked.
        @Override
        public void onRequestCompleted(RESTResult result, Bundle extras) {
            // Register user regardless of the receipt result
            RegisterRequestWithAddress registerRequestWithAddress = (RegisterRequestWithAddress)extras.getSerializable(EXTRA_REGISTRATION_REQUEST);
            WebServiceAPI.postRegisterWithAddress(registerRequestWithAddress, mRegisterCompletionListener, null);
        }
    };

    //////////////////
    // Classes
    //////////////////
    public interface OnFragmentInteractionListener {
        /**
         * Called only after registration and login both succeed and the user has been saved.
         */
        public void onLoginSuccessfulWithMailingList();
    }
}
