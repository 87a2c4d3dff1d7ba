/*
 * Declares the fixed text used to name screens and dialogs (SCREEN_ fields), things the user does
 * (ACTION_ fields) and the controls, tabs, lists and validation results involved (LABEL_ fields).
 * The class has no methods and no state apart from these public static final String fields, so no
 * call order applies. Each value is a readable phrase of capitalised words separated by spaces,
 * and callers read it by field name. Because every field is a compile-time constant, Java copies
 * the text into each class that refers to it when that class is compiled, so a changed value
 * reaches a caller only after the caller is recompiled too.
 */
package com.garsabex.macarthurstudybible.constants;

/**
 * Has only the implicit public constructor and no instance fields, so an instance adds nothing;
 * values are read as AnalyticsKeys.FIELD_NAME.
 */
public class AnalyticsKeys {

    /*
        Screen Keys
     */

    // Start
    public static final String SCREEN_SPLASH_KEY = "Splash Screen";
    /**
     * Values only match as exact text: "Start Up Screen" has a space between Start and Up, so an
     * equals check against "Startup Screen" returns false.
     */
    public static final String SCREEN_START_UP_KEY = "Start Up Screen";
    public static final String SCREEN_BIBLE_READER_KEY = "Bible Reader Screen";

    // App
    public static final String SCREEN_APP_TOOLBAR_KEY = "App Toolbar";
    /**
     * The value on the line above, "App Toolbar", is the only one in this group without a trailing
     * "Screen" or "Dialog", so the field prefix, not the text's suffix, is what marks a screen
     * key.
     */
    public static final String SCREEN_MAIN_MENU_KEY = "Main Menu Screen";
    public static final String SCREEN_BOOK_BROWSER_KEY = "Book Browser Screen";
    /**
     * Its text differs from LABEL_SEARCH_MENU_KEY's "Search Menu Button" only in the last word, so
     * the two stay distinct as strings even though both field names end in SEARCH_MENU_KEY.
     */
    public static final String SCREEN_SEARCH_MENU_KEY = "Search Menu Screen";
    public static final String SCREEN_HISTORY_MENU_KEY = "History Menu Screen";
    /**
     * "Settings Screen" is the tail of both "Notification Settings Screen" and "Text Settings
     * Screen", so endsWith("Settings Screen") matches all three values and only equals picks out
     * this one.
     */
    public static final String SCREEN_SETTINGS_KEY = "Settings Screen";
    public static final String SCREEN_TOUR_VIDEOS_KEY = "Tour Videos Screen";
    public static final String SCREEN_NOTIFICATION_SETTINGS_KEY = "Notification Settings Screen";
    public static final String SCREEN_TEXT_SETTINGS_KEY = "Text Settings Screen";
    public static final String SCREEN_ABOUT_KEY = "About Screen";
    /**
     * The text contains the word "Screen" twice, so replacing every " Screen" rather than only the
     * trailing one would also remove the inner word.
     */
    public static final String SCREEN_FULL_SCREEN_YOUTUBE_VIDEO_KEY = "Full Screen YouTube Video Screen";
    /**
     * This value ends in "Dialog" rather than "Screen" and still carries the SCREEN_ prefix.
     */
    public static final String SCREEN_EXPANSION_FILE_DOWNLOAD_REQUIRED_DIALOG_KEY = "Expansion File Download Required Dialog";

    // Passages
    public static final String SCREEN_USER_PASSAGES_KEY = "User Passages Screen";
    /**
     * The text reads "User Note Passages Screen", with singular Note and an added Passages, unlike
     * the field name; the next two follow the same "User <Kind> Passages Screen" form, e.g. "User
     * Highlight Passages Screen".
     */
    public static final String SCREEN_USER_NOTES_KEY = "User Note Passages Screen";
    public static final String SCREEN_USER_HIGHLIGHTS_KEY = "User Highlight Passages Screen";
    public static final String SCREEN_USER_BOOKMARKS_KEY = "User Bookmark Passages Screen";

