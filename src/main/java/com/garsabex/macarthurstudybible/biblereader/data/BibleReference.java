package com.garsabex.macarthurstudybible.biblereader.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.garsabex.macarthurstudybible.MainApplication;
import com.garsabex.macarthurstudybible.biblereader.util.LangUtil;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Bible verse reference within a Book, Chapter and Verse (optional).
 *
 */
public class BibleReference implements Comparable<Object>, Serializable {
	private static final long serialVersionUID = -2405084277237644518L;

    private String book;
    private int bookNumber;
    /**
     * A chapter or verse of 0 means "not given". The getters report 1 for it, but the raw fields
     * keep 0.
     */
    private int chapter;
    private int verse;
    private String prefix = null;
    private String linkIndex = null;
    private boolean historyEnabled;
    
    /**
     * A Crossway reference is fixed width: 2 digits of book, 3 of chapter and 3 of verse. For
     * example, "43003016" is book 43, chapter 3, verse 16. Shorter input is left-padded with zeros
     * so the fields line up. Null input throws here.
     */
    public BibleReference(String crosswayReference) {
        while ( crosswayReference.length() < 8) {
            crosswayReference = "0" + crosswayReference;
        }
        this.initFromCrosswayReference(crosswayReference);
    }
    
    private void initFromCrosswayReference(String crosswayReference){
    	if ( LangUtil.isBlank(crosswayReference)) {
    		Log.e("BibleReference", "Crossway Reference was null");
            book = "Genesis";
            chapter = 1;
    		return;
    	}
        // A leading non-digit is kept as the prefix and stripped first, so the field offsets below
        // apply to the text after it.
        if (!LangUtil.isNumeric(crosswayReference.substring(0, 1))) {
            this.prefix = crosswayReference.substring(0, 1);
            crosswayReference = crosswayReference.substring(1);
        }
        // Each field is read only if the text is long enough. Fields that are missing stay 0.
        if (crosswayReference.length() >= 2) {
            this.bookNumber = Integer.valueOf(crosswayReference.substring(0, 2));
            this.book = ESVData.getBookTitle(bookNumber);
        }
        if (crosswayReference.length() >= 5) {
            this.chapter = Integer.valueOf(crosswayReference.substring(2, 5));
        }
        if (crosswayReference.length() >= 8) {
            this.verse = Integer.valueOf(crosswayReference.substring(5, 8));
        }
        
        // if there is a unique link index 
        if (crosswayReference.length() >= 10) {
        	this.linkIndex = crosswayReference.substring(9);
        }
    }
    
    /**
     * Constructs a BibleReference, that points to a chapter, with a book and chapter String.
     * For example: Genesis, 1 -> Returns a reference to Genesis 1
     * @param book   The name of the book in the Bible.
     * @param chapter   The chapter of the Book.
     */
    public BibleReference(String book, int chapter) {
    	// Verse 0 marks a chapter-only reference, so toString() and getShortString() omit the
    	// verse.
    	this.init(book, chapter, 0);
    }
    
    /**
     * Constructs a BibleReference, that points to a specific verse.
     * @param book   The name of the book in the Bible.
     * @param chapter   The chapter of the Book.
     * @param verse       The verse of the chapter.
     */
    public BibleReference(String book, int chapter, int verse) {
    	this.init(book, chapter, verse);
    }
    
    /**
     * Tries "Book C:V" first, then "Book C". The book group is greedy and the pattern is anchored
     * at the end, so "1 John 3:16" gives book "1 John", chapter 3, verse 16. Returns null if
     * neither form matches.
     */
    public static BibleReference getReferenceFromPassage(String passage) {
    	// Attempt to parse a verse from the passage
    	Pattern verse = Pattern.compile("(?i)(.*) ([0-9]+):([0-9]+)$");
		Matcher matchVerse = verse.matcher(passage);
		if ( matchVerse.find() && matchVerse.groupCount() == 3) {
			return new BibleReference(matchVerse.group(1), Integer.valueOf(matchVerse.group(2)), Integer.valueOf(matchVerse.group(3)));
		}
		
		// Attempt to parse a chapter from the passage
		Pattern chapter = Pattern.compile("(?i)(.*) ([0-9]+)$");
		Matcher matchChapter = chapter.matcher(passage);
		if ( matchChapter.find() && matchChapter.groupCount() == 2) {
			return new BibleReference(matchChapter.group(1), Integer.valueOf(matchChapter.group(2)));
		}
		
		return null;
    }
    
    private void init(String book, int chapter, int verse) {
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
        // Clears prefix and link index so a recycled object keeps nothing from an earlier Crossway
        // parse.
        this.prefix = null;
        this.linkIndex = null;
        this.validate();
    }
    
