/*
 * Mutable holder of display settings for the bible text: int color values named as resource ids,
 * float text sizes and Typeface objects for body text, chapter headers, section headers,
 * superscripts, verse numbers and subheadings, plus five boolean display modes. Every setter
 * stores its argument unchanged with no checks, and every getter returns the stored field, so a
 * change made through one reference is seen by every holder of the same instance. Fields never set
 * keep Java defaults: 0 for colors, 0.0f for sizes, null for typefaces and false for modes.
 */
package com.garsabex.macarthurstudybible.biblereader;

import android.graphics.Typeface;

/**
 * Holds the text colors, sizes, typefaces and display modes used to format the
 * bible reading display.
 */
public class BibleFormatter {

    /**
     * Color values are kept as plain ints with no lookup or validation here, so each stays 0 until
     * its setter runs.
     */
    private int mBibleTextColorResId;
    private int mBibleWordOfChristTextColorResId;
    private int mBibleSelectedTextColorResId;
    private int mVerseNumberNoteSavedTextColorResId;
    private int mBibleNightModeTextColorResId;
    private int mChapterHeaderTextColorResId;
    private int mSectionHeaderTextColorResId;
    private int mSuperScriptTextColorResId;
    private int mVerseNumberTextColorResId;
    private int mSubHeadingTextColorResId;
    private float mSubHeadingTextSize;
    private Typeface mSubHeadingTypeface;

    /**
     * The day and night word-of-Christ colors are kept side by side; this class never picks
     * between them, leaving that to callers that read isNightReadingMode and isRedLetterMode.
     */
    private int mBibleWordOfChristNightModeTextColorResId;
    /**
     * Sizes are raw floats with no unit or lower bound enforced, so 0.0f or a negative value is
     * stored as given.
     */
    private float mBibleTextSize;
    /**
     * Typeface fields hold whatever reference is passed in and stay null until set.
     */
    private Typeface mBibleTypeface;
	
    private float mChapterHeaderTextSize;
    private Typeface mChapterHeaderTypeface;
	
    private float mSectionHeaderTextSize;
    private Typeface mSectionHeaderTypeface;
	
    private float mSuperScriptTextSize;
    private Typeface mSuperScriptTypeface;

    private float mVerseNumberTextSize;
    private Typeface mVerseNumberTypeface;

    /**
     * All five mode flags start false, so a fresh instance reports every mode as off.
     */
    private boolean mNightReadingMode;
    private boolean mRedLetterMode;
    private boolean mHideVerseNumbersMode;
    private boolean mHideCrossReferencesMode;
    private boolean mHideFootnotesMode;

	
    
    public int getBibleTextColorResId() {
        return mBibleTextColorResId;
    }

    public int getBibleWordOfChristNightModeTextColorResId() {
        return mBibleWordOfChristNightModeTextColorResId;
    }

    /**
     * The parameter shares the field's name, so the this. prefix is what makes the assignment
     * reach the field instead of the parameter.
     */
    public void setBibleWordOfChristNightModeTextColorResId(int mBibleWordOfChristNightModeTextColorResId) {
        this.mBibleWordOfChristNightModeTextColorResId = mBibleWordOfChristNightModeTextColorResId;
    }

    public int getBibleWordOfChristTextColorResId() {
        return mBibleWordOfChristTextColorResId;
    }

    public void setBibleWordOfChristTextColorResId(int mBibleWordOfChristTextColorResId) {
        this.mBibleWordOfChristTextColorResId = mBibleWordOfChristTextColorResId;
    }

    public void setBibleSelectedTextColorResId(int mBibleSelectedTextColorResId) {
        this.mBibleSelectedTextColorResId = mBibleSelectedTextColorResId;
    }

    public int getBibleSelectedTextColorResId() {
        return mBibleSelectedTextColorResId;
    }

    public int getVerseNumberNoteSavedTextColorResId() {
        return mVerseNumberNoteSavedTextColorResId;
    }

    public void setVerseNumberNoteSavedTextColorResId(int mVerseNumberNoteSavedTextColorResId) {
        this.mVerseNumberNoteSavedTextColorResId = mVerseNumberNoteSavedTextColorResId;
    }

    public int getBibleNightModeTextColorResId() {
        return mBibleNightModeTextColorResId;
    }

    /**
     * Writes the field read by getBibleNightModeTextColorResId; the two method names use a
     * different word order, so search for both when renaming.
     */
    public void setBibleTextColorNightModeResId(int mBibleNightModeTextColorResId) {
        this.mBibleNightModeTextColorResId = mBibleNightModeTextColorResId;
    }

    /**
     * Setter for the field read by getBibleTextColorResId, which is declared apart from it near
     * the top of the class.
     */
    public void setBibleTextColorResId(int mBibleTextColorResId) {
        this.mBibleTextColorResId = mBibleTextColorResId;
    }

    public int getChapterHeaderTextColorResId() {
        return mChapterHeaderTextColorResId;
    }

    public void setChapterHeaderTextColorResId(int mChapterHeaderTextColorResId) {
        this.mChapterHeaderTextColorResId = mChapterHeaderTextColorResId;
    }

    public int getSectionHeaderTextColorResId() {
        return mSectionHeaderTextColorResId;
    }

    public void setSectionHeaderTextColorResId(int mSectionHeaderTextColorResId) {
        this.mSectionHeaderTextColorResId = mSectionHeaderTextColorResId;
    }

    public int getSuperScriptTextColorResId() {
        return mSuperScriptTextColorResId;
    }