    // Static Content
    public static final String SCREEN_NOTE_DETAIL_KEY = "Note Detail Screen";
    public static final String SCREEN_BIBLE_RESOURCES_LIST_KEY = "Bible Resources List Screen";
    /**
     * The text uses singular "Resource Detail" although the field name says RESOURCES_DETAIL,
     * while the list key above uses plural "Resources List".
     */
    public static final String SCREEN_BIBLE_RESOURCES_DETAIL_KEY = "Bible Resource Detail Screen";
    public static final String SCREEN_SEE_MORE_BIBLE_RESOURCE_KEY = "See More Bible Resource Screen";
    public static final String SCREEN_VERSE_DETAIL_KEY = "Verse Detail Screen";
    public static final String SCREEN_STUDY_RESOURCE_DETAIL_KEY = "Study Resource Detail Screen";
    /**
     * The five type-specific list keys that follow each put a resource type in front of this text,
     * e.g. MAP gives "Map Study Resources List Screen", so "Study Resources List Screen" is the
     * ending of all six values.
     */
    public static final String SCREEN_STUDY_RESOURCES_LIST_KEY = "Study Resources List Screen";
    public static final String SCREEN_MAP_STUDY_RESOURCES_LIST_KEY = "Map Study Resources List Screen";
    public static final String SCREEN_CHART_STUDY_RESOURCES_LIST_KEY = "Chart Study Resources List Screen";
    public static final String SCREEN_ILLUSTRATION_STUDY_RESOURCES_LIST_KEY = "Illustration Study Resources List Screen";
    public static final String SCREEN_ARTICLE_STUDY_RESOURCES_LIST_KEY = "Article Study Resources List Screen";
    public static final String SCREEN_DIAGRAM_STUDY_RESOURCES_LIST_KEY = "Diagram Study Resources List Screen";
    public static final String SCREEN_BOOK_INTRODUCTIONS_LIST_KEY = "Book Introductions List Screen";
    /**
     * This is the only value in this group containing an apostrophe, and the apostrophe is part of
     * the exact text.
     */
    public static final String SCREEN_DEVOTIONAL_KEY = "Today's Devotional Screen";

    // John's Notes
    public static final String SCREEN_MACARTHUR_NOTES_KEY = "MacArthur Notes Screen";
    /**
     * These three extend the text of the line above with "In App Purchase" plus a stage (Ad,
     * Preview, OS Interaction), spelling out in full the IAP that appears in the field names.
     */
    public static final String SCREEN_MACARTHUR_NOTES_IAP_AD_KEY = "MacArthur Notes In App Purchase Ad Screen";
    public static final String SCREEN_MACARTHUR_NOTES_IAP_PREVIEW_KEY = "MacArthur Notes In App Purchase Preview Screen";
    public static final String SCREEN_MACARTHUR_NOTES_IAP_OS_INTERACTION_KEY = "MacArthur Notes In App Purchase OS Interaction Screen";

    // Login
    public static final String SCREEN_LOGIN_KEY = "Login Screen";
    // Login Dialogs
    public static final String SCREEN_RESET_PASSWORD_DIALOG_KEY = "Reset Password Dialog";

    // Create Account
    public static final String SCREEN_CREATE_ACCOUNT_KEY = "Create Account Screen";
    public static final String SCREEN_PHYSICAL_ADDRESS_ENTRY_KEY = "Physical Address Entry Screen";
    public static final String SCREEN_THANK_YOU_KEY = "Thank You Screen";

    // My Account Dialogs
    public static final String SCREEN_CHANGE_EMAIL_DIALOG_KEY = "Change Email Address Dialog";
    /**
     * Together with the email key above, each of the four values in this group ends in "Dialog";
     * the email one reads "Change Email Address Dialog" although its field name says only EMAIL.
     */
    public static final String SCREEN_CHANGE_NAME_DIALOG_KEY = "Change Name Dialog";
    public static final String SCREEN_CHANGE_PASSWORD_DIALOG_KEY = "Change Password Dialog";
    public static final String SCREEN_EXISTING_PASSWORD_VALIDATION_DIALOG_KEY = "Existing Password Validation Dialog";

    // Full Screen Image
    public static final String SCREEN_FULL_SCREEN_IMAGE_KEY = "Full Screen Image Screen";

    // Push Content Screen
    public static final String SCREEN_PUSH_CONTENT_KEY = "Push Content Screen";

    /*
        Action Keys
     */
    public static final String ACTION_TOUCH_CROSS_REF_KEY = "Touch Cross Reference";

    // Devotional
    public static final String ACTION_NAVIGATE_TO_BIBLE_VERSE_KEY = "Navigate to Bible Verse";

