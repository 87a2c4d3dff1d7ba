/*
 * Gson-mapped login reply carrying the user's name, a username, two sets of tokens and access
 * flags. The core tokens come from data.token, and the legacy and cognito tokens come from
 * gtyAuthData. Each token getter returns null when its block is absent. hasMacArthurNotesAccess
 * decides notes access by trying the explicit flag, then the paid-user flag, then claims inside
 * the cognito ID token.
 */
package com.garsabex.macarthurstudybible.models;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginResponse {
    @com.google.gson.annotations.SerializedName("first")
    private String mFirstName;

    @com.google.gson.annotations.SerializedName("last")
    private String mLastName;

    @com.google.gson.annotations.SerializedName("userName")
    private String mUsername;

    /**
     * Kept as an Object, with four accepted key spellings, so that a boolean, number or string
     * value can be read by parseBoolean.
     */
    @com.google.gson.annotations.SerializedName(value = "hasMSBAccess", alternate = {"hasMSBNotes", "HasMSBAccess", "HasMSBNotes"})
    private Object mHasMSBAccess;

    /**
     * Also an Object; isPaidUser and parseBoolean read it by different rules.
     */
    @com.google.gson.annotations.SerializedName("isPaidUser")
    private Object mIsPaidUser;

    @com.google.gson.annotations.SerializedName("data")
    private Data mData;

    @com.google.gson.annotations.SerializedName("gtyAuthData")
    private GTYAuthData mGTYAuthData;

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * The LastAuthUser value from gtyAuthData takes precedence when it is non-empty; otherwise the
     * top-level userName is returned.
     */
    public String getUsername() {
        String lastAuthUser = getLastAuthUser();
        if (!TextUtils.isEmpty(lastAuthUser)) {
            return lastAuthUser;
        }
        return mUsername;
    }

    public String getLegacyAccessToken() {
        return mGTYAuthData != null ? mGTYAuthData.mLegacyAccessToken : null;
    }

    /**
     * Delegates to the token bundle's getter and returns null when data or its token is missing.
     * The refresh and ID token getters below follow the same pattern.
     */
    public String getCoreAccessToken() {
        if (mData != null && mData.mToken != null) {
            return mData.mToken.getAccessToken();
        }
        return null;
    }

    public String getCoreRefreshToken() {
        if (mData != null && mData.mToken != null) {
            return mData.mToken.getRefreshToken();
        }
        return null;
    }

    public String getCoreIdToken() {
        if (mData != null && mData.mToken != null) {
            return mData.mToken.getIdToken();
        }
        return null;
    }

    public String getCognitoAccessToken() {
        return mGTYAuthData != null ? mGTYAuthData.mCognitoAccessToken : null;
    }

    public String getCognitoIdToken() {
        return mGTYAuthData != null ? mGTYAuthData.mCognitoIdToken : null;
    }

    public String getCognitoRefreshToken() {
        return mGTYAuthData != null ? mGTYAuthData.mCognitoRefreshToken : null;
    }

    public String getLastAuthUser() {
        return mGTYAuthData != null ? mGTYAuthData.mLastAuthUser : null;
    }

    /**
     * Accepts only a JSON boolean or a string, and a string is true only for "true" in any letter
     * case. A number such as 1, which Gson reads as a Double, gives false here, unlike in
     * parseBoolean.
     */
    public boolean isPaidUser() {
        if (mIsPaidUser instanceof Boolean) {
            return (Boolean) mIsPaidUser;
        } else if (mIsPaidUser instanceof String) {
            return Boolean.valueOf((String) mIsPaidUser);
        }
        return false;
    }

    /**
     * Each stage is consulted only when the previous one yields null. For example, with
     * hasMSBAccess absent and isPaidUser "0", the result is false and the token is never examined.
     */
    public boolean hasMacArthurNotesAccess() {
        Boolean hasAccess = parseBoolean(mHasMSBAccess);
        if (hasAccess != null) {
            return hasAccess;
        }
        hasAccess = parseBoolean(mIsPaidUser);
        if (hasAccess != null) {
            return hasAccess;
        }
        return parseCognitoIdTokenHasMSBAccess();
    }

    /**
     * Reads the payload of the ID token, which is the second dot-separated segment of a JWT, as
     * base64url-encoded JSON.
     */
    private boolean parseCognitoIdTokenHasMSBAccess() {
        String cognitoIdToken = getCognitoIdToken();
        if (TextUtils.isEmpty(cognitoIdToken)) {
            return false;
        }

        // split takes a regex, so the dot is escaped. A token with fewer than two parts, or with
        // an empty second part, stops here with false.
        String[] jwtParts = cognitoIdToken.split("\\.");
        if (jwtParts.length < 2 || TextUtils.isEmpty(jwtParts[1])) {
            return false;
        }

        try {
            // These flags match JWT payload encoding: URL-safe alphabet, no padding and no line
            // wraps. Base64.decode throws IllegalArgumentException on malformed input, which is
            // caught below.
            byte[] decoded = Base64.decode(jwtParts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String payload = new String(decoded, Charset.forName("UTF-8"));
            JSONObject json = new JSONObject(payload);

            // The custom:hasMSBAccess claim wins when it is readable. Otherwise custom:hasMSBNotes
            // must read as true; absent or unreadable claims give false. opt returns null for a
            // missing key, which parseBoolean passes on as null.
            Boolean hasAccess = parseBoolean(json.opt("custom:hasMSBAccess"));
            if (hasAccess != null) {
                return hasAccess;
            }

            Boolean hasNotes = parseBoolean(json.opt("custom:hasMSBNotes"));
            return hasNotes != null && hasNotes;
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    /**
     * Follows the same rules as in CoreUserProfile. Numbers are true unless their int value is 0;
     * trimmed strings map "1" and "0", with Boolean.valueOf for anything else; empty strings and
     * other types give null.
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

    public static class Data {
        @com.google.gson.annotations.SerializedName("token")
        private MobileTokenBundle mToken;
    }

    /**
     * Maps the token keys of the auth block, none of which is checked for form.
     */
    public static class GTYAuthData {
        @com.google.gson.annotations.SerializedName("GTYAccessToken")
        private String mLegacyAccessToken;

        @com.google.gson.annotations.SerializedName("cognito_access_token")
        private String mCognitoAccessToken;

        @com.google.gson.annotations.SerializedName("cognito_id_token")
        private String mCognitoIdToken;

        @com.google.gson.annotations.SerializedName("cognito_refresh_token")
        private String mCognitoRefreshToken;

        @com.google.gson.annotations.SerializedName("LastAuthUser")
        private String mLastAuthUser;
    }
}
