/*
 * Parses the books index XML into a list of books, each with its chapters' numbers and resource
 * names. It reads the file from assets or from the expansion file, depending on the selected Bible
 * setting. Parsing runs once when the service is created, and the same list is then returned by
 * both the binder stub and getBooks.
 */
package com.garsabex.macarthurstudybible.biblereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.garsabex.macarthurstudybible.biblereader.data.PickerBook;
import com.garsabex.macarthurstudybible.biblereader.data.PickerChapter;
import com.garsabex.macarthurstudybible.biblereader.xml.IBookPickerService;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An Android Service component that returns a Java object representing the books
 * section of the contents xml file that declares books and chapters.
 * 
 *
 */
public class BookPickerService extends Service implements IBookPickerService {
	
	private static final String TAG = "BookPickerService";
	
	/**
	 * Built by parse, and a book is appended only when its end tag arrives.
	 */
	private List<PickerBook> books;
	
	private final IBookPickerService.Stub binder = new IBookPickerService.Stub() {
		public List<PickerBook> getBooks() throws RemoteException {
			return BookPickerService.this.books;
		}
	};

	public class BookPickerBinder extends Binder {
		public BookPickerService getService() {
			return BookPickerService.this;
		}
	}

	public void parse() {
		// The list is replaced before reading, so a failed or missing file leaves it empty rather
		// than null.
		books = new ArrayList<PickerBook>();
		try {
			InputStream fileInput = null;

			// if this text is from the ESV bible, then get the file from our assets
			if (TextUtils.equals(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null), "ESV Bible English")) {
				fileInput = this.getAssets().open(BibleVersionHelper.getBooksPath() + "books.xml");
			}
			// otherwise, we should be able to get it from the obb file downloaded by the user.
			else {
				fileInput = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getBooksPath() + "books.xml");
			}
			
			// A missing index file returns with an empty book list.
			if (fileInput == null) return;

			String xml = IOUtils.toString(fileInput);
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();

			PickerBook currentBook = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("book".equals(parser.getName())) {
						currentBook = new PickerBook();
						currentBook.setTitle(parser.getAttributeValue(null, "title"));
						currentBook.setNumber(parser.getAttributeValue(null, "number"));
					} else if ("chapter".equals(parser.getName())) {
						// A chapter element must sit inside a book element, because currentBook is
						// null outside one.
						currentBook.getChapters().add(new PickerChapter(
								parser.getAttributeValue(null, "number"),
								parser.getAttributeValue(null, "resourceName")));
					}
					break;
				case XmlPullParser.END_TAG:
					if ("book".equals(parser.getName())) {
						// The book is added only after all its chapters are collected, and
						// clearing currentBook prevents stray chapters from attaching to it.
						books.add(currentBook);
						currentBook = null;
					}					
					break;
				}
				eventType = parser.next();
			}

		} catch (IOException e) {
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.asBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Android calls onCreate before onBind, so the list is built before any client gets the
		// binder.
		parse();
	}

	@Override
	public IBinder asBinder() {
		return binder;
	}

	@Override
	public List<PickerBook> getBooks() throws RemoteException {
		return this.books;
	}

}
