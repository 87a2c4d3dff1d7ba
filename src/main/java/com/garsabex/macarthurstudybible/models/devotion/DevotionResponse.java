package com.garsabex.macarthurstudybible.models.devotion;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represents the object model for the devotion RSS response.
 * Uses the simple framework xml parsing API.
 */
@Root(name = "rss", strict = false)
public class DevotionResponse {
    /**
     * Simple XML treats elements as required by default, so a feed with no channel fails to parse.
     */
    @Element(name = "channel")
    public Channel channel;
}
