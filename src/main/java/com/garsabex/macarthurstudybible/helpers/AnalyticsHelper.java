/*
 * Provides static analytics hooks for screen views and events, and both method bodies are empty.
 */
package com.garsabex.macarthurstudybible.helpers;

/**
 * Analytics entry points. These calls currently do nothing.
 */
public class AnalyticsHelper {
    public static void sendScreenView(String screenTitle) {
    }

    public static void sendEvent(String category, String action, String label, long value) {
    }
}