    // Notes
    public static final String ACTION_SELECT_BIBLE_VERSE_KEY = "Select Bible Verse";
    /**
     * Comparison is case-sensitive: "Deselect Bible Verse" has a lowercase s, so contains("Select
     * Bible Verse") is true for the line above but false for this value.
     */
    public static final String ACTION_DESELECT_BIBLE_VERSE_KEY = "Deselect Bible Verse";
    public static final String ACTION_DELETE_LIST_ITEM_KEY = "Delete List Item";
    /**
     * "Delete List Item" is the tail of "Undo Delete List Item", so endsWith("Delete List Item")
     * matches both, and only equals separates them.
     */
    public static final String ACTION_UNDO_DELETE_LIST_ITEM_KEY = "Undo Delete List Item";

    // Resources List
    public static final String ACTION_TOUCH_RESOURCE_LIST_ITEM_KEY = "Touch Resource List Item";
    public static final String ACTION_TOUCH_STUDY_RESOURCE_BIBLE_VERSE_LINK_KEY = "Touch Study Resource Bible Verse Link";

    // Resource Details
    public static final String ACTION_VIEW_RESOURCE_KEY = "View Resource";
    public static final String ACTION_PLAY_VIDEO_KEY = "Play Video";
    public static final String ACTION_PLAY_AUDIO_KEY = "Play Audio";
    /**
     * "Touch Study Resource Link" is not a substring of "Touch Study Resource Bible Verse Link",
     * because "Bible Verse" sits between the words; the two share only the "Touch Study Resource"
     * start.
     */
    public static final String ACTION_TOUCH_STUDY_RESOURCE_LINK_KEY = "Touch Study Resource Link";
    /**
     * This value and the next differ only in "Bible Verse" versus "Bible Intro" before "Link".
     */
    public static final String ACTION_TOUCH_MACARTHUR_NOTE_BIBLE_VERSE_LINK_KEY = "Touch MacArthur Note Bible Verse Link";
    public static final String ACTION_TOUCH_MACARTHUR_NOTE_BIBLE_INTRO_LINK_KEY = "Touch MacArthur Note Bible Intro Link";

    // Menu and Toolbar
    public static final String ACTION_CHANGE_NIGHT_MODE_SETTING_KEY = "Change Night Mode Setting";
    /**
     * "Change Font" is a prefix of ACTION_CHANGE_FONT_SETTING_KEY's "Change Font Setting", so a
     * startsWith check on this text matches both, and only equals separates them.
     */
    public static final String ACTION_CHANGE_FONT_KEY = "Change Font";

    // User Content
    public static final String ACTION_TOUCH_VERSE_SUMMARY_LIST_ITEM_KEY = "Touch Verse Summary List Item";
    public static final String ACTION_TOUCH_BOOK_TITLE_LIST_ITEM_KEY = "Touch Book Title List Item";
    public static final String ACTION_TOUCH_CHAPTER_LIST_ITEM_KEY = "Touch Chapter List Item";
    public static final String ACTION_TOUCH_NOTE_SUMMARY_LIST_ITEM_KEY = "Touch Note Summary List Item";

    // Reading Settings
    public static final String ACTION_CHANGE_FONT_SETTING_KEY = "Change Font Setting";
    public static final String ACTION_CHANGE_RED_LETTER_MODE_SETTING_KEY = "Change Red Letter Mode Setting";

    // User Content
    public static final String ACTION_TOUCH_BIBLE_VERSE_KEY = "Touch Bible Verse";
    public static final String ACTION_TOUCH_BOOK_INTRODUCTION_LIST_ITEM_KEY = "Touch Book Introduction List Item";

    // Settings
    public static final String ACTION_CHANGE_HIDE_VERSE_NUMBERS_MODE_SETTING_KEY = "Change Hide Verse Numbers Mode Setting";
    /**
     * Together with the lines around it, this follows "Change Hide <item> Mode Setting"; the night
     * mode and red letter values end in "Mode Setting" as well.
     */
    public static final String ACTION_CHANGE_HIDE_CROSS_REFERENCES_MODE_SETTING_KEY = "Change Hide Cross References Mode Setting";
    public static final String ACTION_CHANGE_HIDE_FOOTNOTES_MODE_SETTING_KEY = "Change Hide Footnotes Mode Setting";

