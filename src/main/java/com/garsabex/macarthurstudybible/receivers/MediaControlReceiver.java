/*
 * Declares an empty class with no members or behaviour.
 */
package com.garsabex.macarthurstudybible.receivers;

public class MediaControlReceiver {
}
