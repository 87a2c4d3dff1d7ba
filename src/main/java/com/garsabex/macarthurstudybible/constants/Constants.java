/*
 * Gathers string constants for a log tag, an in-app purchase product identifier, push notification
 * channel names and study resource media types. Every field is public static final, so callers
 * read each one by class name, and the compiler copies the text into each referring class.
 */
package com.garsabex.macarthurstudybible.constants;

public class Constants {

    // Debug log
    public static final String LOG = "GTY Study Bible";

    // In-app purchase
    public static final String MACARTHUR_NOTES_IAP_PRODUCT_ID = "com.garsabex.macarthurstudybible.johns_notes";

    // Push Notifications
    public static final String PUSH_NOTIFICATION_CHANNEL_BROADCAST = "";
    public static final String PUSH_NOTIFICATION_CHANNEL_APP_UPDATES = "app_updates";
    public static final String PUSH_NOTIFICATION_CHANNEL_FREE_OFFERS = "free_offers";
    public static final String PUSH_NOTIFICATION_CHANNEL_BIBLE_UPDATES = "bible_updates";

    // Study Resources
    public static final String RESOURCE_MEDIA_TYPE_VIDEO = "video";
    public static final String RESOURCE_MEDIA_TYPE_AUDIO = "audio";
    public static final String RESOURCE_MEDIA_TYPE_ARTICLE = "article";
}
