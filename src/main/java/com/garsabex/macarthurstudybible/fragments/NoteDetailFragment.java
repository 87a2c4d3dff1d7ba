/*
 * Shows a note tied to one or more Bible ranges and lets the user write a new note, read a stored
 * one, or switch a stored one into editing and save it. onCreate reads the arguments packed by
 * newInstance. onCreateView either starts with empty text or loads the note from ESVDatabase, and
 * sets mState. The host activity, cast in onAttach, receives toolbar and footer updates driven by
 * mState and by whether the trimmed text differs from mOriginalText. onNoteActionClicked moves
 * through the states and hands saves to ESVDatabase, whose results come back to
 * mCompletionListener.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.biblereader.data.UserNote;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.GeneralHelper;
import com.garsabex.macarthurstudybible.helpers.MessageHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.WebServiceError;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;
import com.garsabex.macarthurstudybible.models.snap_back.VerseDetailSnapBack;
import com.garsabex.macarthurstudybible.net.RESTRequester;
import com.garsabex.macarthurstudybible.net.RESTResult;

public class NoteDetailFragment extends BaseFragment {
	
	// Bundle constants
	public static final String PARAMS_BIBLE_RANGES = "PARAMS_BIBLE_RANGES";
	public static final String PARAMS_NOTE_ID = "PARAMS_NOTE_ID";
	public static final String PARAMS_VERSE_RETURN_BIBLE_RANGE = "PARAMS_VERSE_RETURN_BIBLE_RANGE";
	
	// States of existing fragment.
	public enum NoteDetailState {
		/**
		 * Used when no stored note is loaded, meaning the id is negative.
		 */
		NEW,
		/**
		 * A loaded note before the note action has been pressed.
		 */
		VIEWING,
		/**
		 * Entered from VIEWING when the note action is pressed.
		 */
		EDITING
	}
	
	private ToolbarListener mCallback;
    private BibleReaderNavigationListener mBibleReaderNavCallback;
	private NoteDetailState mState;
	private EditText mNoteEditText;
	/**
	 * Baseline compared, after trimming, with the editor text to detect unsaved changes. It is
	 * empty for new notes.
	 */
	private SpannableString mOriginalText;
	private BibleRange mVerseReturnRange;
	/**
	 * Starts from the arguments but is replaced by the stored note's ranges when a note is loaded.
	 */
	private BibleRange[] mBibleRanges;
	/**
	 * The default of -1, or any negative id, sends onCreateView down the new-note path.
	 */
	private long mNoteId = -1;
    private BibleTextHelper mBibleTextHelper;
	
	/**
	 * Creates a note detail fragment for the given range(s).
	 * @param ranges
     */
	public static NoteDetailFragment newInstance(BibleRange[] ranges, BibleRange verseReturnRange, long noteId) {
		// Pass a negative noteId to create a note. The ranges are then used when saving, and
		// verseReturnRange feeds the snap-back footer.
		Bundle args = new Bundle();
		NoteDetailFragment fragment = new NoteDetailFragment();
		args.putSerializable(PARAMS_BIBLE_RANGES, ranges);
		args.putSerializable(PARAMS_VERSE_RETURN_BIBLE_RANGE, verseReturnRange);
		args.putLong(PARAMS_NOTE_ID, noteId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(PARAMS_BIBLE_RANGES)) {
				mBibleRanges = (BibleRange[]) args.getSerializable(PARAMS_BIBLE_RANGES);
			}
			if (args.containsKey(PARAMS_VERSE_RETURN_BIBLE_RANGE)) {
				mVerseReturnRange = (BibleRange) args.getSerializable(PARAMS_VERSE_RETURN_BIBLE_RANGE);
			}
			if (args.containsKey(PARAMS_NOTE_ID)) {
				mNoteId = args.getLong(PARAMS_NOTE_ID);
			}
		}
		// Without this, onCreateOptionsMenu, which sets up the toolbar and footers, would not be
		// called.
		setHasOptionsMenu(true);
		AnalyticsHelper.sendScreenView("Note Detail Screen");
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Setup text helper.
		mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
		
		// Inflate the layout.
		View v = inflater.inflate(R.layout.fragment_note_detail, container, false);
		
		// EditText.
		mNoteEditText = (EditText) v.findViewById(R.id.note_detail_edit_text);
		// Re-evaluates after every edit so the done button turns on only once the trimmed text
		// differs from the baseline.
		mNoteEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateToolbarState();
			}
		});
		// Focus gain also refreshes the toolbar, but focus loss does not.
		mNoteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					updateToolbarState();
				}
			}
		});
		
		// Set the original text based on whether this is a new note or loaded from the database.
		if (mNoteId < 0) {
			// With an empty baseline, any non-blank text counts as a change. For example, typing
			// three spaces trims to "" and keeps done disabled.
			mOriginalText = new SpannableString("");
			mState = NoteDetailState.NEW;
			GeneralHelper.showKeyboard(mNoteEditText);
			requestNoteEditTextFocus();
		} else {
			UserNote note = ESVDatabase.getNote(mNoteId);
			mOriginalText = note.getNote();
			mBibleRanges = note.getRanges();
			mState = NoteDetailState.VIEWING;
		}
		// setText fires afterTextChanged, which switches on mState, so mState must already be set
		// here.
		mNoteEditText.setText(mOriginalText);
		
		// Set the background color based on night reading mode.
		boolean nightMode = SettingsHelper.getSettingNightReadingMode();
		int bgColor = getResources().getColor(nightMode ? R.color.black : R.color.white);
		mNoteEditText.setBackgroundColor(bgColor);
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        
		if (mCallback != null) {
			mCallback.setTitle(BibleRange.getRangesTitle(mBibleRanges, true));
			mCallback.setToolbarMenu(8);
			mCallback.setBackground(Enums.MainActivityBackgroundType.WHITE);
			updateSnapBackFooterState();
			mCallback.scrollFootersOffScreen();
			mCallback.setSubToolbarVisibility(View.GONE);
			mCallback.scrollToolbarVisible(Enums.HeaderToolbarScrollOffset.TOOLBAR);
			
			int footerHeight = mCallback.getFooterHeight();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mNoteEditText.getLayoutParams();
			// Reserves the footer's height as a bottom margin under the editor.
			lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, footerHeight);

			updateToolbarState();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
        
        if (mCallback != null) {
        	// Hides both footers whenever the fragment stops.
        	mCallback.setFooterMasterVisibility(View.GONE);
        	mCallback.setFooterVerseActionVisibility(View.GONE, Enums.SnapBackAction.NONE, null);
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies footer visibility for the current state each time the fragment resumes.
		updateSnapBackFooterState();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Both casts throw ClassCastException, naming the missing interface, if the activity
			// does not implement it.
			mCallback = (ToolbarListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement ToolbarListener.");
        }

       try {
 			mBibleReaderNavCallback = (BibleReaderNavigationListener) activity;
 		} catch (ClassCastException e) {
 			throw new ClassCastException(activity.getClass().getSimpleName() + " must implement BibleReaderNavigationListener.");
       }
	}
	
	/**
	 * Returns false only when VIEWING switches to EDITING, and true otherwise. In NEW or EDITING
	 * with unchanged trimmed text, nothing is saved and the fragment stays open.
	 */
	public boolean onNoteActionClicked() {
		GeneralHelper.closeKeyboard(mNoteEditText);
		
		String oText = mOriginalText.toString().trim();
		String nText = mNoteEditText.getText().toString().trim();
		
		switch (mState) {
		case NEW:
			if (!nText.equals(oText)) {
				// The save runs asynchronously. The fragment is popped straight away, so its
				// result may arrive after this fragment is detached.
				ESVDatabase.addNote(getActivity(), mBibleRanges, nText, mCompletionListener);
				
				try {
					// Close the fragment.
					getFragmentManager().popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		case VIEWING:
			// Entering EDITING makes updateToolbarState show the close and done icons.
			mState = NoteDetailState.EDITING;
			requestNoteEditTextFocus();
			updateToolbarState();
			return false;
		case EDITING:
			if (!nText.equals(oText)) {
				// Updates keep the existing id and pass the ranges' title alongside the new text.
				ESVDatabase.updateNote(getActivity(), mNoteId, nText, BibleRange.getRangesTitle(mBibleRanges, true), mCompletionListener);
				
				try {
					// Close the fragment.
					getFragmentManager().popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return true;
	}
	
	private void updateToolbarState() {
		// Trimming makes edge whitespace irrelevant. For example, "Hi " against "Hi" counts as
		// unchanged.
		boolean anyChanges = !mOriginalText.toString().trim().equals(mNoteEditText.getText().toString().trim());
		
		switch (mState) {
		case NEW:
			// New and editing notes share the same buttons, and done is enabled only when the text
			// has changed.
			mCallback.setToolbarBack(0, R.drawable.menu_closebutton);
			mCallback.setToolbarNote(0, R.drawable.menu_done_button, anyChanges);
			break;
		case VIEWING:
			// When viewing, the edit button is always enabled.
			mCallback.setToolbarBack(0, R.drawable.ic_menu_arrow_back);
			mCallback.setToolbarNote(0, R.drawable.menu_note_edit_button, true);
			break;
		case EDITING:
			mCallback.setToolbarBack(0, R.drawable.menu_closebutton);
			mCallback.setToolbarNote(0, R.drawable.menu_done_button, anyChanges);
			break;
		}
	}
	
	private void updateSnapBackFooterState() {
		if (mCallback != null) {			
			switch (mState) {
			case NEW:
				mCallback.setFooterMasterVisibility(View.GONE);
				break;
			case VIEWING:
			case EDITING:
				mCallback.setFooterMasterVisibility(View.VISIBLE);
				break;
			}
			
			// The verse snap-back footer is shown with the READ action in every state. Only the
			// master footer depends on mState.
			SnapBack snapBack = new VerseDetailSnapBack(mVerseReturnRange);
			snapBack.setBreadcrumb(getFragmentManager());
			mCallback.setFooterVerseActionVisibility(View.VISIBLE, Enums.SnapBackAction.READ, snapBack);
		}
	}
	
	private void requestNoteEditTextFocus() {
		mNoteEditText.requestFocus();
		// The keyboard is shown from a task posted 100 ms later, after the focus request.
		mNoteEditText.postDelayed(new Runnable() {
			@Override
			public void run() {
				GeneralHelper.showKeyboard(mNoteEditText);
			}
		}, 100);
	}
	
	private RESTRequester.RESTRequestCompletionListener mCompletionListener = 
			new RESTRequester.RESTRequestCompletionListener() {
		
		@Override
		public void onRequestCompleted(RESTResult result, Bundle data) {
			// Only failures are handled, and only while the fragment is still added, because
			// getString and getActivity are used below.
			if (isAdded() && !result.isSuccessful()) {
				
				// Retrieve an error message based on the WebServiceError class.
				String errorMessage;
				// Uses the matching WebServiceError text if there is one, and falls back to the
				// generic alert string otherwise.
				WebServiceError error = WebServiceError.getError(result.getErrorData().getMessage());
				if (error != null) {
					errorMessage = error.getError();
				} else {
					errorMessage = getString(R.string.alert_general_error_message);
				}
				
				// Record analytic event.
				String eventAction = (data != null) ? data.getString("EXTRA_URL_STRING", "") : "";
				// The event action is the request's EXTRA_URL_STRING, or empty when there is no
				// data bundle.
				AnalyticsHelper.sendEvent("Note Detail Screen", eventAction, errorMessage, 1l);
				
				// Show an error alert.
				MessageHelper.showNeutralMessage(getActivity(), errorMessage);
			}
		}
	};
}
