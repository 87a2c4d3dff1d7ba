package com.garsabex.macarthurstudybible.biblereader.data;

import java.io.Serializable;

/**
 * A range from a beginning reference to an optional end. A null end means the range is the single
 * verse at the beginning.
 */
public class BibleRange implements Comparable<Object>, Serializable {
	private static final long serialVersionUID = -8061814677664090280L;
	private BibleReference beginning;
    private BibleReference end;
    
    /**
     * The text is one Crossway reference, or two joined by "-", split at the first "-". For
     * example, "01001001-01001005" runs from book 1, chapter 1, verse 1 to verse 5. With no "-",
     * end stays null.
     */
    public BibleRange(String data){
        int x = data.indexOf("-");
        if (x < 0){
        		beginning = new BibleReference(data);
        } else {
            beginning = new BibleReference(data.substring(0, x));
            end = new BibleReference(data.substring(x + 1));
        }
    }
    
    public BibleRange(String beginning, String end)
    {
        if (beginning == null){
            // A null beginning defaults to book 1, chapter 1, verse 1. The end must not be null,
            // because its length is read below.
            beginning = "01001001";
        }

        // Make sure beginning and end are proper crossway references.
        while (beginning.length() < 8) { beginning = "0" + beginning; }
        // Left-pads to 8 digits so the fixed-width fields line up, e.g. "1001005" becomes
        // "01001005".
        while (end.length() < 8) { end = "0" + end;}

        this.beginning = new BibleReference(beginning);
        this.end = new BibleReference(end);
    }
    
    public BibleRange(BibleReference reference) {
        this.beginning = reference;
        // The end stays null here, so this is always a single-verse range.
        if (reference == null) {
            this.beginning = new BibleReference("Genesis", 1);
        }
    }
    
    public BibleRange(BibleReference beginning, BibleReference end) {
        if (beginning == null) {
            beginning = new BibleReference("Genesis", 1);
        }
        this.beginning = beginning;
        this.end = end;
    }
    
    public BibleReference getBeginning() {
        return beginning;
    }
    
    public BibleReference getEnd() {
        // A single-verse range reports its beginning as the end, so callers never get a null end
        // from here.
        if (this.singleVerse()){
            return beginning;
        }
        return end;
    }
    
    public String getCrosswayReference() {
        return beginning.getCrosswayReference();
    }
    
    /**
     * Does this BibleRange start and end on the same verse. 
     */
    public boolean singleVerse(){
        return (end == null || beginning.equals(end));
    }
    
    /**
     * Does this BibleRange start and end in the same book
     */
    public boolean sameBook() {
        return (end == null || beginning.getBook().equals(end.getBook()));
    }
    
    /**
     * Does this BibleRange start and end on the same chapter
     */
    public boolean singleChapter(){
        if (end == null) {
            return true;
        }
        
        return (beginning.getBook().equals(end.getBook()) && beginning.getChapter() == end.getChapter());
    }
    
    /**
     * Returns a String representation of the reference range
     * with an abbreviated book title.
     */
    public String getShortString() {
    		if (singleVerse()){
    			return beginning.getShortString();
    		} else if (singleChapter()) {
    			// Same chapter: only the end verse is appended, e.g. the short beginning followed
    			// by "-5".
    			return beginning.getShortString() + "-" + end.getVerse();
    		} else if (sameBook()) {
    			return beginning.getShortString() + " - " + end.getChapter() + ":" + end.getVerse();
    		}
    		return beginning.getShortString() + " - " + end.getShortString();
    }

    @Override
    public String toString() {
        if (singleVerse()){
            return beginning.toString();
        }else if (!beginning.getBook().equals(end.getBook())){
            return beginning.toString() + " - " + end.toString();
        }else if (beginning.getChapter() != end.getChapter()){
            return beginning.toString() + " - " + end.getChapter() + ":" + end.getVerse();
        } else if (beginning.getVerse() == 1 && end.getVerse() == ESVData.getVerseCount(end.getBook(), end.getChapter())) {
            return beginning.getBook() + " " + beginning.getChapter(); // rm redundant X:1-X
        } 
        return beginning.toString() + "-" + end.getVerse();
    }

    /** Returns the fully qualified range when wholeChapRange is true, else the range without the book title where possible */
    public String toString(boolean wholeChapRange) {
        if (wholeChapRange) //fully qualified range
            return toString();
        if (singleVerse()){
            return beginning.getChapter() + ":" + beginning.getVerse();
        }else if (!beginning.getBook().equals(end.getBook())){
            return beginning.toString() + " - " + end.toString();
        }else if (beginning.getChapter() != end.getChapter()){
            return beginning.getChapter() + ":" + beginning.getVerse() + " - " + end.getChapter() + ":" + end.getVerse();
        } 
        return beginning.getChapter() + ":" + beginning.getVerse() + "-" + end.getVerse();
    }


    @Override
    public boolean equals(Object obj){
        if (obj == null){
            return false;
        }
        BibleRange otherRange = (BibleRange)obj;
        // Single-verse ranges compare only their beginnings, so a null end matches an end equal to
        // the beginning.
        if (singleVerse()){
            if (otherRange.singleVerse()){
                return beginning.equals(otherRange.getBeginning());
            }
            return false;
        }
        return beginning.equals(otherRange.getBeginning()) && end.equals(otherRange.getEnd());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Each field is folded in with multiplier 67. A null field adds 0.
        hash = 67 * hash + (this.beginning != null ? this.beginning.hashCode() : 0);
        hash = 67 * hash + (this.end != null ? this.end.hashCode() : 0);
        return hash;
    }

    @Override
    public BibleRange clone(){
        // The end is cloned only when present, so a single-verse range keeps its null end.
        return new BibleRange(beginning.clone(), end == null ? null : end.clone());
    }
    
    /**
     * Compares the receiver to anotherBibleRange based on the order of the two ranges.
     * @return a negative, 0, or positive number as this range is less
     *  than, equal to, or placed after the passed range.
     */
    @Override
    public int compareTo(Object anotherBibleRange) {
    	// Null sorts before every range.
    	if (anotherBibleRange == null) {
    		return 1;
    	}
    	
        BibleRange bibleRange = (BibleRange)anotherBibleRange;
        // Ranges are ordered by beginning only, so two ranges with the same start compare as 0
        // even if their ends differ.
        return beginning.compareTo(bibleRange.getBeginning());
    }
        
    public static String getRangesTitle(BibleRange[] ranges, boolean wholeChapRange) {
    	String rangesTitle = "";
        for (BibleRange range : ranges) {
        	rangesTitle = rangesTitle + range.toString(wholeChapRange) + ", ";
        }

    	// Drops the trailing ", ". An empty array returns an empty title.
    	if (rangesTitle.length() > 2) {
    		return rangesTitle.substring(0, rangesTitle.length()-2);
    	}
    	
    	return rangesTitle;
    }
    
    /**
     * Checks whether a BibleReference is within the range
     * @return True if reference is within the range, False otherwise.
     */
    public boolean contains(BibleReference reference) {
		// getEnd() is used so that a single-verse range contains only its beginning. A null
		// reference is never contained.
		return (reference != null && reference.compareTo(getBeginning()) >= 0 && reference.compareTo(getEnd()) <= 0);
	}
    
    /**
     * Enables history for the BibleRange's references.
     */
    public void enableHistory() {
    	if (beginning != null) {
    		beginning.setHistoryEnabled(true);
    	}
    	if (end != null) {
        	end.setHistoryEnabled(true);
    	}
    }
}
