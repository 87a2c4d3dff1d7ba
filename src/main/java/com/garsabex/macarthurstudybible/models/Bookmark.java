/*
 * Bookmark record exchanged with the server through Gson. The snake_case fields match the JSON
 * keys directly, so no annotations are needed, and the getters give them camel-case names for
 * callers. The nested POST_Bookmark builds the body for creating a bookmark.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.Gson;

public class Bookmark {
    String resource_uri;
    String start_ref;
    String end_ref;
    Integer id; // server id
    /**
     * Kept as the raw string; the getter does no date parsing or time-zone conversion.
     */
    String created;

    public String getCreatedDateStringUTC() {
        return this.created;
    }

    public void setCreatedDateStringUTC(String created) {
        this.created = created;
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

    public String getResourceURI() {
        return resource_uri;
    }

    public void setResourceURI(String resource_uri) {
        this.resource_uri = resource_uri;
    }

    public String getStartRef() {
        return start_ref;
    }

    public void setStartRef(String start_ref) {
        this.start_ref = start_ref;
    }

    public static class POST_Bookmark {
        String start_ref;
        String end_ref;

        public POST_Bookmark(String start_ref, String end_ref) {
            this.start_ref = start_ref;
            this.end_ref = end_ref;
        }

        /**
         * Serializes only start_ref and end_ref, so the body carries no id, created or
         * resource_uri. A null ref is left out, because Gson skips null fields by default.
         */
        public String toJSONString() {
            return new Gson().toJson(this, this.getClass());
        }
    }
}
