package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.models.alerts.GeneralAlert;

/*
 * GeneralAlertDialogFragment
 *
 * A fragment to housing alert dialogs.  Note that you must specify:
 *
 * <ul>
 *      <li>At least one button so that the alert can be dismissed.</li>
 *      <li>At least one title or a description (or both) if you don't want an empty dialog.</li>
 * </ul>
 *
 * Use this class to pass in all of the parameters used for an AlertDialog instead of calling the AlertDialog constructor.
 * First create this fragments, set all of its parameters in the {@link com.garsabex.macarthurstudybible.models.alerts.GeneralAlert}
 * object, then show it with an appropriate tag to display the dialog.
 *
 * Use {@link AlertDialogListener} in your implementing activity to process click events for each button and handle
 * what to do when the dialog is created.  The listener allows for a {@link Bundle} to be passed through, but only contains a
 * single value: "EXTRA_IS_CHECKED".  This is meant to get whether the check box is checked, but may also be
 * used otherwise.
 *
 * To create the {@link GeneralAlertDialogFragment}, use the {@link #newInstance(GeneralAlert)} method.
 */
public class GeneralAlertDialogFragment extends BaseDialogFragment
{
    private static final String PARAMS_ALERT = "PARAMS_ALERT";

    /**
     * This extra may be used to get whether the check box is checked or not during a button click event.
     */
    public static final String EXTRA_IS_CHECKED = "EXTRA_IS_CHECKED";

    // ------------------------------------------------------------------------------------- //
    // region - Variables
    // ------------------------------------------------------------------------------------- //
    private AlertDialogListener mListener;
    private GeneralAlert mAlert;

    /*
     * Check box created in #onCreateDialog and read by the button click listeners.
     */
    private CheckBox mCheckBox;

