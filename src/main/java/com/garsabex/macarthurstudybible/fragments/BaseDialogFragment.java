package com.garsabex.macarthurstudybible.fragments;

import androidx.fragment.app.DialogFragment;

/**
 * Common base for the app's dialog fragments.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
