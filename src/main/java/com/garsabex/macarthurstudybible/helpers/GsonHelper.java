/*
 * Parses a JSON string into the given class with a default Gson, returning null instead of
 * throwing when the JSON is malformed.
 */
package com.garsabex.macarthurstudybible.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {

	public static <T> T getObject(Class<T> jsonClass, String json) {
		final Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(json, jsonClass);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}
}
