/*
 * Gson-mapped highlight record whose snake_case field names are the JSON keys themselves. The
 * fields are exposed through getters and setters with readable names, such as getServerId for id.
 * The nested POST_HighlightedVerse builds the body sent to create a highlight and converts the
 * string references to integers.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.Gson;

public class Highlight {
    String class_name;
    String created;
    Integer end_offset;
    String end_ref;
    Integer id;
    String modified;
    String resource_uri;
    Integer start_offset;
    String start_ref;

    public String getClassName() {
        return class_name;
    }

    public void setClassName(String class_name) {
        this.class_name = class_name;
    }

    public String getCreatedDateStringUTC() {
        return created;
    }

    public void setCreatedDateStringUTC(String created) {
        this.created = created;
    }

    public Integer getEndOffset() {
        return end_offset;
    }

    public void setEndOffset(Integer end_offset) {
        this.end_offset = end_offset;
    }

    public String getEndRef() {
        return end_ref;
    }

    public void setEndRef(String end_ref) {
        this.end_ref = end_ref;
    }

    public Integer getServerId() {
        return id;
    }

    public void setServerId(Integer id) {
        this.id = id;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getResourceURI() {
        return resource_uri;
    }

    public void setResourceURI(String resource_uri) {
        this.resource_uri = resource_uri;
    }

    public Integer getStartOffset() {
        return start_offset;
    }

    public void setStartOffset(Integer start_offset) {
        this.start_offset = start_offset;
    }

    public String getStartRef() {
        return start_ref;
    }

    public void setStartRef(String start_ref) {
        this.start_ref = start_ref;
    }

    public static class POST_HighlightedVerse {
        int start_offset;
        int end_offset;
        String class_name = "yellow";
        int start_ref;
        int end_ref;

        /**
         * Both references must be decimal integer strings, or Integer.valueOf throws
         * NumberFormatException. start_offset is fixed at 1 and the end offset is the given
         * length, so references "5" and "7" with length 12 produce offsets 1 and 12.
         */
        public POST_HighlightedVerse(String startRef, String endRef, int highlightLength) {
            start_ref = Integer.valueOf(startRef);
            start_offset = 1;
            end_ref = Integer.valueOf(endRef);
            end_offset = highlightLength;
        }

        /**
         * Serialises every field, including the default class_name "yellow", into JSON keyed by
         * the field names.
         */
        public String toJSONString() {
            return new Gson().toJson(this, getClass());
        }
    }

}
