/*
 * Gson-mapped user profile that accepts several JSON layouts, because the id, the name and the
 * notes-access flag may sit at the top level, under data, or under data.attributes. The public
 * getters search those places in a fixed order and return the first usable value. Name parts come
 * from a nested Name object before the flat firstName and lastName fields. The access flag is kept
 * as a raw Object so that parseBoolean can read a boolean, a number or a string.
 */
package com.garsabex.macarthurstudybible.models;

import android.text.TextUtils;

public class CoreUserProfile {
    @com.google.gson.annotations.SerializedName("id")
    private Integer mId;

    @com.google.gson.annotations.SerializedName("firstName")
    private String mFirstName;

    @com.google.gson.annotations.SerializedName("lastName")
    private String mLastName;

    @com.google.gson.annotations.SerializedName("Name")
    private Name mName;

    /**
     * Gson stores whatever JSON type arrives in this Object field, and a JSON number becomes a
     * Double, so a value of 1 reaches parseBoolean as 1.0. Any of the four key spellings fills the
     * field.
     */
    @com.google.gson.annotations.SerializedName(value = "hasMSBNotes", alternate = {"HasMSBNotes", "hasMSBAccess", "HasMSBAccess"})
    private Object mHasMSBNotes;

    @com.google.gson.annotations.SerializedName("data")
    private Data mData;

    /**
     * The top-level id wins, then data.id; -1 means neither was present.
     */
    public int getUserId() {
        if (mId != null) {
            return mId;
        }
        if (mData != null && mData.mId != null) {
            return mData.mId;
        }
        return -1;
    }

    /**
     * Uses the nested Name's First or firstName when it is non-empty; otherwise it returns the
     * flat firstName field, which may itself be null. getLastName follows the same steps with the
     * last-name fields.
     */
    public String getFirstName() {
        String firstName = getFirstNameFromName(getResolvedName());
        if (!TextUtils.isEmpty(firstName)) {
            return firstName;
        }
        return mFirstName;
    }

    public String getLastName() {
        String lastName = getLastNameFromName(getResolvedName());
        if (!TextUtils.isEmpty(lastName)) {
            return lastName;
        }
        return mLastName;
    }

    /**
     * Checks the top level, then data, then data.attributes, and the first value parseBoolean can
     * read decides the result. For example, a top-level "" gives null, so a data value of 1 yields
     * true; false is returned only when no level can be read.
     */
    public boolean hasMSBNotes() {
        Boolean hasNotes = parseBoolean(mHasMSBNotes);
        if (hasNotes != null) {
            return hasNotes;
        }
        if (mData != null) {
            hasNotes = parseBoolean(mData.mHasMSBNotes);
            if (hasNotes != null) {
                return hasNotes;
            }
            if (mData.mAttributes != null) {
                hasNotes = parseBoolean(mData.mAttributes.mHasMSBNotes);
                if (hasNotes != null) {
                    return hasNotes;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first Name found at the top level, then under data, then under data.attributes.
     * A data.attributes block that has no Name gives null, the same as having no data.
     */
    private Name getResolvedName() {
        if (mName != null) {
            return mName;
        }
        if (mData != null) {
            if (mData.mName != null) {
                return mData.mName;
            }
            if (mData.mAttributes != null) {
                return mData.mAttributes.mName;
            }
        }
        return null;
    }

    /**
     * The capitalised First is preferred when it is non-empty; otherwise firstName is returned
     * even if it is empty or null.
     */
    private static String getFirstNameFromName(Name name) {
        if (name == null) {
            return null;
        }
        return !TextUtils.isEmpty(name.mFirst) ? name.mFirst : name.mFirstName;
    }

    private static String getLastNameFromName(Name name) {
        if (name == null) {
            return null;
        }
        return !TextUtils.isEmpty(name.mLast) ? name.mLast : name.mLastName;
    }

    /**
     * A Boolean is returned as it is. A number is true unless its int value is 0, so 0.4 gives
     * false. A string gives true for "1", false for "0", and otherwise the result of
     * Boolean.valueOf after trimming, which is true only for "true" in any letter case. A string
     * of only spaces is not empty before the trim, so it gives false rather than null. Null, an
     * empty string and any other type give null, so the caller keeps searching.
     */
    private static Boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String stringValue = (String) value;
            if (TextUtils.isEmpty(stringValue)) {
                return null;
            }
            stringValue = stringValue.trim();
            if (TextUtils.equals("1", stringValue)) {
                return true;
            }
            if (TextUtils.equals("0", stringValue)) {
                return false;
            }
            return Boolean.valueOf(stringValue);
        }
        return null;
    }

    /**
     * Data and Attributes repeat the id, flag and Name keys so that the same values can be read
     * one or two levels down.
     */
    public static class Data {
        @com.google.gson.annotations.SerializedName("id")
        private Integer mId;

        @com.google.gson.annotations.SerializedName(value = "hasMSBNotes", alternate = {"HasMSBNotes", "hasMSBAccess", "HasMSBAccess"})
        private Object mHasMSBNotes;

        @com.google.gson.annotations.SerializedName("Name")
        private Name mName;

        @com.google.gson.annotations.SerializedName("attributes")
        private Attributes mAttributes;
    }

    public static class Attributes {
        @com.google.gson.annotations.SerializedName(value = "hasMSBNotes", alternate = {"HasMSBNotes", "hasMSBAccess", "HasMSBAccess"})
        private Object mHasMSBNotes;

        @com.google.gson.annotations.SerializedName("Name")
        private Name mName;
    }

    /**
     * Holds both spellings of each name part; which pair the reply fills decides what the name
     * helpers return.
     */
    public static class Name {
        @com.google.gson.annotations.SerializedName("firstName")
        private String mFirstName;

        @com.google.gson.annotations.SerializedName("lastName")
        private String mLastName;

        @com.google.gson.annotations.SerializedName("First")
        private String mFirst;

        @com.google.gson.annotations.SerializedName("Last")
        private String mLast;
    }
}
