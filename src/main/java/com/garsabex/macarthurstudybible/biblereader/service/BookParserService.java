/*
 * Reads one chapter's XML file and turns it into a ChapterContainer that holds the chapter's plain
 * display text and a flat list of formatting records. The file comes from the app assets or from
 * the expansion file, depending on the selected Bible setting. A pull parser walks the file once.
 * Text goes into a builder, and each start tag adds a record stamped with the current character
 * offset. Records that span text, such as verses, headings, paragraphs, lines and indents, are
 * kept in one local variable per kind and get their length when their closing tag or end marker
 * arrives, so two open ranges of the same kind cannot overlap.
 */
package com.garsabex.macarthurstudybible.biblereader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVUtil;
import com.garsabex.macarthurstudybible.biblereader.domain.BlockIndent;
import com.garsabex.macarthurstudybible.biblereader.domain.Book;
import com.garsabex.macarthurstudybible.biblereader.domain.Chapter;
import com.garsabex.macarthurstudybible.biblereader.domain.ChapterContainer;
import com.garsabex.macarthurstudybible.biblereader.domain.CrossReference;
import com.garsabex.macarthurstudybible.biblereader.domain.DivineName;
import com.garsabex.macarthurstudybible.biblereader.domain.Footnote;
import com.garsabex.macarthurstudybible.biblereader.domain.Heading;
import com.garsabex.macarthurstudybible.biblereader.domain.IChapter;
import com.garsabex.macarthurstudybible.biblereader.domain.Indent;
import com.garsabex.macarthurstudybible.biblereader.domain.Line;
import com.garsabex.macarthurstudybible.biblereader.domain.LineBreak;
import com.garsabex.macarthurstudybible.biblereader.domain.Marker;
import com.garsabex.macarthurstudybible.biblereader.domain.Paragraph;
import com.garsabex.macarthurstudybible.biblereader.domain.Quote;
import com.garsabex.macarthurstudybible.biblereader.domain.ReaderFormatting;
import com.garsabex.macarthurstudybible.biblereader.domain.Special;
import com.garsabex.macarthurstudybible.biblereader.domain.Subheading;
import com.garsabex.macarthurstudybible.biblereader.domain.Verse;
import com.garsabex.macarthurstudybible.biblereader.domain.VerseNumber;
import com.garsabex.macarthurstudybible.biblereader.domain.WordOfChrist;
import com.garsabex.macarthurstudybible.biblereader.util.LangUtil;
import com.garsabex.macarthurstudybible.biblereader.xml.IBookParserService;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.managers.ExpansionFileManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An Android Service component that takes the filename of an xml book
 * file and parses out all of its elements, returning a Java object model
 * that represents the xml contents.
 *
 */
public class BookParserService extends Service implements IBookParserService {
  
  private static final String TAG = "BookParserService";

  /**
   * Paragraphs, lines and block indents are marked by separate begin and end elements rather than
   * by wrapping elements, so their ranges are closed in the START_TAG branch and not in the
   * END_TAG branch.
   */
  private static final String BOOK_TAG = "book";
  private static final String CHAPTER_TAG = "chapter";
  private static final String VERSE_TAG = "verse";
  private static final String SUBHEADING_TAG = "subheading";
  private static final String HEADING_TAG = "heading";
  private static final String CROSSREF_TAG = "crossref";
  private static final String FOOTNOTE_TAG = "note";
  private static final String QUOTE_TAG = "q";
  private static final String WORDS_OF_CHRIST_TAG = "woc";
  private static final String BEGIN_BLOCK_INDENT = "begin-block-indent";
  private static final String END_BLOCK_INDENT = "end-block-indent";
  private static final String BEGIN_LINE_TAG = "begin-line";
  private static final String END_LINE_TAG = "end-line";
  private static final String BEGIN_PARAGRAPH_TAG = "begin-paragraph";
  private static final String END_PARAGRAPH_TAG = "end-paragraph";
  private static final String MARKER_TAG = "marker";
  private static final String SPAN_TAG = "span";
  
  /**
   * The stub exposes only the filename overload and forwards it to the outer service instance.
   */
  private final IBookParserService.Stub binder = new IBookParserService.Stub() {
    public IChapter getChapter(String filename) throws RemoteException {
      return BookParserService.this.getChapter(filename);
    }
  };
  