    /**
     * An unknown book name is mapped through its common name, otherwise it falls back to Genesis.
     * A chapter above the book's count is clamped to the last chapter. Chapters of 0 or less and
     * the verse are left as given.
     */
    private void validate() {
    	if ( !ESVData.getBookNames().contains(book)) {
    		String commonBookName = ESVData.getCanonicalForCommonName(book);
    		if ( commonBookName == null)
    			book = "Genesis";
    		else
    			book = commonBookName;
    	}
    	this.bookNumber = ESVData.getBookNumber(book);
    	if ( this.chapter >= ESVData.getChapterCount(book))
    		this.chapter = ESVData.getChapterCount(book);
    }

    /**
     * Constructs a String representation of the Bible location.
     *
     * @return The string representation of the Bible location.
     */
    @Override
    public String toString() {
    		String bookTitle = book;
    		// Psalms is written in the singular for a single chapter, e.g. "Psalm 23".
    		if ("Psalms".equals(bookTitle)) {
    			bookTitle = "Psalm";
    		}
        String chapter = bookTitle + " " + this.getChapter();
        if (verse > 0) {
            chapter += ":" + this.getVerse();
        }
        return chapter;
    }
    
  @Override
  public boolean equals(Object obj){
    if (obj == null){
        return false;
    }
    BibleReference otherReference = (BibleReference)obj;
    // Equality goes through the getters, so a stored chapter or verse of 0 equals 1. Prefix, link
    // index and history flag are ignored.
    return getBookNumber() == otherReference.getBookNumber() && 
           getChapter() == otherReference.getChapter() && 
           getVerse() == otherReference.getVerse();
    }

    
    @Override
    public BibleReference clone(){
        // The clone is rebuilt through init(), so it keeps no prefix, link index or history flag.
        return new BibleReference(new String(book), chapter, verse);
    }
    
    public void recycle(String book, int chapter, int verse) {
    	this.init(book, chapter, verse);
    }
    
    @Override
    public int compareTo(Object otherReference) {
    	if (otherReference == null) {
    		return 1;
    	}
    	
        BibleReference ref = (BibleReference)otherReference;
        // Order is book number, then chapter, then verse. Raw fields are used, so verse 0 sorts
        // before verse 1 even though equals() treats them as the same.
        if (bookNumber < ref.getBookNumber()) {
            return -1;
        } else if (bookNumber > ref.getBookNumber()) {
            return 1;
        } else if (chapter < ref.chapter) {
            return -1;
        } else if (chapter > ref.chapter) {
            return 1;
        } else if (verse < ref.verse) {
            return -1;
        } else if (verse > ref.verse) {
            return 1;
        }
        return 0;
    }
    
    public String getBook() {
        return book;
    }

	public int getBookNumber() {
		return bookNumber;
	}

	public int getChapter() {
    		if (chapter > 0) {
    			return chapter;
    		}
    		return 1;
    }
    
    public int getVerse() {
    		if (verse > 0) {
    			return verse;
    		}
    		return 1;
    }
    
    /** The verse as stored, without defaulting to 1 */
    public int getRawVerse() {
		return verse;
	}
    
    /** Non-numeric prefix taken from the Crossway reference, if any */
    public String getPrefix() {
        return this.prefix;
    }
    
	/** Link index taken from the end of the Crossway reference, if any */
    public String getLinkIndex() {
        return this.linkIndex;
    }
    
    public void setHistoryEnabled(boolean enabled) {
    	this.historyEnabled = enabled;
    }
    
    public boolean isHistoryEnabled() {
    	return this.historyEnabled;
    }
     
    public String getChapterTitle(){
		String chapterTitle = book;
		if ("Psalms".equals(chapterTitle)) {
			chapterTitle = "Psalm";
		}
		return chapterTitle + " " + this.getChapter();
	}
    
    public String getShortChapterTitle() {
    	return ESVData.getAbbrevForBook(book) + " " + this.getChapter();
    }
    
    /**
     * Returns a String representation of the abbreviated book, chapter, and verse.
     */
    public String getShortString() {
    		String shortString = getShortChapterTitle();
    		if (verse > 0) {
            return shortString + ":" + this.getVerse();
        } else {
            return shortString;
        }
    }
    
	/**
     * Constructs the Crossway Bible language reference.
     *
     * @return The Crossway Bible language reference.
     */
    public String getCrosswayReference() {
        
        // Builds "%02d" and "%03d". For book 43, chapter 3, verse 16 this gives "43003016". The
        // getters turn a 0 chapter or verse into 001, and prefix and link index are not included.
        String formatStringTwo = String.format("%%0%dd", 2);
        String formatStringThree = String.format("%%0%dd", 3);
        String crosswayReference = "";
        
        crosswayReference += String.format(Locale.US, formatStringTwo, getBookNumber());
        crosswayReference += String.format(Locale.US, formatStringThree, getChapter());
        crosswayReference += String.format(Locale.US, formatStringThree, getVerse());
        
        return crosswayReference;
    }
    
