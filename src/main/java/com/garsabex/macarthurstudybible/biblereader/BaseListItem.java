package com.garsabex.macarthurstudybible.biblereader;

/**
 * Declares no members; it serves only as a shared list-item supertype.
 */
public abstract class BaseListItem {

}
