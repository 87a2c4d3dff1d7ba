/*
 * Decides whether a user may open study notes by checking a Core profile flag first, then legacy
 * passage data, which is fetched over the network when the caller supplies none. A legacy grant
 * triggers a write back to Core, but the outcome of that write never changes the returned answer.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsabex.macarthurstudybible.models.CoreUserProfile;
import com.garsabex.macarthurstudybible.models.User;
import com.garsabex.macarthurstudybible.models.UserPassagesResult;
import com.garsabex.macarthurstudybible.net.CoreServiceAPI;
import com.garsabex.macarthurstudybible.net.RESTResult;
import com.garsabex.macarthurstudybible.net.WebServiceAPI;

/**
 * Centralizes the rule for deciding whether the current user can open MacArthur Study Bible notes.
 *
 * The Core profile's MSB notes flag is checked first. Otherwise the legacy user info is consulted,
 * and when it grants access, this helper also asks Core to store the entitlement.
 */
public final class MacArthurNotesEntitlementHelper {

    private MacArthurNotesEntitlementHelper() {
    }

    /**
     * Without preloaded legacy data, a missing Core flag leads to a network fetch.
     */
    public static boolean resolveHasAccess(final User user, final CoreUserProfile coreUserProfile) {
        return resolveHasAccess(user, coreUserProfile, null);
    }

    public static boolean resolveHasAccess(final User user,
                                           final CoreUserProfile coreUserProfile,
                                           final UserPassagesResult legacyUserInfo) {
        if (coreUserProfile != null && coreUserProfile.hasMSBNotes()) {
            return true;
        }

        // Supplying legacyUserInfo avoids the fetch; a null result means there was no data or the
        // call failed.
        final UserPassagesResult legacyAccess = legacyUserInfo != null ? legacyUserInfo
                                                                      : fetchLegacyUserInfo(user);
        // Missing legacy data counts as no access.
        final boolean hasLegacyAccess = legacyAccess != null && legacyAccess.hasMacArthurNotesAccess();
        if (hasLegacyAccess) {
            backfillCoreEntitlement(user, coreUserProfile);
        }
        return hasLegacyAccess;
    }

    private static UserPassagesResult fetchLegacyUserInfo(final User user) {
        if (user == null || TextUtils.isEmpty(user.getUsername())) {
            return null;
        }
        final RESTResult result = CoreServiceAPI.await(
                WebServiceAPI.getAllUserPassages(user.getUsername(), null, null)
        );
        // Any failed or empty response yields null, which resolveHasAccess treats as no access.
        if (result == null || !result.isSuccessful() || result.getSuccessData() == null) {
            return null;
        }
        final Gson gson = new GsonBuilder().create();
        // Malformed JSON raises JsonSyntaxException, which is not caught here and reaches the
        // caller of resolveHasAccess.
        return gson.fromJson(result.getSuccessData().getResponseData(), UserPassagesResult.class);
    }

    private static void backfillCoreEntitlement(final User user,
                                                final CoreUserProfile coreUserProfile) {
        // The backfill needs a profile with a positive user id and a Core access token; otherwise
        // it does nothing.
        if (user == null || coreUserProfile == null || coreUserProfile.getUserId() <= 0) {
            return;
        }
        if (TextUtils.isEmpty(user.getCoreAccessToken())) {
            return;
        }
        // The result is discarded, so resolveHasAccess still returns true even if the write fails.
        CoreServiceAPI.await(CoreServiceAPI.putUserHasMSBNotes(
                user, coreUserProfile.getUserId(), true, null, null
        ));
    }
}
