/*
 * Loads typefaces from the app's asset folder on first request and keeps each one in a static
 * field, so later requests reuse the same Typeface object instead of reading the file again. Each
 * getter pairs one static cache field with one asset path constant. setFont maps a FONT_TYPE value
 * to one of those getters and applies the result to a TextView. The cache is shared by every
 * caller for as long as the class stays loaded, and the Context passed in is only read on the call
 * that actually loads a given face. No call order is required: any getter may be called first, and
 * setFont loads whatever it needs on demand.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Every cache field and every getter is static, so the class works without an instance; the single
 * instance below carries no state of its own and reads the same static cache as the static calls.
 */
public class FontHelper {
    /**
     * Created eagerly when the class is initialised, so getInstance never returns null and never
     * needs a lock.
     */
    private static FontHelper ourInstance = new FontHelper();

    /**
     * Per-face caches, all null until the matching getter first runs. A null value means "not
     * loaded yet", and each getter uses that test as its only signal to read the asset, so none of
     * these fields should be set to null elsewhere unless a reload is wanted.
     */
    private static Typeface tfAvenirBook;
    private static Typeface tfAvenirBookOblique;
    private static Typeface tfAvenirMedium;
    private static Typeface tfAvenirMediumOblique;
    private static Typeface tfAvenirBlack;
    private static Typeface tfAvenirHeavy;
    private static Typeface tfAvenirRoman;
    private static Typeface tfOpenSans;
    private static Typeface tfOpenSansBold;
    private static Typeface tfOpenSansBoldItalic;
    private static Typeface tfOpenSansCondensedLight;
    private static Typeface tfOpenSansCondensedLightItalic;
    private static Typeface tfOpenSansExtrabold;
    private static Typeface tfOpenSansExtraboldItalic;
    private static Typeface tfOpenSansItalic;
    private static Typeface tfOpenSansLight;
    private static Typeface tfOpenSansLightItalic;
    private static Typeface tfOpenSansSemibold;
    private static Typeface tfOpenSansSemiboldItalic;
    private static Typeface tfAvenirNext;
    private static Typeface tfAvenirNextMedium;
    private static Typeface tfAvenirNextDemiBold;
    private static Typeface tfBaskerville;
    private static Typeface tfBaskervilleItalic;
    private static Typeface tfBaskervilleBoldItalic;
    private static Typeface tfGeorgia;
    private static Typeface tfGeorgiaBold;
    private static Typeface tfGeorgiaBoldItalic;
    private static Typeface tfGeorgiaItalic;
    private static Typeface tfSentinelSSmBook;
    private static Typeface tfSentinelSSmBookItalic;
    private static Typeface tfSentinelSSmSemibold;
    private static Typeface tfGothamBook;
    private static Typeface tfCambria;
    private static Typeface tfCambriaBold;
    private static Typeface tfCambriaItalic;
    private static Typeface tfCambriaBoldItalic;
    private static Typeface tfGillSansLight;
    private static Typeface tfGillSansLightItalic;
    private static Typeface tfGillSansBook;
    private static Typeface tfGillSansHeavy;
    private static Typeface tfGillSansHeavyItalic;
    private static Typeface tfPalatinoBold;
    private static Typeface tfPalatinoBoldItalic;
    private static Typeface tfPalatinoLight;
    private static Typeface tfPalatinoLightItalic;
    private static Typeface tfPalatinoRoman;
    private static Typeface tfLatoRegular;

