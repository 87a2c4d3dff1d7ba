/*
 * Stores a reader's favorites, highlights, notes and reading history in a local SQLite database
 * and keeps them in step with two remote services: a legacy web service (WebServiceAPI), where
 * each row gets a numeric server_id, and a core service (CoreServiceAPI), where items are keyed by
 * a dashed verse key and writes carry an expected data version. User-facing add, update and remove
 * methods change the local tables first, then queue core calls on a single-threaded executor and
 * send legacy requests whose callbacks write the returned server_id back. AsyncAllGTY runs a full
 * background pass: push unsynced rows, pull and reconcile legacy data, then bootstrap or merge
 * core data and refresh the profile. All table access shares one static connection opened lazily
 * by openDB.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.biblereader.util.AppUtil;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.MacArthurNotesEntitlementHelper;
import com.garsabex.macarthurstudybible.listeners.SyncCompleteListener;
import com.garsabex.macarthurstudybible.models.AppState;
import com.garsabex.macarthurstudybible.models.Bookmark;
import com.garsabex.macarthurstudybible.models.CoreBibleDataResponse;
import com.garsabex.macarthurstudybible.models.CoreFavorite;
import com.garsabex.macarthurstudybible.models.CoreHighlight;
import com.garsabex.macarthurstudybible.models.CoreMutationResult;
import com.garsabex.macarthurstudybible.models.CoreNote;
import com.garsabex.macarthurstudybible.models.CoreUserProfile;
import com.garsabex.macarthurstudybible.models.Highlight;
import com.garsabex.macarthurstudybible.models.MobileLoginResponse;
import com.garsabex.macarthurstudybible.models.Note;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.UserPassagesResult;
import com.garsabex.macarthurstudybible.net.CoreServiceAPI;
import com.garsabex.macarthurstudybible.net.RESTRequester.RESTRequestCompletionListener;
import com.garsabex.macarthurstudybible.net.RESTRequester.RESTRequestTask;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("static-method")
public class ESVDatabase {

	@SuppressWarnings("UnusedDeclaration")
	private static final String TAG = "ESVDatabase";

	// --------------------------------------------------
	// Configuration
	// --------------------------------------------------

	private static final String DATABASE_NAME = "esv_user_preferences";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which has
	 * one step per version up to 6; new installs get the version-6 layout directly from onCreate.
	 */
	private static final int DATABASE_VERSION = 6;

	// Database table and column names
	private static final String COLUMN_ID           = "_id";
	/**
	 * Column names are shared between tables, so one constant serves every query that names them.
	 * A server_id of -1 (the column default) or 0 marks a row the legacy service has not
	 * confirmed; sync queries select these with server_id <= 0 and cleanups touch only server_id >
	 * 0.
	 */
	private static final String TABLE_HIGHLIGHTS    = "HighlightedVerses";
	public  static final String COLUMN_SERVER_ID    = "server_id";
	public  static final String COLUMN_START_REF    = "start_ref";
	public  static final String COLUMN_START_OFFSET = "start_offset";
	public  static final String COLUMN_END_REF      = "end_ref";
	public  static final String COLUMN_END_OFFSET   = "end_offset";
	public  static final String COLUMN_MODIFIED     = "modified";
	public  static final String COLUMN_CREATED      = "created";
    public static final String COLUMN_RESOURCE_URI  = "resource_uri";
    public static final String COLUMN_CLASS_NAME    = "class_name";
	private static final String TABLE_FAVORITES      = "Favorites";
	private static final String TABLE_HISTORY        = "History";
	public  static final String COLUMN_VERSE_REFERENCE = "verse_reference";
	private static final String TABLE_NOTES          = "Notes";
	/**
	 * Links a NotesReferences row to the _id of its Notes row; a note has one reference row per
	 * passage range, and most note reads join the two tables on this column.
	 */
	public  static final String COLUMN_LOCAL_ID      = "local_id";
	public  static final String COLUMN_PASSAGE       = "passage";
	public  static final String COLUMN_CONTENT       = "content";
	private static final String TABLE_NOTES_REFERENCES = "NotesReferences";

	public static void backupDatabase() {
		// Does nothing until the helper singleton exists, which happens on the first database
		// access through openDB.
		if (ESVDatabaseHelper.instance != null) {
			ESVDatabaseHelper.instance.backupDatabase();
		}
	}

	// --------------------------------------------------
	// Favorite bookmarks
	// --------------------------------------------------

	public static long addFavorite(final Context context, final BibleRange bibleRange, final RESTRequestCompletionListener completionListener) {
		// Only the reference strings of the range ends are stored; they are also what the
		// exact-match lookups and deletes below compare against.
		final String startRef = bibleRange.getBeginning().getCrosswayReference();
		final String endRef = bibleRange.getEnd().getCrosswayReference();
		final String created = AppUtil.getCurrentDateStringUTC();
		final ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_START_REF, startRef);
		values.put(ESVDatabase.COLUMN_END_REF, endRef);
		values.put(ESVDatabase.COLUMN_CREATED, created);
		// The local row is written first so the favorite exists even offline; its _id is handed to
		// the legacy sync so the server id returned later is stored on this exact row.
		final long id = insert(TABLE_FAVORITES, null, values);

		final User currentUser = AppState.getInstance(context).getCurrentUser();
		// The completion listener is passed only to syncUpFavorite, so it is called only when a
		// logged-in user triggers a sync; otherwise the caller gets the new id and no callback.
		if(currentUser != null && currentUser.isLoggedIn()) {
			ESVDatabase.syncUpFavorite(id, currentUser.getUsername(), startRef, endRef, completionListener);
		}
		
		return id;
	}

	/**
	 * Stores a favorite that came from a remote service, with its server id, creation time and
	 * resource URI taken as given. The core merge passes -1 as serverId, which leaves the row
	 * eligible for the next legacy push.
	 */
	public static long addFavorite(final int serverId, final BibleRange bibleRange, final String created, final String resourceURI) {
		String startRef = bibleRange.getBeginning().getCrosswayReference();
		String endRef = bibleRange.getEnd().getCrosswayReference();

		ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_SERVER_ID, serverId);
		values.put(ESVDatabase.COLUMN_START_REF, startRef);
		values.put(ESVDatabase.COLUMN_END_REF, endRef);
		values.put(ESVDatabase.COLUMN_CREATED, created);
		values.put(ESVDatabase.COLUMN_RESOURCE_URI, resourceURI);
		return insert(TABLE_FAVORITES, null, values);
	}

	public static void updateFavorite(final int serverId, final BibleRange bibleRange, final String created, final String resourceURI) {
		String startRef = bibleRange.getBeginning().getCrosswayReference();
		String endRef = bibleRange.getEnd().getCrosswayReference();

		ContentValues values = new ContentValues();
		// Matches every row with exactly this start and end reference and writes the remote
		// identity onto all of them; the references themselves are not changed.
		values.put(COLUMN_SERVER_ID, serverId);
		values.put(COLUMN_CREATED, created);
		values.put(COLUMN_RESOURCE_URI, resourceURI);
		update(TABLE_FAVORITES, values,
				COLUMN_START_REF + " = ? AND " + COLUMN_END_REF + " = ?",
				new String[]{startRef, endRef});
	}

	public static void removeFavorite(final Context context, final BibleRange bibleRange, final RESTRequestCompletionListener completionListener) {
		final String startRef = bibleRange.getBeginning().getCrosswayReference();
		final User currentUser = AppState.getInstance(context).getCurrentUser();
		// Server ids are read before the delete because the rows holding them are gone afterwards.
		// collectServerIds keeps only positive ids, so a favorite never confirmed by the legacy
		// service needs no remote delete.
		Cursor cursor = query("SELECT "
				+ COLUMN_SERVER_ID
				+ " FROM " + TABLE_FAVORITES
				+ " WHERE " + COLUMN_START_REF + " = '" + startRef + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "';");
		final List<Integer> serverIds = collectServerIds(cursor);
		safelyClose(cursor);

		// Only rows with exactly this start and end are removed; a favorite covering a wider range
		// stays.
		execSQL("DELETE FROM " + TABLE_FAVORITES
				+ " WHERE " + COLUMN_START_REF + " = '" + startRef + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "';");
		// The core service keys favorites by start verse only, so the core delete needs just
		// startRef. Legacy deletes then go out one per server id, and when there are none, or no
		// logged-in user, the listener is told of success at once.
		enqueueCoreFavoriteDelete(startRef);
		dispatchLegacyFavoriteDeletes(currentUser, serverIds, completionListener);
	}

	public static BibleReference getFavorite(final long id) {
		BibleReference bibleReference = null;
		// Returns null when no row has this _id or its start_ref is null. The end reference is not
		// read, so the result is only the first verse of the favorite.
		Cursor cursor = query("SELECT "
				+ COLUMN_START_REF
				+ " FROM " + TABLE_FAVORITES
				+ " WHERE " + COLUMN_ID + " = " + id + ";");
		if (cursor != null && cursor.moveToFirst()) {
			int columnStartRef = cursor.getColumnIndex(COLUMN_START_REF); 
			String startRef = cursor.getString(columnStartRef);
			safelyClose(cursor);
			if (startRef != null) {
				bibleReference = new BibleReference(startRef);
			}
		} else {
			safelyClose(cursor);
		}
		return bibleReference;
	}

	/**
	 * Returns true if and only if bibleRange is already favorited
	 *
	 * @param   bibleRange
	 * @return  true if bibleRange is in the favorite bookmarks table
	 */
	public static boolean isFavorite(final BibleRange bibleRange) {
		boolean isFavorite = false;
		// Only an identical start and end counts; a favorite covering a wider range does not make
		// this true.
		Cursor cursor = ESVDatabase.query("SELECT " + COLUMN_ID + " FROM " + TABLE_FAVORITES
				+ " WHERE " + COLUMN_START_REF + " = '" + bibleRange.getBeginning().getCrosswayReference() + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "';");
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) isFavorite = true;
		}
		safelyClose(cursor);
		return isFavorite;
	}

	/**
	 * Returns true if and only if bibleRange is a favorite bookmark that already has a server id
	 *
	 * @param   bibleRange
	 * @return  true if bibleRange is a favorite with a server id
	 */
	public static boolean isFavoriteWithoutResourceURI(final BibleRange bibleRange) {
		boolean isFavoriteWithoutResourceURI = false;
		// The test is server_id > 0 on an exact range match, so true means the favorite is already
		// linked to a legacy row. The sync pass calls updateFavorite only when this is false for
		// an existing favorite.
		Cursor cursor = query("SELECT " + COLUMN_ID + " FROM " + TABLE_FAVORITES
				+ " WHERE " + COLUMN_START_REF + " = '" + bibleRange.getBeginning().getCrosswayReference() + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "'"
				+ " AND " + COLUMN_SERVER_ID + " > 0;");
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) isFavoriteWithoutResourceURI = true;
		} else {
			safelyClose(cursor);
			return false;
		}
		safelyClose(cursor);
		return isFavoriteWithoutResourceURI;
	}

	public static Cursor allFavorites() {
		// The table form of query returns a cursor already on its first row, ordered by start_ref,
		// or null when the table is empty.
		return query(TABLE_FAVORITES, null, null, favoritesColumns, COLUMN_START_REF);
	}

	// Web Service

	public static RESTRequestTask syncUpFavorite(final long id, final String userName, final String startRef, final String endRef, final RESTRequestCompletionListener completionListener) {
		// The core upsert is queued before the legacy request, using the newest stored created
		// time for this start reference; with no matching row that time is 0, which formats as the
		// epoch.
		enqueueCoreFavoriteUpsert(startRef, formatUtcTimestamp(getFavoriteTimestampByStartRef(startRef)));
		RESTRequestTask task = WebServiceAPI.postNewBookmark(userName, startRef, endRef, new RESTRequestCompletionListener() {
			@Override
			public void onRequestCompleted(final RESTResult result, final Bundle metaData) {
				if (result.isSuccessful()) {
					// The legacy service answers with the new server id as text; after trimming it
					// is parsed and written to the row with the local _id captured when the
					// request was made.
					Integer serverId = Integer.parseInt(result.getSuccessData().getResponseData().trim());
					ESVDatabase.execSQL("UPDATE " + TABLE_FAVORITES
							+ " SET " + COLUMN_SERVER_ID + " = " + serverId
							+ " WHERE " + COLUMN_ID + " = " + id);
				}
				// The caller's listener receives the raw result whether or not the request
				// succeeded.
				if (completionListener != null) {
					completionListener.onRequestCompleted(result, metaData);
				}
			}
		}, null);

		return task;
	}

	// --------------------------------------------------
	// Highlighted verses
	// --------------------------------------------------

	public static long addHighlight(final Context context, final BibleRange bibleRange, final String styleClassName, final RESTRequestCompletionListener completionListener) {
		final String startRef	= bibleRange.getBeginning().getCrosswayReference();
		final String endRef		= bibleRange.getEnd().getCrosswayReference();
		final String created	= AppUtil.getCurrentDateStringUTC();

		// The range is rebuilt from the two reference strings before the verse text is loaded for
		// the word count.
		BibleReference beginReference = new BibleReference(startRef);
		BibleReference endReference = new BibleReference(endRef);
		BibleRange passageRange = new BibleRange(beginReference, endReference);
		String passage = ESVTextCache.loadVerseRangePlain(passageRange);
		// Highlights always cover whole verses: start_offset is fixed at "1" and end_offset is the
		// number of pieces when the plain passage is split on single spaces. For example "In the
		// beginning God" gives 4; a passage that cannot be loaded gives 0.
		int wordCount = 0;
		if (passage != null) {
			String[] words = passage.split(" ");
			wordCount = words.length;
		}

		ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_START_REF, startRef);
		values.put(ESVDatabase.COLUMN_START_OFFSET, "1");
		values.put(ESVDatabase.COLUMN_END_REF, endRef);
		values.put(ESVDatabase.COLUMN_END_OFFSET, wordCount);
		values.put(ESVDatabase.COLUMN_CREATED, created);
		values.put(ESVDatabase.COLUMN_CLASS_NAME, styleClassName);
		final long id = insert(TABLE_HIGHLIGHTS, null, values);

		final User currentUser = AppState.getInstance(context).getCurrentUser();
		if(currentUser != null && currentUser.isLoggedIn()) {
			// When logged in, the core create is queued first, then the legacy post, whose
			// callback stores the server id and calls the listener. When not logged in nothing
			// remote is attempted and the listener is told of success immediately.
			enqueueCoreHighlightCreate(startRef, endRef, styleClassName, created);
			ESVDatabase.syncUpHighlightedVerse(id, currentUser.getUsername(), startRef, endRef, styleClassName, completionListener);
		} else {
			dispatchSuccessfulCompletion(completionListener);
		}

		return id;
	}

	/**
	 * Stores a highlight from a remote service, or a piece produced by a local split when serverId
	 * is -1. The end offset is computed from the passage text the same way as the user-facing
	 * form; created, modified and resource URI are stored as given.
	 */
	public static long addHighlight(final int serverId, final BibleRange bibleRange, final String styleClassName, final String created, final String modified, final String resourceURI) {
		String startRef = bibleRange.getBeginning().getCrosswayReference();
		String endRef = bibleRange.getEnd().getCrosswayReference();

		String passage = ESVTextCache.loadVerseRangePlain(bibleRange);
		int wordCount = 0;
		if (passage != null) {
			String[] words = passage.split(" ");
			wordCount = words.length;
		}

		ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_SERVER_ID, serverId);
		values.put(ESVDatabase.COLUMN_CLASS_NAME, styleClassName);
		values.put(ESVDatabase.COLUMN_START_REF, startRef);
		values.put(ESVDatabase.COLUMN_START_OFFSET, "1");
		values.put(ESVDatabase.COLUMN_END_REF, endRef);
		values.put(ESVDatabase.COLUMN_END_OFFSET, wordCount);
		values.put(ESVDatabase.COLUMN_CREATED, created);
		values.put(ESVDatabase.COLUMN_MODIFIED, modified);
		values.put(ESVDatabase.COLUMN_RESOURCE_URI, resourceURI);
		return insert(TABLE_HIGHLIGHTS, null, values);
	}

	public static void updateHighlight(final int serverId, final BibleRange bibleRange, final String created, final String modified, final String resourceURI, final String styleClassName) {
		String startRef = bibleRange.getBeginning().getCrosswayReference();
		String endRef = bibleRange.getEnd().getCrosswayReference();

		// Attaches remote identity, times and style to every row with exactly this range; the
		// offsets are left as they are.
		ContentValues values = new ContentValues();
		values.put(COLUMN_SERVER_ID, serverId);
		values.put(COLUMN_CREATED, created);
		values.put(COLUMN_MODIFIED, modified);
		values.put(COLUMN_RESOURCE_URI, resourceURI);
		values.put(COLUMN_CLASS_NAME, styleClassName);
		update(TABLE_HIGHLIGHTS, values,
				COLUMN_START_REF + " = ? AND " + COLUMN_END_REF + " = ?",
				new String[]{startRef, endRef});
	}

	public static void removeHighlightSmart(final Context context, final BibleRange bibleRange, final RESTRequestCompletionListener completionListener) {
		// A null context or range returns without calling the listener.
		if (context == null) {
			return;
		}
		if (bibleRange == null) {
			return;
		}

		// getHighlight returns the first stored highlight that fully covers the requested range.
		// If none covers it, nothing changes and the listener is told of success.
		Highlight matchedHigh = getHighlight(bibleRange);
		if (matchedHigh == null) {
			dispatchSuccessfulCompletion(completionListener);
			return;
		}

		BibleReference existingBeginning = new BibleReference(matchedHigh.getStartRef());
		BibleReference existingEnd = new BibleReference(matchedHigh.getEndRef());
		// Whatever part of the covering highlight lies outside the removed range survives as up to
		// two pieces. For example if verses 1 to 10 are highlighted and 4 to 6 are removed, range1
		// becomes 1 to 3 and range2 becomes 7 to 10; removing exactly 1 to 10 leaves both null.
		BibleRange range1 = null, range2 = null;
		if (existingBeginning.compareTo(bibleRange.getBeginning()) < 0) {
			range1 = new BibleRange(existingBeginning, bibleRange.getBeginning().previousVerse());
		}
		if (existingEnd.compareTo(bibleRange.getEnd()) > 0) {
			range2 = new BibleRange(bibleRange.getEnd().nextVerse(), existingEnd);
		}

		BibleRange existingRange = new BibleRange(existingBeginning, existingEnd);
		final User currentUser = AppState.getInstance(context).getCurrentUser();
		// Server ids must be read before removeLocalHighlight deletes the rows they are stored on.
		final List<Integer> existingServerIds = getHighlightServerIds(existingRange);
		final String timestamp = AppUtil.getCurrentDateStringUTC();

		// The whole covering highlight is removed locally and on the core service; the surviving
		// pieces are then inserted as new rows with the old style and one shared timestamp.
		removeLocalHighlight(existingRange);
		enqueueCoreHighlightDelete(existingRange.getBeginning().getCrosswayReference());

		final List<QueuedHighlightCreate> queuedHighlights = new ArrayList<QueuedHighlightCreate>();
		if (range1 != null) {
			queuedHighlights.add(insertLocalHighlight(range1, matchedHigh.getClassName(), timestamp));
		}
		if (range2 != null) {
			queuedHighlights.add(insertLocalHighlight(range2, matchedHigh.getClassName(), timestamp));
		}

		// Core creates are queued after the core delete on the same single-threaded executor.
		// Because core keys highlights by start verse, a piece that begins where the old highlight
		// began is deleted first and then recreated, never the other way round.
		for (QueuedHighlightCreate queuedHighlight : queuedHighlights) {
			enqueueCoreHighlightCreate(queuedHighlight.startRef, queuedHighlight.endRef, queuedHighlight.color, queuedHighlight.timestamp);
		}
		// Legacy work runs on a background thread: old server ids are deleted, each piece is
		// posted in turn, and the listener is called once on the main thread with the first
		// failure or a success.
		syncLegacyHighlightReplacement(currentUser, existingServerIds, queuedHighlights, completionListener);
	}

	public static void replaceHighlight(final Context context, final BibleRange newRange, final String newStyleClassName, final RESTRequestCompletionListener completionListener) {
		if (context == null) {
			return;
		}
		if (newRange == null) {
			return;
		}

		// With no covering highlight there is nothing to split, so this becomes a plain new
		// highlight.
		Highlight matchedHigh = getHighlight(newRange);
		if (matchedHigh == null) {
			addHighlight(context, newRange, newStyleClassName, completionListener);
			return;
		}

		BibleReference existingBeginning = new BibleReference(matchedHigh.getStartRef());
		BibleReference existingEnd = new BibleReference(matchedHigh.getEndRef());
		BibleRange existingRange = new BibleRange(existingBeginning, existingEnd);
		final User currentUser = AppState.getInstance(context).getCurrentUser();
		final List<Integer> existingServerIds = getHighlightServerIds(existingRange);
		final String timestamp = AppUtil.getCurrentDateStringUTC();

		// The split works as in removeHighlightSmart, but the new range is inserted between the
		// surviving pieces with the new style. For example replacing verses 4 to 6 inside a
		// highlight on 1 to 10 leaves 1 to 3 and 7 to 10 in the old style and 4 to 6 in the new
		// one.
		BibleRange range1 = null, range2 = null;
		if (existingBeginning.compareTo(newRange.getBeginning()) < 0) {
			range1 = new BibleRange(existingBeginning, newRange.getBeginning().previousVerse());
		}
		if (existingEnd.compareTo(newRange.getEnd()) > 0) {
			range2 = new BibleRange(newRange.getEnd().nextVerse(), existingEnd);
		}

		removeLocalHighlight(existingRange);
		enqueueCoreHighlightDelete(existingRange.getBeginning().getCrosswayReference());

		// Pieces are queued in verse order: the part before, the new range, then the part after,
		// and the core creates are sent in that order.
		final List<QueuedHighlightCreate> queuedHighlights = new ArrayList<QueuedHighlightCreate>();
		if (range1 != null) {
			queuedHighlights.add(insertLocalHighlight(range1, matchedHigh.getClassName(), timestamp));
		}

		// Add new highlight
		queuedHighlights.add(insertLocalHighlight(newRange, newStyleClassName, timestamp));

		if (range2 != null) {
			queuedHighlights.add(insertLocalHighlight(range2, matchedHigh.getClassName(), timestamp));
		}

		for (QueuedHighlightCreate queuedHighlight : queuedHighlights) {
			enqueueCoreHighlightCreate(queuedHighlight.startRef, queuedHighlight.endRef, queuedHighlight.color, queuedHighlight.timestamp);
		}
		syncLegacyHighlightReplacement(currentUser, existingServerIds, queuedHighlights, completionListener);
	}

	public static void removeHighlight(final Context context, final BibleRange bibleRange, final RESTRequestCompletionListener completionListener) {
		final String startRef = bibleRange.getBeginning().getCrosswayReference();
		final User currentUser = AppState.getInstance(context).getCurrentUser();
		// Unlike removeHighlightSmart this matches only rows with exactly this start and end; a
		// highlight covering a wider range is left alone locally, though the core delete is still
		// queued for startRef.
		Cursor cursor = query("SELECT "
				+ COLUMN_SERVER_ID
				+ " FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_START_REF + " = '" + startRef + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "';");
		final List<Integer> serverIds = collectServerIds(cursor);
		safelyClose(cursor);

		execSQL("DELETE FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_START_REF + " = '" + startRef + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "';");
		enqueueCoreHighlightDelete(startRef);
		dispatchLegacyHighlightDeletes(currentUser, serverIds, completionListener);
	}

	public static BibleReference getHighlighted(final long localId) {
		BibleReference bibleReference = null;
		// Returns only the start reference of the highlight with this _id, or null when there is
		// no such row.
		Cursor cursor = query("SELECT " + COLUMN_START_REF + " FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_ID + " = " + localId + ";");
		if (cursor != null && cursor.moveToFirst()) {
			String startRef = cursor.getString(cursor.getColumnIndex(COLUMN_START_REF));
			safelyClose(cursor);
			if (startRef != null) {
				bibleReference = new BibleReference(startRef);
			}
		} else {
			safelyClose(cursor);
		}

		return bibleReference;
	}

	/**
	 * Returns true if and only if bibleRange is already highlighted
	 *
	 * @param   bibleRange
	 * @return  true if bibleRange is in the highlighted verses table
	 */
	public static boolean isHighlighted(final BibleRange bibleRange) {
		boolean isHighlighted = false;

		// True when any stored highlight covers the whole range: its start_ref sorts at or before
		// the range start and its end_ref at or after the range end. The comparison is on the
		// reference text, so it follows verse order only as far as the reference strings sort that
		// way.
		Cursor cursor = query("SELECT " + COLUMN_ID + " FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_START_REF + " <= '" + bibleRange.getBeginning().getCrosswayReference() + "'"
				+ " AND " + COLUMN_END_REF + " >= '" + bibleRange.getEnd().getCrosswayReference() + "';");
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) isHighlighted = true;
		}
		safelyClose(cursor);

		return isHighlighted;
	}

	/**
	 * Returns Highlight object containing highlight information for a given BibleRange
	 *
	 * @param   bibleRange to retrieve highlight information
	 * @return  Highlight object for given bibleRange
	 */
	public static Highlight getHighlight(final BibleRange bibleRange) {
		if (bibleRange == null) {
			return null;
		}

		Highlight highlight = null;
		// Only the first covering row is read and there is no ORDER BY, so when several highlights
		// cover the range, which one is returned depends on SQLite's row order. The _id is
		// selected but not copied into the Highlight.
		Cursor cursor = query("SELECT "
				+ COLUMN_ID + ", "
				+ COLUMN_START_REF + ", "
				+ COLUMN_END_REF + ", "
				+ COLUMN_END_OFFSET + ", "
				+ COLUMN_CLASS_NAME
				+ " FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_START_REF + " <= '" + bibleRange.getBeginning().getCrosswayReference() + "'"
				+ " AND " + COLUMN_END_REF + " >= '" + bibleRange.getEnd().getCrosswayReference() + "';");
		if (cursor != null && cursor.moveToFirst()) {
			highlight = new Highlight();
			highlight.setStartRef(cursor.getString(cursor.getColumnIndex(COLUMN_START_REF)));
			highlight.setEndRef(cursor.getString(cursor.getColumnIndex(COLUMN_END_REF)));
			highlight.setEndOffset(cursor.getInt(cursor.getColumnIndex(COLUMN_END_OFFSET)));
			highlight.setClassName(cursor.getString(cursor.getColumnIndex(COLUMN_CLASS_NAME)));
		}
		safelyClose(cursor);

		return highlight;
	}

	/**
	 * Returns true if and only if bibleRange is a highlight that already has a server id
	 *
	 * @param   bibleRange
	 * @return  true if bibleRange is a highlight with a server id
	 */
	public static boolean isHighlightedWithoutResourceURI(final BibleRange bibleRange) {
		boolean isHighlightedWithoutResourceURI = false;
		// Same covering test as isHighlighted, narrowed to rows with server_id > 0; true means
		// some covering highlight is already linked to a legacy row.
		Cursor cursor = ESVDatabase.query("SELECT " + COLUMN_ID + " FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_START_REF + " <= '" + bibleRange.getBeginning().getCrosswayReference() + "'"
				+ " AND " + COLUMN_END_REF + " >= '" + bibleRange.getEnd().getCrosswayReference() + "'"
				+ " AND " + COLUMN_SERVER_ID + " > 0;");
		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) isHighlightedWithoutResourceURI = true;

		}
		safelyClose(cursor);
		return isHighlightedWithoutResourceURI;
	}

	public static Cursor allHighlighted() {
		// Returns every highlight ordered by start_ref, with the cursor already on its first row,
		// or null when the table is empty.
		return query(TABLE_HIGHLIGHTS, null, null, highlightsColumns, COLUMN_START_REF);
	}

	// Web Service

	public static RESTRequestTask syncUpHighlightedVerse(final long id, final String userName, final String startRef, final String endRef, final String className, final RESTRequestCompletionListener completionListener) {
		// Unlike syncUpFavorite this queues no core call; each caller queues the core create
		// itself before calling this.
		RESTRequestTask task = WebServiceAPI.postNewHighlight(userName, startRef, endRef, className, new RESTRequestCompletionListener() {
			@Override
			public void onRequestCompleted(final RESTResult result, final Bundle metaData) {
				if (result.isSuccessful()) {
					// The plain-text server id in the response is written to the highlight row
					// with the captured local _id.
					Integer serverId = Integer.parseInt(result.getSuccessData().getResponseData().trim());
					ESVDatabase.execSQL("UPDATE " + TABLE_HIGHLIGHTS
							+ " SET " + COLUMN_SERVER_ID + " = " + serverId
							+ " WHERE " + COLUMN_ID + " = " + id);
				}
				if (completionListener != null) {
					completionListener.onRequestCompleted(result, metaData);
				}
			}
		}, null);

		return task;
	}

	// --------------------------------------------------
	// History
	// --------------------------------------------------

	private static long addHistoryStep(final BibleReference bibleReference) {
        // Returns -1 without inserting for a null reference or one equal to the newest stored
        // step, so staying on the same place records one entry; otherwise it returns the new row
        // id, or -1 if the insert fails.
        if (bibleReference == null || bibleReference.equals(mostRecentHistoryStep())) {
            return -1;
        }

		ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_VERSE_REFERENCE, bibleReference.getCrosswayReference());
		values.put(ESVDatabase.COLUMN_CREATED, AppUtil.getCurrentDateStringUTC());
		return insert(TABLE_HISTORY, null, values);
	}

	/**
	 * Adds a history step to the user's history if it doesn't already exist as
	 * the most recent entry.
	 *
	 * @param   bibleReference to add to user's history
	 */
	public static void addHistoryStep(final BibleReference bibleReference, boolean allowAdditionAnyway) {
		// allowAdditionAnyway bypasses the reference's own isHistoryEnabled check. A -1 from the
		// private overload, whether from a duplicate or a failed insert, is only logged.
		if (allowAdditionAnyway || bibleReference.isHistoryEnabled()) {
			if(addHistoryStep(bibleReference) < 0) {
				Log.w(TAG, "History step duplicated or failed to insert: " + bibleReference.toString());
			}
		}
	}

	public static BibleReference mostRecentHistoryStep() {
		BibleReference mostRecent = null;
		// The table form of query orders by created DESC when no order is given and, with limit
		// "1", returns a cursor already on the newest row or null, which is why getString is
		// called without moveToFirst. created is text, so newest means the greatest string.
		Cursor cursor = query(TABLE_HISTORY, null, null, historyColumns, null, "1");
		if (cursor != null) {
			String verseReference = cursor.getString(cursor.getColumnIndex(COLUMN_VERSE_REFERENCE));
			safelyClose(cursor);
			if (verseReference != null) {
				mostRecent = new BibleReference(verseReference);
			}
		}

		return mostRecent;
	}

	public static BibleReference getHistoryStep(final long id) {
		BibleReference bibleReference = null;
		// The id is bound as a selection argument; the helper returns null when no row matches,
		// giving a null result.
		Cursor cursor = query(TABLE_HISTORY, COLUMN_ID + " = ?", new String[]{id + ""}, historyColumns, null);
		if (cursor != null) {
			String verseReference = cursor.getString(cursor.getColumnIndex(COLUMN_VERSE_REFERENCE));
			safelyClose(cursor);
			if (verseReference != null) {
				bibleReference = new BibleReference(verseReference);
			}
		}

		return bibleReference;
	}

	public static void deleteHistoryStep(final String id) {
		// The id arrives as a string and is bound as a selection argument, so no number conversion
		// happens here.
		openDB();
		while (db.isDbLockedByCurrentThread());
		db.delete(TABLE_HISTORY, COLUMN_ID + " = ?", new String[]{id});
	}

	public static void clearHistory() {
		openDB();
		while (db.isDbLockedByCurrentThread());
		db.delete(TABLE_HISTORY, null, null);
	}
	
	public static void clearUserPassages() {
		// Empties favorites, notes, note references and highlights locally, leaving history in
		// place; neither remote service is told.
		openDB();
		while (db.isDbLockedByCurrentThread());
		db.delete(TABLE_FAVORITES, null, null);
		db.delete(TABLE_NOTES, null, null);
		db.delete(TABLE_NOTES_REFERENCES, null, null);
		db.delete(TABLE_HIGHLIGHTS, null, null);
	}

	public static Cursor allHistorySteps() {
		// Newest steps first, with the cursor already positioned, or null when there is no
		// history.
		return query(TABLE_HISTORY, null, null, historyColumns, COLUMN_CREATED + " DESC", null);
	}

	// --------------------------------------------------
	// Notes
	// --------------------------------------------------

	public static long addNote(final Context context, final BibleRange[] bibleRanges, final String noteContent, final RESTRequestCompletionListener completionListener) {
		// The note's passage column holds a title for all its ranges; each range also gets its own
		// NotesReferences row linked by local_id.
		final String notePassage = BibleRange.getRangesTitle(bibleRanges, true);
		final String created = AppUtil.getCurrentDateStringUTC();
		final ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_CONTENT, noteContent);
		values.put(ESVDatabase.COLUMN_PASSAGE, notePassage);
		values.put(ESVDatabase.COLUMN_CREATED, created);
		values.put(ESVDatabase.COLUMN_MODIFIED, created);
		final long id = insert(TABLE_NOTES, null, values);
		final User currentUser = AppState.getInstance(context).getCurrentUser();
		
		// Add note references to database and sync to web service
		for (BibleRange bibleRange : bibleRanges) {
			final ContentValues range_values = new ContentValues();
			range_values.put(ESVDatabase.COLUMN_LOCAL_ID, id);
			range_values.put(ESVDatabase.COLUMN_PASSAGE, bibleRange.toString());
			range_values.put(ESVDatabase.COLUMN_START_REF, bibleRange.getBeginning().getCrosswayReference());
			range_values.put(ESVDatabase.COLUMN_END_REF, bibleRange.getEnd().getCrosswayReference());
			insert(TABLE_NOTES_REFERENCES, null, range_values);

			// Each range is posted to the legacy service separately with the same local id and
			// listener, so the listener may be called once per range. Every successful callback
			// writes its server id onto the note and all its reference rows, so the value kept
			// comes from the last response handled.
			if(currentUser != null && currentUser.isLoggedIn()) {
				ESVDatabase.syncUpNote(id, currentUser.getUsername(), bibleRange.getBeginning().getCrosswayReference(), bibleRange.getEnd().getCrosswayReference(), noteContent, notePassage, completionListener);
			}
		}

		// The core service receives one note only, placed on the range with the earliest
		// beginning; the other ranges are not sent to core.
		final BibleRange canonicalRange = getCanonicalCoreRange(bibleRanges);
		if (currentUser != null && currentUser.isLoggedIn() && canonicalRange != null) {
			enqueueCoreNoteCreate(canonicalRange.getBeginning().getCrosswayReference(), canonicalRange.getEnd().getCrosswayReference(), noteContent, created);
		}

		return id;
	}

	/**
	 * Stores a note from a remote service together with its ranges, writing the server id on the
	 * note and on every reference row. The core merge passes -1, which leaves the note eligible
	 * for the next legacy push.
	 */
	public static long addNote(final int serverId, final String content, final String passage, final BibleRange[] ranges, final String created, final String modified, final String resourceURI) {
		ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_SERVER_ID, serverId);
		values.put(ESVDatabase.COLUMN_CONTENT, content);
		values.put(ESVDatabase.COLUMN_PASSAGE, passage);
		values.put(ESVDatabase.COLUMN_CREATED, created);
		values.put(ESVDatabase.COLUMN_MODIFIED, modified);
		values.put(ESVDatabase.COLUMN_RESOURCE_URI, resourceURI);
		long localId = insert(TABLE_NOTES, null, values);
		
		// Add note references to database
		for (BibleRange range : ranges) {
			final ContentValues range_values = new ContentValues();
			range_values.put(ESVDatabase.COLUMN_LOCAL_ID, localId);
			range_values.put(ESVDatabase.COLUMN_SERVER_ID, serverId);
			range_values.put(ESVDatabase.COLUMN_PASSAGE, range.toString());
			range_values.put(ESVDatabase.COLUMN_START_REF, range.getBeginning().getCrosswayReference());
			range_values.put(ESVDatabase.COLUMN_END_REF, range.getEnd().getCrosswayReference());
			insert(TABLE_NOTES_REFERENCES, null, range_values);			
		}

		return localId;
	}

	public static long updateNote(final Context context, final long id, final String noteContent, final String notePassage, final RESTRequestCompletionListener completionListener) {
		// Only content and modified change locally; notePassage is sent to the legacy service but
		// never stored.
		final String modified	= AppUtil.getCurrentDateStringUTC();

		final ContentValues values = new ContentValues();
		values.put(ESVDatabase.COLUMN_CONTENT, noteContent);
		values.put(ESVDatabase.COLUMN_MODIFIED, modified);
		update(TABLE_NOTES, values, ESVDatabase.COLUMN_ID + " = ?", new String[]{String.valueOf(id)});

		final User currentUser = AppState.getInstance(context).getCurrentUser();
		if(currentUser != null && currentUser.isLoggedIn()) {
			// Reference rows are read in start_ref order so the first one, the lowest start, is
			// the one sent to core. Every reference row then gets its own legacy PUT using the
			// server id stored on that row, so an unsynced row sends its default server id.
			Cursor cursor = query("SELECT "
					+ COLUMN_SERVER_ID + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_END_REF
					+ " FROM " + TABLE_NOTES_REFERENCES
					+ " WHERE " + COLUMN_LOCAL_ID + " = " + id
					+ " ORDER BY " + COLUMN_START_REF + ";");
			if (cursor != null && cursor.moveToFirst()) {
				boolean coreSyncQueued = false;
				do {
					final int serverId = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID));
					final String startRef = cursor.getString(cursor.getColumnIndex(COLUMN_START_REF));
					final String endRef = cursor.getString(cursor.getColumnIndex(COLUMN_END_REF));
					if (!coreSyncQueued) {
						enqueueCoreNoteUpdate(startRef, endRef, noteContent, modified);
						coreSyncQueued = true;
					}
					ESVDatabase.syncUpUpdatedNote(currentUser.getUsername(), serverId, startRef, endRef, noteContent, notePassage, completionListener);
				} while (cursor.moveToNext());
			}
			safelyClose(cursor);
		}

		return id;
	}

	/**
	 * Used by the sync pass when the remote copy is newer: rewrites the note carrying this server
	 * id and rebuilds its reference rows from the given ranges.
	 */
	public static void updateNote(final int serverId, final String noteContent, final String notePassage, final BibleRange[] bibleRanges, final String created, final String modified) {
		ContentValues noteValues = new ContentValues();
		noteValues.put(COLUMN_CONTENT, noteContent);
		noteValues.put(COLUMN_PASSAGE, notePassage);
		noteValues.put(COLUMN_CREATED, created);
		noteValues.put(COLUMN_MODIFIED, modified);
		update(TABLE_NOTES, noteValues, COLUMN_SERVER_ID + " = ?", new String[]{String.valueOf(serverId)});
		// The note is looked up before its references are deleted, because getNoteByServerId joins
		// on NotesReferences and would find nothing afterwards. A note that already has no
		// reference rows gives null here.
		UserNote note = getNoteByServerId(serverId);

		// Refresh note references
		execSQL("DELETE FROM " + TABLE_NOTES_REFERENCES + " "
				+ "WHERE " + COLUMN_LOCAL_ID + "    "
				+ "IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NOTES + " WHERE " + COLUMN_SERVER_ID + " = " + serverId + ")");
		for (BibleRange range : bibleRanges) {
			ContentValues values = new ContentValues();
			values.put(ESVDatabase.COLUMN_LOCAL_ID, note.getId());
			values.put(ESVDatabase.COLUMN_SERVER_ID, serverId);
			values.put(ESVDatabase.COLUMN_PASSAGE, range.toString());
			values.put(ESVDatabase.COLUMN_START_REF, range.getBeginning().getCrosswayReference());
			values.put(ESVDatabase.COLUMN_END_REF, range.getEnd().getCrosswayReference());
			insert(TABLE_NOTES_REFERENCES, null, values);
		}
	}

	public static void removeNote(final Context context, final long id, final RESTRequestCompletionListener completionListener) {
		// Ranges are read first because the core delete is keyed by the start of the earliest
		// range, which cannot be found once the reference rows are gone.
		BibleRange[] noteRanges = getNoteRanges((int)id);
		final User currentUser = AppState.getInstance(context).getCurrentUser();
		Cursor cursor = query("SELECT "
				+ COLUMN_SERVER_ID
				+ " FROM " + TABLE_NOTES
				+ " WHERE " + COLUMN_ID + " = " + id + ";");
		final List<Integer> serverIds = collectServerIds(cursor);
		safelyClose(cursor);

		// Reference rows are removed before the note row, so no reference is left pointing at a
		// missing note if the second statement never runs.
		execSQL("DELETE FROM " + TABLE_NOTES_REFERENCES + " WHERE " + COLUMN_LOCAL_ID + " = " + id);
		execSQL("DELETE FROM " + TABLE_NOTES + " WHERE " + COLUMN_ID + " = " + id);
		final BibleRange canonicalRange = getCanonicalCoreRange(noteRanges);
		// A note with no reference rows has no core key, so no core delete is queued for it.
		if (canonicalRange != null) {
			enqueueCoreNoteDelete(canonicalRange.getBeginning().getCrosswayReference());
		}
		dispatchLegacyNoteDeletes(currentUser, serverIds, completionListener);
	}

	public static UserNote getNote(final long localId) {
		UserNote userNote = null;
		// The inner join yields one row per reference range, so a note without reference rows
		// comes back as null. Content and modified come from the first row, and every row adds its
		// range to the note.
		Cursor cursor = query("SELECT N." + COLUMN_CONTENT + ", NR." + COLUMN_START_REF + ", NR." + COLUMN_END_REF + ", N." + COLUMN_MODIFIED + " FROM " +  TABLE_NOTES +" AS N"
				+ " INNER JOIN " + TABLE_NOTES_REFERENCES + " AS NR ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID
				+ " WHERE N." + COLUMN_ID + " = " + localId + ";");
		if (cursor != null && cursor.moveToFirst()) {
			// Load user note
			int modifiedTimestamp = cursor.getColumnIndex(COLUMN_MODIFIED);
			String modified = cursor.getString(modifiedTimestamp);
			int contentColumn = cursor.getColumnIndex(COLUMN_CONTENT);
			String content = cursor.getString(contentColumn);
			userNote = new UserNote(localId, null, new SpannableString(content), modified);	
			
			// Get ranges for note
			do {
				int startRefColumn = cursor.getColumnIndex(COLUMN_START_REF);
				String startRef = cursor.getString(startRefColumn);
				int endRefColumn = cursor.getColumnIndex(COLUMN_END_REF);
				String endRef = cursor.getString(endRefColumn);
				BibleRange range = new BibleRange(startRef, endRef);
				userNote.addRange(range);
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);

		return userNote;
	}

	public static UserNote getNote(String resourceURI) {
		UserNote userNote = null;
		// Same as the id form, but matched by resource URI bound as an argument, with the local id
		// read from the joined row.
		Cursor cursor = query("SELECT N." + COLUMN_ID + ", N." + COLUMN_CONTENT + ", NR." + COLUMN_START_REF + ", NR." + COLUMN_END_REF + ", N." + COLUMN_MODIFIED + " FROM " +  TABLE_NOTES +" AS N"
				+ " INNER JOIN " + TABLE_NOTES_REFERENCES + " AS NR ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID
				+ " WHERE N." + COLUMN_RESOURCE_URI + " = ?;", new String[]{resourceURI});
		if (cursor != null && cursor.moveToFirst()) {
			// Load user note
			int idColumn = cursor.getColumnIndex(COLUMN_ID);
			long id = cursor.getInt(idColumn);
			int modifiedTimestamp = cursor.getColumnIndex(COLUMN_MODIFIED);
			String modified = cursor.getString(modifiedTimestamp);
			int contentColumn = cursor.getColumnIndex(COLUMN_CONTENT);
			String content = cursor.getString(contentColumn);
			userNote = new UserNote(id, null, new SpannableString(content), modified);	

			// Get ranges for note
			do {
				int startRefColumn = cursor.getColumnIndex(COLUMN_START_REF);
				String startRef = cursor.getString(startRefColumn);
				int endRefColumn = cursor.getColumnIndex(COLUMN_END_REF);
				String endRef = cursor.getString(endRefColumn);
				BibleRange range = new BibleRange(startRef, endRef);
				userNote.addRange(range);
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);

		return userNote;
	}

	public static UserNote getNoteByServerId(long serverId) {
		UserNote userNote = null;
		// Same shape as getNote, matched by server id; the sync pass treats null as no local copy
		// of that remote note.
		Cursor cursor = query("SELECT N." + COLUMN_ID + ", N." + COLUMN_CONTENT + ", NR." + COLUMN_START_REF + ", NR." + COLUMN_END_REF + ", N." + COLUMN_MODIFIED + " FROM " +  TABLE_NOTES +" AS N"
				+ " INNER JOIN " + TABLE_NOTES_REFERENCES + " AS NR ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID
				+ " WHERE N." + COLUMN_SERVER_ID + " = " + serverId + ";");
		if (cursor != null && cursor.moveToFirst()) {
			// Load user note
			int idColumn = cursor.getColumnIndex(COLUMN_ID);
			long id = cursor.getLong(idColumn);
			int modifiedTimestamp = cursor.getColumnIndex(COLUMN_MODIFIED);
			String modified = cursor.getString(modifiedTimestamp);
			int contentColumn = cursor.getColumnIndex(COLUMN_CONTENT);
			String content = cursor.getString(contentColumn);
			userNote = new UserNote(id, null, new SpannableString(content), modified);	

			// Get ranges for note
			do {
				int startRefColumn = cursor.getColumnIndex(COLUMN_START_REF);
				String startRef = cursor.getString(startRefColumn);
				int endRefColumn = cursor.getColumnIndex(COLUMN_END_REF);
				String endRef = cursor.getString(endRefColumn);
				BibleRange range = new BibleRange(startRef, endRef);
				userNote.addRange(range);
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);

		return userNote;
	}

	public static String getNoteAnalyticLabel(final long localId) {
		String analyticLabel = null;
		// Builds "passage;id;serverId" from the first joined row; for example a note with passage
		// X and local id 12 that was never synced gives "X;12;-1". Returns null when the note or
		// its references are missing.
		Cursor cursor = query("SELECT N." + COLUMN_ID + ", N." + COLUMN_SERVER_ID + ", N." + COLUMN_PASSAGE + ", NR." + COLUMN_START_REF + ", NR." + COLUMN_END_REF + " FROM " +  TABLE_NOTES +" AS N"
				+ " INNER JOIN " + TABLE_NOTES_REFERENCES + " AS NR ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID
				+ " WHERE N." + COLUMN_ID + " = " + localId + ";");
		if (cursor != null && cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndex(COLUMN_ID);
			int id = cursor.getInt(idColumn);
			int serverId = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID));
			int startRefColumn = cursor.getColumnIndex(COLUMN_START_REF);
			String startRef = cursor.getString(startRefColumn);
			int endRefColumn = cursor.getColumnIndex(COLUMN_END_REF);
			String endRef = cursor.getString(endRefColumn);
			int passageColumn = cursor.getColumnIndex(COLUMN_PASSAGE);
			String passage = cursor.getString(passageColumn);
			analyticLabel = passage + ";" + id + ";" + serverId;
		}
		safelyClose(cursor);

		return analyticLabel;
	}

	public static List<UserNote> getNotes(BibleRange range) {
		final List<UserNote> results = new ArrayList<UserNote>();
		final String startRef = range.getBeginning().getCrosswayReference();
		final String endRef = range.getEnd().getCrosswayReference();
		// A reference matches when it ends inside the range, starts inside it, or covers it
		// entirely. For example with the range verses 5 to 8, references 3 to 6, 7 to 12 and 1 to
		// 20 all match while 9 to 10 does not. Comparisons are on the reference text.
		Cursor cursor = query("SELECT N." + COLUMN_ID + ", N." + COLUMN_CONTENT + ", NR." + COLUMN_START_REF + ", NR." + COLUMN_END_REF + ", N." + COLUMN_MODIFIED +" FROM " + TABLE_NOTES +" AS N "
			+ "INNER JOIN " + TABLE_NOTES_REFERENCES + " AS NR ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID + " "
			+ "WHERE (NR." + COLUMN_END_REF 	+ " >= '" + startRef + "' AND NR." + COLUMN_END_REF 	+ " <= '" + endRef + "')"
			+   " OR (NR." + COLUMN_START_REF 	+ " <= '" + endRef + "' AND NR." + COLUMN_START_REF 	+ " >= '" + startRef + "')"
			+   " OR (NR." + COLUMN_START_REF 	+ " <= '" + startRef + "' AND NR." + COLUMN_END_REF 	+ " >= '" + endRef + "')");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int contentColumn = cursor.getColumnIndex(COLUMN_CONTENT);
				String content = cursor.getString(contentColumn);
				int startRefColumn = cursor.getColumnIndex(COLUMN_START_REF);
				String startRefString = cursor.getString(startRefColumn);
				int endRefColumn = cursor.getColumnIndex(COLUMN_END_REF);
				String endRefString = cursor.getString(endRefColumn);
				int modifiedTimestamp = cursor.getColumnIndex(COLUMN_MODIFIED);
				String modified = cursor.getString(modifiedTimestamp);
				int idColumn = cursor.getColumnIndex(COLUMN_ID);
				long noteId = cursor.getLong(idColumn);
				BibleRange noteRange = new BibleRange(startRefString, endRefString);
				// One UserNote per matching reference row, holding only that range, so a note with
				// two matching ranges appears twice with the same id.
				UserNote userNote = new UserNote(new BibleRange[]{noteRange}, new SpannableString(content), modified);
				userNote.setId(noteId);
				results.add(userNote);
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);

		return results;
	}

	public static BibleRange[] getNoteRanges(final int userNoteId) {
		List<BibleRange> ranges = new ArrayList<BibleRange>();
		BibleRange[] noteRanges = null;
		Cursor cursor = query("SELECT "
				+ COLUMN_START_REF + ", "
				+ COLUMN_END_REF
				+ " FROM " + TABLE_NOTES_REFERENCES
				+ " WHERE " + COLUMN_LOCAL_ID + " = " + userNoteId);
		// Always returns an array, empty when the note has no reference rows, never null.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int startRefColumn = cursor.getColumnIndex(COLUMN_START_REF);
				String startRef = cursor.getString(startRefColumn);
				int endRefColumn = cursor.getColumnIndex(COLUMN_END_REF);
				String endRef = cursor.getString(endRefColumn);
				BibleRange range = new BibleRange(startRef, endRef);
				ranges.add(range);
			} while (cursor.moveToNext());
			safelyClose(cursor);
			noteRanges = ranges.toArray(new BibleRange[ranges.size()]);
		} else {
			safelyClose(cursor);
			noteRanges = ranges.toArray(new BibleRange[ranges.size()]);
		}
		return noteRanges;
	}

	public static Cursor allNotes() {
		// One row per reference, ordered by note id and then start_ref so each note's lowest start
		// comes first; buildCoreNotesFromLocal keeps only that first row per note. This uses the
		// raw query, so the cursor is not yet positioned.
		String query = "SELECT N." + COLUMN_ID 				+ ", "
						+ "N." + COLUMN_SERVER_ID 				+ ", "
						+ "N." + COLUMN_CONTENT 				+ ", "
						+ "N." + COLUMN_PASSAGE 				+ ", "
						+ "N." + COLUMN_CREATED 					+ ", "
						+ "N." + COLUMN_MODIFIED 				+ ", "
						+ "N." + COLUMN_RESOURCE_URI 			+ ", "
						+   "NR." + COLUMN_START_REF			+ ", "
						+   "NR." + COLUMN_END_REF
						+ " FROM " + TABLE_NOTES			+ " AS N"
						+ " INNER JOIN " + TABLE_NOTES_REFERENCES + " AS NR"
						+ " ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID
						+ " ORDER BY N." + COLUMN_ID + ", "
						+ "NR." + COLUMN_START_REF;
		return query(query);
	}

	// Web Service

	public static RESTRequestTask syncUpNote(final long id, final String userName, final String startRef, final String endRef, final String content, final String passage, final RESTRequestCompletionListener completionListener) {
		RESTRequestTask task = WebServiceAPI.postNewNote(userName, startRef, endRef, content, passage, new RESTRequestCompletionListener() {
			@Override
			public void onRequestCompleted(final RESTResult result, final Bundle metaData) {
				if (result.isSuccessful()) {
					// On success the server id goes to both the note and all its reference rows,
					// keeping the two tables in agreement for the joins and the server_id <= 0
					// checks that read them.
					Integer serverId = Integer.parseInt(result.getSuccessData().getResponseData().trim());
					// Update notes and note references table to reflect server id
					ESVDatabase.execSQL("UPDATE " + TABLE_NOTES
							+ " SET " + COLUMN_SERVER_ID + " = " + serverId
							+ " WHERE " + COLUMN_ID + " = " + id);
					ESVDatabase.execSQL("UPDATE " + TABLE_NOTES_REFERENCES
							+ " SET " + COLUMN_SERVER_ID + " = " + serverId
							+ " WHERE " + COLUMN_LOCAL_ID + " = " + id);
				}
				if (completionListener != null) {
					completionListener.onRequestCompleted(result, metaData);
				}
			}
		}, null);

		return task;		
	}

	public static RESTRequestTask syncUpUpdatedNote(final String userName, final int serverId, final String startRef, final String endRef, final String content, final String passage, final RESTRequestCompletionListener completionListener) {
		// The caller's listener is handed straight to the PUT; nothing local changes on the
		// result.
		RESTRequestTask task = WebServiceAPI.putNote(userName, serverId, startRef, endRef, content, passage, completionListener, null);

		return task;
	}

	// --------------------------------------------------
	// Asynchronous operations
	// --------------------------------------------------

	public static class AsyncAllGTY extends GTYAsyncTask<Void, Void, Boolean> {
		/**
		 * Used only to look up the current user when the task runs.
		 */
		private Context context;
		private SyncCompleteListener completionListener;
		/**
		 * These flags choose which kinds the pass pushes and reconciles; all three start on and
		 * the subclasses narrow them to one kind.
		 */
		protected boolean syncNotes;
		protected boolean syncBookmarks;
		protected boolean syncHighlights;

		public AsyncAllGTY(final Context context, final SyncCompleteListener syncListener) {
			super();
			this.context = context;
			completionListener = syncListener;
			syncNotes		= true;
			syncBookmarks	= true;
			syncHighlights	= true;
		}

		@Override protected Boolean doInBackground(Void... params) {
			// Runs off the main thread and blocks on each network call in turn. Unsynced rows are
			// pushed before the legacy list is pulled, so the pulled list already includes them; a
			// row holding a server id missing from that list would be deleted by the cleanups
			// below.
			final User currentUser = AppState.getInstance(context).getCurrentUser();
			if(currentUser != null && currentUser.isLoggedIn()) {
				// Tries to obtain core tokens for a session that only has legacy credentials, so
				// the core steps at the end can run.
				upgradeLegacyUserSessionIfNeeded(currentUser);
				boolean coreBootstrapReady = false;
				UserPassagesResult legacyPassages = null;
				if (syncHighlights) {
					syncUpHighlights(currentUser);
				}
				if (syncBookmarks) {
					syncUpBookmarks(currentUser);
				}
				if (syncNotes) {
					syncUpNotes(currentUser);
				}
				
				// Waits for the full legacy list. An interruption or failure leaves result null,
				// which skips the whole reconcile, but the core steps still run.
				final RESTRequestTask task = WebServiceAPI.getAllUserPassages(currentUser.getUsername(), null, null);
				RESTResult result = null;
				try {
					result = task.get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				if (result != null && result.isSuccessful()) {			
					Gson gson = new GsonBuilder().create();
					final UserPassagesResult allPassages = gson.fromJson(result.getSuccessData().getResponseData(), UserPassagesResult.class);
					legacyPassages = allPassages;
					coreBootstrapReady = true;
					// Remote highlights not covered locally are added; covered ones with no linked
					// row get the remote identity attached. Every remote server id is collected
					// for the cleanup delete.
					if(allPassages.getHighlights() != null && syncHighlights) {
						String highlightServerIdsSQL = "";
						for(Highlight webHighlight : allPassages.getHighlights()) {
							BibleRange webHighlightRange = new BibleRange(webHighlight.getStartRef(), webHighlight.getEndRef());
							if (!isHighlighted(webHighlightRange)) {
								addHighlight(webHighlight.getServerId(), webHighlightRange, webHighlight.getClassName(), webHighlight.getCreatedDateStringUTC(), webHighlight.getModified(), webHighlight.getResourceURI());
							} else if (!isHighlightedWithoutResourceURI(webHighlightRange)) {
								updateHighlight(webHighlight.getServerId(), webHighlightRange, webHighlight.getCreatedDateStringUTC(), webHighlight.getModified(), webHighlight.getResourceURI(), webHighlight.getClassName());
							}
							highlightServerIdsSQL += webHighlight.getServerId() + ", ";
						}
						// Rows that once had a server id but are missing from the remote list are
						// deleted; unsynced rows are never touched. For ids 5 and 9 the string is
						// "5, 9, ", the last two characters are cut and the clause reads NOT IN
						// (5, 9). An empty remote list deletes every synced highlight.
						String query = "DELETE FROM " + TABLE_HIGHLIGHTS + " WHERE " + COLUMN_SERVER_ID + " > 0 ";
						if(highlightServerIdsSQL.length() > 0) {
							query += String.format("AND %s NOT IN (%s)", COLUMN_SERVER_ID, highlightServerIdsSQL.substring(0, highlightServerIdsSQL.length()-2));
						}
						execSQL(query);

					}
					// Bookmarks use exact-range matching instead of the covering test used for
					// highlights, then the same collect-and-delete cleanup.
					if(allPassages.getBookmarks() != null && syncBookmarks) {
						String favoriteServerIdsSQL = "";
						for(Bookmark webBookmark : allPassages.getBookmarks()) {
							final BibleRange webBookmarkRange = new BibleRange(webBookmark.getStartRef(), webBookmark.getEndRef());
							if (!isFavorite(webBookmarkRange)) {
								addFavorite(webBookmark.getServerId(), webBookmarkRange, webBookmark.getCreatedDateStringUTC(), webBookmark.getResourceURI());
							} else if (!isFavoriteWithoutResourceURI(webBookmarkRange)) {
								updateFavorite(webBookmark.getServerId(), webBookmarkRange, webBookmark.getCreatedDateStringUTC(), webBookmark.getResourceURI());
							}
							favoriteServerIdsSQL += webBookmark.getServerId() + ", ";
						}
						String query = "DELETE FROM " + TABLE_FAVORITES + " WHERE " + COLUMN_SERVER_ID + " > 0 ";
						if(favoriteServerIdsSQL.length() > 0) {
							query += String.format("AND %s NOT IN (%s)", COLUMN_SERVER_ID, favoriteServerIdsSQL.substring(0, favoriteServerIdsSQL.length()-2));
						}
						execSQL(query);
					}
					if(allPassages.getNotes() != null && syncNotes) {						
						String notesServerIdsSQL = "";
						for(Note webNote : allPassages.getNotes()) {
							// Notes are matched by server id rather than by range.
							UserNote matchingNote = getNoteByServerId(webNote.getServerId());
							if(matchingNote == null) {
								addNote(webNote.getServerId(), webNote.getContent(), webNote.getPassage(), webNote.getRanges(), webNote.getCreatedDateStringUTC(), webNote.getModified(), webNote.getResourceURI());
							} else {
								// Compares the local note time with the remote modified time. If
								// the remote time cannot be parsed or the local copy is newer, the
								// local text is pushed to core and the legacy service; if the
								// remote copy is newer the local one is overwritten; equal times
								// change nothing.
								Calendar modified = null;
								Calendar updated = Calendar.getInstance();
								updated.setTime(new Date(matchingNote.getTimestamp()));
								try {
									modified = Calendar.getInstance();
									modified.setTime(AppUtil.dfWebServiceDateUTC.parse(webNote.getModified()));
								} catch (ParseException e) {
									// unable to parse set to null
									modified = null;
								}							
								if(modified == null || updated.compareTo(modified) > 0) {
									final BibleRange canonicalRange = getCanonicalCoreRange(matchingNote.getRanges());
									if (canonicalRange != null) {
										enqueueCoreNoteUpdate(canonicalRange.getBeginning().getCrosswayReference(), canonicalRange.getEnd().getCrosswayReference(), matchingNote.getNote().toString(), AppUtil.getCurrentDateStringUTC());
									}
									// The legacy PUT uses the remote server id and ranges with the
									// local text, so only the content flows up.
									ESVDatabase.syncUpUpdatedNote(currentUser.getUsername(), webNote.getServerId(), webNote.getStartRef(), webNote.getEndRef(), matchingNote.getNote().toString(), BibleRange.getRangesTitle(webNote.getRanges(), true), null);
								} else if (modified.compareTo(updated) > 0) {
									updateNote(webNote.getServerId(), webNote.getContent(), webNote.getPassage(), webNote.getRanges(), webNote.getCreatedDateStringUTC(), webNote.getModified());	
								}
							}
							notesServerIdsSQL += webNote.getServerId() + ", ";
						}
						// Same cleanup as highlights and bookmarks, keyed on the note's server id.
						String query = "DELETE FROM " + TABLE_NOTES + " WHERE " + COLUMN_SERVER_ID + " > 0 ";
						if(notesServerIdsSQL.length() > 0) {
							query += String.format("AND %s NOT IN (%s)", COLUMN_SERVER_ID, notesServerIdsSQL.substring(0, notesServerIdsSQL.length()-2));
						}
						execSQL(query);
						// Cleanup orphaned references after bulk delete
						query = "DELETE FROM " + TABLE_NOTES_REFERENCES + " WHERE " + COLUMN_LOCAL_ID + " NOT IN (SELECT " + COLUMN_ID + " FROM " + TABLE_NOTES + ")";
						execSQL(query);
					}
				}
				// The core bootstrap runs only after a successful legacy pull, then the newest
				// core data is fetched and merged, then the profile is refreshed. The result is
				// true when the legacy pull succeeded or a core step reported a change.
				boolean coreChanged = false;
				if (coreBootstrapReady) {
					maybeBootstrapCoreFromLocal(currentUser);
				}
				coreChanged = fetchLatestCoreBibleData(currentUser, true) != null || coreChanged;
				coreChanged = refreshCurrentUserProfileFromCore(currentUser, legacyPassages) || coreChanged;
				return coreBootstrapReady || coreChanged;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean resultsAvailable) {
			// The listener is called on every completion, whatever the result, and then dropped so
			// the finished task holds no reference to it.
			if (completionListener != null) {
				completionListener.onSyncComplete();
			}
			completionListener = null;
		}

		@Override public String className() { return AsyncAllGTY.class.getSimpleName(); }

		private void syncUpNotes(final User currentUser) {
			// Find locally created notes references to add to web service
			String query = "SELECT N." + COLUMN_ID 				+ ", "
					+   "NR." + COLUMN_START_REF			+ ", "
					+   "NR." + COLUMN_END_REF			+ ", "
					+ "N." + COLUMN_CONTENT 				+ ", "
					+ "N." + COLUMN_PASSAGE
					+ " FROM " + TABLE_NOTES			+ " AS N"
					+ " INNER JOIN " + TABLE_NOTES_REFERENCES + " AS NR"
					+ " ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID
					+ " WHERE N." + COLUMN_SERVER_ID + " <= 0 "
					+ "ORDER BY N." + COLUMN_ID + ", "
					+ "NR." + COLUMN_START_REF;
			Cursor cursor = query(query);
			if(cursor != null && cursor.moveToFirst()) {
				Set<Long> coreSyncedNoteIds = new HashSet<Long>();
				do {
					// Rows with any null column are skipped for both services.
					if(!cursor.isNull(cursor.getColumnIndex(COLUMN_ID))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_START_REF))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_END_REF))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_CONTENT))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_PASSAGE))) {
						final long localId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
						final String startRef = cursor.getString(cursor.getColumnIndex(COLUMN_START_REF));
						final String endRef = cursor.getString(cursor.getColumnIndex(COLUMN_END_REF));
						final String content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
						final String passage = cursor.getString(cursor.getColumnIndex(COLUMN_PASSAGE));
						// Core gets one create per note, from its first (lowest start_ref)
						// reference; the timestamp is the newest time of the local note that
						// getLocalNoteStateByStartRef picks for that start verse.
						if (!coreSyncedNoteIds.contains(localId)) {
							enqueueCoreNoteCreate(startRef, endRef, content, formatUtcTimestamp(getLocalNoteStateByStartRef(startRef).timestamp));
							coreSyncedNoteIds.add(localId);
						}
						// Each reference gets its own legacy post, awaited before the next row, so
						// requests go out one at a time.
						RESTRequestTask task = ESVDatabase.syncUpNote(localId, currentUser.getUsername(), startRef, endRef, content, passage, null);
						try {
							task.get();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
					}
				} while (cursor.moveToNext());
			}
			safelyClose(cursor);
		}

		private void syncUpBookmarks(final User currentUser) {
			// Find locally created bookmarks to add to web service
			Cursor cursor = query("SELECT "
					+ COLUMN_ID + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_END_REF
					+ " FROM " + TABLE_FAVORITES
					+ " WHERE " + COLUMN_SERVER_ID + " <= 0;");
			// syncUpFavorite queues the core upsert itself, so there is no separate core call in
			// this loop.
			if(cursor != null && cursor.moveToFirst()) {
				do {
					if(!cursor.isNull(cursor.getColumnIndex(COLUMN_ID))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_START_REF))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_END_REF))) {
						final long localId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
						final String startRef = cursor.getString(cursor.getColumnIndex(COLUMN_START_REF));
						final String endRef = cursor.getString(cursor.getColumnIndex(COLUMN_END_REF));
						RESTRequestTask task = ESVDatabase.syncUpFavorite(localId, currentUser.getUsername(), startRef, endRef, null);
						try {
							task.get();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
					}
				} while (cursor.moveToNext());
			}
			safelyClose(cursor);
		}

		private void syncUpHighlights(final User currentUser) {
			// Find locally created highlights to add to web service
			Cursor cursor = query("SELECT "
					+ COLUMN_ID + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_END_REF + ", "
					+ COLUMN_END_OFFSET + ", "
					+ COLUMN_CLASS_NAME
					+ " FROM " + TABLE_HIGHLIGHTS
					+ " WHERE " + COLUMN_SERVER_ID + " <= 0;");
			if(cursor != null && cursor.moveToFirst()) {
				do {
					if(!cursor.isNull(cursor.getColumnIndex(COLUMN_ID))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_START_REF))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_END_REF))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_END_OFFSET))
							&& !cursor.isNull(cursor.getColumnIndex(COLUMN_CLASS_NAME))) {
						final long localId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
						final String startRef = cursor.getString(cursor.getColumnIndex(COLUMN_START_REF));
						final String endRef = cursor.getString(cursor.getColumnIndex(COLUMN_END_REF));
						final String className = cursor.getString(cursor.getColumnIndex(COLUMN_CLASS_NAME));
						// Each row queues its own core create, using the newest created or
						// modified time stored for its start verse, before its legacy post is sent
						// and awaited.
						enqueueCoreHighlightCreate(startRef, endRef, className, formatUtcTimestamp(getHighlightTimestampByStartRef(startRef)));
						RESTRequestTask task = ESVDatabase.syncUpHighlightedVerse(localId, currentUser.getUsername(), startRef, endRef, className, null);
						try {
							task.get();
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
					}
				} while (cursor.moveToNext());
			}
			safelyClose(cursor);
		}
	}

	public static class AsyncNotes extends AsyncAllGTY {
		/**
		 * Pushes and reconciles only notes; the core fetch and merge at the end of the pass still
		 * apply favorites, highlights and notes alike.
		 */
		public AsyncNotes(final Context context, final SyncCompleteListener syncListener) {
			super(context, syncListener);
			this.syncNotes		= true;
			this.syncHighlights	= false;
			this.syncBookmarks	= false;
		}
	}

	public static class AsyncBookmarks extends AsyncAllGTY {
		/**
		 * Pushes and reconciles only bookmarks; the core fetch and merge still cover all three
		 * kinds.
		 */
		public AsyncBookmarks(final Context context, final SyncCompleteListener syncListener) {
			super(context, syncListener);
			this.syncBookmarks	= true;
			this.syncNotes		= false;
			this.syncHighlights	= false;
		}
	}

	public static class AsyncHighlights extends AsyncAllGTY {
		/**
		 * Pushes and reconciles only highlights; the core fetch and merge still cover all three
		 * kinds.
		 */
		public AsyncHighlights(final Context context, final SyncCompleteListener syncListener) {
			super(context, syncListener);
			this.syncHighlights	= true;
			this.syncNotes		= false;
			this.syncBookmarks	= false;
		}
	}

	// --------------------------------------------------
	// Internal database support
	// --------------------------------------------------

	private static class ESVDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * One helper for the process, built on first use from the application context.
		 * backupDatabase reads this field directly, so a backup before any database access does
		 * nothing.
		 */
		private static ESVDatabaseHelper instance;

		/**
		 * synchronized so two threads opening the database at once cannot build two helpers.
		 */
		public static synchronized ESVDatabaseHelper getInstance() {
			if (instance == null) {
				instance = new ESVDatabaseHelper(MainApplication.getAppContext());
			}

			return instance;
		}

		@Deprecated
		public ESVDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Notes layout with range_start, range_stop and timestamp columns. onUpgrade recreates
		 * Notes in this shape when coming from below version 3, and the version-4 step then reads
		 * these columns to fill the current layout.
		 */
		private static final String CREATE_TABLE_NOTES =
					"CREATE TABLE " + TABLE_NOTES
					+ " ("
					+ COLUMN_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "creation_timestamp"			+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ "update_timestamp" 			+ " REAL, "
					+ "range_start" 			+ " TEXT, "
					+ "range_stop"    			+ " TEXT, "
					+ COLUMN_CONTENT       			+ " TEXT"
					+ ")";

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds the version-6 layout directly, so a fresh install never runs onUpgrade.
			// server_id defaults to -1, which every sync query treats as not yet on the legacy
			// service.
			String query = "CREATE TABLE " + TABLE_FAVORITES
					+ " ("
					+ COLUMN_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_SERVER_ID				+ " INTEGER DEFAULT -1, "
					+ COLUMN_START_REF 				+ " TEXT, "
					+ COLUMN_END_REF    			+ " TEXT, "
					+ COLUMN_CREATED	    		+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_RESOURCE_URI			+ " TEXT"
					+ ");";
			db.execSQL(query);

			query = "CREATE TABLE " + TABLE_HIGHLIGHTS
					+ " ("
					+ COLUMN_ID							+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_SERVER_ID					+ " INTEGER DEFAULT -1, "
					+ COLUMN_START_REF 					+ " TEXT, "
					+ COLUMN_START_OFFSET				+ " TEXT, "
					+ COLUMN_END_REF    				+ " TEXT, "
					+ COLUMN_END_OFFSET   				+ " TEXT, "
					+ COLUMN_CREATED					+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_MODIFIED	    			+ " TIMESTAMP, "
					+ COLUMN_RESOURCE_URI				+ " TEXT, "
					+ COLUMN_CLASS_NAME					+ " TEXT"
					+ ");";
			db.execSQL(query);

			query = "CREATE TABLE " + TABLE_HISTORY	
					+ "	("
					+ COLUMN_ID					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_CREATED	    	+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_VERSE_REFERENCE	+ " TEXT "
					+ ");";
			db.execSQL(query);

			query = "CREATE TABLE " + TABLE_NOTES
					+ " ("
					+ COLUMN_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_SERVER_ID				+ " INTEGER DEFAULT -1, "
					+ COLUMN_CONTENT       			+ " TEXT, "
					+ COLUMN_PASSAGE       			+ " TEXT, "
					+ COLUMN_START_REF 				+ " TEXT, "
					+ COLUMN_END_REF    			+ " TEXT, "
					+ COLUMN_CREATED				+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_MODIFIED 				+ " TIMESTAMP, "
					+ COLUMN_RESOURCE_URI			+ " TEXT"
					+ ");";
			db.execSQL(query);

			query = "CREATE TABLE " + TABLE_NOTES_REFERENCES
					+ " ("
					+ COLUMN_ID    					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_LOCAL_ID        		+ " INTEGER, "
					+ COLUMN_SERVER_ID				+ " INTEGER DEFAULT -1, "
					+ COLUMN_PASSAGE       			+ " TEXT, "
					+ COLUMN_START_REF 				+ " TEXT, "
					+ COLUMN_END_REF    			+ " TEXT"
					+ ");";
			db.execSQL(query);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Steps run in ascending order and each applies when the old version is below its
			// target and the new one reaches it. An upgrade from 2 to 6 runs all four steps in
			// turn; one from 5 runs only the last.
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			if (oldVersion < 3 && newVersion >= 3) {
				// Notes are dropped rather than copied in this step, so notes stored before
				// version 3 do not survive.
				db.execSQL("DROP TABLE IF EXISTS Notes");
				db.execSQL(CREATE_TABLE_NOTES);
			}

			if (oldVersion < 4 && newVersion >= 4) {
				// Highlights table
				String query = "ALTER TABLE " + TABLE_HIGHLIGHTS + " RENAME TO " + TABLE_HIGHLIGHTS + "Temp;";
				db.execSQL(query);

				query = "CREATE TABLE " + TABLE_HIGHLIGHTS
					+ " ("
					+ COLUMN_ID							+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_SERVER_ID					+ " INTEGER DEFAULT -1, "
					+ COLUMN_START_REF 					+ " TEXT, "
					+ COLUMN_START_OFFSET				+ " TEXT, "
					+ COLUMN_END_REF    				+ " TEXT, "
					+ COLUMN_END_OFFSET   				+ " TEXT, "
					+ COLUMN_CREATED					+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_MODIFIED	    			+ " TIMESTAMP, "
					+ COLUMN_RESOURCE_URI				+ " TEXT"
					+ ");";
				db.execSQL(query);

				// range_start and range_stop become start_ref and end_ref; every migrated
				// highlight starts at offset '1' with no end offset, and server_id takes its
				// default of -1.
				query = "INSERT INTO " + TABLE_HIGHLIGHTS + " ("
					+ COLUMN_ID + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_START_OFFSET + ", "
					+ COLUMN_END_REF + ", "
					+ COLUMN_CREATED + ") "
					+ "SELECT "
					+ COLUMN_ID + ", "
					+ "range_start, "
					+ "'1', "
					+ "range_stop, "
					+ "creation_timestamp "
					+ "FROM " + TABLE_HIGHLIGHTS + "Temp;";
				db.execSQL(query);

				query = "DROP TABLE " + TABLE_HIGHLIGHTS + "Temp;";
				db.execSQL(query);

				// Bookmarks table
				query = "ALTER TABLE " + TABLE_FAVORITES + " RENAME TO " + TABLE_FAVORITES + "Temp;";
				db.execSQL(query);

				query = "CREATE TABLE " + TABLE_FAVORITES
					+ " ("
					+ COLUMN_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_SERVER_ID				+ " INTEGER DEFAULT -1, "
					+ COLUMN_START_REF 				+ " TEXT, "
					+ COLUMN_END_REF    			+ " TEXT, "
					+ COLUMN_CREATED	    		+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_RESOURCE_URI			+ " TEXT"
					+ ");";
				db.execSQL(query);

				query = "INSERT INTO " + TABLE_FAVORITES + " ("
					+ COLUMN_ID + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_END_REF + ", "
					+ COLUMN_CREATED + ") "
					+ "SELECT "
					+ COLUMN_ID + ", "
					+ "range_start, "
					+ "range_stop, "
					+ "creation_timestamp "
					+ "FROM " + TABLE_FAVORITES	+ "Temp;";
				db.execSQL(query);

				query = "DROP TABLE " + TABLE_FAVORITES + "Temp;";
				db.execSQL(query);

				// Notes table
				query = "ALTER TABLE " + TABLE_NOTES + " RENAME TO " + TABLE_NOTES + "Temp;";
				db.execSQL(query);

				query = "CREATE TABLE " + TABLE_NOTES
					+ " ("
					+ COLUMN_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_SERVER_ID				+ " INTEGER DEFAULT -1, "
					+ COLUMN_CONTENT       			+ " TEXT, "
					+ COLUMN_PASSAGE       			+ " TEXT, "
					+ COLUMN_START_REF 				+ " TEXT, "
					+ COLUMN_END_REF    			+ " TEXT, "
					+ COLUMN_CREATED				+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_MODIFIED 				+ " TIMESTAMP, "
					+ COLUMN_RESOURCE_URI			+ " TEXT"
					+ ");";
				db.execSQL(query);

				// update_timestamp held milliseconds since the epoch; dividing by 1000 and
				// applying 'unixepoch' gives SQLite datetime text, for example 1000 becomes
				// 1970-01-01 00:00:01.
				query = "INSERT INTO " + TABLE_NOTES + " ("
					+ COLUMN_ID + ", "
					+ COLUMN_CONTENT + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_END_REF + ", "
					+ COLUMN_CREATED + ", "
					+ COLUMN_MODIFIED + ") "
					+ "SELECT "
					+ COLUMN_ID + ", "
					+ COLUMN_CONTENT + ", "
					+ "range_start, "
					+ "range_stop, "
					+ "creation_timestamp, "
					+ "datetime(update_timestamp/1000, 'unixepoch') "
					+ "FROM " + TABLE_NOTES	+ "Temp;";
				db.execSQL(query);

				query = "DROP TABLE " + TABLE_NOTES + "Temp;";
				db.execSQL(query);

				// History table
				query = "ALTER TABLE " + TABLE_HISTORY + " RENAME TO " + TABLE_HISTORY + "Temp;";
				db.execSQL(query);

				query = "CREATE TABLE " + TABLE_HISTORY	
					+ "	("
					+ COLUMN_ID					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_CREATED	    	+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_VERSE_REFERENCE	+ " TEXT "
					+ ");";
				db.execSQL(query);

				query = "INSERT INTO " + TABLE_HISTORY + " ("
					+ COLUMN_ID + ", "
					+ COLUMN_CREATED + ", "
					+ COLUMN_VERSE_REFERENCE + ") "
					+ "SELECT "
					+ COLUMN_ID + ", "
					+ "creation_timestamp, "
					+ COLUMN_VERSE_REFERENCE + " "
					+ "FROM " + TABLE_HISTORY + "Temp;";
				db.execSQL(query);

				query = "DROP TABLE " + TABLE_HISTORY + "Temp;";
				db.execSQL(query);
			}

			if (oldVersion < 5 && newVersion >= 5) {
				// Notes table -- add note references
				String query = "CREATE TABLE " + TABLE_NOTES_REFERENCES
					+ " ("
					+ COLUMN_ID    					+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_LOCAL_ID        		+ " INTEGER, "
					+ COLUMN_SERVER_ID				+ " INTEGER DEFAULT -1, "
					+ COLUMN_PASSAGE       			+ " TEXT, "
					+ COLUMN_START_REF 				+ " TEXT, "
					+ COLUMN_END_REF    			+ " TEXT"
					+ ");";
				db.execSQL(query);

				// Each existing note gets exactly one reference row copied from its own passage
				// and range, with local_id set to the note's _id.
				query = "INSERT INTO " + TABLE_NOTES_REFERENCES + " ("
					+ COLUMN_LOCAL_ID + ", "
					+ COLUMN_SERVER_ID + ", "
					+ COLUMN_PASSAGE + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_END_REF + ") "
					+ "SELECT "
					+ COLUMN_ID + ", "
					+ COLUMN_SERVER_ID + ", "
					+ COLUMN_PASSAGE + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_END_REF + " "
					+ "FROM " + TABLE_NOTES + ";";
				db.execSQL(query);
			}
			
			if (oldVersion < 6 && newVersion >= 6) {
				// Added highlight class name data
				String query = "ALTER TABLE " + TABLE_HIGHLIGHTS + " RENAME TO " + TABLE_HIGHLIGHTS + "Temp;";
				db.execSQL(query);

				query = "CREATE TABLE " + TABLE_HIGHLIGHTS
					+ " ("
					+ COLUMN_ID							+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_SERVER_ID					+ " INTEGER DEFAULT -1, "
					+ COLUMN_START_REF 					+ " TEXT, "
					+ COLUMN_START_OFFSET				+ " TEXT, "
					+ COLUMN_END_REF    				+ " TEXT, "
					+ COLUMN_END_OFFSET   				+ " TEXT, "
					+ COLUMN_CREATED					+ " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
					+ COLUMN_MODIFIED	    			+ " TIMESTAMP, "
					+ COLUMN_RESOURCE_URI				+ " TEXT, "
					+ COLUMN_CLASS_NAME					+ " TEXT"
					+ ");";
				db.execSQL(query);

				// Every migrated highlight gets the style 'yellow', since the previous layout had
				// no class_name column.
				query = "INSERT INTO " + TABLE_HIGHLIGHTS + " ("
					+ COLUMN_ID + ", "
					+ COLUMN_SERVER_ID + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_START_OFFSET + ", "
					+ COLUMN_END_REF + ", "
					+ COLUMN_END_OFFSET + ", "
					+ COLUMN_CREATED + ", "
					+ COLUMN_MODIFIED + ", "
					+ COLUMN_RESOURCE_URI + ", "
					+ COLUMN_CLASS_NAME + ") "
					+ "SELECT "
					+ COLUMN_ID + ", "
					+ COLUMN_SERVER_ID + ", "
					+ COLUMN_START_REF + ", "
					+ COLUMN_START_OFFSET + ", "
					+ COLUMN_END_REF + ", "
					+ COLUMN_END_OFFSET + ", "
					+ COLUMN_CREATED + ", "
					+ COLUMN_MODIFIED + ", "
					+ COLUMN_RESOURCE_URI + ", "
					+ "'yellow' "
					+ "FROM " + TABLE_HIGHLIGHTS + "Temp;";
				db.execSQL(query);

				query = "DROP TABLE " + TABLE_HIGHLIGHTS + "Temp;";
				db.execSQL(query);
			}
		}

		public void backupDatabase() {
			try {
				// Copies the database file to the external storage root under a name prefixed with
				// the current UTC date string. Nothing happens if that storage cannot be written
				// or the file does not exist, and any exception is only printed.
				File sd = Environment.getExternalStorageDirectory();
				File data = Environment.getDataDirectory();

				if (sd.canWrite()) {
					String currentDBPath = "//data//com.garsabex.macarthurstudybible//databases//" + DATABASE_NAME;
					String backupDBPath = AppUtil.getCurrentDateStringUTC() + " " + DATABASE_NAME;
					File currentDB = new File(data, currentDBPath);
					File backupDB = new File(sd, backupDBPath);

					if (currentDB.exists()) {
						FileChannel src = new FileInputStream(currentDB).getChannel();
						FileChannel dst = new FileOutputStream(backupDB).getChannel();
						// Copies src.size() bytes starting at offset 0 into the new backup file.
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shared connection used by every static method; openDB opens it on first use and reopens it
	 * if it was closed.
	 */
	private static SQLiteDatabase db;

	/**
	 * Projection used by allHighlighted, which buildCoreHighlightsFromLocal reads by these column
	 * names.
	 */
	private static final String[] highlightsColumns = new String[] {
		COLUMN_ID,
		COLUMN_SERVER_ID,
		COLUMN_START_REF,
		COLUMN_START_OFFSET,
		COLUMN_END_REF,
		COLUMN_END_OFFSET,
		COLUMN_CREATED,
		COLUMN_MODIFIED,
		COLUMN_RESOURCE_URI,
		COLUMN_CLASS_NAME
	};
	/**
	 * Projection used by allFavorites, read by buildCoreFavoritesFromLocal.
	 */
	private static final String[] favoritesColumns = new String[] {
		COLUMN_ID,
		COLUMN_SERVER_ID,
		COLUMN_START_REF,
		COLUMN_END_REF,
		COLUMN_CREATED,
		COLUMN_RESOURCE_URI
    };
	/**
	 * Projection for the history reads and listing.
	 */
	private static final String[] historyColumns = new String[] {
		COLUMN_ID,
		COLUMN_CREATED,
		COLUMN_VERSE_REFERENCE
    };
	private static final String[] notesColumns = new String[] {
		COLUMN_ID,
		COLUMN_SERVER_ID,
		COLUMN_CONTENT,
		COLUMN_PASSAGE,
		COLUMN_START_REF,
		COLUMN_END_REF,
		COLUMN_CREATED,
		COLUMN_MODIFIED,
		COLUMN_RESOURCE_URI
    };
	
	private static final String[] notesReferencesColumns = new String[] {
		COLUMN_ID,
		COLUMN_LOCAL_ID,
		COLUMN_SERVER_ID,
		COLUMN_PASSAGE,
		COLUMN_START_REF,
		COLUMN_END_REF
    };

	/**
	 * Carries a highlight just inserted locally, so the core create and the legacy post send the
	 * same values and the legacy callback can store its server id on localId's row.
	 */
	private static class QueuedHighlightCreate {
		final long localId;
		final String startRef;
		final String endRef;
		final String color;
		final String timestamp;

		QueuedHighlightCreate(final long localId,
							  final String startRef,
							  final String endRef,
							  final String color,
							  final String timestamp) {
			this.localId = localId;
			this.startRef = startRef;
			this.endRef = endRef;
			this.color = color;
			this.timestamp = timestamp;
		}
	}

	/**
	 * The newest local note whose reference starts at a given verse, its newest
	 * created-or-modified time, and the ids of other notes with that start, which
	 * upsertLocalCoreNote deletes.
	 */
	private static class LocalNoteState {
		long localId;
		long timestamp;
		List<Long> duplicateIds = new ArrayList<Long>();
	}

	/**
	 * Core calls run one at a time in submission order, so a delete queued before a create for the
	 * same verse key reaches the service first.
	 */
	private static final ExecutorService CORE_SYNC_EXECUTOR = Executors.newSingleThreadExecutor();
	/**
	 * Highlight replacements run on their own single thread: serialised against each other, but
	 * not ordered against core calls.
	 */
	private static final ExecutorService LEGACY_REPLACEMENT_EXECUTOR = Executors.newSingleThreadExecutor();

	private static User getCurrentCoreUser() {
		// Read when each queued core call runs, not when it is queued, so a logout in between
		// stops the call.
		return AppState.getInstance(MainApplication.getAppContext()).getCurrentUser();
	}

	private static boolean canSyncCore(User user) {
		// Core calls need a logged-in user with both a core access token and a username; every
		// core entry point checks this first.
		return user != null
				&& user.isLoggedIn()
				&& !TextUtils.isEmpty(user.getCoreAccessToken())
				&& !TextUtils.isEmpty(user.getUsername());
	}

	private static void persistCoreUser(User user) {
		if (user != null) {
			AppState.getInstance(MainApplication.getAppContext()).saveCurrentUserSettings(user);
		}
	}

	/**
	 * Trims and lower-cases, so usernames differing only in case or surrounding spaces compare
	 * equal in the bootstrap check.
	 */
	private static String normalizeEmail(String email) {
		if (email == null) {
			return null;
		}
		return email.trim().toLowerCase();
	}

	private static String trimToNull(String value) {
		// Null, empty and whitespace-only strings all become null.
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		value = value.trim();
		return value.length() > 0 ? value : null;
	}

	private static void upgradeLegacyUserSessionIfNeeded(User user) {
		// Runs only for a logged-in user who has no core token yet but still has a stored username
		// and password; anyone else returns at once.
		if (user == null
				|| !user.isLoggedIn()
				|| canSyncCore(user)
				|| TextUtils.isEmpty(user.getUsername())
				|| TextUtils.isEmpty(user.getPassword())) {
			return;
		}

		// await blocks the calling thread until the login request finishes; any failure or
		// unparseable response leaves the user unchanged.
		final RESTResult result = CoreServiceAPI.await(
				WebServiceAPI.postMobileLogin(user.getUsername(), user.getPassword(), null, null));
		if (result == null || !result.isSuccessful()) {
			return;
		}

		Gson gson = new GsonBuilder().create();
		MobileLoginResponse response = gson.fromJson(result.getSuccessData().getResponseData(), MobileLoginResponse.class);
		if (response == null) {
			return;
		}

		String username = trimToNull(response.getUsername());
		String firstName = trimToNull(response.getFirstName());
		String lastName = trimToNull(response.getLastName());
		String legacyAccessToken = trimToNull(response.getLegacyAccessToken());
		String coreAccessToken = trimToNull(response.getCoreAccessToken());
		String coreRefreshToken = trimToNull(response.getCoreRefreshToken());
		String coreIdToken = trimToNull(response.getCoreIdToken());
		String cognitoAccessToken = trimToNull(response.getCognitoAccessToken());
		String cognitoIdToken = trimToNull(response.getCognitoIdToken());
		String cognitoRefreshToken = trimToNull(response.getCognitoRefreshToken());
		String lastAuthUser = trimToNull(response.getLastAuthUser());
		boolean changed = false;

		// Each field is copied only when the response has a non-empty value that differs, so
		// blanks in the response never erase stored values.
		if (!TextUtils.isEmpty(username) && !TextUtils.equals(username, user.getUsername())) {
			user.setUsername(username);
			changed = true;
		}
		if (!TextUtils.isEmpty(firstName) && !TextUtils.equals(firstName, user.getFirstName())) {
			user.setFirstName(firstName);
			changed = true;
		}
		if (!TextUtils.isEmpty(lastName) && !TextUtils.equals(lastName, user.getLastName())) {
			user.setLastName(lastName);
			changed = true;
		}
		if (!TextUtils.isEmpty(legacyAccessToken) && !TextUtils.equals(legacyAccessToken, user.getAccessToken())) {
			user.setAccessToken(legacyAccessToken);
			changed = true;
		}
		if (!TextUtils.isEmpty(coreAccessToken) && !TextUtils.equals(coreAccessToken, user.getCoreAccessToken())) {
			user.setCoreAccessToken(coreAccessToken);
			changed = true;
		}
		if (!TextUtils.isEmpty(coreRefreshToken) && !TextUtils.equals(coreRefreshToken, user.getCoreRefreshToken())) {
			user.setCoreRefreshToken(coreRefreshToken);
			changed = true;
		}
		if (!TextUtils.isEmpty(coreIdToken) && !TextUtils.equals(coreIdToken, user.getCoreIdToken())) {
			user.setCoreIdToken(coreIdToken);
			changed = true;
		}
		if (!TextUtils.isEmpty(cognitoAccessToken) && !TextUtils.equals(cognitoAccessToken, user.getCognitoAccessToken())) {
			user.setCognitoAccessToken(cognitoAccessToken);
			changed = true;
		}
		if (!TextUtils.isEmpty(cognitoIdToken) && !TextUtils.equals(cognitoIdToken, user.getCognitoIdToken())) {
			user.setCognitoIdToken(cognitoIdToken);
			changed = true;
		}
		if (!TextUtils.isEmpty(cognitoRefreshToken) && !TextUtils.equals(cognitoRefreshToken, user.getCognitoRefreshToken())) {
			user.setCognitoRefreshToken(cognitoRefreshToken);
			changed = true;
		}
		if (!TextUtils.isEmpty(lastAuthUser) && !TextUtils.equals(lastAuthUser, user.getLastAuthUser())) {
			user.setLastAuthUser(lastAuthUser);
			changed = true;
		}
		// The username from the response also becomes the bootstrap email, which
		// maybeBootstrapCoreFromLocal compares against.
		if (!TextUtils.isEmpty(username) && !TextUtils.equals(username, user.getCoreBootstrapEmail())) {
			user.setCoreBootstrapEmail(username);
			changed = true;
		}
		// Unlike the other fields, the paid flag follows the response in both directions.
		if (user.isGTYPaidUser() != response.hasMacArthurNotesAccess()) {
			user.setGTYPaidUser(response.hasMacArthurNotesAccess());
			changed = true;
		}

		// The user is saved only when something actually changed.
		if (changed) {
			persistCoreUser(user);
		}
	}

	private static String toCoreVerseKey(String crosswayReference) {
		// Turns a reference string into the dashed core key: a leading non-digit character is
		// dropped, at least 8 characters must remain, and the first eight are split 2-3-3. For
		// example "12345678" or "x12345678" become "12-345-678"; "1234567" gives null.
		if (TextUtils.isEmpty(crosswayReference)) {
			return null;
		}

		String raw = Character.isDigit(crosswayReference.charAt(0)) ? crosswayReference : crosswayReference.substring(1);
		if (raw.length() < 8) {
			return null;
		}

		return raw.substring(0, 2) + "-" + raw.substring(2, 5) + "-" + raw.substring(5, 8);
	}

	private static String fromCoreVerseKey(String verseKey) {
		// Removes the dashes, so "12-345-678" becomes "12345678"; a leading non-digit character
		// dropped by toCoreVerseKey is not restored.
		if (TextUtils.isEmpty(verseKey)) {
			return null;
		}
		return verseKey.replace("-", "");
	}

	private static String normalizeCoreHighlightColor(String className) {
		// Maps a local style name to a core colour: empty or unknown gives "yellow", "purple"
		// gives "blue", and the five accepted names come back lower-cased, so "Green" becomes
		// "green".
		if (TextUtils.isEmpty(className)) {
			return "yellow";
		}
		if ("purple".equalsIgnoreCase(className)) {
			return "blue";
		}
		if ("yellow".equalsIgnoreCase(className)
				|| "blue".equalsIgnoreCase(className)
				|| "red".equalsIgnoreCase(className)
				|| "green".equalsIgnoreCase(className)
				|| "orange".equalsIgnoreCase(className)) {
			return className.toLowerCase();
		}
		return "yellow";
	}

	private static long parseUtcTimestamp(String date) {
		// Accepts either epoch milliseconds as digits or the web service date format; empty or
		// unparseable input gives 0, which sorts as older than any real time.
		if (TextUtils.isEmpty(date)) {
			return 0L;
		}
		try {
			return Long.parseLong(date);
		} catch (NumberFormatException ignored) {
			// Not epoch milliseconds; fall back to the web service date format.
		}

		try {
			return AppUtil.dfWebServiceDateUTC.parse(date).getTime();
		} catch (ParseException e) {
			return 0L;
		}
	}

	private static String formatUtcTimestamp(long timestamp) {
		// Formats in the same web service date format that parseUtcTimestamp reads back.
		return AppUtil.dfWebServiceDateUTC.format(new Date(timestamp));
	}

	private static boolean isResponseCode(RESTResult result, int responseCode) {
		return result != null && result.getResponseCode() == responseCode;
	}

	private static void updateCoreVersion(User user, int version) {
		// Versions of 0 or below are ignored, and the user is saved only when the version actually
		// changes.
		if (user == null || version <= 0) {
			return;
		}
		if (user.getCoreBibleDataVersion() != version) {
			user.setCoreBibleDataVersion(version);
			persistCoreUser(user);
		}
	}

	private static boolean applyCoreMutationVersion(User user, RESTResult result) {
		// Any successful result returns true, even when the body yields no mutation result and the
		// version stays as it was.
		if (result == null || !result.isSuccessful()) {
			return false;
		}

		CoreMutationResult mutationResult =
				CoreServiceAPI.parseMutationResult(result.getSuccessData().getResponseData());
		if (mutationResult != null) {
			updateCoreVersion(user, mutationResult.getResolvedVersion());
		}
		return true;
	}

	private static int ensureCoreVersionLoaded(User user) {
		// A stored version above zero is trusted; otherwise the latest data is fetched, without
		// merging, just to learn the version. A failed fetch leaves 0.
		if (user == null) {
			return 0;
		}
		if (user.getCoreBibleDataVersion() > 0) {
			return user.getCoreBibleDataVersion();
		}
		fetchLatestCoreBibleData(user, false);
		return user.getCoreBibleDataVersion();
	}

	private static CoreBibleDataResponse fetchLatestCoreBibleData(User user, boolean mergeIntoLocal) {
		// Asks for data newer than the stored version, clamped at 0. The version is always
		// recorded, but local tables are merged only when asked and the response is not already up
		// to date.
		if (!canSyncCore(user)) {
			return null;
		}

		final RESTResult result = CoreServiceAPI.await(
				CoreServiceAPI.getBibleDataConditional(user, Math.max(user.getCoreBibleDataVersion(), 0), null, null));
		if (result == null || !result.isSuccessful()) {
			return null;
		}

		CoreBibleDataResponse response = CoreServiceAPI.parseBibleData(result.getSuccessData().getResponseData());
		if (response == null) {
			return null;
		}
		updateCoreVersion(user, response.getVersion());
		if (mergeIntoLocal && !response.isUpToDate()) {
			mergeCoreBibleData(response);
		}
		return response;
	}

	private static void maybeBootstrapCoreFromLocal(User user) {
		// Imports all local data once per account: skipped when a bootstrap already completed for
		// the same normalized email. The deduplicated local favorites, highlights and notes are
		// sent in one call.
		if (!canSyncCore(user)) {
			return;
		}

		String currentEmail = normalizeEmail(user.getUsername());
		if (TextUtils.isEmpty(currentEmail)
				|| (user.isCoreBootstrapComplete()
						&& TextUtils.equals(normalizeEmail(user.getCoreBootstrapEmail()), currentEmail))) {
			return;
		}

		final RESTResult result = CoreServiceAPI.await(
				CoreServiceAPI.importUserDataFromSql(
						user,
						currentEmail,
						buildCoreNotesFromLocal(),
						buildCoreHighlightsFromLocal(),
						buildCoreFavoritesFromLocal(),
						null,
						null));
		if (result == null || !result.isSuccessful()) {
			return;
		}

		// Marked complete only after a successful import, so a failed attempt is retried on the
		// next sync pass.
		user.setCoreBootstrapComplete(true);
		user.setCoreBootstrapEmail(currentEmail);
		applyCoreMutationVersion(user, result);
		persistCoreUser(user);
	}

	private static boolean refreshCurrentUserProfileFromCore(User user, UserPassagesResult legacyPassages) {
		// Copies non-empty name fields from the core profile and recomputes notes access. When the
		// profile cannot be fetched or parsed, access is still recomputed from the legacy data
		// alone.
		if (!canSyncCore(user)) {
			return false;
		}

		final RESTResult result = CoreServiceAPI.await(
				CoreServiceAPI.getUserProfile(user, null, null));
		if (result == null || !result.isSuccessful()) {
			return applyMacArthurNotesEntitlement(user, null, legacyPassages);
		}

		CoreUserProfile profile = CoreServiceAPI.parseUserProfile(result.getSuccessData().getResponseData());
		if (profile == null) {
			return applyMacArthurNotesEntitlement(user, null, legacyPassages);
		}

		boolean changed = false;
		String firstName = trimToNull(profile.getFirstName());
		String lastName = trimToNull(profile.getLastName());
		if (!TextUtils.isEmpty(firstName) && !TextUtils.equals(firstName, user.getFirstName())) {
			user.setFirstName(firstName);
			changed = true;
		}
		if (!TextUtils.isEmpty(lastName) && !TextUtils.equals(lastName, user.getLastName())) {
			user.setLastName(lastName);
			changed = true;
		}

		changed = applyMacArthurNotesEntitlement(user, profile, legacyPassages) || changed;

		if (changed) {
			persistCoreUser(user);
		}

		return changed;
	}

	private static boolean applyMacArthurNotesEntitlement(
			User user,
			CoreUserProfile profile,
			UserPassagesResult legacyPassages
	) {
		// Access already granted is kept: hasNotesAccess is true whenever the user is already
		// marked paid, so this can only switch the flag on. Returns true only when it changed.
		boolean hasNotesAccess = user.isGTYPaidUser()
				|| MacArthurNotesEntitlementHelper.resolveHasAccess(user, profile, legacyPassages);
		if (user.isGTYPaidUser() == hasNotesAccess) {
			return false;
		}
		user.setGTYPaidUser(hasNotesAccess);
		return true;
	}

	private static CoreFavorite[] buildCoreFavoritesFromLocal() {
		// Deduplicates by start verse key, keeping the newest created time; with equal times the
		// later row wins because of >=. Rows whose reference cannot form a key are skipped.
		final Cursor cursor = allFavorites();
		Map<String, CoreFavorite> deduped = new HashMap<String, CoreFavorite>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				final String verseKey = toCoreVerseKey(cursor.getString(cursor.getColumnIndex(COLUMN_START_REF)));
				if (TextUtils.isEmpty(verseKey)) {
					continue;
				}
				final long timestamp = parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
				CoreFavorite existing = deduped.get(verseKey);
				if (existing == null || timestamp >= existing.getTimestamp()) {
					deduped.put(verseKey, new CoreFavorite(verseKey, timestamp));
				}
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);
		return deduped.values().toArray(new CoreFavorite[deduped.size()]);
	}

	private static CoreHighlight[] buildCoreHighlightsFromLocal() {
		// Deduplicates by start verse key, using the later of modified and created. For example
		// created 100 and modified 300 gives 300, which beats another row at 200 with the same
		// start.
		final Cursor cursor = allHighlighted();
		Map<String, CoreHighlight> deduped = new HashMap<String, CoreHighlight>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				final String startRef = cursor.getString(cursor.getColumnIndex(COLUMN_START_REF));
				final String endRef = cursor.getString(cursor.getColumnIndex(COLUMN_END_REF));
				final String verseKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(verseKey)) {
					continue;
				}
				final long modified = parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIED)));
				final long created = parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
				final long timestamp = Math.max(modified, created);
				CoreHighlight existing = deduped.get(verseKey);
				if (existing == null || timestamp >= existing.getTimestamp()) {
					deduped.put(verseKey, new CoreHighlight(
							verseKey,
							toCoreVerseKey(endRef),
							normalizeCoreHighlightColor(cursor.getString(cursor.getColumnIndex(COLUMN_CLASS_NAME))),
							timestamp));
				}
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);
		return deduped.values().toArray(new CoreHighlight[deduped.size()]);
	}

	private static CoreNote[] buildCoreNotesFromLocal() {
		// Only the first row of each note is used; allNotes orders by note id then start_ref, so
		// that is the note's lowest start. Notes are then deduplicated by that start key, newest
		// winning.
		final Cursor cursor = allNotes();
		Map<String, CoreNote> deduped = new HashMap<String, CoreNote>();
		Set<Long> seenNoteIds = new HashSet<Long>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				final long noteId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
				if (seenNoteIds.contains(noteId)) {
					continue;
				}
				seenNoteIds.add(noteId);
				final String startRef = cursor.getString(cursor.getColumnIndex(COLUMN_START_REF));
				final String endRef = cursor.getString(cursor.getColumnIndex(COLUMN_END_REF));
				final String verseKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(verseKey)) {
					continue;
				}
				final long modified = parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIED)));
				final long created = parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED)));
				final long timestamp = Math.max(modified, created);
				CoreNote existing = deduped.get(verseKey);
				if (existing == null || timestamp >= existing.getTimestamp()) {
					deduped.put(verseKey, new CoreNote(
							verseKey,
							toCoreVerseKey(endRef),
							cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT)),
							timestamp));
				}
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);
		return deduped.values().toArray(new CoreNote[deduped.size()]);
	}

	private static void mergeCoreBibleData(CoreBibleDataResponse response) {
		// Favorites, highlights and notes are merged in that order, each item through its own
		// upsert, which compares times before changing anything.
		if (response == null) {
			return;
		}

		CoreFavorite[] favorites = response.getFavorites();
		for (CoreFavorite favorite : favorites) {
			upsertLocalCoreFavorite(favorite);
		}

		CoreHighlight[] highlights = response.getHighlights();
		for (CoreHighlight highlight : highlights) {
			upsertLocalCoreHighlight(highlight);
		}

		CoreNote[] notes = response.getNotes();
		for (CoreNote note : notes) {
			upsertLocalCoreNote(note);
		}
	}

	private static void upsertLocalCoreFavorite(CoreFavorite favorite) {
		if (favorite == null || TextUtils.isEmpty(favorite.getVerseKey())) {
			return;
		}

		String startRef = fromCoreVerseKey(favorite.getVerseKey());
		if (TextUtils.isEmpty(startRef)) {
			return;
		}
		// A local favorite at least as new as the remote one is kept. For example local 2000
		// against remote 2000 keeps the local row; local 1000 against remote 2000 replaces it.
		if (getFavoriteTimestampByStartRef(startRef) >= favorite.getTimestamp()) {
			return;
		}

		// All local favorites with this start are replaced by one single-verse favorite with
		// server_id -1, which leaves it for the next legacy push.
		deleteLocalFavoritesByStartRef(startRef);
		BibleReference start = new BibleReference(startRef);
		addFavorite(-1, new BibleRange(start), formatUtcTimestamp(favorite.getTimestamp()), null);
	}

	private static void upsertLocalCoreHighlight(CoreHighlight highlight) {
		if (highlight == null || TextUtils.isEmpty(highlight.getVerseKey())) {
			return;
		}

		String startRef = fromCoreVerseKey(highlight.getVerseKey());
		// A missing end key means a single-verse highlight, so the start key is used for both
		// ends.
		String endRef = fromCoreVerseKey(TextUtils.isEmpty(highlight.getEndVerseKey())
				? highlight.getVerseKey()
				: highlight.getEndVerseKey());
		if (TextUtils.isEmpty(startRef) || TextUtils.isEmpty(endRef)) {
			return;
		}
		long localTimestamp = getHighlightTimestampByStartRef(startRef);
		if (localTimestamp >= highlight.getTimestamp()) {
			return;
		}

		// Every local highlight with this start is replaced by the remote one, stored with
		// server_id -1 and the remote time as both created and modified.
		deleteLocalHighlightsByStartRef(startRef);
		addHighlight(
				-1,
				new BibleRange(startRef, endRef),
				normalizeCoreHighlightColor(highlight.getColor()),
				formatUtcTimestamp(highlight.getTimestamp()),
				formatUtcTimestamp(highlight.getTimestamp()),
				null);
	}

	private static void upsertLocalCoreNote(CoreNote note) {
		if (note == null || TextUtils.isEmpty(note.getVerseKey())) {
			return;
		}

		String startRef = fromCoreVerseKey(note.getVerseKey());
		// A missing end key means the note covers a single verse.
		String endRef = fromCoreVerseKey(TextUtils.isEmpty(note.getEndVerseKey())
				? note.getVerseKey()
				: note.getEndVerseKey());
		if (TextUtils.isEmpty(startRef) || TextUtils.isEmpty(endRef)) {
			return;
		}

		LocalNoteState localState = getLocalNoteStateByStartRef(startRef);
		if (localState != null && localState.timestamp >= note.getTimestamp()) {
			return;
		}

		BibleRange range = new BibleRange(startRef, endRef);
		final String passage = BibleRange.getRangesTitle(new BibleRange[]{range}, true);
		final String modified = formatUtcTimestamp(note.getTimestamp());
		// With no local note at that start the remote note is added as new; otherwise the newest
		// local note is rewritten in place so it keeps its local id.
		if (localState == null) {
			addNote(
					-1,
					note.getText(),
					passage,
					new BibleRange[]{range},
					modified,
					modified,
					null);
			return;
		}

		// The rewritten note loses its server id and resource URI, which leaves it for the next
		// legacy push.
		final ContentValues values = new ContentValues();
		values.put(COLUMN_SERVER_ID, -1);
		values.put(COLUMN_CONTENT, note.getText());
		values.put(COLUMN_PASSAGE, passage);
		values.put(COLUMN_CREATED, modified);
		values.put(COLUMN_MODIFIED, modified);
		values.put(COLUMN_RESOURCE_URI, (String) null);
		update(TABLE_NOTES, values, COLUMN_ID + " = ?", new String[]{String.valueOf(localState.localId)});

		// Its references are replaced by the single remote range, and other notes starting at the
		// same verse are deleted so one note remains per start.
		execSQL("DELETE FROM " + TABLE_NOTES_REFERENCES + " WHERE " + COLUMN_LOCAL_ID + " = " + localState.localId);
		ContentValues rangeValues = new ContentValues();
		rangeValues.put(COLUMN_LOCAL_ID, localState.localId);
		rangeValues.put(COLUMN_SERVER_ID, -1);
		rangeValues.put(COLUMN_PASSAGE, range.toString());
		rangeValues.put(COLUMN_START_REF, startRef);
		rangeValues.put(COLUMN_END_REF, endRef);
		insert(TABLE_NOTES_REFERENCES, null, rangeValues);

		for (Long duplicateId : localState.duplicateIds) {
			deleteLocalNoteById(duplicateId);
		}
	}

	private static long getFavoriteTimestampByStartRef(String startRef) {
		// Returns the newest created time among favorites with this start, or 0 when there are
		// none.
		long timestamp = 0L;
		Cursor cursor = query(
				"SELECT " + COLUMN_CREATED + " FROM " + TABLE_FAVORITES
						+ " WHERE " + COLUMN_START_REF + " = ?"
						+ " ORDER BY " + COLUMN_CREATED + " DESC", new String[]{startRef});
		if (cursor != null && cursor.moveToFirst()) {
			do {
				timestamp = Math.max(timestamp, parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED))));
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);
		return timestamp;
	}

	private static long getHighlightTimestampByStartRef(String startRef) {
		// Returns the newest created or modified time among highlights with this start, or 0 when
		// there are none or nothing parses.
		long timestamp = 0L;
		Cursor cursor = query(
				"SELECT " + COLUMN_CREATED + ", " + COLUMN_MODIFIED + " FROM " + TABLE_HIGHLIGHTS
						+ " WHERE " + COLUMN_START_REF + " = ?", new String[]{startRef});
		if (cursor != null && cursor.moveToFirst()) {
			do {
				timestamp = Math.max(timestamp, parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED))));
				timestamp = Math.max(timestamp, parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIED))));
			} while (cursor.moveToNext());
		}
		safelyClose(cursor);
		return timestamp;
	}

	private static LocalNoteState getLocalNoteStateByStartRef(String startRef) {
		// Rows are sorted newest first, so the first one becomes the kept note and every later row
		// is recorded as a duplicate. Returns null when no reference starts at this verse.
		Cursor cursor = query(
				"SELECT N." + COLUMN_ID + ", N." + COLUMN_CREATED + ", N." + COLUMN_MODIFIED
						+ " FROM " + TABLE_NOTES + " N"
						+ " INNER JOIN " + TABLE_NOTES_REFERENCES + " NR"
						+ " ON N." + COLUMN_ID + " = NR." + COLUMN_LOCAL_ID
						+ " WHERE NR." + COLUMN_START_REF + " = ?"
						+ " ORDER BY N." + COLUMN_MODIFIED + " DESC, N." + COLUMN_CREATED + " DESC", new String[]{startRef});
		if (cursor != null && cursor.moveToFirst()) {
			LocalNoteState localState = new LocalNoteState();
			localState.localId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
			localState.timestamp = Math.max(
					parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_CREATED))),
					parseUtcTimestamp(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIED))));
			while (cursor.moveToNext()) {
				localState.duplicateIds.add(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
			}
			safelyClose(cursor);
			return localState;
		}
		safelyClose(cursor);
		return null;
	}

	private static RESTResult createSuccessfulResult() {
		// A synthetic success used where no request was made, such as when the user is not logged
		// in.
		RESTResult result = new RESTResult("", "");
		result.setSuccessful(true);
		return result;
	}

	private static RESTResult createFailedResult(String message) {
		// A synthetic failure with response code and error code -1, used when an awaited request
		// gave no result at all.
		RESTResult result = new RESTResult("", "");
		result.setSuccessful(false);
		result.setResponseCode(-1);
		RESTResult.RESTError error = RESTResult.RESTError.newRESTErrorFromString(message);
		error.setErrorCode(-1);
		result.setErrorData(error);
		return result;
	}

	private static void dispatchSuccessfulCompletion(RESTRequestCompletionListener completionListener) {
		// Calls the listener on the caller's thread, unlike dispatchCompletionOnMainThread.
		if (completionListener != null) {
			completionListener.onRequestCompleted(createSuccessfulResult(), null);
		}
	}

	private static void dispatchCompletionOnMainThread(final RESTRequestCompletionListener completionListener, final RESTResult result) {
		if (completionListener == null) {
			return;
		}
		// Posts to the main looper so listeners can update the UI from background work; a null
		// result is reported as success.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				completionListener.onRequestCompleted(result != null ? result : createSuccessfulResult(), null);
			}
		});
	}

	private static List<Integer> collectServerIds(Cursor cursor) {
		// Returns only server ids above zero, so rows never confirmed by the legacy service
		// (default -1) are never sent as deletes.
		List<Integer> serverIds = new ArrayList<Integer>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				int serverId = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID));
				if (serverId > 0) {
					serverIds.add(serverId);
				}
			} while (cursor.moveToNext());
		}
		return serverIds;
	}

	private static void dispatchLegacyFavoriteDeletes(final User currentUser,
													 final List<Integer> serverIds,
													 final RESTRequestCompletionListener completionListener) {
		// With nothing to delete or no logged-in user, success is reported immediately.
		if (currentUser == null || !currentUser.isLoggedIn() || serverIds == null || serverIds.isEmpty()) {
			dispatchSuccessfulCompletion(completionListener);
			return;
		}

		for (int i = 0; i < serverIds.size(); i++) {
			// Only the last request carries the listener, so it is called once rather than once
			// per server id.
			RESTRequestCompletionListener listenerForRequest = i == serverIds.size() - 1 ? completionListener : null;
			WebServiceAPI.deleteBookmark(currentUser.getUsername(), serverIds.get(i), listenerForRequest, null);
		}
	}

	private static void dispatchLegacyHighlightDeletes(final User currentUser,
													   final List<Integer> serverIds,
													   final RESTRequestCompletionListener completionListener) {
		if (currentUser == null || !currentUser.isLoggedIn() || serverIds == null || serverIds.isEmpty()) {
			dispatchSuccessfulCompletion(completionListener);
			return;
		}

		for (int i = 0; i < serverIds.size(); i++) {
			RESTRequestCompletionListener listenerForRequest = i == serverIds.size() - 1 ? completionListener : null;
			WebServiceAPI.deleteHighlight(currentUser.getUsername(), serverIds.get(i), listenerForRequest, null);
		}
	}

	private static List<Integer> getHighlightServerIds(BibleRange bibleRange) {
		// Exact start and end match, used to read ids before the matching rows are deleted.
		final Cursor cursor = query("SELECT "
				+ COLUMN_SERVER_ID
				+ " FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_START_REF + " = '" + bibleRange.getBeginning().getCrosswayReference() + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "';");
		List<Integer> serverIds = collectServerIds(cursor);
		safelyClose(cursor);
		return serverIds;
	}

	private static void removeLocalHighlight(BibleRange bibleRange) {
		// Exact start and end match; highlights covering wider or narrower ranges are left alone.
		execSQL("DELETE FROM " + TABLE_HIGHLIGHTS
				+ " WHERE " + COLUMN_START_REF + " = '" + bibleRange.getBeginning().getCrosswayReference() + "'"
				+ " AND " + COLUMN_END_REF + " = '" + bibleRange.getEnd().getCrosswayReference() + "';");
	}

	private static QueuedHighlightCreate insertLocalHighlight(BibleRange bibleRange, String color, String timestamp) {
		// Inserted with server_id -1 so the legacy sync treats the piece as new; the returned id
		// lets the later callback attach its server id.
		long localId = addHighlight(-1, bibleRange, color, timestamp, timestamp, null);
		return new QueuedHighlightCreate(
				localId,
				bibleRange.getBeginning().getCrosswayReference(),
				bibleRange.getEnd().getCrosswayReference(),
				color,
				timestamp);
	}

	private static void syncLegacyHighlightReplacement(final User currentUser,
													   final List<Integer> deleteServerIds,
													   final List<QueuedHighlightCreate> createSyncs,
													   final RESTRequestCompletionListener completionListener) {
		// A logged-out user gets success on the main thread without any requests.
		if (currentUser == null || !currentUser.isLoggedIn()) {
			dispatchCompletionOnMainThread(completionListener, createSuccessfulResult());
			return;
		}

		LEGACY_REPLACEMENT_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// The first failure is kept and later failures do not replace it, except that a
				// request with no result at all always replaces the stored result with a generic
				// failure.
				RESTResult finalResult = createSuccessfulResult();
				if (deleteServerIds != null) {
					for (Integer serverId : deleteServerIds) {
						RESTResult deleteResult = CoreServiceAPI.await(
								WebServiceAPI.deleteHighlight(currentUser.getUsername(), serverId, null, null));
						if (deleteResult == null) {
							finalResult = createFailedResult("Legacy highlight delete failed");
						} else if (!deleteResult.isSuccessful() && finalResult.isSuccessful()) {
							finalResult = deleteResult;
						}
					}
				}

				if (createSyncs != null) {
					for (QueuedHighlightCreate createSync : createSyncs) {
						RESTRequestTask task = syncUpHighlightedVerse(
								createSync.localId,
								currentUser.getUsername(),
								createSync.startRef,
								createSync.endRef,
								createSync.color,
								null);
						// Each create is awaited, so pieces reach the legacy service in the order
						// they were queued.
						RESTResult createResult = CoreServiceAPI.await(task);
						if (createResult == null) {
							finalResult = createFailedResult("Legacy highlight sync failed");
						} else if (!createResult.isSuccessful() && finalResult.isSuccessful()) {
							finalResult = createResult;
						}
					}
				}

				dispatchCompletionOnMainThread(completionListener, finalResult);
			}
		});
	}

	private static void dispatchLegacyNoteDeletes(final User currentUser,
												  final List<Integer> serverIds,
												  final RESTRequestCompletionListener completionListener) {
		if (currentUser == null || !currentUser.isLoggedIn() || serverIds == null || serverIds.isEmpty()) {
			dispatchSuccessfulCompletion(completionListener);
			return;
		}

		for (int i = 0; i < serverIds.size(); i++) {
			// Only the last request carries the listener, as for favorites and highlights.
			RESTRequestCompletionListener listenerForRequest = i == serverIds.size() - 1 ? completionListener : null;
			WebServiceAPI.deleteNote(currentUser.getUsername(), serverIds.get(i), listenerForRequest, null);
		}
	}

	private static BibleRange getCanonicalCoreRange(BibleRange[] ranges) {
		// Picks the range with the earliest beginning by compareTo, skipping null entries; a null
		// first entry is replaced by the first non-null one. For example ranges starting at verse
		// 7, 3 and 5 give the one starting at 3.
		if (ranges == null || ranges.length == 0) {
			return null;
		}

		BibleRange canonical = ranges[0];
		for (int i = 1; i < ranges.length; i++) {
			BibleRange candidate = ranges[i];
			if (candidate == null) {
				continue;
			}
			if (canonical == null || candidate.getBeginning().compareTo(canonical.getBeginning()) < 0) {
				canonical = candidate;
			}
		}
		return canonical;
	}

	private static void deleteLocalFavoritesByStartRef(String startRef) {
		// Removes every favorite starting at this reference, whatever its end, before the core
		// merge inserts its replacement.
		openDB();
		while (db.isDbLockedByCurrentThread());
		db.delete(TABLE_FAVORITES, COLUMN_START_REF + " = ?", new String[]{startRef});
	}

	private static void deleteLocalHighlightsByStartRef(String startRef) {
		// Removes every highlight starting at this reference, whatever its end.
		openDB();
		while (db.isDbLockedByCurrentThread());
		db.delete(TABLE_HIGHLIGHTS, COLUMN_START_REF + " = ?", new String[]{startRef});
	}

	private static void deleteLocalNoteById(long localId) {
		// References first, then the note row, the same order removeNote uses.
		execSQL("DELETE FROM " + TABLE_NOTES_REFERENCES + " WHERE " + COLUMN_LOCAL_ID + " = " + localId);
		execSQL("DELETE FROM " + TABLE_NOTES + " WHERE " + COLUMN_ID + " = " + localId);
	}

	private static void enqueueCoreFavoriteUpsert(final String startRef, final String created) {
		// Conversion and user checks happen inside the task, so the caller returns at once and an
		// invalid reference is simply dropped.
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String verseKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(verseKey)) {
					return;
				}
				// Unparseable created text gives timestamp 0.
				syncCoreFavoriteUpsert(currentUser, new CoreFavorite(verseKey, parseUtcTimestamp(created)));
			}
		});
	}

	private static void enqueueCoreFavoriteDelete(final String startRef) {
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String verseKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(verseKey)) {
					return;
				}
				// A missing item counts as deleted.
				deleteCoreItemWithRetry(currentUser, "favorites", verseKey, true);
			}
		});
	}

	private static void enqueueCoreHighlightCreate(final String startRef, final String endRef,
												   final String color, final String timestamp) {
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String startKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(startKey)) {
					return;
				}
				// The end key may be null when the end reference cannot be converted; the start
				// key alone decides whether the call goes ahead.
				syncCoreHighlightCreate(currentUser, new CoreHighlight(
						startKey,
						toCoreVerseKey(endRef),
						normalizeCoreHighlightColor(color),
						parseUtcTimestamp(timestamp)));
			}
		});
	}

	private static void enqueueCoreHighlightUpdate(final String startRef, final String endRef,
												   final String color, final String timestamp) {
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String startKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(startKey)) {
					return;
				}
				syncCoreHighlightUpdate(currentUser, new CoreHighlight(
						startKey,
						toCoreVerseKey(endRef),
						normalizeCoreHighlightColor(color),
						parseUtcTimestamp(timestamp)));
			}
		});
	}

	private static void enqueueCoreHighlightDelete(final String startRef) {
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String verseKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(verseKey)) {
					return;
				}
				deleteCoreItemWithRetry(currentUser, "highlights", verseKey, true);
			}
		});
	}

	private static void enqueueCoreNoteCreate(final String startRef, final String endRef,
											  final String content, final String timestamp) {
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String startKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(startKey)) {
					return;
				}
				// An unparseable timestamp becomes 0.
				syncCoreNoteCreate(currentUser, new CoreNote(
						startKey,
						toCoreVerseKey(endRef),
						content,
						parseUtcTimestamp(timestamp)));
			}
		});
	}

	private static void enqueueCoreNoteUpdate(final String startRef, final String endRef,
											  final String content, final String timestamp) {
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String startKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(startKey)) {
					return;
				}
				syncCoreNoteUpdate(currentUser, new CoreNote(
						startKey,
						toCoreVerseKey(endRef),
						content,
						parseUtcTimestamp(timestamp)));
			}
		});
	}

	private static void enqueueCoreNoteDelete(final String startRef) {
		CORE_SYNC_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				User currentUser = getCurrentCoreUser();
				if (!canSyncCore(currentUser)) {
					return;
				}
				String verseKey = toCoreVerseKey(startRef);
				if (TextUtils.isEmpty(verseKey)) {
					return;
				}
				// Notes are deleted by the start key of their earliest range, the same key used
				// when they were created.
				deleteCoreItemWithRetry(currentUser, "notes", verseKey, true);
			}
		});
	}

	private static RESTResult postCoreDataWithRetry(User currentUser,
													CoreNote[] notes,
													CoreHighlight[] highlights,
													CoreFavorite[] favorites) {
		// At most two attempts. A 409 conflict means the expected version was stale: the latest
		// data is fetched and merged, and the next attempt reloads the version. Any other failure
		// returns at once; two conflicts in a row give null.
		for (int attempt = 0; attempt < 2; attempt++) {
			int expectedVersion = ensureCoreVersionLoaded(currentUser);
			RESTResult result = CoreServiceAPI.await(CoreServiceAPI.postBibleData(
					currentUser, expectedVersion, notes, highlights, favorites, null, null));
			if (result != null && result.isSuccessful()) {
				applyCoreMutationVersion(currentUser, result);
				return result;
			}
			if (!isResponseCode(result, HttpURLConnection.HTTP_CONFLICT)) {
				return result;
			}
			fetchLatestCoreBibleData(currentUser, true);
		}
		return null;
	}

	private static RESTResult patchCoreNoteWithRetry(User currentUser, CoreNote note) {
		for (int attempt = 0; attempt < 2; attempt++) {
			int expectedVersion = ensureCoreVersionLoaded(currentUser);
			RESTResult result = CoreServiceAPI.await(CoreServiceAPI.patchNote(
					currentUser, expectedVersion, note.getVerseKey(), note, null, null));
			if (result != null && result.isSuccessful()) {
				applyCoreMutationVersion(currentUser, result);
				return result;
			}
			// A 404 means the note is not on the service yet, so it is created with a post
			// instead.
			if (isResponseCode(result, HttpURLConnection.HTTP_NOT_FOUND)) {
				return postCoreDataWithRetry(currentUser, new CoreNote[]{note}, null, null);
			}
			if (!isResponseCode(result, HttpURLConnection.HTTP_CONFLICT)) {
				return result;
			}
			fetchLatestCoreBibleData(currentUser, true);
		}
		return null;
	}

	private static RESTResult patchCoreHighlightWithRetry(User currentUser, CoreHighlight highlight) {
		for (int attempt = 0; attempt < 2; attempt++) {
			int expectedVersion = ensureCoreVersionLoaded(currentUser);
			RESTResult result = CoreServiceAPI.await(CoreServiceAPI.patchHighlight(
					currentUser, expectedVersion, highlight.getVerseKey(), highlight, null, null));
			if (result != null && result.isSuccessful()) {
				applyCoreMutationVersion(currentUser, result);
				return result;
			}
			// A 404 falls back to creating the highlight with a post.
			if (isResponseCode(result, HttpURLConnection.HTTP_NOT_FOUND)) {
				return postCoreDataWithRetry(currentUser, null, new CoreHighlight[]{highlight}, null);
			}
			if (!isResponseCode(result, HttpURLConnection.HTTP_CONFLICT)) {
				return result;
			}
			fetchLatestCoreBibleData(currentUser, true);
		}
		return null;
	}

	private static RESTResult deleteCoreItemWithRetry(User currentUser,
													  String collection,
													  String itemId,
													  boolean ignoreMissing) {
		// Deletes send no expected version, but a 409 conflict still triggers a fetch and one
		// retry.
		for (int attempt = 0; attempt < 2; attempt++) {
			RESTResult result = CoreServiceAPI.await(
					CoreServiceAPI.deleteItem(currentUser, collection, itemId, null, null));
			if (result != null && result.isSuccessful()) {
				applyCoreMutationVersion(currentUser, result);
				return result;
			}
			// With ignoreMissing a 404 is reported as success, since the item is already gone.
			if (ignoreMissing && isResponseCode(result, HttpURLConnection.HTTP_NOT_FOUND)) {
				return createSuccessfulResult();
			}
			if (!isResponseCode(result, HttpURLConnection.HTTP_CONFLICT)) {
				return result;
			}
			fetchLatestCoreBibleData(currentUser, true);
		}
		return null;
	}

	private static void syncCoreFavoriteUpsert(User currentUser, CoreFavorite favorite) {
		// The core favorite is removed before the new one is posted, so the service ends with one
		// favorite per verse key.
		deleteCoreItemWithRetry(currentUser, "favorites", favorite.getVerseKey(), true);
		postCoreDataWithRetry(currentUser, null, null, new CoreFavorite[]{favorite});
	}

	private static void syncCoreHighlightCreate(User currentUser, CoreHighlight highlight) {
		postCoreDataWithRetry(currentUser, null, new CoreHighlight[]{highlight}, null);
	}

	private static void syncCoreHighlightUpdate(User currentUser, CoreHighlight highlight) {
		patchCoreHighlightWithRetry(currentUser, highlight);
	}

	private static void syncCoreNoteCreate(User currentUser, CoreNote note) {
		postCoreDataWithRetry(currentUser, new CoreNote[]{note}, null, null);
	}

	private static void syncCoreNoteUpdate(User currentUser, CoreNote note) {
		patchCoreNoteWithRetry(currentUser, note);
	}

	private static void openDB() {
		// Opens lazily and reopens if the connection was closed; every read and write helper calls
		// this first.
		if(db == null || !db.isOpen()) db = ESVDatabaseHelper.getInstance().getWritableDatabase();
	}

    public static void safelyClose(final Cursor cursor) {
        // Safe to call with null or an already-closed cursor.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

	public static void execSQL(final String sql) {
		// Delegates with working set to false.
		execSQL(sql, false);
	}

    public static void execSQL(final String sql, final boolean working) {
        openDB();
        while (db.isDbLockedByCurrentThread());     // Block queries if db is engaged in another operation
        db.execSQL(sql);
    }

    /**
     *
     * @param sql SQL query
     * @return query cursor
     */
    public static Cursor query(final String sql) {
        openDB();
        while (db.isDbLockedByCurrentThread());     // Block queries if db is engaged in another operation
        // Returns the raw cursor, not yet positioned, or possibly empty; callers call moveToFirst
        // themselves.
        return db.rawQuery(sql, null);
    }

    private static Cursor query(final String sql, final String[] selectionArgs) {
        openDB();
        while (db.isDbLockedByCurrentThread());     // Block queries if db is engaged in another operation
        // Values in selectionArgs are bound to the ? placeholders rather than pasted into the SQL
        // text.
        return db.rawQuery(sql, selectionArgs);
    }

    private static Cursor query(final String table, final String selection, final String[] params, final String[] columns, final String orderBy) {
        // Runs with no row limit.
        return query(table, selection, params, columns, orderBy, null);
    }

    private static Cursor query(final String table, final String selection, final String[] params, final String[] columns, final String orderBy, final String limit) {
        // With no order given, rows come newest first by created text.
        final String orderByReal = orderBy == null ? COLUMN_CREATED + " DESC" : orderBy;
        openDB();
        while (db.isDbLockedByCurrentThread());     // Block queries if db is engaged in another operation
        Cursor cursor = db.query(table, columns, selection, params, null, null, orderByReal, limit);
        if (cursor == null) return null;
        // Unlike the raw forms, this returns a cursor already on its first row, or null when no
        // rows match, so callers may read it directly.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

	private static long insert(final String table, final String nullColumnHack, final ContentValues values) {
		openDB();
		while (db.isDbLockedByCurrentThread());     // Block inserts if db is engaged in another operation
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return db.insert(table, nullColumnHack, values);
	}

	private static long update(final String table, final ContentValues values, final String selection, final String[] params) {
		openDB();
		while (db.isDbLockedByCurrentThread());
		// Returns the number of rows changed, 0 when nothing matched.
		return db.update(table, values, selection, params);
	}
}
