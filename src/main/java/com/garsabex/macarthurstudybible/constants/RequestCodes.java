/*
 * Holds one integer request code; any added code needs a different value.
 */
package com.garsabex.macarthurstudybible.constants;

public class RequestCodes {
    public static final int REQUEST_CODE_BOOK_BROWSER = 2;
}