    /**
     * Asset paths relative to the assets root, handed to Typeface.createFromAsset together with
     * context.getAssets(). Each string has to match a packaged file name exactly, including case,
     * spaces and the .ttf or .otf extension, or loading that face fails on its first use.
     */
    private static final String fontAvenirBook = "fonts/Avenir-Book.ttf";
    private static final String fontAvenirBookOblique = "fonts/Avenir-BookOblique.ttf";
    private static final String fontAvenirMedium = "fonts/Avenir-Medium.ttf";
    private static final String fontAvenirMediumOblique = "fonts/Avenir-MediumOblique.ttf";
    private static final String fontAvenirBlack = "fonts/Avenir-Black.ttf";
    private static final String fontAvenirHeavy = "fonts/Avenir-Heavy.ttf";
    private static final String fontAvenirRoman = "fonts/Avenir-Roman.ttf";
    private static final String fontOpenSans = "fonts/OpenSans.ttf";
    private static final String fontOpenSansBold = "fonts/OpenSans-Bold.ttf";
    private static final String fontOpenSansBoldItalic = "fonts/OpenSans-BoldItalic.ttf";
    private static final String fontOpenSansCondensedLight = "fonts/OpenSans-CondensedLight.ttf";
    private static final String fontOpenSansCondensedLightItalic = "fonts/OpenSans-CondensedLightItalic.ttf";
    private static final String fontOpenSansExtrabold = "fonts/OpenSans-Extrabold.ttf";
    private static final String fontOpenSansExtraboldItalic = "fonts/OpenSans-ExtraboldItalic.ttf";
    private static final String fontOpenSansItalic = "fonts/OpenSans-Italic.ttf";
    private static final String fontOpenSansLight = "fonts/OpenSans-Light.ttf";
    private static final String fontOpenSansLightItalic = "fonts/OpenSans-LightItalic.ttf";
    private static final String fontOpenSansSemibold = "fonts/OpenSans-Semibold.ttf";
    private static final String fontOpenSansSemiboldItalic = "fonts/OpenSans-SemiboldItalic.ttf";
    private static final String fontAvenirNext = "fonts/AvenirNext-Regular.ttf";
    private static final String fontAvenirNextMedium = "fonts/AvenirNext-Medium.ttf";
    private static final String fontAvenirNextDemiBold = "fonts/AvenirNext-DemiBold.ttf";
    private static final String fontBaskerville = "fonts/Baskerville.ttf";
    private static final String fontBaskervilleItalic = "fonts/Baskerville-Italic.ttf";
    private static final String fontBaskervilleBoldItalic = "fonts/Baskerville-BoldItalic.ttf";
    private static final String fontGeorgia = "fonts/Georgia.ttf";
    /**
     * This file name and several below contain spaces, and the path is passed through exactly as
     * written, so the packaged asset has to be named with the same spaces.
     */
    private static final String fontGeorgiaBold = "fonts/Georgia Bold.ttf";
    private static final String fontGeorgiaBoldItalic = "fonts/Georgia Bold Italic.ttf";
    private static final String fontGeorgiaItalic = "fonts/Georgia Italic.ttf";
    /**
     * A mix of .otf and .ttf files is loaded through the same createFromAsset call; only the
     * extension in the path tells them apart.
     */
    private static final String fontSentinelSSmBook = "fonts/SentinelSSm-Book.otf";
    private static final String fontSentinelSSmBookItalic = "fonts/SentinelSSm-BookItalic.otf";
    /**
     * This constant's name drops the "SSm" part used by its neighbours, but it is still the path
     * loaded by getSentinelSSmSemibold into tfSentinelSSmSemibold.
     */
    private static final String fontSentinelSemibold = "fonts/SentinelSSm-Semibold.otf";
    private static final String fontGothamBook = "fonts/Gotham-Book.otf";
    private static final String fontCambria = "fonts/Cambria.ttf";
    private static final String fontCambriaBold = "fonts/Cambria Bold.ttf";
    private static final String fontCambriaItalic = "fonts/Cambria Italic.ttf";
    private static final String fontCambriaBoldItalic = "fonts/Cambria Bold Italic.ttf";
    private static final String fontGillSansLight = "fonts/GillSansMTPro-Light.otf";
    private static final String fontGillSansLightItalic = "fonts/GillSansMTPro-LightItalic.otf";
    private static final String fontGillSansBook = "fonts/GillSansMTPro-Book.otf";
    private static final String fontGillSansHeavy = "fonts/GillSansMTPro-Heavy.otf";
    private static final String fontGillSansHeavyItalic = "fonts/GillSansMTPro-HeavyItalic.otf";
    private static final String fontPalatinoBold = "fonts/PalatinoLTStd-Bold.otf";
    private static final String fontPalatinoBoldItalic = "fonts/PalatinoLTStd-BoldItalic.otf";
    private static final String fontPalatinoLight = "fonts/PalatinoLTStd-Light.otf";
    private static final String fontPalatinoLightItalic = "fonts/PalatinoLTStd-LightItalic.otf";
    private static final String fontPalatinoRoman = "fonts/PalatinoLTStd-Roman.otf";
    private static final String fontLatoRegular = "fonts/Lato-Regular.ttf";

