/*
 * Tests the settings screen's login and create-account forms in one method. An empty login shows
 * the invalid-username alert, and "forgot password" opens the reset dialog. The create form
 * rejects a short password and then passwords that differ, and back returns to the login form.
 * createAnAccountThenSignOutAndInAgain then creates an account, signs out and signs in with it.
 * openSettings reaches the screen from the reader's drawer, fillCreateForm, setText and text drive
 * the fields by id, and assertAlert and clickLatestDialog act on the latest AlertDialog through
 * Robolectric's shadow.
 */
package com.garsabex.macarthurstudybible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen's login and create-account forms (its account and notification controls are covered by AccountTest, PushTest and ReminderTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // One flow: the app keeps its signed-in user for the process, so the account part comes last.
    private static void createAnAccountThenSignOutAndInAgain(MainActivity main) {
        // System.nanoTime makes the address differ on every run.
        String email = "settings" + System.nanoTime() + "@mail.example";
        AppHost.tap(main.findViewById(R.id.settings_create_button));
        fillCreateForm(main, email, "secret1", "secret1");
        AppHost.tap(main.findViewById(R.id.settings_create_an_account_button));
        // Account calls are asynchronous, so the wait allows 20 seconds; the signed-in view shows
        // the new email and the name built from the form's first and last names.
        assertTrue(AppHost.waitFor(() -> text(main, R.id.settings_email_info_text_view).equals(email), 20000));
        assertEquals("Ann Lee", text(main, R.id.settings_name_info_text_view));

        AppHost.tap(main.findViewById(R.id.settings_logout_text_view));
        // The positive button confirms the sign-out prompt.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        setText(main, R.id.settings_email_login_edit_text, email);
        setText(main, R.id.settings_password_login_edit_text, "secret1");
        AppHost.tap(main.findViewById(R.id.settings_log_in_button));
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.settings_logged_in_master_layout).getVisibility() == View.VISIBLE
                && text(main, R.id.settings_email_info_text_view).equals(email), 20000));
    }

    @Test
    public void theFormsCheckTheirFieldsThenAnAccountCreatedIsSignedInAndSignsInAgain() {
        MainActivity main = openSettings();
        AppHost.tap(main.findViewById(R.id.settings_log_in_button));
        // With every field empty, the login fails at the username check.
        assertAlert(main, R.string.alert_error_login_invalid_username);
        AppHost.tap(main.findViewById(R.id.settings_forgot_password_text_view));
        AppHost.settle(500);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("RESET_PASSWORD_DIALOG_FRAGMENT"));
        // Back closes the reset-password dialog before the create form is used.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.settle(500);

        AppHost.tap(main.findViewById(R.id.settings_create_button));
        // "short" fails the strength check; the next call passes strength with "secret1" but its
        // confirmation differs, so only the matching check can fail.
        fillCreateForm(main, "ann@mail.example", "short", "short");
        AppHost.tap(main.findViewById(R.id.settings_create_an_account_button));
        assertAlert(main, R.string.alert_error_create_account_invalid_password_strength);
        fillCreateForm(main, "ann@mail.example", "secret1", "secret2");
        AppHost.tap(main.findViewById(R.id.settings_create_an_account_button));
        assertAlert(main, R.string.alert_error_create_account_invalid_matching_passwords);

        // Back on the create form returns to the login form rather than leaving settings.
        main.getOnBackPressedDispatcher().onBackPressed();
        AppHost.settle(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.settings_login_scroll_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.settings_create_scroll_view).getVisibility());
        createAnAccountThenSignOutAndInAgain(main);
    }

    private static MainActivity openSettings() {
        MainActivity main = AppHost.skipToReader();
        AppHost.openDrawerItem(main, R.id.main_menu_settings);
        // Settings is used only after its progress dialog fragment is gone.
        assertTrue(AppHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_FRAGMENT") == null, 20000));
        return main;
    }

    private static void fillCreateForm(MainActivity main, String email, String password, String confirmation) {
        setText(main, R.id.settings_first_name_create_edit_text, "Ann");
        setText(main, R.id.settings_last_name_create_edit_text, "Lee");
        setText(main, R.id.settings_email_create_edit_text, email);
        setText(main, R.id.settings_password_create_edit_text, password);
        setText(main, R.id.settings_confirm_password_create_edit_text, confirmation);
    }

    private static void setText(MainActivity main, int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void assertAlert(MainActivity main, int messageId) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert must show exactly the string resource's text; dismissing it clears the screen
        // for the next step.
        assertEquals(main.getString(messageId), shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }

    private static void clickLatestDialog(int which) {
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
        AppHost.settle(500);
    }
}
