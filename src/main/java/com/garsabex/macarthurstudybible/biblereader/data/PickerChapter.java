/*
 * Immutable pair of a chapter number, kept as a string, and the resource name it maps to.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

public class PickerChapter {
	private final String number;
	private final String resourceName;
	
	public PickerChapter(String number, String resourceName) {
		this.number = number;
		this.resourceName = resourceName;
	}

	public String getNumber() {
		return number;
	}
	
	public String getResourceName() {
		return resourceName;
	}

}
