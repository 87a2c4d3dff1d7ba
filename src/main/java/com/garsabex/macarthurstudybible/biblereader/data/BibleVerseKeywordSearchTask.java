/*
 * Searches Bible verses for the words of a user query and passes the outcome to a listener.
 * doInBackground runs performSearch, which cleans and splits the query, may add a book reference
 * for the first word, then intersects per-word verse lists read from numbered index files. Each
 * candidate verse is then checked against its plain text. onPostExecute sends a non-empty list to
 * onSearchSuccessful and a null or empty one to onSearchUnsuccessful.
 */
package com.garsabex.macarthurstudybible.biblereader.data;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.util.FileUtil;
import com.garsabex.macarthurstudybible.biblereader.util.LangUtil;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An async task that searches the Bible verses for the words of a query.
 * 
 * If the first word names a book, a reference to that book (and the chapter
 * and verse given by the next words) is added to the result first.
 */
public class BibleVerseKeywordSearchTask extends GTYAsyncTask<Void, Integer, List<VerseSummary>> {
    private static final String TAG = "BibleVerseKeywordSearchTask";

    /**
     * Callbacks for the search outcome; with a null listener the result is dropped.
     */
    public interface BibleVerseKeywordSearchListener {
        public void onSearchSuccessful(List<VerseSummary> result);
    	public void onSearchUnsuccessful();
    }
    
    private Context context;
    private String query;
	private BibleVerseKeywordSearchListener mListener;
	
    public BibleVerseKeywordSearchTask(Context context, String query, BibleVerseKeywordSearchListener listener) {
    	this.context = context;
    	this.query = query;
    	this.mListener = listener;
    }

    @Override
    protected List<VerseSummary> doInBackground(Void... voids) {
    	return this.performSearch();
    }
    
    @Override
    protected void onPostExecute(List<VerseSummary> result) {
    	// A null result from a blank query and an empty list both end in onSearchUnsuccessful.
    	if ( this.mListener != null) {
    		if ( result != null && result.size() > 0) {
    			this.mListener.onSearchSuccessful(result);
    		} else {
    			this.mListener.onSearchUnsuccessful();
    		}
    	}
    }
    
    @Override
    public String className() {
        return TAG;
    }

    private List<VerseSummary> performSearch() {
        if (query == null || query.trim().length() < 1) {
            return null;
        }
        
        List<VerseSummary> result = new ArrayList<VerseSummary>();
        
        /* Clean and split the query */
        query = query.replace("'", ""); 	// remove unwanted apostrophes
        query = query.replaceAll("[\\W]"," ");  // replace non-word characters with spaces
        // Splitting on single spaces leaves empty strings where non-word characters were adjacent,
        // e.g. "love, joy" becomes "love  joy" and then "love", "", "joy".
        String[] words = query.split(" ");
        
        words = LangUtil.removeStringsFromArray(words, SearchData.getNonSearchWords());
        
        if (words == null || words.length == 0) {
            return null;
        }
        
        // A first word naming a book adds a reference result ahead of any keyword hits; absent
        // chapter or verse words leave 0, and BibleReference caps a chapter beyond the book's
        // chapter count.
        String mostAccurateBook = ESVData.getCanonicalForCommonName(words[0]);
        if (mostAccurateBook != null) {
        	int chapter = 0;
        	if ( words.length > 1) {
        		chapter = LangUtil.parseInt(words[1]);
        	} 
        	int verse = 0;
        	if ( words.length > 2) {
        		verse = LangUtil.parseInt(words[2]);
        	}
        	BibleReference ref = new BibleReference(mostAccurateBook, chapter, verse);
        	ref.setHistoryEnabled(true);
			SearchResult searchResult = new SearchResult(new BibleRange(ref), true);
			result.add(searchResult);
        	// Returns early only when both a chapter and a verse were given, e.g. "John 3 16";
        	// "John 3" still goes on to the keyword search.
        	if ( chapter > 0 && verse > 0) {
        		// a specific verse was requested; no keyword search is done
        		return result;
        	}
        }  
        
        List<String> verses = new ArrayList<String>();
        
        for (int i = 0; i < words.length; i++) {
            
            String keyword = words[i].trim().toLowerCase();
            
            int indexFileWordNumber = 0;
            String properties = null;
            try {
                // A negative index file number means the word has no index and is skipped.
                indexFileWordNumber = SearchData.getWordIndexFileForTerm(keyword);
                
                if (indexFileWordNumber < 0) {
                    continue;
                }
                
                //get the index file that corresponds to this word with a search path specific to the bible formatter
                String fileName = "index_" + String.format(Locale.US, String.format("%%0%dd", 2), indexFileWordNumber);
                
        		// The file name pads the number to two digits, so 7 gives "index_07.txt"; the ESV
        		// text reads it from app assets and every other text from the expansion file.
        		String selectedBibleText = SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null);
        		InputStream inStream;
        		if(TextUtils.equals(selectedBibleText, "ESV Bible English"))
        			inStream = this.context.getAssets().open(BibleVersionHelper.getSearchPath() + fileName +".txt");
        		else{
                inStream = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getSearchPath() + fileName +".txt");
        		}
        		
        		// A missing file or a read error skips this word rather than failing the whole
        		// search.
        		if (inStream == null) {
                    continue;
                }
                
                properties = FileUtil.inputStreamToString(inStream);
                
            } catch (Resources.NotFoundException e) {
                continue;
            } catch (IOException e) {
                continue;
            }
            
            String[] lines = properties.split("\n");
            String[] foundWordRefs = null;
            for (int j = 0; j < lines.length; j++) {
                // Index lines have the form "word:ref,ref,..."; if several lines match the
                // keyword, the last one wins.
                if (lines[j].contains(":") && keyword.equals(lines[j].split(":")[0])) {
                    foundWordRefs = lines[j].split(":")[1].split(",");
                }
            }
            
            if (foundWordRefs == null) {
                continue;
            }
            
            // Only the word at position 0 seeds the list; each later word keeps just the refs also
            // in its own list, e.g. {A,B,C} then {B,C,D} gives {B,C}. If the first word is
            // skipped, the list stays empty.
            if (i < 1) {
                for (String word : foundWordRefs) {
                    verses.add(word);
                }
            } else {
            List<String> newVerses = new ArrayList<String>();
                for (String ref : foundWordRefs){
                    if (verses.contains(ref)) {
                        newVerses.add(ref);
                    }
                }
                verses = newVerses;
            }
        }
        
        BibleTextHelper bibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
        // Splits the cleaned query again instead of reusing words, so every piece of it, not only
        // the searched keywords, must occur in the verse text; empty pieces match any text.
        String[] wordSplit = query.split(" ");
        
        for (String verse : verses){
        	BibleReference verseRef = new BibleReference(verse);
        	BibleRange range = new BibleRange(verseRef);
        	// The range holds this same reference object, so enabling history here also applies to
        	// the range's beginning.
        	verseRef.setHistoryEnabled(true);
            String combined = bibleTextHelper.getVerseRangePlain(range).toLowerCase();
            boolean hasWhole = true;
            for (String word : wordSplit){
                // A substring test, so "love" also matches a verse containing "beloved".
                if (!combined.contains(word.toLowerCase())) {
                    hasWhole = false;
                }
            }
            if (hasWhole) {
                SearchResult searchResult = new SearchResult(range, true);
                result.add(searchResult);
            }
        }
        
        // The list may hold only the book reference, or nothing, which onPostExecute reports as
        // unsuccessful.
        return result;
    }
}
