/*
 * Wraps a spinner ProgressDialog in a non-cancelable DialogFragment whose optional title and
 * message are string resource ids. newInstance stores the ids and the indeterminate flag in the
 * arguments. onCreate reads them back, preferring values from saved state, and onSaveInstanceState
 * writes them out again so they survive recreation. updateDescription swaps the message on a
 * dialog that is already showing.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    //region Private Constants

    private static final String PARAMS_TITLE_RES_ID = "PARAMS_TITLE_RES_ID";

    private static final String PARAMS_DESC_RES_ID = "PARAMS_DESC_RES_ID";

    private static final String PARAMS_INDETERMINATE = "PARAMS_INDETERMINATE";

    //endregion

    //region Private Variables

    private Integer titleResId;

    private Integer descResId;

    private Boolean indeterminate;

    //endregion

    //region Constructors

    public ProgressDialogFragment() {
    }

    //endregion

    //region Static Methods

    public static ProgressDialogFragment newInstance(Integer titleResId, Integer descResId) {
        // Defaults to an indeterminate spinner.
        return newInstance(titleResId, descResId, true);
    }

    public static ProgressDialogFragment newInstance(Integer titleResId, Integer descResId, Boolean
            indeterminate) {
        Bundle params = new Bundle();
        // Null parameters are left out of the bundle, so onCreate finds no key and keeps the field
        // null.
        if (titleResId != null) {
            params.putInt(PARAMS_TITLE_RES_ID, titleResId);
        }
        if (descResId != null) {
            params.putInt(PARAMS_DESC_RES_ID, descResId);
        }
        if (indeterminate != null) {
            params.putBoolean(PARAMS_INDETERMINATE, indeterminate);
        }

        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setArguments(params);

        return progressDialogFragment;
    }

    //endregion

    //region Lifecycle Callbacks

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);

        if (savedInstanceState != null) {
            // Bundle.getInt yields 0 for a missing key, which is why the argument checks below
            // treat 0 like null and fall back to the arguments.
            titleResId = savedInstanceState.getInt(PARAMS_TITLE_RES_ID);
            descResId = savedInstanceState.getInt(PARAMS_DESC_RES_ID);
            // getBoolean yields false for a missing key, so after a restore indeterminate is never
            // null and the argument value is not used.
            indeterminate = savedInstanceState.getBoolean(PARAMS_INDETERMINATE);
        }

        Bundle data = getArguments();
        if (data != null) {
            if (data.containsKey(PARAMS_TITLE_RES_ID)) {
                if (titleResId == null || titleResId == 0)
                    titleResId = data.getInt(PARAMS_TITLE_RES_ID);
            }
            if (data.containsKey(PARAMS_DESC_RES_ID)) {
                if (descResId == null || descResId == 0)
                    descResId = data.getInt(PARAMS_DESC_RES_ID);
            }
            if (data.containsKey(PARAMS_INDETERMINATE)) {
                if (indeterminate == null) indeterminate = data.getBoolean(PARAMS_INDETERMINATE);
            }
        }
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity(),
                ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Only positive ids are used; a 0 from a missing saved key leaves out the title or
        // message.
        if (titleResId != null && titleResId > 0) {
            progressDialog.setTitle(getString(titleResId));
        }
        if (descResId != null && descResId > 0) {
            progressDialog.setMessage(getString(descResId));
        }

        if (indeterminate != null) {
            progressDialog.setIndeterminate(indeterminate);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (titleResId != null) {
                outState.putInt(PARAMS_TITLE_RES_ID, titleResId);
            }
            if (descResId != null) {
                outState.putInt(PARAMS_DESC_RES_ID, descResId);
            }
            if (indeterminate != null) {
                outState.putBoolean(PARAMS_INDETERMINATE, indeterminate);
            }
        }
    }

    //endregion

    //region Public Methods

    public void updateDescription(int aDescResId) {
        // Kept in the field so onSaveInstanceState carries the new message across recreation.
        descResId = aDescResId;
        Dialog dialog = getDialog();
        // Before the dialog exists, only the field changes, and onCreateDialog picks it up later.
        if (dialog != null && dialog instanceof ProgressDialog) {
            final ProgressDialog progressDialog = (ProgressDialog)dialog;
            progressDialog.setMessage(getString(descResId));
        }
    }

    //endregion
}
