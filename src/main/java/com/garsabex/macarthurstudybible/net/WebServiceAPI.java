package com.garsabex.macarthurstudybible.net;

import android.os.Bundle;

import com.google.gson.Gson;
import com.garsabex.macarthurstudybible.models.RegisterRequest;
import com.garsabex.macarthurstudybible.models.RegisterRequestWithAddress;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web Service API.
 */
public class WebServiceAPI {

    /**
     * These are the type segments of the insert, update and delete URLs. Bookmarks travel under
     * the type "favorite", not "bookmark", so the same value must be used when a bookmark is
     * created and when it is deleted.
     */
    private static final String USER_PASSAGE_TYPE_BOOKMARK = "favorite";
    private static final String USER_PASSAGE_TYPE_NOTE = "note";
    private static final String USER_PASSAGE_TYPE_HIGHLIGHT = "highlight";

    /**
     * Get Resource Content by ID.
     *
     * @param resourceId ID of the resource.
     * @param listener   Listener to return response to.
     * @param tag        User data.
     */
    public static RESTRequester.RESTRequestTask getResourceById(int resourceId,
                                                                RESTRequester.RESTRequestCompletionListener listener,
                                                                Bundle tag) {
        String url = String.format(Locale.US,
                "https://app.service.example/api/Values/GetResourceById/%d",
                resourceId);
        // The tag Bundle is handed to RESTRequester unchanged, and the last argument passes no
        // header Bundle for this request.
        return RESTRequester.restGET(url, listener, tag, null);
    }

    /**
     * Get Resources for a particular Bible verse.
     *
     * @param book     Scripture book.
     * @param chapter  Scripture chapter.
     * @param verse    Scripture verse.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask getResourceForVerse(String book, int chapter, int verse,
                                                                    RESTRequester.RESTRequestCompletionListener listener,
                                                                    Bundle tag) {
        // Only spaces in the book name are escaped, as %20; every other character goes into the
        // path as it stands. For example, "1 John", 3, 16 becomes
        // GetResourcesByScripture/1%20John/3/16.
        String url = String.format(Locale.US, "https://app.service.example/api/Values/GetResourcesByScripture/%s/%d/%d",
                book.replace(" ", "%20"),
                chapter,
                verse);
        return RESTRequester.restGET(url, listener, tag, null);
    }

    /**
     * Get Resources for a particular Bible chapter.
     *
     * @param book     Scripture book.
     * @param chapter  Scripture chapter.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask getResourceForChapter(String book, int chapter,
                                                                      RESTRequester.RESTRequestCompletionListener listener,
                                                                      Bundle tag) {
        // This uses the same endpoint as the verse lookup but without the trailing verse segment,
        // so it asks for the whole chapter.
        String url = String.format(Locale.US, "https://app.service.example/api/Values/GetResourcesByScripture/%s/%d",
                book.replace(" ", "%20"),
                chapter);
        return RESTRequester.restGET(url, listener, tag, null);
    }

    /**
     * Search for resources using a keyword.
     *
     * @param keyword  Keyword.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask getResourceForKeyword(String keyword,
                                                                      RESTRequester.RESTRequestCompletionListener listener,
                                                                      Bundle tag) {
        // The keyword follows the same rule as the book names: only spaces are turned into %20.
        String url = String.format(Locale.getDefault(), "https://app.service.example/api/Values/GetResourcesByKeyWord/%s",
                keyword.replace(" ", "%20"));
        return RESTRequester.restGET(url, listener, tag, null);
    }

    /**
     * Get featured resource content.
     *
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask getFeaturedResource(RESTRequester.RESTRequestCompletionListener listener,
                                                                    Bundle tag) {
        return RESTRequester.restGET("https://app.service.example/api/Values/GetFeaturedResource",
                listener,
                tag,
                null);
    }

    /**
     * Get all user passages.
     *
     * @param email    Email of the user.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask getAllUserPassages(String email,
                                                                   RESTRequester.RESTRequestCompletionListener listener,
                                                                   Bundle tag) {
        // The user's email is the username segment of the path, and it is inserted without any
        // escaping.
        return RESTRequester.restGET(String.format(Locale.getDefault(), "https://app.service.example/api/Values/GetUserInfoByUsername/%1$s", email),
                listener,
                tag,
                null);
    }

    /**
     * Get Bible Versions.
     *
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask getBibleVersions(RESTRequester.RESTRequestCompletionListener listener,
                                                                 Bundle tag) {
        return RESTRequester.restGET("https://app.service.example/api/Values/GetBibleVersions",
                listener,
                tag,
                null);
    }

    /**
     * Get push content.
     *
     * @param notificationId Notification ID.
     * @param listener       Listener to return response to.
     * @param tag            User data.
     */
    public static RESTRequester.RESTRequestTask getPushContent(String notificationId,
                                                               RESTRequester.RESTRequestCompletionListener listener,
                                                               Bundle tag) {
        // The notification ID is placed into the path unchanged.
        return RESTRequester.restGET(String.format(Locale.getDefault(), "https://app.service.example/api/Values/GetAppPushContent/%1$s", notificationId),
                listener,
                tag,
                null);
    }

