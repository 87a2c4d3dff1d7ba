/*
 * Builds and shows Android dialogs from any Context: one-button message boxes, two-button yes/no
 * prompts and indeterminate progress spinners. Overloads that take int resource IDs resolve them
 * through context.getString and pass the strings to a String overload, which does the
 * AlertDialog.Builder work. The RESTResult overloads turn a failed request into readable text
 * before showing it with a single OK button. Most entry points return early without showing
 * anything when the context is null. In that case the progress methods return null, so callers
 * must check before dismissing.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.net.RESTResult;

public class MessageHelper {

    /**
     * Shows the resolved message under an empty title, so the box has no heading text.
     */
    public static void showNeutralMessage(Context context, int resIdMessage) {
        showNeutralMessage(context, "", context.getString(resIdMessage));
    }

    public static void showNeutralMessage(Context context, int resIdTitle, int resIdMessage) {
        showNeutralMessage(context, context.getString(resIdTitle), context.getString(resIdMessage));
    }

    public static void showNeutralMessage(Context context, String message) {
        if (context == null) return;

        showNeutralMessage(context, "", message);
    }

    /**
     * Core one-button dialog. The OK listener only dismisses, so closing the box has no other
     * effect for the caller.
     */
    public static void showNeutralMessage(final Context context, String title, String message) {
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Not cancelable, so the back key and taps outside do not close it. The button is the only
        // way out.
        builder.setMessage(message)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showNeutralMessage(final Context context, int resIdTitle, int resIdMessage, int resIdLeftButton, DialogInterface.OnClickListener leftButtonListener) {
        if (context == null) return;

        showNeutralMessage(context, context.getString(resIdTitle), context.getString(resIdMessage), context.getString(resIdLeftButton), leftButtonListener);
    }

    /**
     * Same shape as the OK variant, but the button text and the click action come from the caller.
     * The listener is handed to the builder as given.
     */
    public static void showNeutralMessage(final Context context, String title, String message, String leftButtonName, DialogInterface.OnClickListener leftButtonListener) {
        if (context == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setNeutralButton(leftButtonName, leftButtonListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Picks the text from the result in a fixed order: server error message, then HTTP status
     * description, then exception class name, then a generic apology. prependText is placed in
     * front only in the first two cases.
     */
    public static void showNeutralMessage(Context context, String title, String prependText, RESTResult restResult) {
        if (context == null) return;

        String showText = null;
        // Example: prependText "Upload failed: " with an error message "Timeout" gives "Upload
        // failed: Timeout", and the status code is then not consulted.
        if ((restResult.getErrorData() != null) && (restResult.getErrorData().getMessage() != null)) {
            showText = prependText + restResult.getErrorData().getMessage();
        } else if ((restResult.getResponseCode() > -1) && !Enums.HttpStatusCode.getDesc(restResult.getResponseCode()).equalsIgnoreCase("")) {
            showText = prependText + Enums.HttpStatusCode.getDesc(restResult.getResponseCode());
        } else if ((restResult.getErrorData() != null) && (restResult.getErrorData().getException() != null)) {
            // For example, an IOException in the error data adds "(IOException)" to the generic
            // text.
            showText = "We're sorry, an error occurred. Please try again later. (" + restResult.getErrorData().getException().getClass().getSimpleName() + ")";
        } else {
            showText = "We're sorry, an error occurred. Please try again later.";
        }

        // display the message
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(showText)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showNeutralMessage(Context context, String title, RESTResult responseData) {
        if (context == null) return;

        // Passes an empty prefix, so a server message or status description is shown exactly as
        // returned.
        showNeutralMessage(context, title, "", responseData);
    }

    /**
     * Resolves all four resource IDs before anything is shown, so every ID must be valid.
     */
    public static void showYNMessage(Context context, int title, int message, int leftButtonName, DialogInterface.OnClickListener leftButtonClickListener, int rightButtonName, DialogInterface.OnClickListener rightButtonClickListener) {
        if (context == null) return;

        showYNMessage(context, context.getString(title), context.getString(message), context.getString(leftButtonName), leftButtonClickListener, context.getString(rightButtonName), rightButtonClickListener);
    }

    public static void showYNMessage(Context context, String title, String message, String leftButtonName, DialogInterface.OnClickListener leftButtonClickListener, String rightButtonName, DialogInterface.OnClickListener rightButtonClickListener) {
        if (context == null) return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set the title
        alertDialogBuilder.setTitle(title);

        // set the message
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setNegativeButton(rightButtonName, rightButtonClickListener)
                .setPositiveButton(leftButtonName, leftButtonClickListener);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Returns the dialog already showing, and the caller owns dismissing it.
     */
    public static ProgressDialog showProgressDialog(Context context, String title, String message) {
        if (context == null) return null;

        // The fourth argument true makes the spinner indeterminate, with no progress value to
        // update.
        ProgressDialog progressDlg = ProgressDialog.show(context, title, message, true);
        return progressDlg;
    }

    public static ProgressDialog showProgressDialog(Context context, String message) {
        if (context == null) return null;

        // Empty title, otherwise the same as the three-argument form.
        return showProgressDialog(context, "", message);
    }

    public static ProgressDialog showProgressDialog(Context context, int title, int message) {
        if (context == null) return null;

        return showProgressDialog(context, context.getString(title), context.getString(message));
    }

    public static ProgressDialog showProgressDialog(Context context, int message) {
        if (context == null) return null;

        return showProgressDialog(context, "", context.getString(message));
    }
}
