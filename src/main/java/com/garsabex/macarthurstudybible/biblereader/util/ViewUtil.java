/*
 * Wraps common view chores: showing or hiding a view as VISIBLE or GONE, inflating layouts, and
 * converting between dp, sp and pixels with the application's display metrics.
 */
package com.garsabex.macarthurstudybible.biblereader.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * View utilities. Readability through consolidation.
 *
 */
public class ViewUtil {

	public static void hideConditionally(View view, boolean hide) {
		showConditionally(view, !hide);
	}

	/**
	 * A null view is ignored. Hidden views use GONE, so they take up no layout space.
	 */
	public static void showConditionally(View view, boolean show) {
		if (view == null) {
			return;
		}
		if (show) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	public static View inflate(int layoutID, ViewGroup rootView, Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches to rootView only when it is non-null. When attached, the inflater returns
		// rootView rather than the new layout.
		return inflater.inflate(layoutID, rootView, rootView != null);
	}
	
	public static int pixelsFromDIP(double DIP) {
		// The cast truncates: 3 dp at density 1.5 is 4.5 px and becomes 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) DIP, AppUtil.getContext().getResources().getDisplayMetrics());
	} 
	
	public static int pixelsFromSP(double SP) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) SP, AppUtil.getContext().getResources().getDisplayMetrics());
	} 
	
	public static float getDimensionInSP(Context context, int dimensionResourceId) {
		float currentScreenDensity = context.getResources().getDisplayMetrics().density;
		float dimensionInPixels = context.getResources().getDimension(dimensionResourceId);
		// Divides pixels by the display density; for example, a 24 px dimension at density 2.0
		// returns 12.
		return dimensionInPixels / currentScreenDensity;
	}
	
}