    // In App Purchase Ad
    public static final String ACTION_TOUCH_NO_INTERNET_CONNECTION_LIST_ITEM_KEY = "Touch No Internet Connection List Item";

    // Video List
    public static final String ACTION_TOUCH_STUDY_RESOURCE_LIST_ITEM_KEY = "Touch Study Resource List Item";

    // In App Purchase Ad
    public static final String ACTION_TOUCH_SEE_MORE_LIST_ITEM_KEY = "Touch See More List Item";
    /**
     * Shares both its start "Touch See More" and its end "List Item" with the line above and
     * differs only by the inserted word "Resource".
     */
    public static final String ACTION_TOUCH_SEE_MORE_RESOURCE_LIST_ITEM_KEY = "Touch See More Resource List Item";

    /**
     * Like "Navigate to Bible Verse", the text keeps a lowercase "to", and an exact comparison has
     * to match that case.
     */
    public static final String ACTION_PULL_TO_REFRESH_KEY = "Pull to Refresh";

    // General
    public static final String ACTION_VIEW_KEY = "View";
    /**
     * "View" is a prefix of "View Resource", and "Touch" below is a prefix of each ACTION_TOUCH_
     * value, so startsWith checks on these general keys also match those longer values.
     */
    public static final String ACTION_TOUCH_KEY = "Touch";
    public static final String ACTION_LOAD_KEY = "Load";
    public static final String ACTION_ERROR_KEY = "Error";

    // Scanner
    public static final String ACTION_SCAN_RESULT_KEY = "Scan Result";

    /*
        Label Keys
     */

    // Toolbar
    public static final String LABEL_GTY_WEBSITE_BUTTON_KEY = "Grace to You Website Button";
    /**
     * From the line above to the end of this toolbar group, each value ends in " Button", so the
     * text names the kind of control as well as its purpose.
     */
    public static final String LABEL_RATE_APP_BUTTON_KEY = "Rate App Button";
    public static final String LABEL_GIVE_BUTTON_KEY = "Give Button";
    public static final String LABEL_SEARCH_BUTTON_KEY = "Search Button";
    public static final String LABEL_MENU_BUTTON_KEY = "Menu Button";
    public static final String LABEL_BACK_BUTTON_KEY = "Back Button";
    public static final String LABEL_STUDY_RESOURCES_BUTTON_KEY = "Study Resources Button";
    public static final String LABEL_BIBLE_PICKER_BUTTON_KEY = "Bible Picker Button";
    public static final String LABEL_TOGGLE_BIBLE_TRACKING_BUTTON_KEY = "Toggle Bible Tracking Button";
    public static final String LABEL_TOUR_BUTTON_KEY = "Tour Button";
    public static final String LABEL_SHARE_BUTTON_KEY = "Share Button";
    /**
     * "Save Button" and LABEL_SAVE_NOTE_BUTTON_KEY's "Save Note Button" are separate values, and
     * neither text contains the other.
     */
    public static final String LABEL_SAVE_BUTTON_KEY = "Save Button";
    /**
     * This value and the next equal the text of ACTION_PLAY_AUDIO_KEY and ACTION_PLAY_VIDEO_KEY
     * plus a trailing " Button".
     */
    public static final String LABEL_PLAY_AUDIO_BUTTON_KEY = "Play Audio Button";
    public static final String LABEL_PLAY_VIDEO_BUTTON_KEY = "Play Video Button";
    public static final String LABEL_VERSE_DETAILS_BUTTON_KEY = "Verse Details Button";
    public static final String LABEL_BOOK_INTRODUCTIONS_BUTTON_KEY = "Book Introductions Button";

