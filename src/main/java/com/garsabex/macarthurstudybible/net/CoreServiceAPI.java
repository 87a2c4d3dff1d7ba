/*
 * Builds authenticated HTTP requests for the user profile and bible-app data endpoints and turns
 * their JSON replies into model objects. Each request method serializes its arguments, adds an
 * Authorization header from coreHeaders, and hands off to RESTRequester, returning its task, or
 * null when the JSON body could not be built. Callers can block on a task with await, which turns
 * a null task or a failed wait into a null result, and can then read the response text with one of
 * the parse methods. The note, highlight and favorite arrays all go through one shared Gson
 * instance, and the sync and patch calls share the data envelope built by createBibleDataBody.
 */
package com.garsabex.macarthurstudybible.net;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsabex.macarthurstudybible.models.CoreBibleDataResponse;
import com.garsabex.macarthurstudybible.models.CoreFavorite;
import com.garsabex.macarthurstudybible.models.CoreHighlight;
import com.garsabex.macarthurstudybible.models.CoreMutationResult;
import com.garsabex.macarthurstudybible.models.CoreNote;
import com.garsabex.macarthurstudybible.models.CoreUserProfile;
import com.garsabex.macarthurstudybible.models.User;

import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreServiceAPI
{
    /**
     * One Gson with default settings is shared by every call; Gson instances are thread-safe, so
     * requests built on different threads may use it at the same time.
     */
    private static final Gson GSON = new GsonBuilder().create();

    public static RESTRequester.RESTRequestTask getUserProfile(final User user, final RESTRequester.RESTRequestCompletionListener listener, final Bundle userInfo)
    {
        // With no user or token, this request and every other one here goes out without an
        // Authorization header.
        return RESTRequester.restGET("https://api.service.example/api/users/me?populate=Name", listener, userInfo, coreHeaders(user));
    }

    public static RESTRequester.RESTRequestTask putUserName(final User user,
                                              final int userId,
                                              final String firstName,
                                              final String lastName,
                                              final RESTRequester.RESTRequestCompletionListener listener,
                                              final Bundle userInfo)
    {
        // The names are nested under Name; for example, first "A" and last "B" give
        // {"Name":{"First":"A","Last":"B"}}.
        final JSONObject body = new JSONObject();
        final JSONObject name = new JSONObject();
        try
        {
            // In org.json, putting a null value removes the key, so a null firstName or lastName
            // leaves that field out instead of sending null.
            name.put("First", firstName);
            name.put("Last", lastName);
            body.put("Name", name);
            // Locale.US keeps %d in ASCII digits whatever the device locale, so the path stays
            // valid; for example, id 42 gives .../api/users/42.
            return RESTRequester.restPUT(String.format(Locale.US, "https://api.service.example/api/users/%d", userId),
                                                       body.toString(), listener, userInfo, coreHeaders(user));
        }
        catch (final JSONException ex)
        {
            ex.printStackTrace();
            // When the body cannot be built, no request is sent and the caller gets null;
            // await(null) also returns null.
            return null;
        }
    }

    public static RESTRequester.RESTRequestTask putUserHasMSBNotes(final User user,
                                                     final int userId,
                                                     final boolean hasMSBNotes,
                                                     final RESTRequester.RESTRequestCompletionListener listener,
                                                     final Bundle userInfo)
    {
        final JSONObject body = new JSONObject();
        try
        {
            // Both flags come from the one argument, so true gives
            // {"hasMSBNotes":true,"hasMSBAccess":true}.
            body.put("hasMSBNotes", hasMSBNotes);
            body.put("hasMSBAccess", hasMSBNotes);
            return RESTRequester.restPUT(String.format(Locale.US, "https://api.service.example/api/users/%d", userId),
                                                       body.toString(), listener, userInfo, coreHeaders(user));
        }
        catch (final JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static RESTRequester.RESTRequestTask getBibleData(final User user,
                                               final RESTRequester.RESTRequestCompletionListener listener,
                                               final Bundle userInfo)
    {
        return RESTRequester.restGET("https://api.service.example/api/bible-app-data", listener, userInfo, coreHeaders(user));
    }

    public static RESTRequester.RESTRequestTask getBibleDataConditional(final User user,
                                                          final int version,
                                                          final RESTRequester.RESTRequestCompletionListener listener,
                                                          final Bundle userInfo)
    {
        // The version goes into the query string; for example, 7 gives .../conditional?version=7.
        return RESTRequester.restGET(String.format(Locale.US, "https://api.service.example/api/bible-app-data/conditional?version=%d",
                                                   version), listener, userInfo, coreHeaders(user));
    }

    public static RESTRequester.RESTRequestTask postBibleData(final User user,
                                                final int version,
                                                final CoreNote[] notes,
                                                final CoreHighlight[] highlights,
                                                final CoreFavorite[] favorites,
                                                final RESTRequester.RESTRequestCompletionListener listener,
                                                final Bundle userInfo)
    {
        // This sends the full data envelope; any null array is left out of the body rather than
        // sent as an empty list.
        return RESTRequester.restPOST("https://api.service.example/api/bible-app-data/sync",
                                      createBibleDataBody(version, notes, highlights, favorites), listener, userInfo,
                                      coreHeaders(user));
    }

    public static RESTRequester.RESTRequestTask patchNote(final User user,
                                           final int version,
                                           final String verseKey,
                                           final CoreNote note,
                                           final RESTRequester.RESTRequestCompletionListener listener,
                                           final Bundle userInfo)
    {
        // The single note is wrapped in a one-element array so that the sync envelope can be
        // reused; verseKey is appended to the query exactly as given.
        return RESTRequester.restPATCH("https://api.service.example/api/bible-app-data?notes&verse-key=" + verseKey,
                                       createBibleDataBody(version, new CoreNote[]{note}, null, null), listener,
                                       userInfo, coreHeaders(user));
    }

    public static RESTRequester.RESTRequestTask patchHighlight(final User user,
                                                 final int version,
                                                 final String verseKey,
                                                 final CoreHighlight highlight,
                                                 final RESTRequester.RESTRequestCompletionListener listener,
                                                 final Bundle userInfo)
    {
        // This mirrors patchNote, with the highlight placed under the highlights key.
        return RESTRequester.restPATCH("https://api.service.example/api/bible-app-data?highlights&verse-key=" + verseKey,
                                       createBibleDataBody(version, null, new CoreHighlight[]{highlight}, null), listener,
                                       userInfo, coreHeaders(user));
    }

    public static RESTRequester.RESTRequestTask deleteItem(final User user,
                                             final String type,
                                             final String verseKey,
                                             final RESTRequester.RESTRequestCompletionListener listener,
                                             final Bundle userInfo)
    {
        // type becomes a bare query key in front of verse-key; for example, type "notes" and key K
        // give ?notes&verse-key=K, the same form the patch URLs use.
        return RESTRequester.restDELETE("https://api.service.example/api/bible-app-data?" + type + "&verse-key=" + verseKey,
                                        listener, userInfo, coreHeaders(user));
    }

    public static RESTRequester.RESTRequestTask importUserDataFromSql(final User user,
                                                        final String userName,
                                                        final CoreNote[] notes,
                                                        final CoreHighlight[] highlights,
                                                        final CoreFavorite[] favorites,
                                                        final RESTRequester.RESTRequestCompletionListener listener,
                                                        final Bundle userInfo)
    {
        // Unlike createBibleDataBody, this body has no data wrapper and no version, and it carries
        // email at the top level; a null userName drops the email key.
        final JSONObject body = new JSONObject();
        try
        {
            body.put("email", userName);
            // The Gson output is parsed back into a JSONArray so it nests as a JSON array rather
            // than as a quoted string; a null array becomes [], so all three keys are always
            // present.
            body.put("notes", new JSONArray(
                    GSON.toJson(notes == null ? new CoreNote[0] : notes)
            ));
            body.put("highlights", new JSONArray(
                    GSON.toJson(highlights == null ? new CoreHighlight[0] : highlights)
            ));
            body.put("favorites", new JSONArray(
                    GSON.toJson(favorites == null ? new CoreFavorite[0] : favorites)
            ));
            return RESTRequester.restPOST("https://api.service.example/api/bible-app-data/import-sql", body.toString(), listener,
                                          userInfo, coreHeaders(user));
        }
        catch (final JSONException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * This blocks the calling thread on task.get() until the request finishes; both failure kinds
     * return null, just as a null task does.
     */
    public static RESTResult await(final RESTRequester.RESTRequestTask task)
    {
        if (task == null)
        {
            return null;
        }
        try
        {
            return task.get();
        }
        catch (final InterruptedException ex)
        {
            // Catching InterruptedException clears the thread's interrupt flag, so this sets it
            // again for code further up the stack.
            Thread.currentThread().interrupt();
            return null;
        }
        catch (final ExecutionException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Both null and "" give null without calling Gson; any other text goes to Gson, and its parse
     * errors are not caught here or in the two methods below.
     */
    public static CoreUserProfile parseUserProfile(final String responseBody)
    {
        if (TextUtils.isEmpty(responseBody))
        {
            return null;
        }
        return GSON.fromJson(responseBody, CoreUserProfile.class);
    }

    public static CoreBibleDataResponse parseBibleData(final String responseBody)
    {
        if (TextUtils.isEmpty(responseBody))
        {
            return null;
        }
        return GSON.fromJson(responseBody, CoreBibleDataResponse.class);
    }

    public static CoreMutationResult parseMutationResult(final String responseBody)
    {
        if (TextUtils.isEmpty(responseBody))
        {
            return null;
        }
        return GSON.fromJson(responseBody, CoreMutationResult.class);
    }

    /**
     * Each call returns a new Bundle; the header is added only for a non-null user with a
     * non-empty token, so token t gives Authorization: Bearer t, and otherwise the Bundle is
     * empty.
     */
    private static Bundle coreHeaders(final User user)
    {
        final Bundle headers = new Bundle();
        if (user != null && !TextUtils.isEmpty(user.getCoreAccessToken()))
        {
            headers.putString("Authorization", "Bearer " + user.getCoreAccessToken());
        }
        return headers;
    }

    /**
     * This builds {"data":{"version":v,...}} with each non-null array under its own key; for
     * example, patchNote sends the version plus a one-note notes array and nothing else.
     */
    private static String createBibleDataBody(final int version,
                                              final CoreNote[] notes,
                                              final CoreHighlight[] highlights,
                                              final CoreFavorite[] favorites)
    {
        final JSONObject body = new JSONObject();
        final JSONObject data = new JSONObject();
        try
        {
            data.put("version", version);
            if (notes != null)
            {
                data.put("notes", new JSONArray(GSON.toJson(notes)));
            }
            if (highlights != null)
            {
                data.put("highlights", new JSONArray(GSON.toJson(highlights)));
            }
            if (favorites != null)
            {
                data.put("favorites", new JSONArray(GSON.toJson(favorites)));
            }
            body.put("data", data);
        }
        catch (final JSONException ex)
        {
            // The exception is logged and the body built so far is still returned; data is
            // attached last, so a failure before that point leaves the body as {}.
            ex.printStackTrace();
        }
        return body.toString();
    }
}
