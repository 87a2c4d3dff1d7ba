/*
 * Serializable devotional entry holding a title, an HTML description, a URL and an integer type.
 * The type drives two parallel switches: one gives an identifier string without spaces, the other
 * a display label. Both fall back to the Drawing Near values for any number other than 1 to 3.
 * getDescription rewrites list markup into line breaks and bullets before returning the text.
 */
package com.garsabex.macarthurstudybible.models;

import android.text.TextUtils;

import com.garsabex.macarthurstudybible.models.devotion.DevotionItem;

import java.io.Serializable;

public class Devotional implements Serializable {
	private String mTitle;
	private String mDescription;
    private String mURL;
    private int mDevotionalType;

    public Devotional() {}

    public Devotional(int devotionalType, String title, String url) {
        mDevotionalType = devotionalType;
        mTitle = title;
        mURL = url;
    }

	/**
	 * Copies the title and description from the item but leaves the URL null; the item must not be
	 * null.
	 */
	public Devotional(int devotionalType, DevotionItem item) {
		mTitle = item.title;
		mDescription = item.description;
		mDevotionalType = devotionalType;
	}

    public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getDescription() {
		if(!TextUtils.isEmpty(mDescription)) {
			// Example: "<ul><li><a href='x'>A</a></li></ul>" becomes "<br>•<a href="x">A</a><br>".
			// The last replacement closes a single-quoted attribute only when a word character
			// comes just before the quote.
			return mDescription.replace("<ul>", "<br>").replace("<li>", "\u2022").replace("</ul>", "").replace("</li>", "<br>").
							replace("target='_blank' ", "").replaceAll("href=(')", "href=\"").
							replaceAll("(\\w)(')>", "$1\">");
		} else {
			return null;
		}
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getURL() {
		return mURL;
	}

	public void setURL(String URL) {
		this.mURL = URL;
	}

    public int getDevotionalType() {
        return mDevotionalType;
    }

    /**
     * Values 1, 2 and 3 pick their identifiers, while 0, negative numbers and anything above 3 all
     * map to DrawingNear.
     */
    public String getDevotionTypeIdString()
    {
        String devotionType = "DrawingNear";
        switch (mDevotionalType)
        {
            case 1:
                devotionType = "DailyBible";
                break;
            case 2:
                devotionType = "StrengthForToday";
                break;
            case 3:
                devotionType = "DailyReadingsOne";
                break;
            default:
                devotionType = "DrawingNear";
        }
        return devotionType;
    }

    public String getDevotionTypeString() {
        String devotionType = "Drawing Near";
        switch (mDevotionalType)
        {
            case 1:
                devotionType = "Daily Bible";
                break;
            case 2:
                devotionType = "Strength For Today";
                break;
            case 3:
                devotionType = "Daily Readings One";
                break;
            default:
                devotionType = "Drawing Near";
        }
        return devotionType;
    }

    public void setDevotionalType(int devotionalType) {
        this.mDevotionalType = devotionalType;
    }
}
