/*
 * Empty abstract base type that adds no members; subclasses share only the type.
 */
package com.garsabex.macarthurstudybible.list_items;

public abstract class BaseListItem {

}
