/*
 * Gson-mapped note whose snake_case fields are the JSON keys, holding a content string, its
 * format, a passage and an array of references. The start and end reference getters read only the
 * first entry of refs, while getRanges turns every reference into a BibleRange. POST_Note is the
 * smaller body sent to create a note and holds just content and passage.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.Gson;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;

import java.util.ArrayList;

public class Note {
    String content;
    String content_format;
    String created;
    Integer id;
    String modified;
    String passage;
    NoteReference[] refs;
    String resource_uri;

    public String getCreatedDateStringUTC() {
        return created;
    }

    public void setCreatedDateStringUTC(String created) {
        this.created = created;
    }

    /**
     * Only refs[0] counts, and null or empty refs give null. A note with several references
     * reports the end of its first one, and getStartRef below works the same way.
     */
    public String getEndRef() {
        if (refs == null || refs.length == 0) {
            return null;
        }
        return refs[0].getEndRef();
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

    public String getStartRef() {
        if (refs == null || refs.length == 0) {
            return null;
        }
        return refs[0].getStartRef();
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentFormat() {
        return content_format;
    }

    public void setContentFormat(String content_format) {
        this.content_format = content_format;
    }

    public String getPassage() {
        return passage;
    }

    public void setPassage(String passage) {
        this.passage = passage;
    }

    /**
     * Builds one BibleRange per reference in array order. Null refs give an empty array, never
     * null, and each reference's start and end strings are passed on as they are.
     */
    public BibleRange[] getRanges() {
        ArrayList<BibleRange> ranges = new ArrayList<>();
        if (refs != null) {
            for(NoteReference ref : refs) {
                ranges.add(new BibleRange(ref.getStartRef(), ref.getEndRef()));
            }
        }
        return ranges.toArray(new BibleRange[ranges.size()]);
    }

    /**
     * Mirrors one entry of the JSON refs array.
     */
    public static class NoteReference {
        String passage;
        String start_ref;
        String end_ref;

        public String getPassage() {
            return passage;
        }

        public String getStartRef() {
            return start_ref;
        }

        public String getEndRef() {
            return end_ref;
        }
    }

    public static class POST_Note {
        String content;
        String passage;

        public POST_Note(String content, String passage) {
            this.content = content;
            this.passage = passage;
        }

        /**
         * Writes only content and passage, under those key names.
         */
        public String toJSONString() {
            return new Gson().toJson(this, getClass());
        }
    }
}
