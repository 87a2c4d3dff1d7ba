/*
 * Runs the login screen: it checks the email and password fields, shows a progress dialog, posts
 * the credentials through WebServiceAPI and handles the reply in mLoginCompletionListener. On
 * success the reply becomes a User, which is filled with saved name fallbacks and stored through
 * AppState. completeLogin then starts a background ESVDatabase.AsyncAllGTY sync and tells the host
 * activity through OnFragmentInteractionListener. mListener is valid only between onAttach and
 * onDetach, so every call to it is null-checked. The skip button, the back button and each new
 * login all cancel the sync task held in mAsyncAllGTYTask before anything else replaces it.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.messaging.FirebaseMessaging;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.FontHelper;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.GsonHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.listeners.SyncCompleteListener;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.LoginResult;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

public class LoginFragment extends BaseFragment
{
    /**
     * Builds the fragment with an empty arguments Bundle, because it takes no parameters.
     */
    public static LoginFragment newInstance()
    {
        LoginFragment loginFragment = new LoginFragment();

        Bundle args = new Bundle();
        loginFragment.setArguments(args);
        return loginFragment;
    }

    /**
     * Host activity, set in onAttach and cleared in onDetach; every callback checks it for null
     * because network replies can arrive after detach.
     */
    private OnFragmentInteractionListener mListener;

    private EditText mEmailAddressEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private Button mRegisterButton;
    private TextView mForgotPasswordTextView;
    private TextView mSkipForNowTextView;

    /**
     * Most recent sync task started by completeLogin, kept so skip, back and a later login can
     * cancel it; null until the first successful login.
     */
    ESVDatabase.AsyncAllGTY mAsyncAllGTYTask;

    //region Base Class Overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getArguments();

        AnalyticsHelper.sendScreenView("Login Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        // bindLayout must run before applyFonts and the listener setup below, since both read the
        // fields it fills.
        bindLayout(view);
        applyFonts(view);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AnalyticsHelper.sendEvent("Login Screen","Touch","Login Button",1L);
                GeneralHelper.closeKeyboard(view);
                // Both values are trimmed, so whitespace-only input counts as empty: "   " becomes
                // "" and fails the check below.
                String username = mEmailAddressEditText.getText().toString().trim();
                String password = mPasswordEditText.getText().toString().trim();
                if (username.equalsIgnoreCase(""))
                {
                    AnalyticsHelper.sendEvent("Login Screen","Error","Invalid Username",1L);
                    MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_login_invalid_username);
                    return;
                }
                if (password.equalsIgnoreCase(""))
                {
                    AnalyticsHelper.sendEvent("Login Screen","Error","Invalid Password",1L);
                    MessageHelper.showNeutralMessage(getActivity(), R.string.alert_error_login_invalid_password);
                    return;
                }

                // The extras go out with the request and come back to mLoginCompletionListener,
                // which reads the password from them because it only receives the parsed server
                // reply.
                Bundle extras = new Bundle();
                extras.putString("com.garsabex.macarthurstudybible.USERNAME_EXTRA", username);
                extras.putString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA", password);
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null, R.string.progress_alert_login_processing);
                // The dialog is shown in a child transaction pushed under
                // "PROGRESS_DIALOG_FRAGMENT", so dismissProgressDialog can remove it by popping
                // that back stack name.
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                transaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
                progressDialogFragment.show(transaction, "PROGRESS_DIALOG_FRAGMENT");
                // Asynchronous call; the dialog stays up until mLoginCompletionListener or
                // completeLogin dismisses it.
                WebServiceAPI.postLogin(username, password, mLoginCompletionListener, extras);
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AnalyticsHelper.sendEvent("Login Screen","Touch","Create Account Button",1L);
                if (mListener != null)
                    mListener.onCreateAccountClicked();
            }
        });

        mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AnalyticsHelper.sendEvent("Login Screen","Touch","Forgot Password Button",1L);
                if (mListener != null)
                    mListener.onForgotPasswordClicked();
            }
        });

        mSkipForNowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AnalyticsHelper.sendEvent("Login Screen","Touch","Skip Button",1L);
                // Skipping still applies the topic subscriptions and saves a blank User as the
                // current user before the host is told.
                configureFirebaseTopics();
                AppState.getInstance(getActivity()).saveCurrentUserSettings(new User());

                // The sync task is cancelled only when a listener is attached; with no host,
                // nothing is cancelled.
                if (mListener != null) {
                    // Cancel data download task
                    cancelAsyncAllGTYTask();
                    // Fire event to activity
                    mListener.onSkipForNowClicked();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host that does not implement the interface fails at attach time with a message naming
        // the activity, rather than later at the first callback.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    //endregion

    //region GTY Methods

    private void configureFirebaseTopics() {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // Each topic is subscribed when its setting is true or has never been set, since the
        // default is true; a false setting never unsubscribes, so an earlier subscription stays in
        // place.
        if (SettingsHelper.getBoolean("SUBSCRIPTION_BIBLE_UPDATES", true))
            firebaseMessaging.subscribeToTopic("bible_updates");

        if (SettingsHelper.getBoolean("SUBSCRIPTION_APP_UPDATES", true))
            firebaseMessaging.subscribeToTopic("app_updates");

        if (SettingsHelper.getBoolean("SUBSCRIPTION_FREE_OFFERS", true))
            firebaseMessaging.subscribeToTopic("free_offers");
    }

    /**
     * Handles the login reply on both paths: success builds and saves the user, failure dismisses
     * the dialog and shows the server's message.
     */
    private RESTRequester.RESTRequestCompletionListener mLoginCompletionListener = new RESTRequester.RESTRequestCompletionListener() {
        @Override
        public void onRequestCompleted(RESTResult result, Bundle extras)
        {
            // If the fragment is no longer added, the reply is dropped entirely, including
            // dismissing the dialog, since getActivity and getString need an attached fragment.
            if (!isAdded())
                return;

            if (result.isSuccessful())
            {
                configureFirebaseTopics();

                // The success body is parsed into a LoginResult through GsonHelper, and the User
                // is built from it.
                LoginResult loginResult = GsonHelper.getObject(LoginResult.class, result.getSuccessData().getResponseData());

                User user = new User(loginResult);
                // The password comes only from the request extras; with null extras the User keeps
                // whatever the LoginResult gave it.
                if (extras != null) {
                    user.setPassword(extras.getString("com.garsabex.macarthurstudybible.PASSWORD_EXTRA"));
                }
                // This must run before the save below, because it reads the currently saved user
                // to fill the blanks.
                hydrateSavedNameFallbacks(user);
                AppState.getInstance(getActivity()).saveCurrentUserSettings(user);

                completeLogin(user);
            }
            else
            {
                dismissProgressDialog();

                // When the error body cannot be mapped to a WebServiceError, the generic error
                // string is shown instead.
                WebServiceError webServiceError = WebServiceError.getError(result.getErrorData().getMessage());

                String errorMessage;
                if (webServiceError != null) {
                    errorMessage = webServiceError.getError();
                } else {
                    errorMessage = getString(R.string.alert_general_error_message);
                }

                // The request URL stored under "EXTRA_URL_STRING" becomes the analytics action, or
                // "" when it is absent.
                String resultAddress = extras != null ? extras
                        .getString("EXTRA_URL_STRING", "") : "";
                AnalyticsHelper.sendEvent("Login Screen", resultAddress, errorMessage, 1L);
                MessageHelper.showNeutralMessage(getActivity(), errorMessage);
            }
        }
    };

    /**
     * Copies the first and last name from the saved user, but only into fields that are empty, and
     * only when the login user's username is empty or equal to the saved one. Example: the saved
     * user has the same username and first name "Ann", and the login returns no first name, so it
     * becomes "Ann"; a different username copies nothing.
     */
    private void hydrateSavedNameFallbacks(User loginUser) {
        if (loginUser == null || getActivity() == null) {
            return;
        }

        User existingUser = AppState.getInstance(getActivity()).getCurrentUser();
        if (existingUser == null) {
            return;
        }

        if (TextUtils.isEmpty(loginUser.getUsername())
                || TextUtils.equals(loginUser.getUsername(), existingUser.getUsername())) {
            if (TextUtils.isEmpty(loginUser.getFirstName())
                    && !TextUtils.isEmpty(existingUser.getFirstName())) {
                loginUser.setFirstName(existingUser.getFirstName());
            }
            if (TextUtils.isEmpty(loginUser.getLastName())
                    && !TextUtils.isEmpty(existingUser.getLastName())) {
                loginUser.setLastName(existingUser.getLastName());
            }
        }
    }

    private void completeLogin(User user)
    {
        // If the fragment is detached, the dialog is still dismissed, but nothing is saved and no
        // sync starts.
        if (!isAdded())
        {
            dismissProgressDialog();
            return;
        }

        // Save user information on device
        AppState.getInstance(getActivity()).saveCurrentUserSettings(user);

        // Cancel data download task
        cancelAsyncAllGTYTask();

        // Start syncing all GTY data
        mAsyncAllGTYTask = new ESVDatabase.AsyncAllGTY(getActivity(), new SyncCompleteListener() {
            @Override
            public void onSyncComplete() {
                if (!isAdded())
                    return;

                // Notify that user passages should be refreshed
                Intent intent = new Intent();
                intent.setAction("com.garsabex.macarthurstudybible.REFRESH_USER_PASSAGES_NOTIFICATION_KEY");
                getActivity().sendBroadcast(intent);
            }
        });
        // The sync runs in the background; the dialog is dismissed and onLoginSuccessful fires
        // without waiting for it.
        mAsyncAllGTYTask.executeTask();

        dismissProgressDialog();
        if (mListener != null)
            mListener.onLoginSuccessful();
    }

    /**
     * POP_BACK_STACK_INCLUSIVE pops the named entry itself along with anything above it. Any
     * exception is printed and ignored, so a failed dismissal never stops the login or error flow.
     */
    private void dismissProgressDialog()
    {
        try
        {
            // Inclusive flag must be set in order to properly remove progress dialog
            getChildFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void cancelAsyncAllGTYTask() {
        // Safe to call before any login; purgeCancelledTasks still runs when no task exists.
        if (mAsyncAllGTYTask != null)
            mAsyncAllGTYTask.cancelTask();
        GTYAsyncTask.purgeCancelledTasks();
    }

    /**
     * Back only cancels the sync; navigation itself is left to the caller.
     */
    @Override
    public void onBackPressed() {
        // Cancel data download task
        cancelAsyncAllGTYTask();
    }

    //endregion

    //region UI-Related Methods

    private void bindLayout(View view)
    {
        // With a null view the fields stay null, and applyFonts and the listener setup would then
        // fail on them.
        if(view == null)
            return;

        mEmailAddressEditText = (EditText)view.findViewById(R.id.login_email_edit_text);
        mPasswordEditText = (EditText)view.findViewById(R.id.login_password_edit_text);
        mLoginButton = (Button)view.findViewById(R.id.login_button);
        mRegisterButton = (Button)view.findViewById(R.id.login_create_account_button);
        mForgotPasswordTextView = (TextView)view.findViewById(R.id.login_forgot_password);
        mSkipForNowTextView = (TextView)view.findViewById(R.id.login_skip_for_now);
    }

    private void applyFonts(View view)
    {
        if(view == null)
            return;

        FontHelper.getInstance().setFont(getActivity(), mEmailAddressEditText, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mPasswordEditText, FontHelper.FONT_TYPE.AVENIR_ROMAN);

        FontHelper.getInstance().setFont(getActivity(), mLoginButton, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mRegisterButton, FontHelper.FONT_TYPE.AVENIR_ROMAN);

        FontHelper.getInstance().setFont(getActivity(), mForgotPasswordTextView, FontHelper.FONT_TYPE.AVENIR_ROMAN);
        FontHelper.getInstance().setFont(getActivity(), mSkipForNowTextView, FontHelper.FONT_TYPE.AVENIR_ROMAN);

        // These labels are looked up here by id only to set fonts; they are not kept as fields.
        TextView introTextView = (TextView)view.findViewById(R.id.login_intro_text_view);
        FontHelper.getInstance().setFont(getActivity(), introTextView, FontHelper.FONT_TYPE.AVENIR_HEAVY);

        TextView emailTextView = (TextView)view.findViewById(R.id.login_email_edit_text);
        FontHelper.getInstance().setFont(getActivity(), emailTextView, FontHelper.FONT_TYPE.AVENIR_ROMAN);

        TextView passwordTextView = (TextView)view.findViewById(R.id.login_password_edit_text);
        FontHelper.getInstance().setFont(getActivity(), passwordTextView, FontHelper.FONT_TYPE.AVENIR_ROMAN);

        TextView createIntroTextView = (TextView)view.findViewById(R.id.login_create_account_intro_text_view);
        FontHelper.getInstance().setFont(getActivity(), createIntroTextView, FontHelper.FONT_TYPE.AVENIR_HEAVY);
    }

    //endregion

    public interface OnFragmentInteractionListener
    {
        /**
         * Called once the user is saved and the sync is started; onSkipForNowClicked follows
         * saving a blank User.
         */
        void onLoginSuccessful();
        void onSkipForNowClicked();
        void onForgotPasswordClicked();
        void onCreateAccountClicked();
    }
}