    /**
     * The selector setFont accepts. It has 22 constants and setFont has a case for each of them.
     * Several getters, such as getAvenirBook, the Cambria, GillSans, Palatino, Gotham and Lato
     * getters, and the lighter OpenSans weights, have no constant here and can only be reached by
     * calling the getter directly.
     */
    public enum FONT_TYPE {
        AVENIR_BOOK_OBLIQUE, AVENIR_BLACK, AVENIR_ROMAN, AVENIR_MEDIUM, AVENIR_HEAVY, AVENIR_NEXT, AVENIR_NEXT_MEDIUM,
        AVENIR_NEXT_DEMIBOLD, GEORGIA, GEORGIA_BOLD, GEORGIA_BOLD_ITALIC, GEORGIA_ITALIC, SENTINEL_SSM_BOOK, SENTINEL_SSM_BOOK_ITALIC,
        /**
         * SENTINAL_SSM_SEMIBOLD is spelled differently from the two SENTINEL_SSM constants before
         * it. Callers must use it exactly as written, and setFont maps it to
         * getSentinelSSmSemibold.
         */
        SENTINAL_SSM_SEMIBOLD, OPEN_SANS, OPEN_SANS_BOLD, OPEN_SANS_BOLD_ITALIC, OPEN_SANS_ITALIC, BASKERVILLE, BASKERVILLE_ITALIC, BASKERVILLE_BOLD_ITALIC
    }

    /**
     * Template for every getter in this class. If the cache field is still null, the face is built
     * from the asset path and stored; the stored object is then returned. For example, a first
     * call to getAvenirBook(ctx) reads "fonts/Avenir-Book.ttf" through ctx.getAssets(). A second
     * call, even with a different Context, returns that same object and does not touch the assets.
     */
    public static Typeface getAvenirBook(Context context)
    {
        // The Context is only dereferenced inside this branch, so once the face is cached a call
        // with a null Context still returns it; before that, a null Context throws on getAssets().
        if (tfAvenirBook == null)
            tfAvenirBook = Typeface.createFromAsset(context.getAssets(), fontAvenirBook);
        return tfAvenirBook;
    }

    /**
     * Same lazy pattern as getAvenirBook, backed by tfAvenirBookOblique. setFont reaches it
     * through AVENIR_BOOK_OBLIQUE.
     */
    public static Typeface getAvenirBookOblique(Context context)
    {
        if (tfAvenirBookOblique == null)
            tfAvenirBookOblique = Typeface.createFromAsset(context.getAssets(), fontAvenirBookOblique);
        return tfAvenirBookOblique;
    }

    public static Typeface getAvenirBlack(Context context)
    {
        if (tfAvenirBlack == null)
            tfAvenirBlack = Typeface.createFromAsset(context.getAssets(), fontAvenirBlack);
        return tfAvenirBlack;
    }

    public static Typeface getAvenirRoman(Context context)
    {
        if (tfAvenirRoman == null)
            tfAvenirRoman = Typeface.createFromAsset(context.getAssets(), fontAvenirRoman);
        return tfAvenirRoman;
    }

    public static Typeface getAvenirMedium(Context context)
    {
        if (tfAvenirMedium == null)
            tfAvenirMedium = Typeface.createFromAsset(context.getAssets(), fontAvenirMedium);
        return tfAvenirMedium;
    }

    /**
     * Same lazy pattern, with no FONT_TYPE constant; only direct callers load this face.
     */
    public static Typeface getAvenirMediumOblique(Context context)
    {
        if (tfAvenirMediumOblique == null)
            tfAvenirMediumOblique = Typeface.createFromAsset(context.getAssets(), fontAvenirMediumOblique);
        return tfAvenirMediumOblique;
    }

