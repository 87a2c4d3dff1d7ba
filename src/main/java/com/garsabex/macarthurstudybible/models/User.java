/*
 * Holds one user's account and session state: names, a legacy access token with its issued and
 * expiry strings, two further token sets, paid flags and local progress flags. The two
 * constructors copy what a LoginResult or a MobileLoginResponse carries, and a null argument
 * leaves every field at its default. Fields with @SerializedName read the server's key names when
 * Gson maps this class, and the rest keep their own field names. Derived answers come from the
 * stored fields: isLoggedIn looks only at the legacy access token, isPaidUser combines the two
 * nullable paid flags, and getIssuedCalendarDate parses the issued string with the shared UTC
 * formatter.
 */
package com.garsabex.macarthurstudybible.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class User implements Serializable {

    /**
     * Shared by every instance and used only to parse the issued string. The pattern expects a
     * four-digit year, milliseconds and a trailing Z, and any other shape makes parse throw.
     */
    private static SimpleDateFormat mServerDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        // The Z in the pattern is quoted, so it is matched as plain text and carries no zone.
        // Without this UTC setting, parsed times would be read in the device's default zone and
        // shift by its offset.
        mServerDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @SerializedName("access_token")
    private String mAccessToken;
    @SerializedName("first")
    private String mFirstName;
    @SerializedName("last")
    private String mLastName;
    @SerializedName("userName")
    private String mUsername;
    /**
     * The key starts with a dot, so the server field must be named exactly .issued for Gson to
     * fill this field; the same holds for .expires below.
     */
    @SerializedName(".issued")
    private String mIssuedDate;
    @SerializedName(".expires")
    private String mExpiresDate;
    @SerializedName("opt_in_to_email")
    private boolean mEmailOptIn;
    @SerializedName("opt_in_to_mailing")
    private boolean mMailingOptIn;
    private String mPassword;
    private boolean mSkippedLogin;
    /**
     * Boxed so that a flag that was never set (null) stays distinct from false; the getters turn
     * null into false.
     */
    private Boolean mIsGTYPaidUser;
    private Boolean mIsGooglePaidUser;
    private boolean mMacArthurNotesPreviewViewed;
    private boolean mIsIAPReceiptSent;
    private String mCoreAccessToken;
    private String mCoreRefreshToken;
    private String mCoreIdToken;
    private String mCognitoAccessToken;
    private String mCognitoIdToken;
    private String mCognitoRefreshToken;
    private String mLastAuthUser;
    /**
     * Plain int, so it reads 0 until set.
     */
    private int mCoreBibleDataVersion;
    private boolean mCoreBootstrapComplete;
    private String mCoreBootstrapEmail;

    public User() {
    }

    /**
     * Takes the legacy token, the issued and expiry strings and the paid flag, but leaves the Core
     * and Cognito token fields null.
     */
    public User(LoginResult result) {
        if (result != null) {
            setUsername(result.getUsername());
            setFirstName(result.getFirstName());
            setLastName(result.getLastName());
            setAccessToken(result.getAccessToken());
            setIssuedDate(result.getIssuedDate());
            setExpiresDate(result.getExpiresDate());
            setGTYPaidUser(result.getIsPaidUser());
        }
    }

    public User(MobileLoginResponse response) {
        if (response != null) {
            setUsername(response.getUsername());
            setFirstName(response.getFirstName());
            setLastName(response.getLastName());
            // The legacy token goes into mAccessToken, so isLoggedIn for a user built here depends
            // on that token alone, not on the Core or Cognito tokens.
            setAccessToken(response.getLegacyAccessToken());

            setCoreAccessToken(response.getCoreAccessToken());
            setCoreRefreshToken(response.getCoreRefreshToken());
            setCoreIdToken(response.getCoreIdToken());

            setCognitoAccessToken(response.getCognitoAccessToken());
            setCognitoIdToken(response.getCognitoIdToken());
            setCognitoRefreshToken(response.getCognitoRefreshToken());

            setLastAuthUser(response.getLastAuthUser());
            // The username doubles as the bootstrap email. No issued or expiry date is set, so
            // getIssuedCalendarDate returns null for a user built here.
            setCoreBootstrapEmail(response.getUsername());
            setGTYPaidUser(response.hasMacArthurNotesAccess());
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getIssuedDate() {
        return mIssuedDate;
    }

    public void setIssuedDate(String issuedDate) {
        mIssuedDate = issuedDate;
    }

    public String getExpiresDate() {
        return mExpiresDate;
    }

    public void setExpiresDate(String expiresDate) {
        mExpiresDate = expiresDate;
    }

    public boolean getEmailOptIn() {
        return mEmailOptIn;
    }

    public void setEmailOptIn(boolean mEmailOptIn) {
        this.mEmailOptIn = mEmailOptIn;
    }

    public boolean getMailingOptIn() {
        return mMailingOptIn;
    }

    public void setMailingOptIn(boolean mMailingOptIn) {
        this.mMailingOptIn = mMailingOptIn;
    }

    /**
     * Returns null both when no issued date is stored and when the date fails to parse, so callers
     * cannot tell the two cases apart. On success the Calendar holds the parsed instant in the
     * device's default zone.
     */
    public Calendar getIssuedCalendarDate() {
        Calendar cal = null;
        if (mIssuedDate != null) {
            try {
                cal = Calendar.getInstance();
                cal.setTime(mServerDateTimeFormatter.parse(mIssuedDate));
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return cal;
    }

    public boolean isLoggedIn() {
        // TextUtils.isEmpty treats both null and an empty string as logged out.
        return !TextUtils.isEmpty(mAccessToken);
    }

    public String getFormalName() {
        StringBuilder sb = new StringBuilder();
        sb.append(mFirstName == null ? "" : mFirstName);
        sb.append(" ");
        sb.append(mLastName == null ? "" : mLastName);

        // The trim drops the joining space when a part is missing: first X with last null gives X,
        // and both null gives an empty string.
        return sb.toString().trim();
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public boolean isSkippedLogin() {
        return mSkippedLogin;
    }

    public void setSkippedLogin(boolean skippedLogin) {
        this.mSkippedLogin = skippedLogin;
    }

    /**
     * A null flag, whether never set or set to null, reads as false; the Google flag below follows
     * the same rule.
     */
    public boolean isGTYPaidUser() {
        if (mIsGTYPaidUser != null) {
            return mIsGTYPaidUser;
        }
        return false;
    }

    public void setGTYPaidUser(Boolean isGTYPaidUser) {
        this.mIsGTYPaidUser = isGTYPaidUser;
    }

    public boolean isGooglePaidUser() {
        if (mIsGooglePaidUser != null) {
            return mIsGooglePaidUser;
        }
        return false;
    }

    public boolean isPaidUser() {
        // Either source is enough: a null GTY flag with a true Google flag gives true, and both
        // null gives false.
        return isGTYPaidUser() || isGooglePaidUser();
    }

    public void setGooglePaidUser(Boolean isGooglePaidUser) {
        this.mIsGooglePaidUser = isGooglePaidUser;
    }

    public boolean isMacArthurNotesPreviewViewed() {
        return mMacArthurNotesPreviewViewed;
    }

    public void setMacArthurNotesPreviewViewed(boolean macArthurNotesPreviewViewed) {
        this.mMacArthurNotesPreviewViewed = macArthurNotesPreviewViewed;
    }

    public boolean isIAPReceiptSent() {
        return mIsIAPReceiptSent;
    }

    public void setIAPReceiptSent(boolean isIAPReceiptSent) {
        this.mIsIAPReceiptSent = isIAPReceiptSent;
    }

    public String getCoreAccessToken() {
        return mCoreAccessToken;
    }

    public void setCoreAccessToken(String coreAccessToken) {
        this.mCoreAccessToken = coreAccessToken;
    }

    public String getCoreRefreshToken() {
        return mCoreRefreshToken;
    }

    public void setCoreRefreshToken(String coreRefreshToken) {
        this.mCoreRefreshToken = coreRefreshToken;
    }

    public String getCoreIdToken() {
        return mCoreIdToken;
    }

    public void setCoreIdToken(String coreIdToken) {
        this.mCoreIdToken = coreIdToken;
    }

    public String getCognitoAccessToken() {
        return mCognitoAccessToken;
    }

    public void setCognitoAccessToken(String cognitoAccessToken) {
        this.mCognitoAccessToken = cognitoAccessToken;
    }

    public String getCognitoIdToken() {
        return mCognitoIdToken;
    }

    public void setCognitoIdToken(String cognitoIdToken) {
        this.mCognitoIdToken = cognitoIdToken;
    }

    public String getCognitoRefreshToken() {
        return mCognitoRefreshToken;
    }

    public void setCognitoRefreshToken(String cognitoRefreshToken) {
        this.mCognitoRefreshToken = cognitoRefreshToken;
    }

    public String getLastAuthUser() {
        return mLastAuthUser;
    }

    public void setLastAuthUser(String lastAuthUser) {
        this.mLastAuthUser = lastAuthUser;
    }

    public int getCoreBibleDataVersion() {
        return mCoreBibleDataVersion;
    }

    public void setCoreBibleDataVersion(int coreBibleDataVersion) {
        this.mCoreBibleDataVersion = coreBibleDataVersion;
    }

    public boolean isCoreBootstrapComplete() {
        return mCoreBootstrapComplete;
    }

    public void setCoreBootstrapComplete(boolean coreBootstrapComplete) {
        this.mCoreBootstrapComplete = coreBootstrapComplete;
    }

    public String getCoreBootstrapEmail() {
        return mCoreBootstrapEmail;
    }

    public void setCoreBootstrapEmail(String coreBootstrapEmail) {
        this.mCoreBootstrapEmail = coreBootstrapEmail;
    }
}
