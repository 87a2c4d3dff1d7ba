/*
 * End-to-end tests of the account screens against a server reached over HTTP. AppHost.newAccount
 * creates accounts directly, and then the app's login, create-account, reset-password and settings
 * flows are driven with taps and typed text. Server replies arrive asynchronously, so every check
 * after a submit polls with AppHost.waitFor while the main looper runs. Server messages are read
 * from the latest AlertDialog that is showing. Emails carry System.nanoTime(), so each run uses a
 * fresh address. The @After wait lets one test's background tasks finish before the next test
 * starts.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;

import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

/** Sign-in, account creation, password reset and account settings against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @After
    public void finishBackgroundWork() {
        // Waits up to 30 seconds for the background pool to stay idle. The result is ignored, so a
        // test that leaves work running does not fail here.
        AppHost.waitForBackgroundTasks(30000);
    }

    @Test
    public void signInShowsTheServersMessageForAWrongPasswordThenOpensTheReaderLoggedIn() throws IOException {
        String email = AppHost.newAccount("secret1");
        Activity startup = loginScreen();
        setText(startup, R.id.login_email_edit_text, email);
        setText(startup, R.id.login_password_edit_text, "wrong1");
        AppHost.tap(startup.findViewById(R.id.login_button));
        // The server's wording is matched as a substring. alertMessage gives empty text while no
        // dialog shows, so the wait keeps polling until one appears.
        assertTrue(AppHost.waitFor(() -> alertMessage().contains("The user name or password is incorrect."), 20000));
        // The dialog has to be closed, or the next message check could still find this one showing
        // and read its stale text.
        closeAlert();

        setText(startup, R.id.login_password_edit_text, "secret1");
        AppHost.tap(startup.findViewById(R.id.login_button));
        // peek leaves the intent queued so that AppHost.next on the following line can still take
        // it and start the activity.
        assertTrue(AppHost.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000));
        assertTrue(AppHost.next(startup) instanceof MainActivity);
        User user = AppState.getInstance(startup).getCurrentUser();
        assertTrue(user.isLoggedIn());
        assertEquals(email, user.getUsername());
    }

    @Test
    public void resetPasswordConfirmsForAKnownEmailAndShowsTheServersMessageForAnUnknownOne() throws IOException {
        String email = AppHost.newAccount("secret1");
        FragmentActivity startup = (FragmentActivity) loginScreen();
        AppHost.tap(startup.findViewById(R.id.login_forgot_password));
        answerDialog(startup, "RESET_PASSWORD_DIALOG_FRAGMENT", email, null);
        assertTrue(AppHost.waitFor(() -> alertMessage().contains("Check your email"), 20000));
        closeAlert();

        AppHost.tap(startup.findViewById(R.id.login_forgot_password));
        // The nanoTime address belongs to no account, which draws the server's not-found message.
        answerDialog(startup, "RESET_PASSWORD_DIALOG_FRAGMENT", "nobody" + System.nanoTime() + "@test.example", null);
        assertTrue(AppHost.waitFor(() -> alertMessage().contains("No account was found"), 20000));
    }

    @Test
    public void createAccountInOneStepOpensTheReaderLoggedIn() {
        String email = "k" + System.nanoTime() + "@test.example";
        Activity startup = loginScreen();
        AppHost.tap(startup.findViewById(R.id.login_create_account_button));
        // Lets the create-account screen appear before its fields are looked up and filled.
        AppHost.settle(300);
        // With the mailing-list box unchecked, Next on the first step completes the signup and the
        // reader starts next.
        fillFirstStep(startup, email, false);
        assertTrue(AppHost.waitFor(() -> shadowOf(startup).peekNextStartedActivity() != null, 20000));
        assertTrue(AppHost.next(startup) instanceof MainActivity);
        assertEquals(email, AppState.getInstance(startup).getCurrentUser().getUsername());
        assertTrue(AppState.getInstance(startup).isCurrentUserLoggedIn());
    }

    @Test
    public void createAccountInTwoStepsWithAnAddressEndsOnThankYouThenTheReaderLoggedIn() {
        String email = "k" + System.nanoTime() + "@test.example";
        Activity startup = loginScreen();
        AppHost.tap(startup.findViewById(R.id.login_create_account_button));
        AppHost.settle(300);
        // With the box checked, Next leads to an address step instead of finishing, and that step
        // has its own submit button.
        fillFirstStep(startup, email, true);
        AppHost.settle(300);
        setText(startup, R.id.create_account_address1_edit_text, "1 Main St");
        setText(startup, R.id.create_account_city_edit_text, "Springfield");
        setText(startup, R.id.create_account_state_edit_text, "IL");
        setText(startup, R.id.create_account_zipcode_edit_text, "62701");
        AppHost.tap(startup.findViewById(R.id.create_account_submit_button));
        // The thank-you button is looked up in the same startup activity, so this waits for its
        // view to appear, not for a new activity.
        assertTrue(AppHost.waitFor(() -> startup.findViewById(R.id.thank_you_get_started_button) != null, 20000));
        assertTrue(AppState.getInstance(startup).isCurrentUserLoggedIn());
        AppHost.tap(startup.findViewById(R.id.thank_you_get_started_button));
        AppHost.settle(300);
        assertTrue(AppHost.next(startup) instanceof MainActivity);
        assertEquals(email, AppState.getInstance(startup).getCurrentUser().getUsername());
    }

    @Test
    public void settingsChangeNameAndPasswordAfterCheckingTheOldOneThenSignOutWipesLocalPassages() throws IOException {
        String email = AppHost.newAccount("secret1");
        FragmentActivity main = AppHost.signIn(email, "secret1");
        openSettings(main);

        AppHost.tap(main.findViewById(R.id.settings_name_info_text_view));
        answerDialog(main, "NEW_NAME_CONFIRMATION_DIALOG_FRAGMENT", "Bea", "Stone");
        assertTrue(AppHost.waitFor(() -> alertMessage().contains("Your name has been changed."), 20000));
        closeAlert();
        assertEquals("Bea Stone", ((TextView) main.findViewById(R.id.settings_name_info_text_view)).getText().toString());

        AppHost.tap(main.findViewById(R.id.settings_change_password_text_view));
        // A wrong current password must produce the error within 5 seconds.
        answerDialog(main, "EXISTING_PASSWORD_VALIDATION_DIALOG_FRAGMENT", "nope12", null);
        assertTrue(AppHost.waitFor(() -> alertMessage().contains("The password you entered is not correct."), 5000));
        closeAlert();
        AppHost.tap(main.findViewById(R.id.settings_change_password_text_view));
        answerDialog(main, "EXISTING_PASSWORD_VALIDATION_DIALOG_FRAGMENT", "secret1", null);
        // The new-password dialog is answered only after the correct current password, with both
        // of its fields holding the same value.
        answerDialog(main, "NEW_PASSWORD_CONFIRMATION_DIALOG_FRAGMENT", "secret2", "secret2");
        assertTrue(AppHost.waitFor(() -> alertMessage().contains("Your password has been changed."), 20000));
        closeAlert();
        // A successful change also updates the password held for the current user in AppState.
        assertEquals("secret2", AppState.getInstance(main).getCurrentUser().getPassword());

        ESVDatabase.addFavorite(main, new BibleRange("43003016", "43003016"), null);
        assertNotNull(ESVDatabase.allFavorites());
        // Lets the background tasks started by adding the favorite finish before sign-out, so none
        // of them is still running when the wipe is checked.
        AppHost.waitForBackgroundTasks(20000);
        AppHost.tap(main.findViewById(R.id.settings_logout_text_view));
        AppHost.settle(100);
        // Sign-out asks for confirmation first, and its positive button confirms it.
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.settle(300);
        assertFalse(AppState.getInstance(main).isCurrentUserLoggedIn());
        // allFavorites gave a non-null result before sign-out and must give null after it.
        assertNull(ESVDatabase.allFavorites());
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_log_in_button).getVisibility());
    }

    @Test
    public void settingsChangeEmailSignsOutAndTheNewEmailSignsIn() throws IOException {
        String email = AppHost.newAccount("secret1");
        FragmentActivity main = AppHost.signIn(email, "secret1");
        openSettings(main);
        String newEmail = "k" + System.nanoTime() + "@test.example";
        AppHost.tap(main.findViewById(R.id.settings_email_info_text_view));
        answerDialog(main, "NEW_EMAIL_CONFIRMATION_DIALOG_FRAGMENT", newEmail, newEmail);
        assertTrue(AppHost.waitFor(() -> alertMessage().contains("Your email address has been changed."), 20000));
        closeAlert();
        // Changing the email signs the user out, so the settings screen's own login fields are
        // used for the next step.
        assertFalse(AppState.getInstance(main).isCurrentUserLoggedIn());

        setText(main, R.id.settings_email_login_edit_text, newEmail);
        setText(main, R.id.settings_password_login_edit_text, "secret1");
        AppHost.tap(main.findViewById(R.id.settings_log_in_button));
        assertTrue(AppHost.waitFor(() -> AppState.getInstance(main).isCurrentUserLoggedIn(), 20000));
        assertEquals(newEmail, AppState.getInstance(main).getCurrentUser().getUsername());
    }

    /** Drawer "Settings", then the wait for its loading dialog to close. */
    private static void openSettings(FragmentActivity main) {
        AppHost.openDrawerItem(main, R.id.main_menu_settings);
        // Waits up to 20 seconds for the fragment tagged as the progress dialog to be gone from
        // the fragment manager.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT") == null, 20000));
    }

    private static void fillFirstStep(Activity startup, String email, boolean mailingList) {
        setText(startup, R.id.create_account_first_name_edit_text, "Ann");
        setText(startup, R.id.create_account_last_name_edit_text, "Lee");
        setText(startup, R.id.create_account_email_edit_text, email);
        setText(startup, R.id.create_account_password_edit_text, "secret1");
        setText(startup, R.id.create_account_confirm_password_edit_text, "secret1");
        ((CheckBox) startup.findViewById(R.id.create_account_mail_list_check_box)).setChecked(mailingList);
        AppHost.tap(startup.findViewById(R.id.create_account_next_button));
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the text entry dialog under the tag, fills it in and presses its positive button. */
    private static void answerDialog(FragmentActivity activity, String tag, String text, String confirmation) {
        // Requires both the fragment and its created dialog, since the fragment can be found
        // before getDialog returns one, and the cast and lookups below need the dialog.
        assertTrue(AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null, 5000));
        // Both the single and the confirming dialogs are handled as AlertDialogs that hold the
        // same text-entry field ids.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.settings_text_entry_dialog_edit_text)).setText(text);
        // A null confirmation leaves the confirm field untouched, for dialogs that ask only once.
        if (confirmation != null) {
            ((EditText) dialog.findViewById(R.id.settings_text_entry_dialog_confirm_edit_text)).setText(confirmation);
        }
        AppHost.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Lets the dialog close and its action start before the caller begins polling.
        AppHost.settle(200);
    }

    private static Activity loginScreen() {
        Activity splash = AppHost.launch();
        // Gives the splash activity 2.1 seconds to start the login activity, which next then
        // builds.
        AppHost.settle(2100);
        return AppHost.next(splash);
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that getLatestAlertDialog still returns after it was dismissed counts as no
        // message.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    private static void closeAlert() {
        // Expects the latest dialog to have a neutral button, which the app's message dialogs use
        // in these tests.
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        AppHost.settle(100);
    }
}