    public static Typeface getAvenirHeavy(Context context)
    {
        if (tfAvenirHeavy == null)
            tfAvenirHeavy = Typeface.createFromAsset(context.getAssets(), fontAvenirHeavy);
        return tfAvenirHeavy;
    }

    public static Typeface getAvenirNext(Context context)
    {
        if (tfAvenirNext == null)
            tfAvenirNext = Typeface.createFromAsset(context.getAssets(), fontAvenirNext);
        return tfAvenirNext;
    }

    /**
     * Same pattern. The assignment happens only after createFromAsset returns, so if that call
     * throws, the field stays null and the next call tries to load the file again.
     */
    public static Typeface getAvenirNextMedium(Context context){
        if(tfAvenirNextMedium == null)
            tfAvenirNextMedium = Typeface.createFromAsset(context.getAssets(), fontAvenirNextMedium);
        return tfAvenirNextMedium;
    }

    public static Typeface getAvenirNextDemiBold(Context context){
        if (tfAvenirNextDemiBold == null)
            tfAvenirNextDemiBold = Typeface.createFromAsset(context.getAssets(), fontAvenirNextDemiBold);
        return tfAvenirNextDemiBold;
    }

    /**
     * Same lazy pattern. BASKERVILLE, BASKERVILLE_ITALIC and BASKERVILLE_BOLD_ITALIC in setFont
     * call this getter and the two that follow it.
     */
    public static Typeface getBaskerville(Context context){
        if (tfBaskerville == null)
            tfBaskerville = Typeface.createFromAsset(context.getAssets(), fontBaskerville);
        return tfBaskerville;
    }

    public static Typeface getBaskervilleItalic(Context context){
        if (tfBaskervilleItalic == null)
            tfBaskervilleItalic = Typeface.createFromAsset(context.getAssets(), fontBaskervilleItalic);
        return tfBaskervilleItalic;
    }

    public static Typeface getBaskervilleBoldItalic(Context context){
        if (tfBaskervilleBoldItalic == null)
            tfBaskervilleBoldItalic = Typeface.createFromAsset(context.getAssets(), fontBaskervilleBoldItalic);
        return tfBaskervilleBoldItalic;
    }

    /**
     * Same lazy pattern, feeding the GEORGIA case. The bold and italic variants below load
     * separate files whose names contain spaces.
     */
    public static Typeface getGeorgia(Context context) {
        if (tfGeorgia == null)
            tfGeorgia = Typeface.createFromAsset(context.getAssets(), fontGeorgia);
        return tfGeorgia;
    }

    public static Typeface getGeorgiaBold(Context context) {
        if (tfGeorgiaBold == null)
            tfGeorgiaBold = Typeface.createFromAsset(context.getAssets(), fontGeorgiaBold);
        return tfGeorgiaBold;
    }

    public static Typeface getGeorgiaBoldItalic(Context context) {
        if (tfGeorgiaBoldItalic == null)
            tfGeorgiaBoldItalic = Typeface.createFromAsset(context.getAssets(), fontGeorgiaBoldItalic);
        return tfGeorgiaBoldItalic;
    }

    public static Typeface getGeorgiaItalic(Context context) {
        if (tfGeorgiaItalic == null)
            tfGeorgiaItalic = Typeface.createFromAsset(context.getAssets(), fontGeorgiaItalic);
        return tfGeorgiaItalic;
    }

    public static Typeface getSentinelSSmBook(Context context) {
        if (tfSentinelSSmBook == null)
            tfSentinelSSmBook = Typeface.createFromAsset(context.getAssets(), fontSentinelSSmBook);
        return tfSentinelSSmBook;
    }

    public static Typeface getSentinelSSmBookItalic(Context context) {
        if (tfSentinelSSmBookItalic == null)
            tfSentinelSSmBookItalic = Typeface.createFromAsset(context.getAssets(), fontSentinelSSmBookItalic);
        return tfSentinelSSmBookItalic;
    }

