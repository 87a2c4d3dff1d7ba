package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.constants.AnalyticsKeys;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;

/**
 * Thank-you screen shown after an account was created with the mailing-list opt-in. The hosting
 * activity must implement OnFragmentInteractionListener.
 */
public class ThankYouFragment extends BaseFragment
{
    private OnFragmentInteractionListener mListener;

    private Button mGetStartedButton;

    public static ThankYouFragment newInstance()
    {
        ThankYouFragment fragment = new ThankYouFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AnalyticsHelper.sendScreenView(AnalyticsKeys.SCREEN_THANK_YOU_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_thank_you, container, false);

        mGetStartedButton = (Button) view.findViewById(R.id.thank_you_get_started_button);

        mGetStartedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onThankYouGetStartedClicked();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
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

    public interface OnFragmentInteractionListener
    {
        /**
         * The "Get started" button was clicked.
         */
        void onThankYouGetStartedClicked();
    }
}