    // Menu and Toolbar
    public static final String LABEL_NOTIFICATION_SETTINGS_BUTTON_KEY = "Notification Settings Button";
    public static final String LABEL_FONT_SETTINGS_BUTTON_KEY = "Font Settings Button";
    public static final String LABEL_FEATURED_SERMON_BUTTON_KEY = "Featured Sermon Button";
    public static final String LABEL_HISTORY_BUTTON_KEY = "History Button";
    public static final String LABEL_MY_PASSAGES_BUTTON_KEY = "My Passages Button";
    public static final String LABEL_BEGIN_BIBLE_NARRATION_BUTTON_KEY = "Begin Bible Narration Button";
    public static final String LABEL_JOHNS_NOTES_BUTTON_KEY = "John's Notes Button";
    /**
     * Has no " Button" suffix, unlike its neighbours: the text is
     * SCREEN_BIBLE_RESOURCES_LIST_KEY's "Bible Resources List Screen" without " Screen".
     */
    public static final String LABEL_BIBLE_RESOURCES_LIST_KEY = "Bible Resources List";
    public static final String LABEL_BOOK_BROWSER_BUTTON_KEY = "Book Browser Button";
    /**
     * The field name has no BUTTON, but the text is "Search Menu Button", so logged text is
     * matched by value, not by the field name.
     */
    public static final String LABEL_SEARCH_MENU_KEY = "Search Menu Button";
    public static final String LABEL_SETTINGS_BUTTON_KEY = "Settings Button";
    public static final String LABEL_SIGN_IN_BUTTON_KEY = "Sign In Button";
    public static final String LABEL_SIGN_OUT_BUTTON_KEY = "Sign Out Button";

    // Bookmarks, Highlights and Notes
    public static final String LABEL_BOOKMARK_BUTTON_KEY = "Bookmark Button";
    /**
     * Bookmarks, highlights and notes each get a singular "<Kind> Button", a plural "<Kind>s Tab"
     * and a plural "<Kind>s List", e.g. "Note Button", "Notes Tab", "Notes List".
     */
    public static final String LABEL_BOOKMARKS_TAB_KEY = "Bookmarks Tab";
    public static final String LABEL_BOOKMARKS_LIST_KEY = "Bookmarks List";
    public static final String LABEL_HIGHLIGHT_BUTTON_KEY = "Highlight Button";
    public static final String LABEL_HIGHLIGHTS_TAB_KEY = "Highlights Tab";
    public static final String LABEL_HIGHLIGHTS_LIST_KEY = "Highlights List";
    /**
     * "Note Button" is the ending of "Existing Note Button", "Edit Note Button" and "Save Note
     * Button", so only equals picks out this value.
     */
    public static final String LABEL_NOTE_BUTTON_KEY = "Note Button";
    public static final String LABEL_NOTES_TAB_KEY = "Notes Tab";
    public static final String LABEL_NOTES_LIST_KEY = "Notes List";

    // Bible Narration
    public static final String LABEL_PLAY_NARRATION_BUTTON_KEY = "Play Narration Button";
    public static final String LABEL_PAUSE_NARRATION_BUTTON_KEY = "Pause Narration Button";
    public static final String LABEL_STOP_NARRATION_BUTTON_KEY = "Stop Narration Button";
    public static final String LABEL_NEXT_VERSE_NARRATION_BUTTON_KEY = "Next Verse Narration Button";
    /**
     * The only narration control value here without "Button".
     */
    public static final String LABEL_SEEK_BAR_KEY = "Seek Bar";
    public static final String LABEL_PREVIOUS_VERSE_NARRATION_BUTTON_KEY = "Previous Verse Narration Button";
    /**
     * "Bible Narration Button" is the ending of LABEL_BEGIN_BIBLE_NARRATION_BUTTON_KEY's "Begin
     * Bible Narration Button", so endsWith matches both.
     */
    public static final String LABEL_BIBLE_NARRATION_BUTTON_KEY = "Bible Narration Button";