    /**
     * Reads fontSentinelSemibold. This is the only getter whose path constant does not share its
     * cache field's name, so a rename has to keep the two paired by hand.
     */
    public static Typeface getSentinelSSmSemibold(Context context) {
        if (tfSentinelSSmSemibold == null)
            tfSentinelSSmSemibold = Typeface.createFromAsset(context.getAssets(), fontSentinelSemibold);
        return tfSentinelSSmSemibold;
    }

    /**
     * The OpenSans getters follow the same pattern. Only the regular, bold, bold italic and italic
     * faces are reachable from setFont; the condensed, extrabold, light and semibold ones are
     * loaded only by direct calls.
     */
    public static Typeface getOpenSans(Context context)
    {
        if (tfOpenSans == null)
            tfOpenSans = Typeface.createFromAsset(context.getAssets(), fontOpenSans);
        return tfOpenSans;
    }

    public static Typeface getOpenSansBold(Context context)
    {
        if (tfOpenSansBold == null)
            tfOpenSansBold = Typeface.createFromAsset(context.getAssets(), fontOpenSansBold);
        return tfOpenSansBold;
    }

    public static Typeface getOpenSansBoldItalic(Context context)
    {
        if (tfOpenSansBoldItalic == null)
            tfOpenSansBoldItalic = Typeface.createFromAsset(context.getAssets(), fontOpenSansBoldItalic);
        return tfOpenSansBoldItalic;
    }

    /**
     * Reachable only by direct call, since no FONT_TYPE constant maps here. It still caches in the
     * same way on first use.
     */
    public static Typeface getOpenSansCondensedLight(Context context)
    {
        if (tfOpenSansCondensedLight == null)
            tfOpenSansCondensedLight = Typeface.createFromAsset(context.getAssets(), fontOpenSansCondensedLight);
        return tfOpenSansCondensedLight;
    }

    public static Typeface getOpenSansCondensedLightItalic(Context context)
    {
        if (tfOpenSansCondensedLightItalic == null)
            tfOpenSansCondensedLightItalic = Typeface.createFromAsset(context.getAssets(), fontOpenSansCondensedLightItalic);
        return tfOpenSansCondensedLightItalic;
    }

    public static Typeface getOpenSansExtrabold(Context context)
    {
        if (tfOpenSansExtrabold == null)
            tfOpenSansExtrabold = Typeface.createFromAsset(context.getAssets(), fontOpenSansExtrabold);
        return tfOpenSansExtrabold;
    }

    public static Typeface getOpenSansExtraboldItalic(Context context)
    {
        if (tfOpenSansExtraboldItalic == null)
            tfOpenSansExtraboldItalic = Typeface.createFromAsset(context.getAssets(), fontOpenSansExtraboldItalic);
        return tfOpenSansExtraboldItalic;
    }

    public static Typeface getOpenSansItalic(Context context)
    {
        if (tfOpenSansItalic == null)
            tfOpenSansItalic = Typeface.createFromAsset(context.getAssets(), fontOpenSansItalic);
        return tfOpenSansItalic;
    }

    public static Typeface getOpenSansLight(Context context)
    {
        if (tfOpenSansLight == null)
            tfOpenSansLight = Typeface.createFromAsset(context.getAssets(), fontOpenSansLight);
        return tfOpenSansLight;
    }

    public static Typeface getOpenSansLightItalic(Context context)
    {
        if (tfOpenSansLightItalic == null)
            tfOpenSansLightItalic = Typeface.createFromAsset(context.getAssets(), fontOpenSansLightItalic);
        return tfOpenSansLightItalic;
    }

    public static Typeface getOpenSansSemibold(Context context)
    {
        if (tfOpenSansSemibold == null)
            tfOpenSansSemibold = Typeface.createFromAsset(context.getAssets(), fontOpenSansSemibold);
        return tfOpenSansSemibold;
    }

    public static Typeface getOpenSansSemiboldItalic(Context context)
    {
        if (tfOpenSansSemiboldItalic == null)
            tfOpenSansSemiboldItalic = Typeface.createFromAsset(context.getAssets(), fontOpenSansSemiboldItalic);
        return tfOpenSansSemiboldItalic;
    }

