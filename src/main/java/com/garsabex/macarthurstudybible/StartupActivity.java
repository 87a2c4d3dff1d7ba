/*
 * Hosts the sign-in flow: one container swaps between get-started, login, account-creation and
 * thank-you screens as each screen's listener callback fires, and a reset-password dialog runs a
 * web request behind a progress dialog. onCreate picks the first screen from an optional intent
 * extra and defaults to the login screen. Each later step replaces the container's screen and
 * pushes a back-stack entry named after its tag, so Back returns to the previous step. Successful
 * login, skipping login and the thank-you button all start the main screen as a fresh task,
 * carrying over this activity's launch extras and data.
 */
package com.garsabex.macarthurstudybible;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsabex.macarthurstudybible.fragments.BaseFragment;
import com.garsabex.macarthurstudybible.fragments.CreateAccountFirstFragment;
import com.garsabex.macarthurstudybible.fragments.CreateAccountSecondFragment;
import com.garsabex.macarthurstudybible.fragments.GetStartedFragment;
import com.garsabex.macarthurstudybible.fragments.LoginFragment;
import com.garsabex.macarthurstudybible.fragments.ProgressDialogFragment;
import com.garsabex.macarthurstudybible.fragments.SettingsTextEntryDialogFragment;
import com.garsabex.macarthurstudybible.fragments.ThankYouFragment;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.RegisterRequest;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

