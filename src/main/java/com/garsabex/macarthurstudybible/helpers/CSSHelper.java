/*
 * Turns a CSS template into usable CSS by plain text substitution of named placeholders: font
 * size, text, background and accent colors, and six font-face file names. Size and color values
 * come from the BibleFormatter and app resources. Night mode and the chosen font come from
 * settings, so the same template renders differently as those settings change.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.constants.Enums;

/**
 * Helper class that applies formatting to CSS.
 */
public class CSSHelper {
    /**
     * Fills in the size, color and font placeholders of the given CSS.
     *
     * @param context  The context
     * @param css      The CSS to format
     * @param bibleFormatter The formatter
     * @return The formatted CSS, or null if any argument is missing
     */
    public static String formatCSS(Context context, String css,
                                   BibleFormatter bibleFormatter) {
        // Returns null instead of the template when the CSS is null or empty, or when the
        // formatter or context is null.
        if (!TextUtils.isEmpty(css) && bibleFormatter != null && context != null) {
            // Get all the information we need.
            Enums.BibleFont font = SettingsHelper.getSettingSelectedFont();
            Resources res = context.getResources();
            String fontColor;
            String bgColor;
            // Night mode draws text in the night text color and uses the normal text color as the
            // background; day mode always uses opaque white.
            if (SettingsHelper.getSettingNightReadingMode()) {
                fontColor = Integer.toHexString(res.getColor(bibleFormatter.getBibleNightModeTextColorResId()));
                bgColor = Integer.toHexString(res.getColor(bibleFormatter.getBibleTextColorResId()));
            } else {
                fontColor = Integer.toHexString(res.getColor(bibleFormatter.getBibleTextColorResId()));
                bgColor = "FFFFFFFF";
            }
            // For an opaque ARGB color, Integer.toHexString gives eight digits, e.g. 0xFF1A2B3C
            // becomes "ff1a2b3c"; dropping the first two removes alpha and leaves "1a2b3c".
            String accentColor = Integer.toHexString(res.getColor(R.color.colorAccent));
            accentColor = accentColor.substring(2, accentColor.length());
            fontColor = fontColor.substring(2, fontColor.length());
            // The literal white loses its alpha pair the same way, leaving "FFFFFF".
            bgColor = bgColor.substring(2, bgColor.length());
            // Scale the text from SP to DP
            int fontSize = (int) (bibleFormatter.getBibleTextSize() / (res.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            // Check to see if we're on a tablet. If we are, scale down.
            float scaledFontSize = fontSize;
            // The size above divides the formatter's size by the density scale (densityDpi / 160)
            // and truncates: 24 at 480 dpi gives 24 / 3 = 8. Tablets, per the isTablet resource,
            // shrink it again, to 8 × 0.77 = 6.16.
            if (res.getBoolean(R.bool.isTablet)) {
                scaledFontSize = fontSize * 0.77f;
            }
            // Every occurrence is replaced, and the size is written as a float string such as
            // "8.0" or "6.16", with no unit added. No placeholder name contains another, so the
            // order of these calls doesn't matter; a new placeholder that is a substring of an
            // existing one would corrupt it.
            css = css.replace("font_size", String.valueOf(scaledFontSize))
                    .replace("body_text_color", fontColor)
                    .replace("body_background_color", bgColor)
                    .replace("accent_color", accentColor);
            // Append the font faces
            switch (font) {
                // Each case maps the light, medium and heavy slots and their oblique forms to
                // asset file names. A font with no case here leaves the font placeholders in the
                // output unchanged.
                case AVENIR_MEDIUM:
                    css = css.replace("light_font", "Avenir-Light.ttf")
                            .replace("medium_font", "Avenir-Medium.ttf")
                            .replace("heavy_font", "Avenir-Heavy.ttf")
                            .replace("light_oblique_font", "Avenir-LightOblique.ttf")
                            .replace("medium_oblique_font", "Avenir-MediumOblique.ttf")
                            .replace("heavy_oblique_font", "Avenir-HeavyOblique.ttf");
                    break;
                // Baskerville has a single regular file, so the light and medium slots share it,
                // as do the two lighter oblique slots.
                case BASKERVILLE:
                    css = css.replace("light_font", "Baskerville.ttf")
                            .replace("medium_font", "Baskerville.ttf")
                            .replace("heavy_font", "Baskerville-Bold.ttf")
                            .replace("light_oblique_font", "Baskerville-Italic.ttf")
                            .replace("medium_oblique_font", "Baskerville-Italic.ttf")
                            .replace("heavy_oblique_font", "Baskerville-BoldItalic.ttf");
                    break;
                case GEORGIA:
                    css = css.replace("light_font", "Georgia.ttf")
                            .replace("medium_font", "Georgia.ttf")
                            .replace("heavy_font", "Georgia Bold.ttf")
                            .replace("light_oblique_font", "Georgia Italic.ttf")
                            .replace("medium_oblique_font", "Georgia Italic.ttf")
                            .replace("heavy_oblique_font", "Georgia Bold Italic.ttf");
                    break;
                case CAMBRIA:
                    css = css.replace("light_font", "Cambria.ttf")
                            .replace("medium_font", "Cambria.ttf")
                            .replace("heavy_font", "Cambria Bold.ttf")
                            .replace("light_oblique_font", "Cambria Italic.ttf")
                            .replace("medium_oblique_font", "Cambria Italic.ttf")
                            .replace("heavy_oblique_font", "Cambria Bold Italic.ttf");
                    break;
                case GILL_SANS:
                    // Gill Sans and Palatino fill the medium oblique slot with their upright
                    // medium file.
                    css = css.replace("light_font", "GillSansMTPro-Light.otf")
                            .replace("medium_font", "GillSansMTPro-Book.otf")
                            .replace("heavy_font", "GillSansMTPro-Heavy.otf")
                            .replace("light_oblique_font", "GillSansMTPro-LightItalic.otf")
                            .replace("medium_oblique_font", "GillSansMTPro-Book.otf")
                            .replace("heavy_oblique_font", "GillSansMTPro-HeavyItalic.otf");
                    break;
                case PALATINO:
                    css = css.replace("light_font", "PalatinoLTStd-Light.otf")
                            .replace("medium_font", "PalatinoLTStd-Roman.otf")
                            .replace("heavy_font", "PalatinoLTStd-Bold.otf")
                            .replace("light_oblique_font", "PalatinoLTStd-LightItalic.otf")
                            .replace("medium_oblique_font", "PalatinoLTStd-Roman.otf")
                            .replace("heavy_oblique_font", "PalatinoLTStd-BoldItalic.otf");
                    break;
                // Sentinel uses its Book weight for both the light and medium slots, and one
                // italic file for all three oblique slots.
                case SENTINEL_SSM:
                    css = css.replace("light_font", "SentinelSSm-Book.otf")
                            .replace("medium_font", "SentinelSSm-Book.otf")
                            .replace("heavy_font", "SentinelSSm-Semibold.otf")
                            .replace("light_oblique_font", "SentinelSSm-BookItalic.otf")
                            .replace("medium_oblique_font", "SentinelSSm-BookItalic.otf")
                            .replace("heavy_oblique_font", "SentinelSSm-BookItalic.otf");
                    break;
                case OPEN_SANS:
                    css = css.replace("light_font", "OpenSans.ttf")
                            .replace("medium_font", "OpenSans.ttf")
                            .replace("heavy_font", "OpenSans-Bold.ttf")
                            .replace("light_oblique_font", "OpenSans-Italic.ttf")
                            .replace("medium_oblique_font", "OpenSans-Italic.ttf")
                            .replace("heavy_oblique_font", "OpenSans-BoldItalic.ttf");
                    break;
            }
            return css;
        }
        return null;
    }
}
