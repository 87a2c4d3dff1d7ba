/*
 * Gathers static helpers used across the app: app version lookup, the current time and second
 * rounding, relative date labels, showing and hiding the keyboard, toasts, simple alerts and
 * opening a URL in an external viewer. Helpers that take no Context but need one reach the
 * application context through getContext, so MainApplication must have that context ready before
 * they run.
 */
package com.garsabex.macarthurstudybible.biblereader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garsabex.macarthurstudybible.MainApplication;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * 
 * Application utilities. Readability through consolidation.
 * 
 */
public class AppUtil {


	/* Date display & parsing */
	final static public SimpleDateFormat dfWebServiceDateUTC = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	final static public String UNIQUE_ID_KEY = "app_install_uid";

	public static Context getContext() {
		return MainApplication.getAppContext();
	}

	/**
	 * Returns the API level as the string field Build.VERSION.SDK.
	 */
	public static String getSDKVersion() {
		return Build.VERSION.SDK;
	}

	/**
	 * Reads versionCode from this package's PackageInfo and returns it as a decimal string. If the
	 * package lookup fails, it returns the literal "Unavailable".
	 */
	public static String getVersionCode() {
		PackageManager manager = getContext().getPackageManager();
		String packageName = getContext().getPackageName();
		try {
			return Integer.toString(manager.getPackageInfo(packageName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("VersionCode", e.toString());
			return "Unavailable";
		}
	}

	public static String getVersionName() {
		PackageManager manager = getContext().getPackageManager();
		String packageName = getContext().getPackageName();
		try {
			return manager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("VersionCode", e.toString());
			return "Unavailable";
		}
	}

	public static Date now() {
		return Calendar.getInstance().getTime();
	}

	public static long getTimestamp() {
		return now().getTime();
	}

	public static long getTimestampSeconds() {
		return getSeconds(getTimestamp());
	}

	/**
	 * Rounds to the nearest second rather than truncating: 1499 ms gives 1 and 1500 ms gives 2.
	 */
	public static long getSeconds(long milliseconds) {
		return Math.round(milliseconds / 1000.0);
	}

	/**
	 * Parses timestamp with the given format and picks one of three labels. The "Today" cutoff is
	 * 24 hours before now and the "Yesterday" cutoff is 48 hours before now, not calendar
	 * midnight. For example, at 10:00 a post from 11:00 the previous day falls after the first
	 * cutoff and prints as "Today at 11:00 AM". Older posts print as month name, day and year. A
	 * parse failure prints the stack trace and returns "".
	 */
	public static String getFriendlyTimeString(String timestamp,
			SimpleDateFormat format) {
		Date postDate;
		try {
			postDate = format.parse(timestamp);
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, -1);
			Date todayDate = c.getTime();
			c.add(Calendar.DAY_OF_YEAR, -1);
			Date yesterdayDate = c.getTime();

			if (postDate.compareTo(todayDate) > 0) {
				return new SimpleDateFormat("'Today at' h:mm a")
						.format(postDate);
			} else if (postDate.compareTo(yesterdayDate) > 0) {
				return new SimpleDateFormat("'Yesterday at' h:mm a")
						.format(postDate);
			} else {
				return new SimpleDateFormat("MMMM d, yyyy").format(postDate);
			}

		} catch (ParseException e1) {
			e1.printStackTrace();
			return "";
		}
	}

	/**
	 * Uses the same cutoffs as getFriendlyTimeString. Only the fallback for older posts differs:
	 * it uses the short numeric month/day/year form followed by the time.
	 */
	public static String getFriendlyTimeStringWithTime(String timestamp,
			SimpleDateFormat format) {
		Date postDate;
		try {
			postDate = format.parse(timestamp);
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, -1);
			Date todayDate = c.getTime();
			c.add(Calendar.DAY_OF_YEAR, -1);
			Date yesterdayDate = c.getTime();

			if (postDate.compareTo(todayDate) > 0) {
				return new SimpleDateFormat("'Today at' h:mm a")
						.format(postDate);
			} else if (postDate.compareTo(yesterdayDate) > 0) {
				return new SimpleDateFormat("'Yesterday at' h:mm a")
						.format(postDate);
			} else {
				return new SimpleDateFormat("M/d/yy 'at' h:mm a")
						.format(postDate);
			}

		} catch (ParseException e1) {
			e1.printStackTrace();
			return "";
		}
	}

	/**
	 * Applies the same 24- and 48-hour cutoffs as the String overload to a millisecond epoch
	 * value, so there is no parsing step that can fail.
	 */
	public static String getFriendlyTimeString(long ms) {
		Date postDate = new Date(ms);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date todayDate = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, -1);
		Date yesterdayDate = c.getTime();

		if (postDate.compareTo(todayDate) > 0) {
			return new SimpleDateFormat("'Today at' h:mm a").format(postDate);
		} else if (postDate.compareTo(yesterdayDate) > 0) {
			return new SimpleDateFormat("'Yesterday at' h:mm a")
					.format(postDate);
		} else {
			return new SimpleDateFormat("MMMM d, yyyy").format(postDate);
		}
	}

	/**
	 * Formats the current moment with the shared dfWebServiceDateUTC pattern, down to
	 * milliseconds.
	 */
	public static String getCurrentDateStringUTC() {
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		return dfWebServiceDateUTC.format(date);
	}

	private static long generateUID() {
		Random r = new Random();
		return Math.abs(r.nextInt());
	}

	/**
	 * Triggers the onscreen keyboard.
	 */
	public static void setFirstResponder(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Hides the onscreen keyboard, see setFirstResponder.
	 */
	public static void hideSoftKeyboard(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		// Setting TYPE_NULL leaves the field without an editable input type, so a caller that
		// wants typing again must set an input type back.
		editText.setInputType(InputType.TYPE_NULL);
	}

	public static void debugToast(Context context, String msg) {
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(String msg) {
		showToast(getContext(), msg);
	}

	public static void showToast(Context context, int msg) {
		// Here msg is a string resource ID, resolved through the given context before the call is
		// delegated.
		showToast(context, context.getString(msg));
	}

	public static void debugToast(String msg) {
		debugToast(getContext(), msg);
	}

	/**
	 * Builds and shows a dialog with only a title and a message and no buttons.
	 */
	public static void showAlert(Context context, String title, String msg) {
		AlertDialog.Builder alr_bld = new AlertDialog.Builder(context);
		alr_bld.setTitle(title);
		alr_bld.setMessage(msg);
		AlertDialog alert = alr_bld.create();
		alert.show();
	}

	public static void launchBrowser(Context context, URL URL) {
		try {
			// ACTION_VIEW with the URL as data lets the system choose a handler such as a browser.
			// Any failure, including no handler or a null URL, is caught, logged and shown as a
			// toast.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(URL.toExternalForm()));
			context.startActivity(intent);
		} catch (Exception ex) {
			showToast(context, "Could not launch browser");
			Log.e("AppUtil", "Intent calling external browser failed", ex);
		}
	}

	public static void launchBrowser(Context context, String URL) {
		URL url = null;
		try {
			// A malformed string leaves url null. The overload called below then fails inside its
			// try block and shows the "Could not launch browser" toast.
			url = new URL(URL);
		} catch (MalformedURLException e) {
			Log.e("AppUtil", "Malformed URL", e);
		}
		launchBrowser(context, url);
	}

}
