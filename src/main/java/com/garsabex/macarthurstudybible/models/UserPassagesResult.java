/*
 * Receives a server response through Gson and exposes the user's bookmarks, notes and highlights,
 * along with an answer on access to the notes product. hasMacArthurNotesAccess asks three sources
 * in turn: first the hasMSBAccess field under any of its four key spellings, then the msb key
 * inside the WebAppConfiguration JSON string, then the purchase records. The first source that
 * yields a value decides, even when that value is false. Only when both fields give null are the
 * current and archived purchase records searched for the notes product id.
 */
package com.garsabex.macarthurstudybible.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPassagesResult {

    @SerializedName("WebAppConfiguration")
    private String mWebAppConfiguration;

    /**
     * Typed Object because the value may arrive as a JSON boolean, number or string; parseBoolean
     * turns each into a Boolean or null.
     */
    @SerializedName(alternate = {"hasMSBNotes", "HasMSBAccess", "HasMSBNotes"}, value = "hasMSBAccess")
    private Object mHasMSBAccess;

    @SerializedName("purchaseRecord")
    private PurchaseRecord[] purchaseRecords;
    /**
     * Archived records nest the product id along the path content, receipt, in_app array,
     * product_id, and the nested classes below walk that path.
     */
    @SerializedName("purchase_Record")
    private ArchivedPurchaseRecord[] archivedPurchaseRecords;

    /**
     * Filled from the JSON key favorites and returned by getBookmarks.
     */
    private Bookmark[] favorites;
    private Note[] notes;
    private Highlight[] highlights;

    public Bookmark[] getBookmarks() {
        return favorites;
    }

    public Note[] getNotes() {
        return notes;
    }

    public Highlight[] getHighlights() {
        return highlights;
    }

    public boolean hasMacArthurNotesAccess() {
        Boolean shouldGrantBasedOnHasMsbAccess = parseBoolean(mHasMSBAccess);
        if (shouldGrantBasedOnHasMsbAccess != null) {
            return shouldGrantBasedOnHasMsbAccess;
        }

        Boolean shouldGrantBasedOnWebAppAccess = parseWebAppConfigurationMsb();
        if (shouldGrantBasedOnWebAppAccess != null) {
            return shouldGrantBasedOnWebAppAccess;
        }

        return hasMacArthurNotesPurchaseRecord();
    }

    public boolean hasMacArthurNotesPurchaseRecord() {
        return hasPurchaseRecord("com.garsabex.macarthurstudybible.johns_notes");
    }

    /**
     * Returns false for a null or empty id. Otherwise it checks current records first, then each
     * archived receipt, and skips null entries at every level.
     */
    public boolean hasPurchaseRecord(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return false;
        }

        if (purchaseRecords != null) {
            for (PurchaseRecord purchaseRecord : purchaseRecords) {
                if (purchaseRecord != null && TextUtils.equals(productId, purchaseRecord.mProductId)) {
                    return true;
                }
            }
        }
        if (archivedPurchaseRecords != null) {
            for (ArchivedPurchaseRecord archivedPurchaseRecord : archivedPurchaseRecords) {
                if (archivedPurchaseRecord != null && archivedPurchaseRecord.hasProductId(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Boolean parseWebAppConfigurationMsb() {
        if (TextUtils.isEmpty(mWebAppConfiguration)) {
            return null;
        }

        try {
            JSONObject configuration = new JSONObject(mWebAppConfiguration);
            if (!configuration.has("msb")) {
                return null;
            }
            return parseBoolean(configuration.opt("msb"));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Numbers go through intValue, so 0.4 gives false and 2 gives true. Strings are trimmed, then
     * 1 maps to true and 0 to false; anything else goes to Boolean.valueOf, which returns true
     * only for true in any letter case. So yes, or a string of spaces, gives false rather than
     * null. Null, an empty string or any other type gives null, which lets the caller try the next
     * source.
     */
    private static Boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            String stringValue = (String) value;
            if (!TextUtils.isEmpty(stringValue)) {
                stringValue = stringValue.trim();
                if (TextUtils.equals("1", stringValue)) {
                    return true;
                }
                if (TextUtils.equals("0", stringValue)) {
                    return false;
                }
                return Boolean.valueOf(stringValue);
            }
        }
        return null;
    }

    public static class PurchaseRecord {

        @SerializedName("productId")
        private String mProductId;
    }

    public static class ArchivedPurchaseRecord {

        @SerializedName("content")
        private Content mContent;

        private boolean hasProductId(String productId) {
            return mContent != null && mContent.hasProductId(productId);
        }
    }

    public static class Content {

        @SerializedName("receipt")
        private Receipt mReceipt;

        private boolean hasProductId(String productId) {
            return mReceipt != null && mReceipt.hasProductId(productId);
        }
    }

    public static class Receipt {

        @SerializedName("in_app")
        private InApp[] mInApps;

        private boolean hasProductId(String productId) {
            if (mInApps == null) {
                return false;
            }

            for (InApp inApp : mInApps) {
                if (inApp != null && TextUtils.equals(productId, inApp.mProductId)) {
                    return true;
                }
            }

            return false;
        }
    }

    public static class InApp {

        @SerializedName("product_id")
        private String mProductId;
    }
}
