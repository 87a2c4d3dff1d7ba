/*
 * Feeds a RecyclerView with a flat list of three kinds of rows: testament headings, book titles
 * and per-book grids of chapter buttons. getItemViewType maps each item's class to a view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item to that
 * holder's bindItem only when holder and item types agree. Tapping a book title passes its adapter
 * position to the BookBrowserListAdapterListener, then restyles the title from the item's
 * IsExpanded flag. Tapping a chapter records a history step and asks the
 * BibleReaderNavigationListener to show that chapter. The item list is kept by reference, not
 * copied, so whoever changes it must also notify the adapter.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.data.ESVDatabase;
import com.garsabex.macarthurstudybible.helpers.AnalyticsHelper;
import com.garsabex.macarthurstudybible.interfaces.BibleReaderNavigationListener;
import com.garsabex.macarthurstudybible.list_items.BaseListItem;
import com.garsabex.macarthurstudybible.ui.AvenirMediumTextView;

import java.util.List;

public class BookBrowserListAdapter extends RecyclerView.Adapter {

    /**
     * Columns per chapter grid row on phones; a book of 50 chapters fills 10 rows of 5.
     */
    private static final int CHILD_COLUMN_COUNT = 5;
    /**
     * Columns per row when the isTablet bool resource is true; 50 chapters give 6 full rows of 8
     * plus a row of 2.
     */
    private static final int CHILD_COLUMN_COUNT_TABLET = 8;

    /**
     * Used at bind time to read resources and to build rows and chapter cells in code.
     */
    private Context context;
    /**
     * Positions from RecyclerView index straight into this list, which is the caller's own list.
     */
    private List<BaseListItem> mListItems;
    /**
     * May be null; the title click handler checks before calling it.
     */
    private BookBrowserListAdapterListener mBookBrowserListener;
    /**
     * May be null; chapter taps do nothing while it is unset.
     */
    private BibleReaderNavigationListener mBibleReaderNavCallback;

    // View types
    private static final int ITEM_TYPE_TESTAMENT_TITLE     = 0;
    private static final int ITEM_TYPE_BOOK_TITLE          = 1;
    private static final int ITEM_TYPE_BOOK_CHAPTERS_GRID  = 2;


    public BookBrowserListAdapter(Context context, List<BaseListItem> listItems, BibleReaderNavigationListener bibleReaderNavCallback, BookBrowserListAdapterListener listener) {
        this.context = context;
        mListItems = listItems;
        mBibleReaderNavCallback = bibleReaderNavCallback;
        mBookBrowserListener = listener;
    }


    /**
     * Receives the adapter position of a tapped book title row. It is called before the holder
     * restyles the title, so a flag changed here shows at once.
     */
    public interface BookBrowserListAdapterListener {
        public void onParentClick(int position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any viewType other than the three constants, such as the -1 that
        // getItemViewType returns for an item of an unknown class.
        RecyclerView.ViewHolder viewHolder = null;
        View listItem;

        switch (viewType)
        {
            case ITEM_TYPE_TESTAMENT_TITLE:
                listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_testament_title, parent, false);
                viewHolder = new TestamentTitleHolder(listItem);
                break;

            case ITEM_TYPE_BOOK_TITLE:
                listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_book_browser_book_title, parent, false);
                viewHolder = new BookTitleHolder(listItem);
                break;

            case ITEM_TYPE_BOOK_CHAPTERS_GRID:
                listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_book_browser_book_chapters_grid, parent, false);
                viewHolder = new BookChaptersGridHolder(listItem);
                break;

            default:
                break;
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseListItem listItem = mListItems.get(position);

        // Both type checks must pass; on a mismatch nothing is bound and the holder keeps whatever
        // it showed before.
        if (holder instanceof TestamentTitleHolder && listItem instanceof TestamentListItem) {
            TestamentTitleHolder titleHolder = (TestamentTitleHolder) holder;
            titleHolder.bindItem((TestamentListItem) listItem);
        }
        else if (holder instanceof BookTitleHolder && listItem instanceof BookTitleListItem) {
            BookTitleHolder bookTitleHolder = (BookTitleHolder) holder;
            bookTitleHolder.bindItem((BookTitleListItem) listItem);
        }
        else if (holder instanceof BookChaptersGridHolder && listItem instanceof BookChaptersGridListItem) {
            BookChaptersGridHolder chaptersGridHolder = (BookChaptersGridHolder) holder;
            chaptersGridHolder.bindItem((BookChaptersGridListItem) listItem);
        }
    }


    @Override
    public int getItemCount() {
        return mListItems.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Remains -1 when the item is none of the three list item classes.
        int viewType = -1;

        BaseListItem listItem = mListItems.get(position);

        if (listItem instanceof TestamentListItem) {
            viewType = ITEM_TYPE_TESTAMENT_TITLE;
        }
        else if (listItem instanceof BookChaptersGridListItem) {
            viewType = ITEM_TYPE_BOOK_CHAPTERS_GRID;
        }
        else if (listItem instanceof BookTitleListItem) {
            viewType = ITEM_TYPE_BOOK_TITLE;
        }

        return viewType;
    }


    /***********************************************************************************************
     * ViewHolder for testament title items
     **********************************************************************************************/
    private class TestamentTitleHolder extends RecyclerView.ViewHolder {

        private String mTitle;

        private TextView mTestamentTitleTextView;


        public TestamentTitleHolder(View view) {
            super(view);

            mTestamentTitleTextView = (TextView)view.findViewById(R.id.book_browser_list_item_testament_title);
        }

        public void bindItem(TestamentListItem listItem) {
            // A null item leaves the previous title text in place.
            if (listItem == null) return;

            mTitle = listItem.getTitle();

            mTestamentTitleTextView.setText(mTitle);
        }
    }


    /***********************************************************************************************
     * ViewHolder for Bible book title items
     **********************************************************************************************/
    private class BookTitleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Set by bindItem and read by onClick and setupTitleTextSize, so a bind must happen before
         * either runs.
         */
        private BookTitleListItem mBookListItem;

        private TextView mBookTitleTextView;

        private View mLeftRule;
        private View mRightRule;


        public BookTitleHolder(View view) {
            super(view);

            mBookTitleTextView = (TextView)view.findViewById(R.id.book_browser_list_item_book_title);

            mLeftRule = view.findViewById(R.id.book_browser_list_item_left_rule);
            mRightRule = view.findViewById(R.id.book_browser_list_item_right_rule);

            view.setOnClickListener(this);
        }

        public void bindItem(BookTitleListItem listItem) {
            // Unlike the testament holder this does not check for null; getBookTitle would throw
            // on a null item.
            mBookListItem = listItem;

            mBookTitleTextView.setText(listItem.getBookTitle());

            // Restyles on every bind because a recycled holder still carries the previous book's
            // size and rule colors.
            setupTitleTextSize();
        }


        @Override
        public void onClick(View view) {

            // Logs the tap with the book title as the label and a value of 1.
            AnalyticsHelper.sendEvent("Book Browser Screen", "Touch Book Title List Item", mBookListItem.getBookTitle(), 1L);

            if (mBookBrowserListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the data is changing; the listener receives that value unchanged.
                mBookBrowserListener.onParentClick(getAdapterPosition());
            }

            // Runs after the listener, so an expanded flag changed inside onParentClick shows
            // without waiting for a rebind.
            setupTitleTextSize();
        }


        /**
         * Expanded titles get the selected text size and white rules; collapsed ones get the
         * normal size and colorAccent2 rules. Sizes are pixel dimensions applied with
         * COMPLEX_UNIT_PX, so no further scaling happens.
         */
        private void setupTitleTextSize() {

            if (mBookListItem.IsExpanded()) {
                mBookTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.book_browser_list_item_book_title_selected_text_size));
                mLeftRule.setBackgroundColor(context.getResources().getColor(R.color.white));
                mRightRule.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
            else {
                mBookTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.book_browser_list_item_book_title_text_size));
                mLeftRule.setBackgroundColor(context.getResources().getColor(R.color.colorAccent2));
                mRightRule.setBackgroundColor(context.getResources().getColor(R.color.colorAccent2));
            }
        }
    }


    /***********************************************************************************************
     * ViewHolder for chapter grid items
     **********************************************************************************************/
    private class BookChaptersGridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private BookChaptersGridListItem mBookChaptersGridListItem;

        private TableLayout mBookChaptersLayout;


        public BookChaptersGridHolder(View view) {
            super(view);

            mBookChaptersLayout = (TableLayout)view.findViewById(R.id.book_browser_list_item_chapters_layout);
        }

        /**
         * Builds one cell per chapter, numbered 1 to getNumberChapters, into rows of
         * tableColumnCount cells. Each cell is tagged with its BibleReference for onClick.
         */
        public void bindItem(BookChaptersGridListItem listItem) {
            mBookChaptersGridListItem = listItem;

            int totalChapterCount = listItem.getNumberChapters();
            boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
            int tableColumnCount = isTablet ? CHILD_COLUMN_COUNT_TABLET : CHILD_COLUMN_COUNT;
            // Each cell gets this margin on all four sides; on tablets it is also taken twice off
            // the fixed cell size.
            int itemMargin = context.getResources().getDimensionPixelSize(R.dimen.book_browser_list_item_book_chapter_grid_item_margin);

            // Clears every row left from the previous bind, so the loop starts from an empty
            // table.
            mBookChaptersLayout.removeAllViews();

            TableRow tableRow = null;

            // Chapter i+1 goes in row i / tableColumnCount and column i % tableColumnCount. On a
            // phone with 13 chapters, chapter 13 (i = 12) lands in row 2, column 2, and that row
            // holds only three cells.
            for (int i=0; i < totalChapterCount; i++) {
                int col = i % tableColumnCount;

                // If this is a new row, reuse an existing table row or add a new one
                if (col == 0) {
                    // Compares the rows already present with the zero-based index of the row this
                    // chapter needs.
                    if (mBookChaptersLayout.getChildCount() > (i / tableColumnCount)) {
                        tableRow = (TableRow)mBookChaptersLayout.getChildAt(mBookChaptersLayout.getChildCount()-1);
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    else {
                        tableRow = new TableRow(context);
                        // Weight sum equals the column count, so each phone cell of weight 1 takes
                        // the same share of width. A short last row keeps its cells the same width
                        // as in full rows instead of stretching them.
                        tableRow.setWeightSum(tableColumnCount);
                        // Phone rows fill the parent width so the weights can spread across it;
                        // tablet rows wrap their fixed-size cells.
                        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(isTablet ? TableLayout.LayoutParams.WRAP_CONTENT : TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                        tableRow.setLayoutParams(rowParams);
                        mBookChaptersLayout.addView(tableRow);
                    }
                }

                // Are we done with all chapters for this book?
                if (i == (totalChapterCount-1) && mBookChaptersLayout.getChildCount() > (i / tableColumnCount)) {
                    for (int ii=(i / tableColumnCount)+1; ii < mBookChaptersLayout.getChildCount(); ii++) {
                        View trHide = mBookChaptersLayout.getChildAt(ii);
                        trHide.setVisibility(View.GONE);
                    }
                }

                // tableRow is set when i is 0, so it is never null inside the loop. With zero or
                // fewer chapters the loop does not run and the table stays empty.
                if (tableRow != null) {
                    TextView chapterTextView;

                    // Uses the cell already at this column if there is one, otherwise creates it
                    // below.
                    if (tableRow.getChildCount() > col) {
                        chapterTextView = (TextView)tableRow.getChildAt(col);
                        chapterTextView.setVisibility(View.VISIBLE);
                    }
                    else {
                        if (isTablet) {
                            chapterTextView = new AvenirMediumTextView(context);
                            chapterTextView.setTextColor(context.getResources().getColorStateList(R.color.general_selector_color_accent));
                            chapterTextView.setBackgroundColor(context.getResources().getColor(R.color.lt_grey));
                            // The cell plus its margins spans the dimension exactly; for a 60 px
                            // dimension and a 4 px margin the cell is 52 px square, with 4 px on
                            // each side.
                            int width = context.getResources().getDimensionPixelSize(R.dimen.book_browser_list_item_book_chapter_grid_item_width_height) - (itemMargin * 2);
                            TableRow.LayoutParams params = new TableRow.LayoutParams(width, width);
                            params.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
                            chapterTextView.setLayoutParams(params);
                        }
                        else {
                            chapterTextView = new AvenirMediumTextView(context);
                            chapterTextView.setTextColor(context.getResources().getColorStateList(R.color.general_selector_white));
                            // Zero width with weight 1 lets the row split its width across the
                            // weight sum, one column's share per cell.
                            TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT);
                            params.weight = 1f;
                            params.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
                            chapterTextView.setLayoutParams(params);
                        }

                        chapterTextView.setGravity(Gravity.CENTER);
                        // Chapter numbers use the same size as an unselected book title.
                        chapterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.book_browser_list_item_book_title_text_size));
                        tableRow.addView(chapterTextView);
                    }

                    // If this is the last chapter, hide any extra chapter views left in this row
                    if (i == (totalChapterCount-1) && tableRow.getChildCount() > col) {
                        for (int ii=col+1; ii < tableRow.getChildCount(); ii++) {
                            View hideChapterTextView = tableRow.getChildAt(ii);
                            hideChapterTextView.setVisibility(View.GONE);
                        }
                    }

                    // The tag carries the one-based chapter number also shown as the text; onClick
                    // reads it back, so the tag and the label must stay in step.
                    BibleReference bibleReference = new BibleReference(listItem.getBookTitle(), i+1);
                    bibleReference.setHistoryEnabled(true);
                    chapterTextView.setTag(bibleReference);
                    chapterTextView.setText(String.valueOf(i + 1));
                    // The holder is the one listener for every cell; the tag tells the cells
                    // apart.
                    chapterTextView.setOnClickListener(this);
                }
            }
        }

        /**
         * Acts only on views tagged with a BibleReference, and only when the navigation callback
         * is set. It adds a history step first, then navigates to the same reference, passing null
         * as the second argument.
         */
        @Override
        public void onClick(View view) {
            // Verify and get BibleReference child object
            if (view.getTag() != null && view.getTag() instanceof BibleReference && mBibleReaderNavCallback != null) {
                // Send analytics event
                AnalyticsHelper.sendEvent("Book Browser Screen", "Touch Chapter List Item", view.getTag().toString(), 1L);
                ESVDatabase.addHistoryStep((BibleReference) view.getTag(), false);
                mBibleReaderNavCallback.onShowBibleLocation((BibleReference) view.getTag(), null);
            }
        }
    }


    /***********************************************************************************************
     * Data for testament title list item
     **********************************************************************************************/
    public static class TestamentListItem extends BaseListItem {

        private String mTitle;

        public TestamentListItem(String testamentTitle) {
            mTitle = testamentTitle;
        }

        public String getTitle() { return mTitle; }
    }


    /***********************************************************************************************
     * Data for book title list item
     **********************************************************************************************/
    public static class BookTitleListItem extends BaseListItem {

        private int mBookIndex;
        private String mBookTitle;
        private int mNumberChapters;
        /**
         * Starts false and changes only through setIsExpanded; BookTitleHolder reads it to choose
         * the title styling.
         */
        private boolean mIsExpanded;

        public BookTitleListItem(int bookIndex, String bookTitle, int numberChapters) {
            mBookIndex = bookIndex;
            mBookTitle = bookTitle;
            mNumberChapters = numberChapters;
            mIsExpanded = false;
        }

        public int getBookIndex() { return mBookIndex; }
        public String getBookTitle() { return mBookTitle; }
        public int getNumberChapters() { return mNumberChapters; }
        public boolean IsExpanded() { return mIsExpanded; }

        public void setIsExpanded(boolean isExpanded) { mIsExpanded = isExpanded; }
    }


    /***********************************************************************************************
     * Data for chapter grid list item
     **********************************************************************************************/
    public static class BookChaptersGridListItem extends BaseListItem {

        /**
         * The book title goes into every chapter's BibleReference, and the chapter count sets how
         * many cells the grid builds.
         */
        private String mBookTitle;
        private int mNumberChapters;

        public BookChaptersGridListItem(String bookTitle, int numberChapters) {
            mBookTitle = bookTitle;
            mNumberChapters = numberChapters;
        }

        public String getBookTitle() { return mBookTitle; }
        public int getNumberChapters() { return mNumberChapters; }
    }
}