    /**
     * Get Firebase installation info.
     *
     * @param fcmToken  FCM Token to look up.
     * @param authToken Server key sent in the Authorization header.
     * @param listener  Listener to return response to.
     * @param tag       User data.
     */
    public static RESTRequester.RESTRequestTask getFirebaseInstallationInfo(String fcmToken,
                                                                            String authToken,
                                                                            RESTRequester.RESTRequestCompletionListener listener,
                                                                            Bundle tag) {
        // details=true is a query parameter of the Instance ID info endpoint. The FCM token
        // becomes a path segment as it stands.
        String url = String.format(Locale.getDefault(), "https://iid.googleapis.com/iid/info/%1$s?details=true", fcmToken);
        Bundle headers = new Bundle();
        // The header value is the literal prefix "key=" followed by the server key. Sending the
        // bare key without the prefix would change the header that is sent.
        headers.putString("Authorization", "key=" + authToken);
        return RESTRequester.restGET(url, listener, tag, headers);
    }

    /**
     * Do a POST login request.
     *
     * @param email    Email Address.
     * @param password Password.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask postLogin(String email, String password,
                                                          RESTRequester.RESTRequestCompletionListener listener,
                                                          Bundle tag) {
        // Both values are form-encoded so that an '&' or '=' in the password cannot split the body
        // into extra fields. For example, a password of a&b c is sent as a%26b+c. A null value
        // stays null, and String.format then writes the text "null".
        String body = String.format(Locale.getDefault(), "grant_type=password&username=%s&password=%s",
                encodeFormValue(email), encodeFormValue(password));
        // This body is form-encoded text, not JSON, which is why it goes through
        // restPOSTUrlEncoded and not restPOST.
        return RESTRequester.restPOSTUrlEncoded("https://app.service.example/Token", body, listener, tag, null);
    }

    /**
     * Do a POST mobile login request.
     *
     * @param email    Email Address.
     * @param password Password.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask postMobileLogin(String email, String password,
                                                                RESTRequester.RESTRequestCompletionListener listener,
                                                                Bundle tag) {
        JSONObject bodyJSON = new JSONObject();
        try {
            // A fresh random code is generated on every call, so two logins never reuse a tv_code
            // that this method produced.
            bodyJSON.put("tv_code", generateTvCode());
            bodyJSON.put("username", email);
            bodyJSON.put("password", password);
            return RESTRequester.restPOST("https://login.service.example/api/generate-mobile-tokens", bodyJSON.toString(), listener, tag, null);
        } catch (JSONException e) {
            // On a JSONException no request is sent and null is returned, so callers must check
            // for null before using the task.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Do a POST register request (without billing address).
     *
     * @param info         Info to register with.
     * @param listener     Listener to return response to.
     * @param tag          User data.
     */
    public static RESTRequester.RESTRequestTask postRegister(RegisterRequest info,
                                                             RESTRequester.RESTRequestCompletionListener listener,
                                                             Bundle tag) {
        // Gson serializes the fields of RegisterRequest as they are. Renaming a field in the model
        // changes the JSON key the server receives.
        String body = new Gson().toJson(info);
        // Both register variants post to the same endpoint and differ only in the shape of the
        // body.
        return RESTRequester.restPOST("https://app.service.example/api/Account/Register", body, listener, tag, null);
    }

