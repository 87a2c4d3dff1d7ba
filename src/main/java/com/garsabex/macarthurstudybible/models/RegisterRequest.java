/*
 * Registration body that callers fill through setters and Gson then writes out under the annotated
 * key names. The purchase receipt is stored as JSON text, so the whole object stays Serializable,
 * and RawJsonAdapter writes that text back as a nested JSON value. The protected copy constructor
 * lets RegisterRequestWithAddress start from an already filled request.
 */
package com.garsabex.macarthurstudybible.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Body of POST /api/Account/Register, serialized with Gson.
 */
public class RegisterRequest implements Serializable {
    @SerializedName("FirstName")
    private String mFirstName;

    @SerializedName("LastName")
    private String mLastName;

    @SerializedName("Email")
    private String mEmailAddress;

    @SerializedName("Password")
    private String mPassword;

    @SerializedName("ConfirmPassword")
    private String mConfirmPassword;

    /**
     * Primitive opt-in flags default to false and are always written as true or false, never
     * omitted.
     */
    @SerializedName("EmailOptIn")
    private boolean mEmailOptIn;

    @SerializedName("MailingOptIn")
    private boolean mMailingOptIn;

    /**
     * Kept as JSON text so the request stays Serializable; sent as a JSON object.
     */
    @SerializedName("iapPurchaseReceipt")
    @JsonAdapter(RawJsonAdapter.class)
    private String mIapPurchaseReceipt;

    @SerializedName("iapPurchaseReceiptType")
    private String mIapPurchaseReceiptType;

    public RegisterRequest() {
    }

    /**
     * Copies every field one by one; a field added to this class must also be copied here, or
     * RegisterRequestWithAddress silently drops it.
     */
    protected RegisterRequest(RegisterRequest other) {
        mFirstName = other.mFirstName;
        mLastName = other.mLastName;
        mEmailAddress = other.mEmailAddress;
        mPassword = other.mPassword;
        mConfirmPassword = other.mConfirmPassword;
        mEmailOptIn = other.mEmailOptIn;
        mMailingOptIn = other.mMailingOptIn;
        mIapPurchaseReceipt = other.mIapPurchaseReceipt;
        mIapPurchaseReceiptType = other.mIapPurchaseReceiptType;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setConfirmPassword(String confirmPassword) {
        mConfirmPassword = confirmPassword;
    }

    public void setEmailOptIn(boolean emailOptIn) {
        mEmailOptIn = emailOptIn;
    }

    public void setMailingOptIn(boolean mailingOptIn) {
        mMailingOptIn = mailingOptIn;
    }

    public void setIapPurchaseReceipt(JsonObject iapPurchaseReceipt) {
        // A null receipt stays null; otherwise the object's JSON text is stored, for example
        // {"k":1}.
        mIapPurchaseReceipt = iapPurchaseReceipt == null ? null : iapPurchaseReceipt.toString();
    }

    public void setIapPurchaseReceiptType(String iapPurchaseReceiptType) {
        mIapPurchaseReceiptType = iapPurchaseReceiptType;
    }

    /**
     * Writes a string holding JSON as the JSON value itself.
     */
    static class RawJsonAdapter extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            // Null goes out as JSON null. Any other string is inserted verbatim as JSON, so it
            // must already be valid JSON: the text {"k":1} is written as an object, not as a
            // quoted string.
            if (value == null) {
                out.nullValue();
            } else {
                out.jsonValue(value);
            }
        }

        @Override
        public String read(JsonReader in) throws IOException {
            // Reads whatever JSON value is present and keeps its text, so the receipt round-trips
            // as JSON text.
            return JsonParser.parseReader(in).toString();
        }
    }
}
