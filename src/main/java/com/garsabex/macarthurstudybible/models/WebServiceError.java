/*
 * Turns an error response body into one message string. getError checks three shapes in order:
 * ModelState with Message and an Error array, then Message alone, then error_description. Any
 * other shape, an empty body or malformed JSON yields null.
 */
package com.garsabex.macarthurstudybible.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceError implements Serializable {

    private String status;
    private String error;

    public static WebServiceError getError(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            String error = null;
            // In the ModelState shape, both Message and the Error array are required; if either is
            // missing, a JSONException is thrown and the whole call returns null.
            if (json.has("ModelState")) {
                error = json.getString("Message");
                JSONArray messages = json.getJSONObject("ModelState").getJSONArray("Error");
                if (messages != null && messages.length() > 0) {
                    String internalError = "";
                    for (int i = 0; i < messages.length(); i++) {
                        internalError += messages.getString(i) + "\n";
                    }
                    // Removes the trailing newline, so Message Invalid with errors a and b gives
                    // Invalid, a and b on three lines.
                    if (internalError.length() > 1) {
                        internalError = internalError.substring(0, internalError.length() - 1);
                    }
                    error = error + "\n" + internalError;
                }

                return new WebServiceError(error);
            } else if (json.has("Message")) {
                return new WebServiceError(json.getString("Message"));
            } else if (json.has("error_description")) {
                return new WebServiceError(json.getString("error_description"));
            }

        } catch (JSONException e) {

        }

        return null;
    }

    public WebServiceError(String error) {
        this.error = error;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
