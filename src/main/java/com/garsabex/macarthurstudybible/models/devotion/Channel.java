/*
 * Simple XML mapping of the feed's channel element. Every item child is gathered inline into
 * items, and non-strict parsing skips any other elements.
 */
package com.garsabex.macarthurstudybible.models.devotion;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The channel of the devotion RSS feed.
 */
@Root(name = "channel", strict = false)
public class Channel {
    @ElementList(inline = true, entry = "item", required = false)
    public List<DevotionItem> items;
}