    /**
     * Same lazy pattern, loading an .otf asset, with no FONT_TYPE constant.
     */
    public static Typeface getGothamBook(Context context)
    {
        if (tfGothamBook == null)
            tfGothamBook = Typeface.createFromAsset(context.getAssets(), fontGothamBook);
        return tfGothamBook;
    }

    /**
     * The four Cambria getters each cache a separate file. None of them has a FONT_TYPE constant.
     */
    public static Typeface getCambria(Context context)
    {
        if (tfCambria == null)
            tfCambria = Typeface.createFromAsset(context.getAssets(), fontCambria);
        return tfCambria;
    }

    public static Typeface getCambriaBold(Context context) {
        if (tfCambriaBold == null)
            tfCambriaBold = Typeface.createFromAsset(context.getAssets(), fontCambriaBold);
        return tfCambriaBold;
    }

    public static Typeface getCambriaItalic(Context context) {
        if (tfCambriaItalic == null)
            tfCambriaItalic = Typeface.createFromAsset(context.getAssets(), fontCambriaItalic);
        return tfCambriaItalic;
    }

    public static Typeface getCambriaBoldItalic(Context context) {
        if (tfCambriaBoldItalic == null)
            tfCambriaBoldItalic = Typeface.createFromAsset(context.getAssets(), fontCambriaBoldItalic);
        return tfCambriaBoldItalic;
    }

    /**
     * The GillSans getters load .otf assets with the same null-check caching, and none of them is
     * reachable from setFont.
     */
    public static Typeface getGillSansLight(Context context) {
        if (tfGillSansLight == null)
            tfGillSansLight = Typeface.createFromAsset(context.getAssets(), fontGillSansLight);
        return tfGillSansLight;
    }

    public static Typeface getGillSansBook(Context context) {
        if (tfGillSansBook == null)
            tfGillSansBook = Typeface.createFromAsset(context.getAssets(), fontGillSansBook);
        return tfGillSansBook;
    }

    public static Typeface getGillSansHeavy(Context context) {
        if (tfGillSansHeavy == null)
            tfGillSansHeavy = Typeface.createFromAsset(context.getAssets(), fontGillSansHeavy);
        return tfGillSansHeavy;
    }

    public static Typeface getGillSansLightItalic(Context context) {
        if (tfGillSansLightItalic == null)
            tfGillSansLightItalic = Typeface.createFromAsset(context.getAssets(), fontGillSansLightItalic);
        return tfGillSansLightItalic;
    }

    public static Typeface getGillSansHeavyItalic(Context context) {
        if (tfGillSansHeavyItalic == null)
            tfGillSansHeavyItalic = Typeface.createFromAsset(context.getAssets(), fontGillSansHeavyItalic);
        return tfGillSansHeavyItalic;
    }

    /**
     * The Palatino getters follow the same pattern over five .otf files, with no FONT_TYPE
     * mapping.
     */
    public static Typeface getPalatinoLight(Context context) {
        if (tfPalatinoLight == null)
            tfPalatinoLight = Typeface.createFromAsset(context.getAssets(), fontPalatinoLight);
        return tfPalatinoLight;
    }

    public static Typeface getPalatinoRoman(Context context) {
        if (tfPalatinoRoman == null)
            tfPalatinoRoman = Typeface.createFromAsset(context.getAssets(), fontPalatinoRoman);
        return tfPalatinoRoman;
    }

    public static Typeface getPalatinoBold(Context context) {
        if (tfPalatinoBold == null)
            tfPalatinoBold = Typeface.createFromAsset(context.getAssets(), fontPalatinoBold);
        return tfPalatinoBold;
    }

    public static Typeface getPalatinoLightItalic(Context context) {
        if (tfPalatinoLightItalic == null)
            tfPalatinoLightItalic = Typeface.createFromAsset(context.getAssets(), fontPalatinoLightItalic);
        return tfPalatinoLightItalic;
    }

    public static Typeface getPalatinoBoldItalic(Context context) {
        if (tfPalatinoBoldItalic == null)
            tfPalatinoBoldItalic = Typeface.createFromAsset(context.getAssets(), fontPalatinoBoldItalic);
        return tfPalatinoBoldItalic;
    }