    // Settings
    public static final String LABEL_APP_UPDATES_SWITCH_KEY = "App Updates Switch";
    /**
     * In this group, toggles end in "Switch" and validation results start with "Invalid",
     * alongside a few "Button" values, so the suffix or prefix tells the kinds apart.
     */
    public static final String LABEL_FREE_OFFERS_SWITCH_KEY = "Free Offers Switch";
    public static final String LABEL_BIBLE_UPDATES_SWITCH_KEY = "Bible Updates Switch";
    public static final String LABEL_DEVOTIONAL_UPDATES_SWITCH_KEY = "Devotional Updates Switch";
    public static final String LABEL_DEVOTIONAL_UPDATES_TIME_BUTTON_KEY = "Devotional Updates Time Button";
    public static final String LABEL_EMAIL_MAILING_LIST_SWITCH_KEY = "Email Mailing List Switch";
    public static final String LABEL_INVALID_EMAIL_ADDRESS_KEY = "Invalid Email Address";
    /**
     * Extends the line above, "Invalid Email Address", with " Reuse", so startsWith on the shorter
     * text matches both.
     */
    public static final String LABEL_INVALID_EMAIL_ADDRESS_REUSE_KEY = "Invalid Email Address Reuse";
    public static final String LABEL_PHYSICAL_MAILING_LIST_SWITCH_KEY = "Physical Mailing List Switch";
    /**
     * "Invalid Address" is not a substring of "Invalid Email Address", because "Email" sits
     * between the two words.
     */
    public static final String LABEL_INVALID_ADDRESS_KEY = "Invalid Address";
    public static final String LABEL_INVALID_CITY_KEY = "Invalid City";
    public static final String LABEL_INVALID_STATE_KEY = "Invalid State";
    public static final String LABEL_INVALID_ZIP_CODE_KEY = "Invalid Zip Code";
    /**
     * The capitalisation "WiFi" is part of the value, so a case-sensitive comparison with "Wifi"
     * or "Wi-Fi" fails.
     */
    public static final String LABEL_WIFI_SETTINGS_BUTTON_KEY = "WiFi Settings Button";
    public static final String LABEL_CELLULAR_DOWNLOAD_BUTTON_KEY = "Cellular Download Button";
    public static final String LABEL_CONTINUE_DOWNLOAD_BUTTON_KEY = "Continue Download Button";

    // About
    public static final String LABEL_ABOUT_GTY_BUTTON_KEY = "About GTY Button";
    public static final String LABEL_FORGOT_PASSWORD_BUTTON_KEY = "Forgot Password Button";

    // Start
    public static final String LABEL_GIVE_FEEDBACK_BUTTON_KEY = "Give Feedback Button";
    public static final String LABEL_GET_STARTED_BUTTON_KEY = "Get Started Button";

    // General
    public static final String LABEL_OK_BUTTON_KEY = "OK Button";
    public static final String LABEL_SKIP_BUTTON_KEY = "Skip Button";
    public static final String LABEL_NEXT_BUTTON_KEY = "Next Button";
    public static final String LABEL_CANCEL_BUTTON_KEY = "Cancel Button";
    public static final String LABEL_SAVE_NOTE_BUTTON_KEY = "Save Note Button";
    public static final String LABEL_COPY_VERSE_BUTTON_KEY = "Copy Verse Button";
    /**
     * Matches SCREEN_DEVOTIONAL_KEY's "Today's Devotional Screen", apostrophe included, except for
     * the last word.
     */
    public static final String LABEL_DEVOTIONAL_BUTTON_KEY = "Today's Devotional Button";
    public static final String LABEL_NOW_READING_BUTTON_KEY = "Now Reading Button";

    public static final String LABEL_SEE_MORE_BUTTON_KEY = "See More Button";

    // Book Browser
    public static final String LABEL_SORT_BY_BOOK_BUTTON_KEY = "Sort By Book Button";
    public static final String LABEL_SORT_BY_DATE_BUTTON_KEY = "Sort By Date Button";

    // Settings
    public static final String LABEL_PUSH_CONTENT_BUTTON_KEY = "Push Content Button";

    // General
    public static final String LABEL_EXISTING_NOTE_BUTTON_KEY = "Existing Note Button";
    public static final String LABEL_EDIT_NOTE_BUTTON_KEY = "Edit Note Button";

    // Login
    public static final String LABEL_INVALID_PASSWORD_KEY = "Invalid Password";
    /**
     * "Invalid Password" on the line above is a prefix of "Invalid Password Strength" and "Invalid
     * Password Reuse", so only equals separates the three.
     */
    public static final String LABEL_LOGIN_BUTTON_KEY = "Login Button";
    public static final String LABEL_CREATE_ACCOUNT_BUTTON_KEY = "Create Account Button";

    // Create Account
    public static final String LABEL_INVALID_FIRST_NAME_KEY = "Invalid First Name";
    public static final String LABEL_INVALID_LAST_NAME_KEY = "Invalid Last Name";
    /**
     * Uses the plural "Addresses", unlike the singular "Invalid Email Address" in the settings
     * group.
     */
    public static final String LABEL_INVALID_MATCHING_EMAIL_ADDRESSES_KEY = "Invalid Matching Email Addresses";
    public static final String LABEL_INVALID_PASSWORD_STRENGTH_KEY = "Invalid Password Strength";
    public static final String LABEL_INVALID_MATCHING_PASSWORDS_KEY = "Invalid Matching Passwords";
    public static final String LABEL_SUBMIT_BUTTON_KEY = "Submit Button";

