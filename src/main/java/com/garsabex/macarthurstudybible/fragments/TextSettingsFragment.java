/*
 * Shows the reader's text settings and writes each change straight to SettingsHelper. onCreateView
 * binds the views, paints the saved state with analytics and animation turned off, then attaches
 * listeners for the switches, the font picker, the day/night buttons and the size steppers. Every
 * change runs in the same order: save the new value, call ESVTextCache.clearCache, call
 * BibleTextHelper.getInstance with the current formatter, then refreshBibleReader so an open
 * reader redraws. The setSelected helpers serve both the first load and user actions, and a
 * boolean flag decides whether analytics and the background fade run.
 */
package com.garsabex.macarthurstudybible.fragments;

import android.animation.AnimatorInflater;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.garsabex.macarthurstudybible.MainActivity;
import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.ESVTextCache;
import com.garsabex.macarthurstudybible.constants.Enums.BibleFont;
import com.garsabex.macarthurstudybible.constants.Enums.BibleFontSize;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.helpers.FontHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

/**
 * Text Settings:
 * * Red Letter Mode
 * * Hide Verse Numbers Mode
 * * Hide Cross References Mode
 * * Day / Night Reading Mode
 * * Selected Font
 * * Decrease / Increase Text Size
 */
public class TextSettingsFragment extends BaseFragment {

    /**
     * Root layout whose background is black or white to match the reading mode, and the target of
     * the fade animator.
     */
    private TableLayout mMasterLayout;

    private TextView mRedLetterModeTextView;
    private SwitchCompat mRedLetterModeSwitch;

    private TextView mHideVerseNumbersModeTextView;
    private SwitchCompat mHideVerseNumbersModeSwitch;

    private TextView mHideCrossReferencesModeTextView;
    private SwitchCompat mHideCrossReferencesModeSwitch;

    private SwitchCompat mHideFootnotesModeSwitch;

    /**
     * Shows the selected font's name in that font's own typeface. The factory below supplies the
     * switcher's TextView children.
     */
    private TextSwitcher mSelectedFontTextSwitcher;
    /**
     * setSelectedFont hides each arrow when the font has no neighbour in that direction. The next
     * arrow also opens the font picker dialog.
     */
    private ImageButton mPrevFontButton;
    private ImageButton mNextFontButton;

    private Button mDayReadingModeButton;
    private Button mNightReadingModeButton;

    /**
     * Tapping one of these steps the text size one level down or up through BibleFontSize.
     */
    private LinearLayout mDecreaseTextSizeLayout;
    private LinearLayout mIncreaseTextSizeLayout;

    public TextSettingsFragment() {
        // Required empty public constructor.
    }