    /**
     * Do a POST register request (with billing address).
     *
     * @param info         Info to register with.
     * @param listener     Listener to return response to.
     * @param tag          User data.
     */
    public static RESTRequester.RESTRequestTask postRegisterWithAddress(RegisterRequestWithAddress info,
                                                                        RESTRequester.RESTRequestCompletionListener listener,
                                                                        Bundle tag) {
        String body = new Gson().toJson(info);
        return RESTRequester.restPOST("https://app.service.example/api/Account/Register", body, listener, tag, null);
    }

    /**
     * Do a POST new bookmark request.
     *
     * @param email    Email of user.
     * @param startRef Start Ref.
     * @param endRef   End Ref.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask postNewBookmark(String email, String startRef, String endRef,
                                                                RESTRequester.RESTRequestCompletionListener listener,
                                                                Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            // A bookmark body holds only the two refs. The user and the type are carried in the
            // URL.
            bodyJSON.put("start_ref", startRef);
            bodyJSON.put("end_ref", endRef);

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            // Build the URL with the user and passage type
            String url = String.format(Locale.getDefault(),
                    "https://app.service.example/api/Values/InsertObjectByUsernameType/%1$s/%2$s",
                    email,
                    USER_PASSAGE_TYPE_BOOKMARK);

            // The return value is whatever restPOST returns. The catch below is the only path that
            // yields null.
            return RESTRequester.restPOST(url, body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Do a POST new note request.
     *
     * @param email    Email of user.
     * @param startRef Start Ref.
     * @param endRef   End Ref.
     * @param noteText Text of the note.
     * @param passage  Passage for the note.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask postNewNote(String email, String startRef, String endRef, String noteText, String passage,
                                                            RESTRequester.RESTRequestCompletionListener listener,
                                                            Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        // A note body carries a refs array with exactly one entry. The passage is written both
        // inside that entry and at the top level of the body.
        JSONObject refJSON = new JSONObject();
        JSONArray refArray = new JSONArray();
        try {
            refJSON.put("start_ref", startRef);
            refJSON.put("end_ref", endRef);
            refJSON.put("passage", passage);
            refArray.put(refJSON);

            // The note text is sent under the key "content".
            bodyJSON.put("content", noteText);
            bodyJSON.put("passage", passage);
            bodyJSON.put("refs", refArray);

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            // Build the URL with the user and passage type
            String url = String.format(Locale.getDefault(),
                    "https://app.service.example/api/Values/InsertObjectByUsernameType/%1$s/%2$s",
                    email,
                    USER_PASSAGE_TYPE_NOTE);

            return RESTRequester.restPOST(url, body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Do a POST new highlight request.
     *
     * @param email    Email of user.
     * @param startRef Start Ref.
     * @param endRef   End Ref.
     * @param color    Highlight color class name.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask postNewHighlight(String email, String startRef, String endRef,
                                                                 String color,
                                                                 RESTRequester.RESTRequestCompletionListener listener,
                                                                 Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            bodyJSON.put("start_ref", startRef);
            bodyJSON.put("end_ref", endRef);
            // The color is sent as the highlight's class name.
            bodyJSON.put("class_name", color);
            // The offsets are fixed strings, "1" and "25", on every highlight, and they are sent
            // as JSON strings, not numbers.
            bodyJSON.put("start_offset", "1");
            bodyJSON.put("end_offset", "25");

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            // Build the URL with the user and passage type
            String url = String.format(Locale.getDefault(),
                    "https://app.service.example/api/Values/InsertObjectByUsernameType/%1$s/%2$s",
                    email,
                    USER_PASSAGE_TYPE_HIGHLIGHT);

            return RESTRequester.restPOST(url, body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Do a POST in-app purchase request.
     *
     * @param email       Email of user.
     * @param receiptData Receipt data.
     * @param listener    Listener to return response to.
     * @param tag         User data.
     */
    public static RESTRequester.RESTRequestTask postInAppPurchase(String email, String receiptData,
                                                                  RESTRequester.RESTRequestCompletionListener listener,
                                                                  Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            // The receipt text must parse as a JSON object. It is nested as an object, not as a
            // quoted string. If it does not parse, a JSONException is thrown, the catch returns
            // null, and no request is made.
            bodyJSON.put("receipt_data", new JSONObject(receiptData));

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            // Build the URL with the user
            String url = String.format(Locale.getDefault(),
                    "https://app.service.example/api/Values/PostInAppPurchaseReceiptByUsernameType/%1$s/google",
                    email);

            return RESTRequester.restPOST(url, body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Do a POST archive in-app purchase request.
     *
     * @param receiptData Receipt data.
     * @param listener    Listener to return response to.
     * @param tag         User data.
     */
    public static RESTRequester.RESTRequestTask postArchiveInAppPurchase(String receiptData,
                                                                         RESTRequester.RESTRequestCompletionListener listener,
                                                                         Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            // The receipt must be JSON object text here too. On a parse failure this method
            // returns null and nothing is posted. No user email is included for this call.
            bodyJSON.put("receipt_data", new JSONObject(receiptData));

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            // This archive call uses the same fixed "google" store segment as the purchase call.
            return RESTRequester.restPOST("https://app.service.example/api/Values/PostInAppPurchaseToArchiveByType/google",
                    body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Do a DELETE note request.
     *
     * @param email    Email of user.
     * @param itemId   Note item id.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask deleteNote(String email, int itemId,
                                                           RESTRequester.RESTRequestCompletionListener listener,
                                                           Bundle tag) {
        // %3$d places the integer item ID last, after the email and the type. The three delete
        // methods differ only in their type constant.
        String url = String.format(Locale.US,
                "https://app.service.example/api/Values/DeleteObjectByUsernameTypeId/%1$s/%2$s/%3$d",
                email, USER_PASSAGE_TYPE_NOTE, itemId);
        return RESTRequester.restDELETE(url, listener, tag, null);
    }

    /**
     * Do a DELETE bookmark request.
     *
     * @param email    Email of user.
     * @param itemId   Bookmark item id.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask deleteBookmark(String email, int itemId,
                                                               RESTRequester.RESTRequestCompletionListener listener,
                                                               Bundle tag) {
        String url = String.format(Locale.US,
                "https://app.service.example/api/Values/DeleteObjectByUsernameTypeId/%1$s/%2$s/%3$d",
                email, USER_PASSAGE_TYPE_BOOKMARK, itemId);
        return RESTRequester.restDELETE(url, listener, tag, null);
    }

    /**
     * Do a DELETE highlight request.
     *
     * @param email    Email of user.
     * @param itemId   Highlight item id.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask deleteHighlight(String email, int itemId,
                                                                RESTRequester.RESTRequestCompletionListener listener,
                                                                Bundle tag) {
        String url = String.format(Locale.US,
                "https://app.service.example/api/Values/DeleteObjectByUsernameTypeId/%1$s/%2$s/%3$d",
                email, USER_PASSAGE_TYPE_HIGHLIGHT, itemId);
        return RESTRequester.restDELETE(url, listener, tag, null);
    }

    /**
     * Do a PUT note request.
     *
     * @param email    Email of user.
     * @param itemId   ID of the note.
     * @param startRef Start Ref.
     * @param endRef   End Ref.
     * @param noteText Text of the note.
     * @param passage  Passage for the note.
     * @param listener Listener to return response to.
     * @param tag      User data.
     */
    public static RESTRequester.RESTRequestTask putNote(String email, int itemId, String startRef, String endRef, String noteText, String passage,
                                                            RESTRequester.RESTRequestCompletionListener listener,
                                                            Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        JSONObject refJSON = new JSONObject();
        JSONArray refArray = new JSONArray();
        try {
            refJSON.put("start_ref", startRef);
            refJSON.put("end_ref", endRef);
            refJSON.put("passage", passage);
            refArray.put(refJSON);

            // An update body has the same shape as a new note, plus "id" to say which note is
            // replaced. The URL carries only the user and the type, not the ID.
            bodyJSON.put("id", itemId);
            bodyJSON.put("content", noteText);
            bodyJSON.put("passage", passage);
            bodyJSON.put("refs", refArray);

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            // Build the URL with the user and passage type
            String url = String.format(Locale.getDefault(),
                    "https://app.service.example/api/Values/UpdateObjectByUsernameType/%1$s/%2$s",
                    email,
                    USER_PASSAGE_TYPE_NOTE);

            // This is sent with PUT to the Update endpoint, not to the Insert endpoint used by
            // postNewNote.
            return RESTRequester.restPUT(url, body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Send a PUT change password request.
     *
     * @param email Email address of the user.
     * @param oldPassword Old password to change from.
     * @param newPassword New password to change to.
     * @param listener Listener to call on completion.
     * @param tag Tag object passed back.
     * @return The associated RESTRequestTask instance.
     */
    public static RESTRequester.RESTRequestTask putChangePassword(String email, String oldPassword, String newPassword,
                                                                  RESTRequester.RESTRequestCompletionListener listener,
                                                                  Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            bodyJSON.put("Email", email);
            bodyJSON.put("OldPassword", oldPassword);
            bodyJSON.put("NewPassword", newPassword);
            // ConfirmPassword repeats the new password, so the confirmation always matches what is
            // sent as NewPassword.
            bodyJSON.put("ConfirmPassword", newPassword);

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            return RESTRequester.restPUT("https://app.service.example/api/Account/ChangePassword",
                    body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Send a PUT reset password request.
     *
     * @param email Email address of the user.
     * @param listener Listener to call on completion.
     * @param tag Tag object passed back.
     * @return The associated RESTRequestTask instance.
     */
    public static RESTRequester.RESTRequestTask putResetPassword(String email,
                                                                 RESTRequester.RESTRequestCompletionListener listener,
                                                                 Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            // The email is the only field in this request.
            bodyJSON.put("Email", email);

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            return RESTRequester.restPUT("https://app.service.example/api/Account/ResetPassword",
                    body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Send a PUT change email address request.
     *
     * @param oldEmail Old email address.
     * @param newEmail New email address.
     * @param listener Listener to call on completion.
     * @param tag Tag object passed back.
     * @return The associated RESTRequestTask instance.
     */
    public static RESTRequester.RESTRequestTask putChangeEmailAddress(String oldEmail, String newEmail,
                                                                      RESTRequester.RESTRequestCompletionListener listener,
                                                                      Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            // The JSON keys are capitalized to match the field names this endpoint expects.
            // ConfirmEmail repeats the new address.
            bodyJSON.put("CurrentEmail", oldEmail);
            bodyJSON.put("NewEmail", newEmail);
            bodyJSON.put("ConfirmEmail", newEmail);

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            return RESTRequester.restPUT("https://app.service.example/api/Account/ChangeEmail",
                    body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Send a PUT change name request.
     *
     * @param email Email address.
     * @param firstName New first name.
     * @param lastName New last name.
     * @param listener Listener to call on completion.
     * @param tag Tag object passed back.
     * @return The associated RESTRequestTask instance.
     */
    public static RESTRequester.RESTRequestTask putChangeName(String email, String firstName, String lastName,
                                                              RESTRequester.RESTRequestCompletionListener listener,
                                                              Bundle tag) {
        // Build a JSON object of keys
        JSONObject bodyJSON = new JSONObject();
        try {
            // The account is identified by Email. Only the first and last names are changed.
            bodyJSON.put("Email", email);
            bodyJSON.put("FirstName", firstName);
            bodyJSON.put("LastName", lastName);

            // Convert the JSON object to a string for the body
            String body = bodyJSON.toString();

            return RESTRequester.restPUT("https://app.service.example/api/Account/UpdateInformation",
                    body, listener, tag, null);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * URL-encodes a value for a form body; null stays null.
     */
    private static String encodeFormValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 is a charset every Java runtime must support, so the fallback below does not
            // run in practice. URLEncoder writes a space as '+', which is correct in a form body
            // but is not the %20 used in the path segments above.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Generates a randomized mobile TV token.
     *
     * @return The generated mobile TV token.
     */
    private static String generateTvCode() {
        // There are 36 symbols and 6 positions, which gives 36^6 = 2,176,782,336 possible codes.
        final String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final int length = 6;
        StringBuilder tvCode = new StringBuilder();
        // SecureRandom is used so the code cannot be predicted from earlier codes.
        Random rand = new SecureRandom();
        for (int ii = 0; ii < length; ii++) {
            // nextInt(36) returns a value from 0 to 35, so every index is in range and each symbol
            // is equally likely.
            tvCode.append(characters.charAt(rand.nextInt(characters.length())));
        }
        return tvCode.toString();
    }
}