public class StartupActivity extends BaseFragmentActivity implements GetStartedFragment.OnFragmentInteractionListener,
        LoginFragment.OnFragmentInteractionListener,
        CreateAccountFirstFragment.OnFragmentInteractionListener,
        CreateAccountSecondFragment.OnFragmentInteractionListener,
        ThankYouFragment.OnFragmentInteractionListener,
        SettingsTextEntryDialogFragment.SettingsTextEntryDialogListener {

    /**
     * Intent extra key holding the tag of the first screen; onCreate recognises only the
     * get-started, login and first account-creation tags.
     */
    public static final String EXTRA_DEFAULT_FRAGMENT_TAG = "EXTRA_DEFAULT_FRAGMENT_TAG";

    /**
     * Stays the login tag when the launch intent omits the extra.
     */
    private String mDefaultFragmentTag = "LOGIN_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        Bundle extras = getIntent().getExtras();

        // If the extra holds an unrecognised tag or null, none of the branches below match,
        // fragment stays null and nothing is added to the container.
        if(extras != null && extras.containsKey(EXTRA_DEFAULT_FRAGMENT_TAG)) {
            mDefaultFragmentTag = extras.getString(EXTRA_DEFAULT_FRAGMENT_TAG);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        BaseFragment fragment = null;
        if(TextUtils.equals(mDefaultFragmentTag, "GET_STARTED_FRAGMENT")){
            // The tag lookup skips creating a fragment when one with that tag is already
            // registered, as happens when the activity is recreated and the fragment manager
            // restores the earlier screen; replacing it would throw away the restored screen.
            if(fragmentManager.findFragmentByTag("GET_STARTED_FRAGMENT") == null)
            {
                fragment = GetStartedFragment.newInstance();
            }
        }
        else if(TextUtils.equals(mDefaultFragmentTag, "LOGIN_FRAGMENT")){
            if(fragmentManager.findFragmentByTag("LOGIN_FRAGMENT") == null)
            {
                fragment = LoginFragment.newInstance();
            }
        }
        else if(TextUtils.equals(mDefaultFragmentTag, "CREATE_ACCOUNT_FIRST_FRAGMENT")){
            if(fragmentManager.findFragmentByTag("CREATE_ACCOUNT_FIRST_FRAGMENT") == null)
            {
                fragment = CreateAccountFirstFragment.newInstance();
            }
        }

        if (fragment != null) {
            // The first screen goes in without a back-stack entry, so Back from it leaves the
            // activity instead of popping to an empty container.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.startup_fragment_container, fragment, mDefaultFragmentTag)
                    .commit();
        }
    }

    @Override
    public void onGetStartedClicked() {

        AnalyticsHelper.sendEvent("Start Up Screen", "Touch", "Get Started Button", 1L);

        LoginFragment fragment = LoginFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The same pair of animations is used for enter, exit, pop-enter and pop-exit, so going
        // back plays the same fade-and-scale as going forward.
        fragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        fragmentTransaction.replace(R.id.startup_fragment_container, fragment, "LOGIN_FRAGMENT");
        // Naming the entry after the tag lets Back from the login screen return to the get-started
        // screen.
        fragmentTransaction.addToBackStack("LOGIN_FRAGMENT");
        fragmentTransaction.commit();
    }

    @Override
    public void onLoginSuccessful() {
        // This activity's own launch extras and data URI are copied into the main screen's intent,
        // so whatever the startup flow was opened with is passed on.
        Intent mainIntent = new Intent(this, MainActivity.class);

        if(getIntent().getExtras() != null) {
            mainIntent.putExtras(getIntent().getExtras());
        }
        if(getIntent().getData() != null) {
            mainIntent.setData(getIntent().getData());
        }


        // NEW_TASK together with CLEAR_TASK wipes the current task, this activity included, so
        // Back from the main screen cannot return to the sign-in flow.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    @Override
    public void onLoginSuccessfulWithMailingList() {

        // The mailing-list login path shows a thank-you step first; its button later reaches the
        // main screen through onThankYouGetStartedClicked.
        ThankYouFragment fragment = ThankYouFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        fragmentTransaction.replace(R.id.startup_fragment_container, fragment, "THANK_YOU_FRAGMENT");
        fragmentTransaction.addToBackStack("THANK_YOU_FRAGMENT");
        fragmentTransaction.commit();

    }

    @Override
    public void onCreateAccountClicked() {
        CreateAccountFirstFragment fragment = CreateAccountFirstFragment.newInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        fragmentTransaction.replace(R.id.startup_fragment_container, fragment, "CREATE_ACCOUNT_FIRST_FRAGMENT");
        fragmentTransaction.addToBackStack("CREATE_ACCOUNT_FIRST_FRAGMENT");
        fragmentTransaction.commit();
    }

    @Override
    public void onForgotPasswordClicked() {
        // The reset-password dialog is shown over the current screen, not swapped into the
        // container, and reports the entered email back through onResetPassword.
        SettingsTextEntryDialogFragment textEntryDialogFragment = SettingsTextEntryDialogFragment.newInstance(SettingsTextEntryDialogFragment.ChangePasswordDialogType.RESET_PASSWORD,
                -1);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        // Adding the transaction to the back stack before show() lets Back dismiss the dialog by
        // popping that entry.
        fragmentTransaction.addToBackStack("RESET_PASSWORD_DIALOG_FRAGMENT");
        textEntryDialogFragment.show(fragmentTransaction, "RESET_PASSWORD_DIALOG_FRAGMENT");
    }

    /**
     * Of the dialog listener callbacks, only onResetPassword does any work in this activity; the
     * change-related ones have empty bodies.
     */
    @Override
    public void showSettingsTextEntryDialogFragment(SettingsTextEntryDialogFragment.ChangePasswordDialogType type, int messageResId, String tag) {
    }

    @Override
    public void onChangePassword(String password) {
    }

    @Override
    public void onExistingPasswordValidated() {
    }

    @Override
    public void onChangeNameAddress(String firstName, String lastName) {
    }

    @Override
    public void onChangeEmailAddress(String email) {
    }

    @Override
    public void onResetPassword(String email) {


        // A Handler built with no looper uses the current thread's looper. The 100 ms delay means
        // the progress dialog is shown only after this callback has returned.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(null,
                        R.string.progress_alert_sending_email);
                FragmentManager progressFragmentManager = getSupportFragmentManager();
                FragmentTransaction progressFragmentTransaction = progressFragmentManager.beginTransaction();
                progressFragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
                // The progress dialog gets its own named back-stack entry so the completion
                // callback can remove it by that name.
                progressFragmentTransaction.addToBackStack("PROGRESS_DIALOG_FRAGMENT");
                // Not cancelable, so the user cannot dismiss it while the request is still
                // running.
                progressDialogFragment.setCancelable(false);
                progressDialogFragment.show(progressFragmentTransaction, "PROGRESS_DIALOG_FRAGMENT");

                final Bundle extras = new Bundle();
                // The email is passed along with the request under the username extra key.
                extras.putString("com.garsabex.macarthurstudybible.USERNAME_EXTRA", email);

                WebServiceAPI.putResetPassword(email, new RESTRequester.RESTRequestCompletionListener() {
                    @Override
                    public void onRequestCompleted(RESTResult restResult, Bundle extras) {
                        try {
                            // An inclusive pop removes the progress entry itself along with
                            // anything pushed above it. The try block keeps an exception from the
                            // pop, such as the one thrown once state has been saved, from stopping
                            // the result message below.
                            getSupportFragmentManager().popBackStack("PROGRESS_DIALOG_FRAGMENT", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        if (restResult.isSuccessful()) {
                            MessageHelper.showNeutralMessage(StartupActivity.this, R.string.reset_password_alert_title, R.string.password_reset_successful_alert_description);
                        } else {
                            // The failure body's message is parsed into a WebServiceError. When
                            // that yields null, the generic unsuccessful text from resources is
                            // shown instead.
                            WebServiceError verifyError = WebServiceError.getError(restResult.getErrorData().getMessage());

                            String errorMessage = verifyError != null ? verifyError.getError() : getString(R.string.password_reset_unsuccessful_alert_description);

                            // The event's action is the URL string from the bundle handed to this
                            // callback, or empty when that bundle is null or lacks the key.
                            AnalyticsHelper.sendEvent("Reset Password Dialog",
                                    extras != null ? extras.getString("EXTRA_URL_STRING", "") : "",
                                    errorMessage, 1L);

                            MessageHelper.showNeutralMessage(StartupActivity.this, getString(R.string.password_reset_unsuccessful_alert_title), errorMessage);

                        }


                    }
                }, extras);

            }
        }, 100);

    }

    @Override
    public void onSkipForNowClicked() {

        // Marks the stored user as having skipped login and saves it before leaving; the main
        // screen is then launched the same way as after a successful login.
        AppState appState = AppState.getInstance(this);
        User currentUser = appState.getCurrentUser();
        currentUser.setSkippedLogin(true);
        appState.saveCurrentUserSettings(currentUser);

        Intent mainIntent = new Intent(this, MainActivity.class);

        if(getIntent().getExtras() != null) {
            mainIntent.putExtras(getIntent().getExtras());
        }
        if(getIntent().getData() != null) {
            mainIntent.setData(getIntent().getData());
        }


        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    @Override
    public void onNextClicked(RegisterRequest request) {

        // The request built by the first account step is handed to the second step's fragment.
        CreateAccountSecondFragment fragment = CreateAccountSecondFragment.newInstance(request);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink, R.anim.anim_fade_in_enlarge, R.anim.anim_fade_out_shrink);
        fragmentTransaction.replace(R.id.startup_fragment_container, fragment, "CREATE_ACCOUNT_SECOND_FRAGMENT");
        fragmentTransaction.addToBackStack("CREATE_ACCOUNT_SECOND_FRAGMENT");
        fragmentTransaction.commit();
    }

    @Override
    public void onThankYouGetStartedClicked() {

        // Same main-screen launch as onLoginSuccessful: launch extras and data carried over, task
        // cleared.
        Intent mainIntent = new Intent(this, MainActivity.class);

        if(getIntent().getExtras() != null) {
            mainIntent.putExtras(getIntent().getExtras());
        }
        if(getIntent().getData() != null) {
            mainIntent.setData(getIntent().getData());
        }


        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);

    }
}