    // My Account
    public static final String LABEL_CHANGE_NAME_BUTTON_KEY = "Change Name Button";
    /**
     * Each change button's text is the matching My Account dialog's text with "Button" in place of
     * "Dialog", e.g. "Change Name Dialog" to "Change Name Button"; email differs, since its dialog
     * text adds "Address".
     */
    public static final String LABEL_CHANGE_EMAIL_BUTTON_KEY = "Change Email Button";
    public static final String LABEL_CHANGE_PASSWORD_BUTTON_KEY = "Change Password Button";
    public static final String LABEL_RESTORE_PURCHASE_BUTTON_KEY = "Restore Purchase Button";

    // Search
    public static final String LABEL_CLEAR_SEARCH_BUTTON_KEY = "Clear Search Button";

    /**
     * Follows the same "Clear <target> Button" form as the search label above.
     */
    public static final String LABEL_CLEAR_HISTORY_BUTTON_KEY = "Clear History Button";

    // Study Resources List
    public static final String LABEL_ARTICLE_FILTER_BUTTON_KEY = "Article Filter Button";

    // Account Validation
    public static final String LABEL_INVALID_PASSWORD_REUSE_KEY = "Invalid Password Reuse";
    public static final String LABEL_INVALID_USERNAME_KEY = "Invalid Username";

    // Video List
    public static final String LABEL_VIDEO_FILTER_BUTTON_KEY = "Video Filter Button";
    /**
     * Filter labels follow "<Type> Filter Button"; the capitalised type words match the lowercase
     * RESOURCE_MEDIA_TYPE_ values in Constants only when compared ignoring case.
     */
    public static final String LABEL_AUDIO_FILTER_BUTTON_KEY = "Audio Filter Button";

    // Resource Details
    public static final String LABEL_START_DOWNLOAD_BUTTON_KEY = "Start Download Button";
    public static final String LABEL_PAUSE_DOWNLOAD_BUTTON_KEY = "Pause Download Button";
    public static final String LABEL_EXPAND_IMAGE_KEY = "Expand Image";

    // John's Notes
    public static final String LABEL_PURCHASE_JOHNS_NOTES_BUTTON_KEY = "Purchase John's Notes Button";
    public static final String LABEL_ACCESS_PREVIEW_BUTTON_KEY = "Access Preview Button";

    // In App Purchase Ad
    public static final String LABEL_GET_JOHNS_NOTES_BUTTON_KEY = "Get John's Notes Button";

    // Resource Detail
    public static final String LABEL_STUDY_RESOURCE_DETAIL_BUTTON_KEY = "Study Resource Detail Button";

    // Study Resource Sticky Footer
    public static final String LABEL_PLAY_STUDY_RESOURCE_BUTTON_KEY = "Play Study Resource Button";
    /**
     * Footer labels follow "<Action> Study Resource Button", and the narration speed value puts
     * "Narration Speed" before "Study Resource" in the same form.
     */
    public static final String LABEL_PAUSE_STUDY_RESOURCE_BUTTON_KEY = "Pause Study Resource Button";
    public static final String LABEL_STOP_STUDY_RESOURCE_BUTTON_KEY = "Stop Study Resource Button";
    public static final String LABEL_REWIND_STUDY_RESOURCE_BUTTON_KEY = "Rewind Study Resource Button";
    public static final String LABEL_FAST_FORWARD_STUDY_RESOURCE_BUTTON_KEY = "Fast Forward Study Resource Button";
    public static final String LABEL_NARRATION_SPEED_STUDY_RESOURCE_BUTTON_KEY = "Narration Speed Study Resource Button";

    // Audio Clip
    public static final String LABEL_PAUSE_AUDIO_BUTTON_KEY = "Pause Audio Button";
    public static final String LABEL_REWIND_AUDIO_BUTTON_KEY = "Rewind Audio Button";
    /**
     * The text includes "Clip" ("Fast Forward Audio Clip Button"), while the pause and rewind
     * values above read "Pause Audio Button" and "Rewind Audio Button".
     */
    public static final String LABEL_FAST_FORWARD_AUDIO_CLIP_BUTTON_KEY = "Fast Forward Audio Clip Button";

}