    /**
     * Is the current chapter is the first chapter in the Bible
     */
    public boolean IsFirstChapterInBible() {
		return (getChapter() == 1 && "Genesis".equals(book));
	}
    
    /**
     * Is the current chapter is the last chapter in the Bible
     */
	public boolean IsLastChapterInBible() {
		// 22 is the chapter count of Revelation.
		return (getChapter() == 22 && "Revelation".equals(book));
	}
	
	public boolean isLastVerseInChapter() {
		// Uses the raw verse, so a chapter-only reference (verse 0) never counts as the last
		// verse.
		return (this.verse == ESVData.getVerseCount(this.bookNumber, this.chapter));
	}
	
    /**
     * Is the current chapter is the last chapter in the book
     */
	public boolean IsLastChapterInBook() {
		return getChapter() == ESVData.getChapterCount(book);
	}
    
    /**
     * Returns the reference to the previous verse.
     * @return BibleReference to previous bible verse. null if already at first
     * verse int a Bible.
     */
    public BibleReference previousVerse() {
    	int resultBookNumber = bookNumber;
        int resultChapter = chapter;
        int resultVerse = getVerse() - 1;
        // From verse 1, this steps to the last verse of the previous chapter, or to the last
        // chapter of the previous book. It returns null before Genesis 1:1.
        if (resultVerse == 0) {
        	if ("Genesis".equals(book) && chapter == 1) {
        		return null;
        	}
        	
        	resultChapter = chapter - 1;
        	if (resultChapter == 0) {
        		// No previous book
            	if ("Genesis".equals(book)) {
            		return null;
            	}
        		
        		resultBookNumber -= 1;
        		resultChapter = ESVData.getChapterCount(ESVData.getBookTitle(resultBookNumber));
        	}
        	
        	resultVerse = ESVData.getVerseCount(ESVData.getBookTitle(resultBookNumber), resultChapter);
        }   
        
        return new BibleReference(ESVData.getBookTitle(resultBookNumber), resultChapter, resultVerse);
    }
    
    /**
     * Gets the reference for the previous chapter.
     * Example: If called on 2 Samuel 3, will return 2 Samuel 2.  
     * @return The BibleReference of the previous chapter.
     */
    public BibleReference previousChapter() {
        int resultBookNumber = bookNumber;
        
        int resultChapter = chapter - 1;
        // Uses getChapter(), so a stored chapter of 0 is treated as chapter 1. The result always
        // points at verse 1.
        if (this.getChapter() == 1) { // Must be a new Book
        	// No previous book
        	if ("Genesis".equals(book)) {
        		return null;
        	}
        	
        	resultBookNumber -= 1;
        	resultChapter = ESVData.getChapterCount(resultBookNumber);
        }
        
        return new BibleReference(ESVData.getBookTitle(resultBookNumber), resultChapter, 1);
    }
    
    /**
     * Returns the reference to the next verse.
     * @return BibleReference to next bible verse. null if already at the last
     * verse in the Bible.
     */
    public BibleReference nextVerse() {
        int resultBookNumber = bookNumber;
        int resultChapter = chapter;
        int resultVerse = verse + 1;
        
        // Past the chapter's last verse, this rolls to verse 1 of the next chapter, then to
        // chapter 1 of the next book. It returns null after the end of Revelation.
        if (resultVerse > ESVData.getVerseCount(bookNumber, chapter)) {
        	resultVerse = 1;
        	resultChapter = chapter + 1;
        	
        	if (resultChapter > ESVData.getChapterCount(bookNumber)) {
        		if ("Revelation".equals(book)) {
        			return null;
        		}
        		
        		resultBookNumber += 1;
        		resultChapter = 1;
        	}
        }
        
        return new BibleReference(ESVData.getBookTitle(resultBookNumber), resultChapter, resultVerse);
    }
    
    /**
     * Gets the reference for the next chapter.
     * Example: If called on 2 Samuel 3, would return 2 Samuel 4.  
     * @return The BibleReference of the next chapter.
     */
    public BibleReference nextChapter() {
        int resultBookNumber = bookNumber;
        
        int resultChapter = chapter +1;
        
        // The result always points at verse 1, and null is returned after the last chapter of
        // Revelation.
        if (this.getChapter() == ESVData.getChapterCount(book)) {
        	// No next book
        	if ("Revelation".equals(book)) {
        		return null;
        	}
        	
        	resultBookNumber += 1;
        	resultChapter = 1;
        }
        
        return new BibleReference(ESVData.getBookTitle(resultBookNumber), resultChapter, 1);
    }
    