  /**
   * Gives callers in the same process the service object itself instead of going through the stub.
   */
  public class BookParserBinder extends Binder {
    public BookParserService getService() {
      return BookParserService.this;
    }
  }

  public IChapter getChapter(BibleReference reference) {
  	// A reference that ESVUtil cannot map to a file name gives null with a warning, and no file is
  	// opened.
  	String fileName = ESVUtil.getResourceFileNameForReference(reference);
  	if(fileName == null) {
  		Log.w(TAG, "Chapter resource file was null");
  		return null;
  	}
    return getChapter(fileName);
  }
  
  /**
   * Get a chapter object containing Footnotes, Verses, and the original text
   * of the chapter from the resource with the given name.
   */
  public IChapter getChapter(String filename) {
  	// The position counter below is advanced exactly when the builder grows, so it always equals
  	// the builder's length. This makes every record index an offset into the final chapter text.
  	StringBuilder builder = new StringBuilder();
    List<ReaderFormatting> formats = new LinkedList<ReaderFormatting>();
    
    // This stays null until a chapter tag is seen, and a null container is what the method
    // returns.
    ChapterContainer chapter = null;
    Verse verse = null;
    
    String bookTitle = null;
    int chapterNum = 0;
    int position = 0;
    
    // These hold the currently open record of each ranged kind, or null when none is open.
    Heading headingContainer = null;
    WordOfChrist woc = null;
    BlockIndent blockIndent = null;
    Line line = null;
    Indent indent = null;
    Subheading subheading = null;
    Paragraph paragraph = null;
    
    // Set by begin-paragraph and cleared by the next verse, so only the first verse after a
    // paragraph opens is flagged.
    boolean verseStart = false;
    
    try {
    	
    	InputStream fileInput = null;
    	
			// if this text is from the ESV bible, then get the file from our assets
			if (TextUtils.equals(SettingsHelper.getString("SETTINGS_SELECTED_BIBLE_KEY", null), "ESV Bible English")) {
				fileInput = this.getAssets().open(BibleVersionHelper.getBooksPath() + filename + ".xml");
			}
			// otherwise, we should be able to get it from the obb file downloaded by the user.
			else {
				fileInput = ExpansionFileManager.getInstance().getExpansionFile(BibleVersionHelper.getBooksPath() + filename + ".xml");
			}
			
    	// A missing file returns null before any parsing.
    	if (fileInput == null) return null;
    	
			// The whole file is read into memory before parsing starts.
			String bookXml = IOUtils.toString(fileInput);
			fileInput.close();
			
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      parser.setInput(new StringReader(bookXml));
      int eventType = parser.getEventType();
      String tagName;
      String text;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        tagName = parser.getName();
        switch (eventType) {
          case XmlPullParser.START_DOCUMENT: break;
          case XmlPullParser.END_DOCUMENT: break;
          case XmlPullParser.START_TAG: 
            if (BOOK_TAG.equals(tagName)) {
              // The title is kept for the chapter and verse records, so a book tag must come
              // before them for those records to carry one.
              bookTitle = getValue(parser, "title");
              Book bookContainer = new Book(position, getValue(parser, "title"));
              formats.add(bookContainer);
            } else if (CHAPTER_TAG.equals(tagName)) {
              // The number is parsed for the verse references, while the containers keep the raw
              // attribute string.
              chapterNum = LangUtil.parseInt(getValue(parser, "num"));
              chapter = new ChapterContainer(getValue(parser, "num"));
              Chapter chapterContainer = new Chapter(position, bookTitle, getValue(parser, "num"));
              formats.add(chapterContainer);
            } else if (HEADING_TAG.equals(tagName)) {
              headingContainer = new Heading(position);
              formats.add(headingContainer);
            } else if (SUBHEADING_TAG.equals(tagName)) {
              subheading = new Subheading(position, getValue(parser, "class"));
              formats.add(subheading);
            } else if (VERSE_TAG.equals(tagName)) {
            	// Each verse gets a reference built from the most recent book title and chapter
            	// number.
            	int verseNumber = LangUtil.parseInt(getValue(parser, "num"));
            	BibleReference verseRef = new BibleReference(bookTitle, chapterNum, verseNumber);
            	verse = new Verse(position, getValue(parser, "class"), verseRef, verseStart);
            	verseStart = false;
              formats.add(verse);
              // The verse number is recorded at the same offset as the verse itself.
              VerseNumber vn = new VerseNumber(position, getValue(parser, "num"));
              formats.add(vn);
            } else if (WORDS_OF_CHRIST_TAG.equals(tagName)) {
              woc = new WordOfChrist(position);
              formats.add(woc);
            } else if (SPAN_TAG.equals(tagName)) {
              String klass = getValue(parser, "class");
              // This moves onto the span's text event. The loop's own next() then skips past it,
              // so the span text is stored only in the record, is never added to the builder, and
              // does not advance the position.
              parser.next();
              Special special = new Special(position, klass, parser.getText());
              if (special.isDivineName()) {
              	DivineName divineNameContainer = new DivineName(position, parser.getText());
              	formats.add(divineNameContainer);
              } else {
            		formats.add(special);
              }
            } else if (MARKER_TAG.equals(tagName)) {
            	Marker marker = new Marker(position, getValue(parser, "class"), getValue(parser, "mid"));
              formats.add(marker);
            } else if (CROSSREF_TAG.equals(tagName)) {
            	// A missing let attribute concatenates to "null ", which the check below rejects,
            	// so cross references with no letter are dropped. Kept letters carry a trailing
            	// space.
            	String letter = getValue(parser, "let") + " ";
            	if(letter != null &&
            		 !letter.isEmpty() &&
            		 !letter.equals("null ")) {
            	  CrossReference crossReference = 
            		  new CrossReference(position, letter, getValue(parser, "cid"));
            	  formats.add(crossReference);
            	}
            } else if (FOOTNOTE_TAG.equals(tagName)) {
            	Footnote f = new Footnote(position, getValue(parser, "nid"));
              formats.add(f);
            } else if (QUOTE_TAG.equals(tagName)) {
              Quote q = new Quote(position, getValue(parser, "class"),
                  getValue(parser, "nid"), getValue(parser, "from"), getValue(parser, "to"));
              formats.add(q);
            } else if (BEGIN_PARAGRAPH_TAG.equals(tagName)) {
            	paragraph = new Paragraph(position, getValue(parser, "class"));
            	formats.add(paragraph);
            	verseStart = true;
            } else if (END_PARAGRAPH_TAG.equals(tagName)) {
            	if(paragraph != null) {
              	formats.add(new LineBreak(position));
            		// The length runs from the paragraph's start offset to here; for example, a
            		// paragraph at 120 that ends at 410 gets length 290.
            		paragraph.addLength(position - paragraph.getIndex());
            		paragraph = null;
            	}
            	// Inside a block indent a paragraph end adds a second line break.
            	if(blockIndent != null) {
            		formats.add(new LineBreak(position));
            	}
            } else if (BEGIN_BLOCK_INDENT.equals(tagName)) {
            	// The break comes before the indent record, so indented text starts on a new line.
            	formats.add(new LineBreak(position));
            	blockIndent = new BlockIndent(position);
            	formats.add(blockIndent);
            } else if (END_BLOCK_INDENT.equals(tagName)) {
              if(blockIndent != null) {
              	blockIndent.addLength(position - blockIndent.getIndex());
              	blockIndent = null;
              }
            } else if (BEGIN_LINE_TAG.equals(tagName)) {
              boolean indented = (blockIndent != null);
              // The last record decides whether the line directly follows a verse start. This
              // needs at least one earlier record, or get throws.
              ReaderFormatting f = formats.get(formats.size() - 1);
            	boolean afterVerse = (f instanceof Verse || f instanceof VerseNumber);
            	// A class of "indent" creates an Indent, and any other class creates a Line. Both
            	// record whether a block indent is open.
            	if("indent".equals(getValue(parser, "class"))) {
            		indent = new Indent(position, indented);
            		formats.add(indent);
            	} else {
            		line = new Line(position, indented, afterVerse);
            		formats.add(line);
            	}
            } else if (END_LINE_TAG.equals(tagName)) {
              // A "br" line end adds its break before the open ranges are closed, at the same
              // offset.
              if("br".equals(getValue(parser, "class"))) {
              	formats.add(new LineBreak(position)); 
              }
            	// Each open range ends at the current position and is then cleared, so the next
            	// begin-line starts a new one.
            	if(indent != null) {
              	indent.addLength(position - indent.getIndex());
            		indent = null;
            	}
            	if(line != null) {
              	line.addLength(position - line.getIndex());
            		line = null;
            	}
            }
            break;
          case XmlPullParser.TEXT:
            // Newlines become spaces one for one, so the text length and the offsets stay
            // unchanged.
            text = parser.getText().replace("\n", " ");
            if (text.trim().length() > 0) { // ignore whitespace-only sections
              position += text.length();
              builder.append(text);
            } else {
              // Whitespace-only text is kept only if it had no newline. For example, a single
              // space between tags is kept, while "\n  " indentation is dropped without moving the
              // position.
              if (text.equals(parser.getText())) {
              	position += text.length(); // keep whitespace-only text that had no line breaks
                builder.append(text);
              }
            }
            break;
          case XmlPullParser.END_TAG:
            
        		if(HEADING_TAG.equals(tagName) &&
        				headingContainer != null) {
        			// Headings and subheadings end with a line break placed after their text.
        			headingContainer.addLength(position - headingContainer.getIndex());
      				formats.add(new LineBreak(position));
      				headingContainer = null;
        		} else if (SUBHEADING_TAG.equals(tagName) &&
        				subheading != null) {
        			subheading.addLength(position - subheading.getIndex());
        			formats.add(new LineBreak(position));
        			subheading = null;
        		} else if (VERSE_TAG.equals(tagName)) {
        			// This is the last record added before the verse closed, and it decides the
        			// extra character and the separator below.
        			ReaderFormatting f = formats.get(formats.size() - 1);
        			if(verse != null) {
        				verse.addLength(position - verse.getIndex());
        				if(((f instanceof Quote) &&
        						((Quote)formats.get(formats.size() - 1)).isRightQuote()) ||
        						!(f instanceof LineBreak)) {
          				// This adds one for the space appended below whenever the last record is
          				// not a LineBreak. For example, a verse at 50 closing at 80 after a
          				// Footnote gets length 31, and the position becomes 81.
          				verse.addLength(1);
        				}
        				verse = null;
        			}
        			// separate the verse from the following text unless a line break ends it
        			if(!(f instanceof LineBreak)) {
          			// The position and the builder both advance by one, which keeps the offset
          			// invariant.
          			position += 1;
            		builder.append(" ");
        			}
        		} else if (WORDS_OF_CHRIST_TAG.equals(tagName) &&
        				woc != null) {
        			woc.addLength(position - woc.getIndex());
        			// Words of Christ are extended by one character when the last record is a
        			// Quote that reports isRightQuote.
        			if(formats.get(formats.size() - 1) instanceof Quote &&
        					((Quote)formats.get(formats.size() - 1)).isRightQuote()) {
        				woc.addLength(1);
        			}
        			woc = null;
        		} 
            break;
        }
        // The event type is read again at the top of the loop, which stops at END_DOCUMENT.
        eventType = parser.next();
      }
    } catch (IOException e) {
    } catch (XmlPullParserException e) {
      Log.e(TAG, e.getMessage());
    }
    if (chapter != null) {
    	// The text and records are attached only when a chapter tag was seen, so the returned
    	// container always carries both.
    	chapter.setText(builder.toString());
    	chapter.setReaderFormats(formats);
    }
    return chapter;
  }
  
  /**
   * @see android.app.Service#onCreate()
   */
  public void onCreate() {
    super.onCreate();
  }
  
  /**
   * @see android.app.Service#onBind(android.content.Intent)
   */
  public IBinder onBind(Intent intent) {
    // Binding hands out the stub, whose calls forward to getChapter.
    return this.asBinder();
  }

  /**
   * @see android.os.IInterface#asBinder()
   */
  public IBinder asBinder() {
    return binder;
  }
  
  /**
   * Get the value of an xml attribute.
   * 
   * @param parser A pull parser set at the element of the desired attribute.
   * @param name The name of the attribute
   * @return The value (or null if no such attribute exists)
   */
  private String getValue(XmlPullParser parser, String name) {
    // The factory is left namespace-unaware, so attributes are looked up by plain name with a null
    // namespace.
    return parser.getAttributeValue(null, name);
  }
  
}