    public static TextSettingsFragment newInstance() {
        // The arguments bundle is empty, so the instance carries no parameters.
        Bundle args = new Bundle();
        TextSettingsFragment fragment = new TextSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Logs one screen view each time the fragment is created, including when it is re-created.
        AnalyticsHelper.sendScreenView("Text Settings Screen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_text_settings, container, false);

        mMasterLayout = rootView.findViewById(R.id.settings_master_layout);

        mRedLetterModeTextView = rootView.findViewById(R.id.settings_red_letter_mode_text_view);
        mRedLetterModeSwitch = rootView.findViewById(R.id.settings_red_letter_mode_switch);

        mHideVerseNumbersModeTextView = rootView.findViewById(R.id.settings_hide_verse_numbers_mode_text_view);
        mHideVerseNumbersModeSwitch = rootView.findViewById(R.id.settings_hide_verse_numbers_mode_switch);

        mHideCrossReferencesModeTextView = rootView.findViewById(R.id.settings_hide_cross_references_mode_text_view);
        mHideCrossReferencesModeSwitch = rootView.findViewById(R.id.settings_hide_cross_references_mode_switch);

        mSelectedFontTextSwitcher = rootView.findViewById(R.id.settings_selected_font_text_switcher);
        mPrevFontButton = rootView.findViewById(R.id.settings_prev_font_button);
        mNextFontButton = rootView.findViewById(R.id.settings_next_font_button);

        mDayReadingModeButton = rootView.findViewById(R.id.settings_day_mode_button);
        mNightReadingModeButton = rootView.findViewById(R.id.settings_night_mode_button);

        mDecreaseTextSizeLayout = rootView.findViewById(R.id.settings_decrease_text_size_layout);
        mIncreaseTextSizeLayout = rootView.findViewById(R.id.settings_increase_text_size_layout);

        // Call this to set the factory, which takes care of making the TextView (if you don't do this, you get "Must supply a factory ...")
        mSelectedFontTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                // makeView runs for each child the switcher needs. All children get the same
                // colour, size and centring, so the slide swaps labels that differ only in
                // typeface.
                TextView newTextView = new TextView(getActivity());

                newTextView.setTextColor(getResources().getColor(R.color.black));
                // The dimension is read in pixels, so the unit is COMPLEX_UNIT_PX to keep it from
                // being scaled a second time.
                newTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_list_item_text_size));
                newTextView.setGravity(Gravity.CENTER);
                newTextView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                newTextView.setIncludeFontPadding(false);