    public boolean sharesBookAndChapter(BibleReference ref) {
    		if (ref == null) {
    			return false;
    		}
        return ref.getBook().equals(book) && ref.getChapter() == chapter;
    }
    
    /**
     * Get the BibleReference of the previous Bible verse. Skips omitted verses. Returns NULL when there are no more previous verses. 
     */
    public static BibleReference getPreviousVerse(BibleReference currentRef) {
    	if (currentRef == null) {
    		return null;
    	}
    	
    	BibleReference previousRef = currentRef.previousVerse();
    	// Repeats the step so a run of omitted verses is skipped in one call.
    	while (ESVData.isOmitted(previousRef)) {
    		previousRef = previousRef.previousVerse();
    	}
    	return previousRef;
    }
    
    /**
     * Get the BibleReference of the previous Bible chapter. Skips omitted chapters. Returns NULL when there are no more previous chapters. 
     */
    public static BibleReference getPreviousChapter(BibleReference currentRef) {
    	if (currentRef == null) {
    		return null;
    	}
    	
    	BibleReference previousRef = currentRef.previousChapter();
    	while (ESVData.isOmitted(previousRef)) {
    		previousRef = previousRef.previousChapter();
    	}
    	return previousRef;
    }
    
    /**
     * Get the BibleReference of the next Bible verse. Skips omitted verses. Returns NULL when there are no more next verses.
     */
    public static BibleReference getNextVerse(BibleReference currentRef) {
    	if (currentRef == null) {
    		return null;
    	}
    	
    	BibleReference nextRef = currentRef.nextVerse();
    	while (ESVData.isOmitted(nextRef)) {
    		nextRef = nextRef.nextVerse();
    	}
    	
    	return nextRef;
    }
    
    /**
     * Get the BibleReference of the next Bible chapter. Skips omitted chapters. Returns NULL when there are no more next chapters.
     */
    public static BibleReference getNextChapter(BibleReference currentRef) {
    	if (currentRef == null) {
    		return null;
    	}
    	
    	BibleReference nextRef = currentRef.nextChapter();
    	while (ESVData.isOmitted(nextRef)) {
    		nextRef = nextRef.nextChapter();
    	}
    	
    	return nextRef;
    }
    
    public static String getStreamURLFromReference(BibleReference reference) {
    	if (reference != null) {
    		// The audio source is chosen by the exact selected Bible name, and an unrecognised
    		// name gives null. ESV audio is per verse, keyed by the Crossway reference. NASB and
    		// KJV audio is one mp3 per chapter, e.g. book 43, chapter 3 gives ".../43/003.mp3".
    		String selectedBibleText = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
        	String bibleVersion;
        	if (TextUtils.equals(selectedBibleText, "ESV Bible English")) {
    			bibleVersion = String.format("https://audio.esv.org/hw/mq/%s/", reference.getCrosswayReference());
		
		        ConnectivityManager connManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		        // Use the lower quality audio unless connected over wifi.
		        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        if (networkInfo != null && networkInfo.isConnected()) {
		            return bibleVersion;
		        }
		        
		        return String.format("https://audio.esv.org/hw/lq/%s/", reference.getCrosswayReference());
        	} else if (TextUtils.equals(selectedBibleText, "NASB English")) {
        		String abbrv = BibleVersionHelper.getBibleVersionAbbreviation(selectedBibleText);
            	String bookNumber = String.format(Locale.US, "%02d", reference.getBookNumber());
            	String chapterNumber = String.format(Locale.US, "%03d", reference.getChapter());
            	String streamUrl = String.format("https://cdn.studyapp.example/apps/bibleapp/%1$s/%2$s/%3$s.mp3", abbrv, bookNumber, chapterNumber);
            	Log.d("BibleReference", "streamUrl: " + streamUrl);
            	// Return the reference
            	return streamUrl;
        	} else if (TextUtils.equals(selectedBibleText, "King James Version")) {
        		String abbrv = BibleVersionHelper.getBibleVersionAbbreviation(selectedBibleText);
            	String bookNumber = String.format(Locale.US, "%02d", reference.getBookNumber());
            	String chapterNumber = String.format(Locale.US, "%03d", reference.getChapter());
            	String streamUrl = String.format("https://cdn.studyapp.example/apps/bibleapp/%1$s/%2$s/%3$s.mp3", abbrv, bookNumber, chapterNumber);
            	
            	// Return the reference
            	return streamUrl;
        	}

    	}
    	
    	// If the reference was null or the Bible Text not recognized, return null;
    	return null;
    }
}