    /**
     * The three button listeners each report the check box state under EXTRA_IS_CHECKED. They
     * report nothing when no alert was supplied. mCheckBox is only assigned in onCreateDialog, and
     * these listeners are only attached there.
     */
    private DialogInterface.OnClickListener mNeutralClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mListener != null && mAlert != null)
            {
                // Check if the check box is checked and build data
                Bundle data = new Bundle();
                data.putBoolean(EXTRA_IS_CHECKED, mCheckBox.isChecked());

                mListener.onNeutralButtonClicked(mAlert, data);
            }
        }
    };

    private DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mListener != null && mAlert != null)
            {
                // Check if the check box is checked and build data
                Bundle data = new Bundle();
                data.putBoolean(EXTRA_IS_CHECKED, mCheckBox.isChecked());

                mListener.onPositiveButtonClicked(mAlert, data);
            }
        }
    };

    private DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if(mListener != null && mAlert != null)
            {
                // Check if the check box is checked and build data
                Bundle data = new Bundle();
                data.putBoolean(EXTRA_IS_CHECKED, mCheckBox.isChecked());

                mListener.onNegativeButtonClicked(mAlert, data);
            }
        }
    };
    // endregion  // Variables
    // ------------------------------------------------------------------------------------- //


    // ------------------------------------------------------------------------------------- //
    // region - Constructor
    // ------------------------------------------------------------------------------------- //

    /**
     * Instantiates the {@link com.garsabex.macarthurstudybible.fragments.GeneralAlertDialogFragment} using the passed-in params.
     *
     * @param alert The {@link GeneralAlert} object that is used to populate the dialog.
     *
     * @return The newly-created dialog.
     */
    public static GeneralAlertDialogFragment newInstance(GeneralAlert alert)
    {
        Bundle args = new Bundle();

        // A null alert stores no argument, so mAlert stays null. The dialog then gets no title,
        // message or buttons, and the listener callbacks are skipped.
        if(alert != null)
        {
            args.putSerializable(PARAMS_ALERT, alert);
        }

        GeneralAlertDialogFragment fragment = new GeneralAlertDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }
    // endregion  // Constructor
    // ------------------------------------------------------------------------------------- //

    // ------------------------------------------------------------------------------------- //
    // region - Lifecycle Methods
    // ------------------------------------------------------------------------------------- //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Back presses and outside taps do not dismiss this fragment's dialog; only a button
        // closes it.
        setCancelable(false);

        Bundle args = getArguments();

        if(args != null)
        {
            if(args.containsKey(PARAMS_ALERT))
            {
                mAlert = (GeneralAlert) args.getSerializable(PARAMS_ALERT);
            }
        }

        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_Dialog);

        // onAttach runs before onCreate and has already cast the activity, so the listener is set
        // here. It can receive a null alert.
        if(mListener != null)
        {
            mListener.onDialogCreate(mAlert);
        }
    }
    // endregion  // Lifecycle Methods
    // ------------------------------------------------------------------------------------- //

    // ------------------------------------------------------------------------------------- //
    // region - BaseDialogFragment Overrides
    // ------------------------------------------------------------------------------------- //

    @Override
    public void onDestroyView()
    {
        // Clearing the dismiss message detaches the dismiss callback. Tearing down the view then
        // does not report a dismissal to this fragment.
        if (getDialog() != null)
        {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        View view = View.inflate(getActivity(), R.layout.dialog_fragment_general_alert, null);

        // Instantiate the shared check box, then set text and visibility
        mCheckBox = (CheckBox) view.findViewById(R.id.general_alert_check_box);

        // Any non-null resource id of 0 or more counts as set. A null or negative id leaves that
        // element out. The check box is hidden when it has no text.
        if(mAlert != null && mAlert.getCheckBoxResId() != null && mAlert.getCheckBoxResId() > -1)
        {
            mCheckBox.setText(mAlert.getCheckBoxResId());
        }
        else
        {
            mCheckBox.setVisibility(View.GONE);
        }

        // The default is applied even when the check box is hidden, so EXTRA_IS_CHECKED still
        // reports that default.
        if(mAlert != null && mAlert.getIsCheckBoxCheckedDefault() != null)
        {
            mCheckBox.setChecked(mAlert.getIsCheckBoxCheckedDefault());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        if(mAlert != null && mAlert.getTitleResId() != null && mAlert.getTitleResId() > -1)
        {
            builder.setTitle(mAlert.getTitleResId());
        }

        if(mAlert != null && mAlert.getDescResId() != null && mAlert.getDescResId() > -1)
        {
            builder.setMessage(mAlert.getDescResId());
        }

        if(mAlert != null && mAlert.getIsCancelable() != null)
        {
            builder.setCancelable(mAlert.getIsCancelable());
        }

        // Each button appears only when its label id is set. At least one must be set, or the
        // dialog cannot be closed.
        if(mAlert != null && mAlert.getNeutralButtonResId() != null && mAlert.getNeutralButtonResId() > -1)
        {
            builder.setNeutralButton(mAlert.getNeutralButtonResId(), mNeutralClickListener);
        }

        if(mAlert != null && mAlert.getPositiveButtonResId() != null && mAlert.getPositiveButtonResId() > -1)
        {
            builder.setPositiveButton(mAlert.getPositiveButtonResId(), mPositiveClickListener);
        }

        if(mAlert != null && mAlert.getNegativeButtonResId() != null && mAlert.getNegativeButtonResId() > -1)
        {
            builder.setNegativeButton(mAlert.getNegativeButtonResId(), mNegativeClickListener);
        }

        return builder.create();
    }
    // endregion  // BaseDialogFragment Overrides
    // ------------------------------------------------------------------------------------- //


    // ------------------------------------------------------------------------------------- //
    // region - Fragment Callbacks
    // ------------------------------------------------------------------------------------- //

    @Override
    public void onAttach(Activity activity)
    {
        // Throws when the host activity does not implement AlertDialogListener, so the callbacks
        // above never go to an unrelated object.
        super.onAttach(activity);

        try
        {
            mListener = (AlertDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement AlertDialogListener");
        }
    }
    // endregion  // Fragment Callbacks
    // ------------------------------------------------------------------------------------- //


    // ------------------------------------------------------------------------------------- //
    // region - Interfaces
    // ------------------------------------------------------------------------------------- //
    public interface AlertDialogListener
    {
        /**
         * Called when the dialog is created.
         *
         * @param alert The {@link GeneralAlert} object pass into the {@link com.garsabex.macarthurstudybible.fragments.GeneralAlertDialogFragment}.
         */
        void onDialogCreate(GeneralAlert alert);

        /**
         * Called when the neutral button is clicked on the dialog.
         *
         * @param alert The {@link GeneralAlert} object pass into the {@link com.garsabex.macarthurstudybible.fragments.GeneralAlertDialogFragment}.
         * @param data The additional {@link Bundle} data object; contains the {@link #EXTRA_IS_CHECKED} extra that specifies if the check box is checked.
         */
        void onNeutralButtonClicked(GeneralAlert alert, Bundle data);

        /**
         * Called when the positive button is clicked on the dialog.
         *
         * @param alert The {@link GeneralAlert} object pass into the {@link com.garsabex.macarthurstudybible.fragments.GeneralAlertDialogFragment}.
         * @param data The additional {@link Bundle} data object; contains the {@link #EXTRA_IS_CHECKED} extra that specifies if the check box is checked.
         */
        void onPositiveButtonClicked(GeneralAlert alert, Bundle data);

        /**
         * Called when the negative button is clicked on the dialog.
         *
         * @param alert The {@link GeneralAlert} object pass into the {@link com.garsabex.macarthurstudybible.fragments.GeneralAlertDialogFragment}.
         * @param data The additional {@link Bundle} data object; contains the {@link #EXTRA_IS_CHECKED} extra that specifies if the check box is checked.
         */
        void onNegativeButtonClicked(GeneralAlert alert, Bundle data);
    }
    // endregion  // Interfaces
    // ------------------------------------------------------------------------------------- //
}
