/*
 * Shows one Bible chapter per RecyclerView row, with chapter text and chapter count taken from a
 * BibleTextHelper that is fetched using the formatter current at construction. Each holder shows a
 * progress bar while its chapter text is empty, then styles and pads the text for night or day
 * reading. Touches on the text go through a GestureDetector. A tap fires a ClickableSpan under the
 * finger, or else opens the tapped verse. A long press reports the pressed verse's range to the
 * listener, which also hears once when the first holder is bound.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.biblereader.BibleFormatter;
import com.garsabex.macarthurstudybible.biblereader.BibleRangeOnClickListener;
import com.garsabex.macarthurstudybible.biblereader.BibleTextHelper;
import com.garsabex.macarthurstudybible.biblereader.data.BibleRange;
import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.biblereader.domain.Verse;
import com.garsabex.macarthurstudybible.biblereader.text.BibleTextSpan;
import com.garsabex.macarthurstudybible.biblereader.util.ColorUtil;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;

public class BibleAdapter extends RecyclerView.Adapter<BibleAdapter.ChapterHolder> {

    private Context mContext;
    private BibleTextHelper mBibleTextHelper;
    private BibleAdapterListener mCallback;
    /**
     * Set once and never cleared, so onBindFirstViewHolder fires at most once for the life of this
     * adapter.
     */
    private boolean mIsFirstViewHolderBound;
    private int index;


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Plain pair of chapter text view and progress bar; its constructor is private, so only code
     * inside BibleAdapter can create one.
     */
    public static class BibleChapterHolder {
        public TextView lblBibleChapter;
        public ProgressBar pbBibleChapter;

        private BibleChapterHolder(TextView lblBibleChapter, ProgressBar pbBibleChapter) {
            this.lblBibleChapter = lblBibleChapter;
            this.pbBibleChapter = pbBibleChapter;
        }
    }

    /**
     * Callbacks into the host: a range chosen by long press, and a one-time signal after the first
     * holder is bound.
     */
    public interface BibleAdapterListener {

        void onBibleRangeSelected(BibleRange bibleRange);

        void onBindFirstViewHolder();

    }

    public BibleAdapter(Context context, BibleAdapterListener listener) {
        mContext = context;
        mCallback = listener;
        // The helper is fetched once here, so later formatter changes in SettingsHelper do not
        // reach this adapter until a new one is built.
        mBibleTextHelper = BibleTextHelper.getInstance(SettingsHelper.getCurrentBibleFormatter());
        mIsFirstViewHolderBound = false;
    }

    private static final String TAG = "BibleAdapter";

    @Override
    public BibleAdapter.ChapterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_bible_chapter, parent, false);
        return new ChapterHolder(itemView);
    }



    @Override
    public void onBindViewHolder(ChapterHolder holder, int position) {
        // The helper may return empty text for a chapter that is not ready yet; bindChapter then
        // shows the progress bar instead.
        holder.bindChapter(mBibleTextHelper.getChapterFromPosition(position));
        // The callback runs after bindChapter, so the first bound row already has its text or
        // progress bar set when the listener hears of it.
        if (!mIsFirstViewHolderBound) {
            mIsFirstViewHolderBound = true;
            if (mCallback != null) {
                mCallback.onBindFirstViewHolder();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mBibleTextHelper.getChapterCount();
    }

    public class ChapterHolder extends RecyclerView.ViewHolder {

        private TextView mBibleChapterTextView;
        private ProgressBar mBibleChapterProgressBar;
        private CharSequence mChapter;

        private View mItemView;

        /**
         * Uses the holder's current binding position as the chapter index in the helper. Returns
         * null when the holder is not bound to a position, and both gesture paths then do nothing.
         */
        private BibleReference getBoundChapterReference() {
            int mMaxScrollPosition = getBindingAdapterPosition();
            if (mMaxScrollPosition == RecyclerView.NO_POSITION) {
                return null;
            }

            return mBibleTextHelper.getBibleReferenceFromIndex(mMaxScrollPosition);
        }

        @SuppressLint("ClickableViewAccessibility")
        public ChapterHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            Log.d(TAG, TAG + "textView: " + itemView.findViewById(R.id.list_item_bible_chapter_text_view));
            mBibleChapterTextView = (TextView) itemView.findViewById(R.id.list_item_bible_chapter_text_view);
            mBibleChapterProgressBar = (ProgressBar) itemView.findViewById(R.id.list_item_bible_chapter_progress_bar);

            // Every touch event is fed to the detector. The touched view is stored first so the
            // detector callbacks, which get only the MotionEvent, can reach the TextView.
            mBibleChapterTextView.setOnTouchListener(new View.OnTouchListener()
            {
                // Last view passed to onTouch; read by onSingleTapUp and onLongPress.
                View v;
                GestureDetector gs = new GestureDetector(mContext,

                    new GestureDetector.SimpleOnGestureListener()
                    {


                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        TextView textView = (TextView) v;
                        Integer offset = getTextOffsetFromMotionEvent(textView, e);
                        if (offset == null) {
                            return super.onSingleTapUp(e);
                        }

                        CharSequence text = textView.getText();
                        // Wrapping the text in a Spannable lets getSpans run even when getText
                        // returns a plain CharSequence.
                        Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);
                        // A zero-width query returns spans that cover the tapped offset; only the
                        // first one found is clicked.
                        ClickableSpan[] clickableSpans = buffer.getSpans(offset, offset, ClickableSpan.class);
                        if (clickableSpans.length != 0) {
                            clickableSpans[0].onClick(textView);
                            return true;
                        }
                        // With no link under the finger, the tap falls back to opening the verse
                        // at that offset.
                        if (dispatchVerseTap(textView, offset)) {
                            return true;
                        }
                        return super.onSingleTapUp(e);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        super.onLongPress(e);

                        BibleReference bibleReference = getBoundChapterReference();
                        if(bibleReference != null){
                            CharSequence text = ((TextView) v).getText();
                            TextView textView = (TextView) v;
                            Integer selectionStart = getTextOffsetFromMotionEvent(textView, e);
                            if (selectionStart == null) {
                                return;
                            }
                            // get verse
                            Verse verse = mBibleTextHelper.getVerseAtCharacterOffset(selectionStart, bibleReference);
                            if (verse == null) {
                                return;
                            }
                            // The cast relies on bindChapter setting the text with
                            // BufferType.SPANNABLE.
                            Spannable spannableText = (Spannable) text;
                            // Collects every BibleTextSpan that overlaps the pressed verse's
                            // tracking span.
                            BibleTextSpan[] span = spannableText.getSpans(verse.getTrackingSpan().getSpanStart(), verse.getTrackingSpan().getSpanEnd(), BibleTextSpan.class);

                            int startPosition = -1;
                            int endPosition = -1;
                            // grab correct text span
                            BibleReference startRef;
                            BibleReference endRef;
                            // Both ends come from the first span's reference, so the loop stops on
                            // the first span with that reference, which sets both positions. With
                            // spans [A, B], A supplies start and end and the range is A to A.
                            BibleReference bibleRef = new BibleReference(span[0].getCrosswayReference());
                            startRef = bibleRef;
                            bibleRef = new BibleReference(span[0].getCrosswayReference());
                            endRef = bibleRef;
                            for (BibleTextSpan textSpan : span) {
                                if (startRef.getCrosswayReference().equals(textSpan.getCrosswayReference())) {
                                    startPosition = spannableText.getSpanStart(textSpan);
                                }

                                if (endRef.getCrosswayReference().equals(textSpan.getCrosswayReference())) {
                                    endPosition = spannableText.getSpanEnd(textSpan);
                                }

                                if (startPosition != -1 && endPosition != -1) {
                                    break;
                                }
                            }

                            // Only the references are passed on; the computed character positions
                            // serve just to confirm a matching span was found.
                            if (startPosition != -1 && endPosition != -1 && mCallback != null) {

                                mCallback.onBibleRangeSelected(new BibleRange(startRef, endRef));
                            }



                        }
                    }

                    @Override
                    public boolean onDown(@NonNull MotionEvent e) {
                        return true;
                    }
                });
                @Override
                public boolean onTouch(View view, @NonNull MotionEvent event)
                {
                    v = view;
                    gs.onTouchEvent(event);
                    // Only ACTION_UP is consumed; down and move events fall through to the
                    // TextView's own touch handling.
                    return (event.getAction() == MotionEvent.ACTION_UP);
                }
            });
        }

        @SuppressLint("ClickableViewAccessibility")
        private Integer getTextOffsetFromMotionEvent(TextView textView, MotionEvent e) {
            Layout layout = textView.getLayout();
            if (layout == null) {
                return null;
            }

            int x = (int) e.getX();
            int y = (int) e.getY();

            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            if (x < 0 || y < 0) {
                return null;
            }

            int line = layout.getLineForVertical(y);
            return layout.getOffsetForHorizontal(line, x);
        }

        /**
         * Finds the verse at the offset in the bound chapter and opens it as a single-verse range.
         * Returns false when the holder is unbound or no verse is there, so the caller can pass
         * the tap on.
         */
        private boolean dispatchVerseTap(TextView widget, int offset) {
            BibleReference boundChapterReference = getBoundChapterReference();
            if (boundChapterReference == null) {
                return false;
            }

            Verse verse = mBibleTextHelper.getVerseAtCharacterOffset(offset, boundChapterReference);
            if (verse == null) {
                return false;
            }

            // History is enabled on the clone, not on the reference the Verse itself holds.
            BibleReference verseReference = verse.getReference().clone();
            verseReference.setHistoryEnabled(true);
            BibleRangeOnClickListener listener = new BibleRangeOnClickListener(mContext, new BibleRange(verseReference));
            listener.onClick(widget);
            return true;
        }

        /**
         * Empty text means the chapter is not loaded yet: text is hidden and the progress bar
         * shown. Any other text is styled, padded and shown with the progress bar hidden.
         */
        public void bindChapter(CharSequence chapter) {
            mChapter = chapter;
            if (chapter.length() == 0) {
                mBibleChapterTextView.setText("");
                mBibleChapterTextView.setVisibility(View.GONE);
                mBibleChapterProgressBar.setVisibility(View.VISIBLE);
                return;
            }

            BibleFormatter formatter = mBibleTextHelper.getBibleFormatter();

            Log.d(TAG, "textSize: " + formatter.getBibleTextSize());
            // The formatter's size is applied as raw pixels, not scaled units.
            mBibleChapterTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, formatter.getBibleTextSize());
            // Night mode uses the formatter's night colour for both text and links, and black
            // behind both the text view and the whole row.
            if (SettingsHelper.getSettingNightReadingMode()) {
                mBibleChapterTextView.setTextColor(ColorUtil.getResource(formatter.getBibleNightModeTextColorResId()));
                mBibleChapterTextView.setLinkTextColor(ColorUtil.getResource(formatter.getBibleNightModeTextColorResId()));
                mBibleChapterTextView.setBackgroundColor(ColorUtil.getResource(R.color.black));
                mItemView.setBackgroundColor(ColorUtil.getResource(R.color.black));
            } else {
                mBibleChapterTextView.setTextColor(ColorUtil.getResource(formatter.getBibleTextColorResId()));
                mBibleChapterTextView.setLinkTextColor(ColorUtil.getResource(formatter.getBibleTextColorResId()));
                mBibleChapterTextView.setBackgroundColor(ColorUtil.getResource(R.color.white));
                mItemView.setBackgroundColor(ColorUtil.getResource(R.color.white));
            }

            // Text starts below the main toolbar and the sub toolbar; each dimension is truncated
            // to int before adding.
            int topPadding = (int) mContext.getResources().getDimension(R.dimen.global_toolbar_height)
                    + (int) mContext.getResources().getDimension(R.dimen.global_sub_toolbar_height);

            // last chapter gets room for the footer toolbar
            if ((getPosition() == getItemCount() - 1)) {
                mBibleChapterTextView.setPadding((int) mContext.getResources().getDimension(R.dimen.bible_reader_left_right_padding),
                        topPadding,
                        (int) mContext.getResources().getDimension(R.dimen.bible_reader_left_right_padding),
                        (int) mContext.getResources().getDimension(R.dimen.global_footer_toolbar_height));
            } else {
                mBibleChapterTextView.setPadding((int) mContext.getResources().getDimension(R.dimen.bible_reader_left_right_padding),
                        topPadding,
                        (int) mContext.getResources().getDimension(R.dimen.bible_reader_left_right_padding),
                        0);
            }


            // SPANNABLE is needed by the long-press handler, which casts the text to Spannable.
            mBibleChapterTextView.setText(chapter, TextView.BufferType.SPANNABLE);
            mBibleChapterTextView.setVisibility(View.VISIBLE);
            mBibleChapterProgressBar.setVisibility(View.GONE);

        }
        public int getCharacterOffsetFromScroll(int chapterScrollYPosition) {
            if (mBibleChapterTextView.getLayout() == null) {
                return 0;
            }
            int startLine = mBibleChapterTextView.getLayout().getLineTop(0);
            int line = mBibleChapterTextView.getLayout().getLineForVertical(startLine + chapterScrollYPosition);
            return mBibleChapterTextView.getLayout().getLineStart(line);

        }
    }
}