    public void setSuperScriptTextColorResId(int mSuperScriptTextColorResId) {
        this.mSuperScriptTextColorResId = mSuperScriptTextColorResId;
    }

    public int getVerseNumberTextColorResId() {
        return mVerseNumberTextColorResId;
    }

    public void setVerseNumberTextColorResId(int mVerseNumberTextColorResId) {
        this.mVerseNumberTextColorResId = mVerseNumberTextColorResId;
    }

    public int getSubHeadingTextColorResId() {
        return mSubHeadingTextColorResId;
    }

    public void setSubHeadingTextColorResId(int mSubHeadingTextColorResId) {
        this.mSubHeadingTextColorResId = mSubHeadingTextColorResId;
    }

    public float getSubHeadingTextSize() {
        return mSubHeadingTextSize;
    }

    /**
     * No scaling happens here: after setSubHeadingTextSize(14f), getSubHeadingTextSize() returns
     * exactly 14f.
     */
    public void setSubHeadingTextSize(float mSubHeadingTextSize) {
        this.mSubHeadingTextSize = mSubHeadingTextSize;
    }

    public Typeface getSubHeadingTypeface() {
        return mSubHeadingTypeface;
    }

    /**
     * Passing null is accepted and returns the field to its unset state.
     */
    public void setSubHeadingTypeface(Typeface mSubHeadingTypeface) {
        this.mSubHeadingTypeface = mSubHeadingTypeface;
    }

    public Typeface getBibleTypeface() {
        return mBibleTypeface;
    }

    public void setBibleTypeface(Typeface mBibleTypeface) {
        this.mBibleTypeface = mBibleTypeface;
    }

    public Typeface getChapterHeaderTypeface() {
        return mChapterHeaderTypeface;
    }

    public void setChapterHeaderTypeface(Typeface mChapterHeaderTypeface) {
        this.mChapterHeaderTypeface = mChapterHeaderTypeface;
    }

    public Typeface getSectionHeaderTypeface() {
        return mSectionHeaderTypeface;
    }

    public void setSectionHeaderTypeface(Typeface mSectionHeaderTypeface) {
        this.mSectionHeaderTypeface = mSectionHeaderTypeface;
    }

    public Typeface getSuperScriptTypeface() {
        return mSuperScriptTypeface;
    }

    public void setSuperScriptTypeface(Typeface mSuperScriptTypeface) {
        this.mSuperScriptTypeface = mSuperScriptTypeface;
    }

    public Typeface getVerseNumberTypeface() {
        return mVerseNumberTypeface;
    }

    public void setVerseNumberTypeface(Typeface mVerseNumberTypeface) {
        this.mVerseNumberTypeface = mVerseNumberTypeface;
    }

    public float getBibleTextSize() {
        return mBibleTextSize;
    }

    /**
     * Like the other size setters, this stores the value as given: setBibleTextSize(18f) makes
     * getBibleTextSize() return 18f.
     */
    public void setBibleTextSize(float mBibleTextSize) {
        this.mBibleTextSize = mBibleTextSize;
    }

    public float getChapterHeaderTextSize() {
        return mChapterHeaderTextSize;
    }

    public void setChapterHeaderTextSize(float mChapterHeaderTextSize) {
        this.mChapterHeaderTextSize = mChapterHeaderTextSize;
    }

    public float getSectionHeaderTextSize() {
        return mSectionHeaderTextSize;
    }

    public void setSectionHeaderTextSize(float mSectionHeaderTextSize) {
        this.mSectionHeaderTextSize = mSectionHeaderTextSize;
    }

    public float getSuperScriptTextSize() {
        return mSuperScriptTextSize;
    }

    public void setSuperScriptTextSize(float mSuperScriptTextSize) {
        this.mSuperScriptTextSize = mSuperScriptTextSize;
    }

    public float getVerseNumberTextSize() {
        return mVerseNumberTextSize;
    }

    public void setVerseNumberTextSize(float mVerseNumberTextSize) {
        this.mVerseNumberTextSize = mVerseNumberTextSize;
    }

    public boolean isNightReadingMode() {
        return mNightReadingMode;
    }

    /**
     * Toggling this flag leaves every color field untouched, because the day and night colors are
     * stored separately.
     */
    public void setNightReadingMode(boolean mNightReadingMode) {
        this.mNightReadingMode = mNightReadingMode;
    }

    public boolean isRedLetterMode() {
        return mRedLetterMode;
    }

    public void setRedLetterMode(boolean mRedLetterMode) {
        this.mRedLetterMode = mRedLetterMode;
    }

    public boolean isHideVerseNumbersMode() {
        return mHideVerseNumbersMode;
    }

    public void setHideVerseNumbersMode(boolean mHideVerseNumbersMode) {
        this.mHideVerseNumbersMode = mHideVerseNumbersMode;
    }

    public boolean isHideCrossReferencesMode() {
        return mHideCrossReferencesMode;
    }

    /**
     * The name uses singular Reference, yet it writes the field read by isHideCrossReferencesMode.
     */
    public void setHideCrossReferenceMode(boolean mHideCrossReferencesMode) {
        this.mHideCrossReferencesMode = mHideCrossReferencesMode;
    }

    public boolean isHideFootnotesMode() {
        return mHideFootnotesMode;
    }

    /**
     * The flag is stored without notifying anything, so text that is already drawn changes only
     * when code reads the getter again.
     */
    public void setHideFootnotesMode(boolean mHideFootnotesMode) {
        this.mHideFootnotesMode = mHideFootnotesMode;
    }
	
}
