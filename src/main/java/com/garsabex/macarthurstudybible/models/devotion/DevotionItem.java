/*
 * Simple XML mapping of one feed item. Title, description and guid are each optional and stay null
 * when missing; non-strict parsing ignores any other child elements.
 */
package com.garsabex.macarthurstudybible.models.devotion;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One item of the devotion RSS feed.
 */
@Root(name = "item", strict = false)
public class DevotionItem {
    @Element(name = "title", required = false)
    public String title;

    @Element(name = "description", required = false)
    public String description;

    @Element(name = "guid", required = false)
    public String guid;
}