                return newTextView;
            }
        });

        // These animations play whenever setText swaps the children, so each font change slides
        // the old name out and the new one in.
        mSelectedFontTextSwitcher.setInAnimation(getActivity(), R.anim.anim_slide_enter_ttb);
        mSelectedFontTextSwitcher.setOutAnimation(getActivity(), R.anim.anim_slide_exit_ttb);

        // Restores the saved state with the flags set to false, so opening the screen sends no
        // analytics and shows no fade. Each helper still writes its value back to SettingsHelper
        // and clears the cache.
        setSelectedFontSize(SettingsHelper.getSettingFontSize(), false);
        setSelectedReadingMode(SettingsHelper.getSettingNightReadingMode(), false);
        setSelectedFont(SettingsHelper.getSettingSelectedFont(), false);

        // The switches are set before their listeners are attached below, so restoring saved
        // values does not fire the listeners, re-save the values or send analytics.
        mRedLetterModeSwitch.setChecked(SettingsHelper.getSettingRedLetterMode());
        mHideVerseNumbersModeSwitch.setChecked(SettingsHelper.getSettingHideVerseNumbersMode());
        mHideCrossReferencesModeSwitch.setChecked(SettingsHelper.getSettingHideCrossReferencesMode());

        mRedLetterModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The event label is "on" or "off" with a value of 1, so each toggle sends one
                // event.
                AnalyticsHelper.sendEvent("Text Settings Screen", "Change Red Letter Mode Setting", (isChecked ? "on" : "off"), 1);

                // The setting is saved first so that the cache clear and the
                // BibleTextHelper.getInstance call that follow see the new value.
                SettingsHelper.setBoolean("SETTINGS_RED_LETTER_MODE_KEY", isChecked);

                ESVTextCache.clearCache();

                BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());

                // refreshBibleReader does nothing if the fragment has been detached by this point.
                refreshBibleReader();

                // Refresh the options menu
                getActivity().invalidateOptionsMenu();
            }
        });

        // Runs the same save, clear, getInstance and refresh sequence as red letter mode, under
        // this switch's own key. The cross references switch below does the same.
        mHideVerseNumbersModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                AnalyticsHelper.sendEvent("Text Settings Screen", "Change Hide Verse Numbers Mode Setting", (isChecked ? "on" : "off"), 1);

                Log.d("TextSettingsFragment", "isChecked: " + isChecked);

                SettingsHelper.setBoolean("SETTINGS_HIDE_VERSE_NUMBERS_MODE_KEY", isChecked);

                ESVTextCache.clearCache();

                BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());

                refreshBibleReader();

                getActivity().invalidateOptionsMenu();
            }
        });

        mHideCrossReferencesModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                AnalyticsHelper.sendEvent("Text Settings Screen", "Change Hide Cross References Mode Setting", (isChecked ? "on" : "off"), 1);

                Log.d("TextSettingsFragment", "isChecked: " + isChecked);

                SettingsHelper.setBoolean("SETTINGS_HIDE_CROSS_REFERENCES_MODE_KEY", isChecked);

                ESVTextCache.clearCache();

                BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());

                refreshBibleReader();

                getActivity().invalidateOptionsMenu();
            }
        });

        mNextFontButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The labels come from the font_selections array. The dialog opens with none
                // checked (-1), and the tapped index is mapped back to a BibleFont below.
                final String[] items = getResources().getStringArray(R.array.font_selections);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a font");
                builder.setSingleChoiceItems(items, -1 /*none selected*/, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Each label is compared case-insensitively with each enum constant's name
                        // string, and a label that matches none keeps BASKERVILLE. For example,
                        // tapping the entry equal to GEORGIA's name string yields GEORGIA.
                        BibleFont bibleFontSelection = BibleFont.BASKERVILLE; //default when nothing matches

                        if (items[item].equalsIgnoreCase(getString(BibleFont.BASKERVILLE.getNameResId()))) {
                            bibleFontSelection = BibleFont.BASKERVILLE;
                        } else if (items[item].equalsIgnoreCase(getString(BibleFont.GEORGIA.getNameResId()))) {
                            bibleFontSelection = BibleFont.GEORGIA;
                        } else if (items[item].equalsIgnoreCase(getString(BibleFont.SENTINEL_SSM.getNameResId()))) {
                            bibleFontSelection = BibleFont.SENTINEL_SSM;
                        } else if (items[item].equalsIgnoreCase(getString(BibleFont.OPEN_SANS.getNameResId()))) {
                            bibleFontSelection = BibleFont.OPEN_SANS;
                        } else if (items[item].equalsIgnoreCase(getString(BibleFont.AVENIR_MEDIUM.getNameResId()))) {
                            bibleFontSelection = BibleFont.AVENIR_MEDIUM;
                        } else if (items[item].equalsIgnoreCase(getString(BibleFont.CAMBRIA.getNameResId()))) {
                            bibleFontSelection = BibleFont.CAMBRIA;
                        } else if (items[item].equalsIgnoreCase(getString(BibleFont.GILL_SANS.getNameResId()))) {
                            bibleFontSelection = BibleFont.GILL_SANS;
                        } else if (items[item].equalsIgnoreCase(getString(BibleFont.PALATINO.getNameResId()))) {
                            bibleFontSelection = BibleFont.PALATINO;
                        }

                        // The new font is saved with analytics on, then the reader is refreshed
                        // and the dialog closed.
                        setSelectedFont(bibleFontSelection, true);

                        refreshBibleReader();

                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        mDayReadingModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Day button acts only while night mode is on, so tapping the mode already
                // active does nothing. For example, with night on, Day toggles to day and Night
                // returns at once.
                if (!SettingsHelper.getSettingNightReadingMode()) return;

                toggleNightReadingMode();
            }
        });

        mNightReadingModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SettingsHelper.getSettingNightReadingMode()) return;

                toggleNightReadingMode();
            }
        });

        mDecreaseTextSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getPrevFontSize is null at the smallest size, so taps there change nothing and
                // skip the reader refresh.
                if (SettingsHelper.getSettingFontSize().getPrevFontSize() != null) {
                    setSelectedFontSize(SettingsHelper.getSettingFontSize().getPrevFontSize(), true);

                    refreshBibleReader();
                }
            }
        });

        mIncreaseTextSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This mirrors the decrease button: getNextFontSize is null at the largest size.
                if (SettingsHelper.getSettingFontSize().getNextFontSize() != null) {
                    setSelectedFontSize(SettingsHelper.getSettingFontSize().getNextFontSize(), true);

                    refreshBibleReader();
                }
            }
        });

        return rootView;
    }

    /**
     * Saves the size and refreshes the shared text state. The switch only builds the analytics
     * label (XLARGE gives "Extra Large"), and a value outside the five cases leaves the label
     * null.
     */
    private void setSelectedFontSize(BibleFontSize bibleFontSize, boolean sendAnalyticsEvent) {
        String fontSizeString = null;

        switch (bibleFontSize) {
            case XSMALL:
                fontSizeString = "Extra Small";
                break;

            case SMALL:
                fontSizeString = "Small";
                break;

            case MEDIUM:
                fontSizeString = "Medium";
                break;

            case LARGE:
                fontSizeString = "Large";
                break;

            case XLARGE:
                fontSizeString = "Extra Large";
                break;
        }

        if (sendAnalyticsEvent) {
            AnalyticsHelper.sendEvent("Text Settings Screen", "Change Font Setting", fontSizeString, 1);
        }

        // The size is stored as the constant's name() string, so the saved value is read back by
        // constant name.
        SettingsHelper.setString("SETTINGS_TEXT_SIZE_KEY", bibleFontSize.name());

        // Every setter in this class ends with this clear-then-getInstance pair after saving.
        ESVTextCache.clearCache();

        BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
    }

    /**
     * Passes the inverse of the stored mode with animation on. For example, a saved false becomes
     * true and fades the background from white to black; the reader and options menu are then
     * refreshed.
     */
    private void toggleNightReadingMode() {
        setSelectedReadingMode(!SettingsHelper.getSettingNightReadingMode(), true);

        refreshBibleReader();

        // Refresh the options menu
        getActivity().invalidateOptionsMenu();
    }

    /**
     * performAnimation also marks a user action. When true, the method sends analytics and fades
     * the background; when false (first load), it sets the colour at once.
     */
    private void setSelectedReadingMode(boolean isOnNightMode, boolean performAnimation) {
        if (performAnimation) {
            AnalyticsHelper.sendEvent("Text Settings Screen", "Change Night Mode Setting", (isOnNightMode ? "on" : "off"), 1);

            ObjectAnimator colorFade = null;
            if (isOnNightMode) {
                colorFade = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_background_color_white_to_black);
            } else {
                colorFade = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_background_color_black_to_white);
            }
            colorFade.setTarget(mMasterLayout);
            // ArgbEvaluator interpolates each colour channel on its own. Without it, the animator
            // would interpolate the packed int and pass through unrelated colours.
            colorFade.setEvaluator(new ArgbEvaluator());
            colorFade.setStartDelay(100);
            colorFade.start();

        } else {
            mMasterLayout.setBackgroundColor(getResources().getColor(isOnNightMode ? R.color.black : R.color.white));
        }

        // Only these three labels are recoloured, each to the inverse of the background.
        mRedLetterModeTextView.setTextColor(getResources().getColor(isOnNightMode ? R.color.white : R.color.black));
        mHideVerseNumbersModeTextView.setTextColor(getResources().getColor(isOnNightMode ? R.color.white : R.color.black));
        mHideCrossReferencesModeTextView.setTextColor(getResources().getColor(isOnNightMode ? R.color.white : R.color.black));

        // The mode is saved even on the first, non-animated call, where it rewrites the value just
        // read.
        SettingsHelper.setBoolean("SETTINGS_NIGHT_READING_MODE_KEY", isOnNightMode);

        ESVTextCache.clearCache();

        BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());

        // The host's background is refreshed only when the host is MainActivity; other hosts are
        // left unchanged.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshCurrentBackground();
        }
    }

    /**
     * Notifies the reader two ways: a broadcast with the refresh action for any registered
     * receiver, and a direct notifyDataSetChanged on the fragment tagged BIBLE_READER_FRAGMENT
     * when it is a BibleReaderFragment. Nothing runs while the fragment is detached.
     */
    private void refreshBibleReader() {
        if (this.isAdded() && getActivity() != null) {
            Intent broadcastBibleReaderNotificationRefreshIntent = new Intent("com.garsabex.macarthurstudybible.REFRESH_BIBLE_READER_NOTIFICATION_KEY");
            getActivity().sendBroadcast(broadcastBibleReaderNotificationRefreshIntent);

            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("BIBLE_READER_FRAGMENT");
            if (fragment instanceof BibleReaderFragment) {
                ((BibleReaderFragment) fragment).notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the arrows, saves the font and refreshes the text state right away. The label change
     * is posted to run 100 ms later.
     */
    private void setSelectedFont(final BibleFont bibleFont, boolean sendAnalyticsEvent) {
        if (sendAnalyticsEvent) {
            AnalyticsHelper.sendEvent("Text Settings Screen", "Change Font", getString(bibleFont.getNameResId()), 1);
        }

        // INVISIBLE rather than GONE keeps each arrow's space, so the font name does not shift
        // when an arrow hides.
        mPrevFontButton.setVisibility((bibleFont.getPrevFont() == null) ? View.INVISIBLE : View.VISIBLE);
        mNextFontButton.setVisibility((bibleFont.getNextFont() == null) ? View.INVISIBLE : View.VISIBLE);

        // new Handler() binds to the calling thread's Looper. Here that is the UI thread, because
        // setSelectedFont is called from view setup and click callbacks.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Checked again because the fragment may be detached during the 100 ms delay.
                if (TextSettingsFragment.this.isAdded() && getActivity() != null) {
                    Typeface fontTypeface = null;
                    switch (bibleFont) {
                        case BASKERVILLE: {
                            fontTypeface = FontHelper.getBaskerville(getActivity());
                            break;
                        }
                        case GEORGIA: {
                            fontTypeface = FontHelper.getGeorgia(getActivity());
                            break;
                        }
                        case SENTINEL_SSM: {
                            fontTypeface = FontHelper.getSentinelSSmBook(getActivity());
                            break;
                        }
                        case OPEN_SANS: {
                            fontTypeface = FontHelper.getOpenSans(getActivity());
                            break;
                        }
                        case AVENIR_MEDIUM: {
                            fontTypeface = FontHelper.getAvenirMedium(getActivity());
                            break;
                        }
                        case CAMBRIA: {
                            fontTypeface = FontHelper.getCambria(getActivity());
                            break;
                        }
                        case GILL_SANS: {
                            fontTypeface = FontHelper.getGillSansBook(getActivity());
                            break;
                        }
                        case PALATINO: {
                            fontTypeface = FontHelper.getPalatinoRoman(getActivity());
                            break;
                        }
                    }

                    // TextSwitcher.setText writes into the child that is not showing and then
                    // shows it, so only that child gets the new typeface. Changing the current
                    // child would restyle the outgoing name mid-slide.
                    for (int i = 0; i < mSelectedFontTextSwitcher.getChildCount(); i++) {
                        //Only the TextView that is not currently shown gets the new typeface
                        if (mSelectedFontTextSwitcher.getChildAt(i) instanceof TextView && !mSelectedFontTextSwitcher.getChildAt(i).equals(mSelectedFontTextSwitcher.getCurrentView())) {
                            ((TextView) mSelectedFontTextSwitcher.getChildAt(i)).setTypeface(fontTypeface);
                        }
                    }

                    //set the text after the typeface so the entering view already has the new typeface
                    mSelectedFontTextSwitcher.setText(getString(bibleFont.getNameResId()));
                }
            }
        }, 100);

        // The font is saved by constant name immediately, not after the delayed label update.
        SettingsHelper.setString("SETTINGS_SELECTED_FONT_KEY", bibleFont.name());

        ESVTextCache.clearCache();

        BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
    }
}
