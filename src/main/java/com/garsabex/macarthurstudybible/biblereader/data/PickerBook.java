/*
 * A mutable holder for one picker book: setters fill in the title and number, and chapters are
 * appended to the list that getChapters returns.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker book entry of books.xml with its chapters in file order. The number is kept as a
 * string, like PickerChapter's.
 */
public class PickerBook {
	private String title;
	private String number;
	/**
	 * Final and never replaced, so chapters added through getChapters stay with this book.
	 */
	private final List<PickerChapter> chapters = new ArrayList<PickerChapter>();

	public PickerBook() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public List<PickerChapter> getChapters() {
		return chapters;
	}

}