    /**
     * Last of the cached faces, and like the ones above it reachable only by direct call.
     */
    public static Typeface getLatoRegular(Context context) {
        if (tfLatoRegular == null)
            tfLatoRegular = Typeface.createFromAsset(context.getAssets(), fontLatoRegular);
        return tfLatoRegular;
    }

    /**
     * Returns the eagerly built instance. Because all state is static, a caller holding this
     * instance sees the same cache as one using the static methods directly.
     */
    public static FontHelper getInstance(){
        return ourInstance;
    }

    /**
     * Private so that no other instance can be created.
     */
    private FontHelper() {

    }

    /**
     * Applies the face chosen by fontType to textView, loading and caching it on first use through
     * the matching getter. It returns quietly and leaves the view untouched when context or
     * textView is null.
     */
    public static void setFont(Context context, TextView textView, FONT_TYPE fontType){
        // Starts as null so that, if no case assigns it, the check after the switch skips
        // setTypeface and the view keeps its current face.
        Typeface typeface = null;
        // Both null checks come before the switch, so a null view never triggers an asset read.
        // fontType is not checked: a null value makes the enum switch throw NullPointerException.
        if(context != null && textView != null){
            // Each case calls exactly one getter, so switching on the same constant twice reads
            // the asset only the first time. A FONT_TYPE constant added without a case falls
            // through this switch silently and leaves the view unchanged.
            switch (fontType){
                case AVENIR_BLACK:
                    typeface = getAvenirBlack(context);
                    break;
                case AVENIR_BOOK_OBLIQUE:
                    typeface = getAvenirBookOblique(context);
                    break;
                case AVENIR_ROMAN:
                    typeface = getAvenirRoman(context);
                    break;
                case AVENIR_MEDIUM:
                    typeface = getAvenirMedium(context);
                    break;
                case AVENIR_HEAVY:
                    typeface = getAvenirHeavy(context);
                    break;
                case AVENIR_NEXT:
                    typeface = getAvenirNext(context);
                    break;
                case AVENIR_NEXT_MEDIUM:
                    typeface = getAvenirNextMedium(context);
                    break;
                case AVENIR_NEXT_DEMIBOLD:
                    typeface = getAvenirNextDemiBold(context);
                    break;
                case GEORGIA:
                    typeface = getGeorgia(context);
                    break;
                case GEORGIA_BOLD:
                    typeface = getGeorgiaBold(context);
                    break;
                case GEORGIA_BOLD_ITALIC:
                    typeface = getGeorgiaBoldItalic(context);
                    break;
                case GEORGIA_ITALIC:
                    typeface = getGeorgiaItalic(context);
                    break;
                case SENTINEL_SSM_BOOK:
                    typeface = getSentinelSSmBook(context);
                    break;
                case SENTINEL_SSM_BOOK_ITALIC:
                    typeface = getSentinelSSmBookItalic(context);
                    break;
                // The misspelled constant still lands on the semibold getter, whose path constant
                // also has a different name from its field.
                case SENTINAL_SSM_SEMIBOLD:
                    typeface = getSentinelSSmSemibold(context);
                    break;
                case OPEN_SANS:
                    typeface = getOpenSans(context);
                    break;
                case OPEN_SANS_BOLD:
                    typeface = getOpenSansBold(context);
                    break;
                case OPEN_SANS_BOLD_ITALIC:
                    typeface = getOpenSansBoldItalic(context);
                    break;
                case OPEN_SANS_ITALIC:
                    typeface = getOpenSansItalic(context);
                    break;
                case BASKERVILLE:
                    typeface = getBaskerville(context);
                    break;
                case BASKERVILLE_ITALIC:
                    typeface = getBaskervilleItalic(context);
                    break;
                case BASKERVILLE_BOLD_ITALIC:
                    typeface = getBaskervilleBoldItalic(context);
                    break;
            }

            // This guard is what makes an unmatched constant a no-op rather than a call to
            // setTypeface with null.
            if(typeface != null){
                // The same cached Typeface object is set on every view that asks for this face, so
                // no new font is built per view.
                textView.setTypeface(typeface);
            }
        }
    }
}
