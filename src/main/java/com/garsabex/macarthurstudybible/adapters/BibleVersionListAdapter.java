/*
 * Lists Bible versions in a RecyclerView, mixing version rows and loading rows picked by each
 * item's runtime class. A version row shows a cover and one of three states. An installed version
 * shows a select icon and an update arrow when updatable. A downloading version shows a progress
 * bar. Anything else shows an install label. Tapping a row turns that state into one listener
 * callback, while a long press asks the listener for an install long-click. The first and last
 * rows get an outer margin on their left and right sides respectively.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.BibleVersionHelper;
import com.garsabex.macarthurstudybible.list_items.BaseListItem;
import com.garsabex.macarthurstudybible.models.BibleVersion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.List;

public class BibleVersionListAdapter extends RecyclerView.Adapter {
    // member vars
    private Context mContext;
    /**
     * The caller's list is kept as given, not copied, so later changes to it show on the next bind
     * and count query.
     */
    private List<BaseListItem> mListItems;

    // image loader options
    private DisplayImageOptions mDisplayImageOptions;
    private BibleVersionListAdapterListener mBookBrowserListener;

    public BibleVersionListAdapter(Context context,
                                   List<BaseListItem> items,
                                   BibleVersionListAdapterListener listener) {
        mContext = context;
        mListItems = items;

        // listener
        mBookBrowserListener = listener;

        // Covers stay transparent while loading, fall back to the placeholder on failure, fade in
        // over 350 ms, are cached in memory and on disk, and follow EXIF orientation.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT))
                .showImageOnFail(R.drawable.cover_placeholder)
                .displayer(new FadeInBitmapDisplayer(350))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    private static final int ITEM_TYPE_BIBLE_VERSION = 0;
    private static final int ITEM_TYPE_LOADING = 1;

    /**
     * Any BaseListItem that is neither a version item nor a loading item gets -1, which no case in
     * onCreateViewHolder handles.
     */
    @Override
    public int getItemViewType(int position) {
        BaseListItem listItem = mListItems.get(position);
        if (listItem instanceof BibleVersionListItem) {
            return ITEM_TYPE_BIBLE_VERSION;
        } else if (listItem instanceof LoadingListItem) {
            return ITEM_TYPE_LOADING;
        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case ITEM_TYPE_BIBLE_VERSION:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.ui_bible_version, parent, false);
                viewHolder = new BibleVersionHolder(v);
                break;

            case ITEM_TYPE_LOADING:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_loading, parent, false);
                viewHolder = new LoadingHolder(v);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseListItem item = mListItems.get(position);
        // Loading rows have nothing to bind, so only a version holder paired with a version item
        // is bound.
        if (holder instanceof BibleVersionHolder && item instanceof BibleVersionListItem) {
            ((BibleVersionHolder) holder).bindItem((BibleVersionListItem) item);
        }
    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    private class BibleVersionHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // gui
        private ImageView mCoverImageView;
        private ImageView mUpdateAvailableImageView;
        private ProgressBar mDownloadingProgressBar;
        private TextView mInstallTextView;
        private ImageView mSelectBibleImageView;

        // content data
        private BibleVersion mBibleVersion;

        public BibleVersionHolder(View itemView) {
            super(itemView);

            // gui
            mCoverImageView = (ImageView) itemView.findViewById(R.id.bible_version_cover_image_view);
            mUpdateAvailableImageView = (ImageView) itemView.findViewById(R.id.bible_version_update_available_image_view);
            mInstallTextView = (TextView) itemView.findViewById(R.id.bible_version_install_text_view);
            mSelectBibleImageView = (ImageView) itemView.findViewById(R.id.bible_version_selected_image_button);
            mDownloadingProgressBar = (ProgressBar) itemView.findViewById(R.id.bible_version_downloading_progress_bar);

            // listeners
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * A null item or null version leaves the holder's views and mBibleVersion as they were
         * from its previous binding.
         */
        public void bindItem(BibleVersionListItem listItem) {
            if (listItem != null && listItem.getBibleVersion() != null) {
                mBibleVersion = listItem.getBibleVersion();

                // load image
                if (mBibleVersion.getLocalCoverImage() != null) {
                    mCoverImageView.setImageResource(mBibleVersion.getLocalCoverImage());
                } else {
                    String imageURL = mBibleVersion.getCoverImageURL();
                    if (!TextUtils.isEmpty(imageURL)) {
                        ImageLoader.getInstance().displayImage(imageURL.trim(), mCoverImageView, mDisplayImageOptions);
                    } else {
                        mCoverImageView.setImageResource(R.drawable.cover_placeholder);
                    }
                }

                /*
                    - show update arrow if update available
                    - show select bible status
                    - show progress bar if downloading
                    - show install otherwise
                 */
                boolean bibleInstalled = BibleVersionHelper.bibleHasBeenDownloaded(mBibleVersion);
                // Installed is checked before the downloading flag, so an installed version always
                // shows the installed state.
                if (bibleInstalled) {
                    mInstallTextView.setVisibility(View.GONE);
                    mDownloadingProgressBar.setVisibility(View.GONE);
                    mSelectBibleImageView.setVisibility(View.VISIBLE);

                    // selection icon
                    if (mBibleVersion.getIsSelected()) {
                        mSelectBibleImageView.setImageResource(R.drawable.bible_version_selected);
                    } else {
                        mSelectBibleImageView.setImageResource(R.drawable.bible_version_deselected);
                    }

                    // update icon
                    mUpdateAvailableImageView.setVisibility(mBibleVersion.getIsUpdatable() ? View.VISIBLE : View.GONE);
                } else if (mBibleVersion.getIsDownloading()) {
                    mUpdateAvailableImageView.setVisibility(View.GONE);
                    mSelectBibleImageView.setVisibility(View.GONE);
                    mInstallTextView.setVisibility(View.GONE);
                    mDownloadingProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mUpdateAvailableImageView.setVisibility(View.GONE);
                    mSelectBibleImageView.setVisibility(View.GONE);
                    mDownloadingProgressBar.setVisibility(View.GONE);
                    mInstallTextView.setVisibility(View.VISIBLE);
                }

                // Reuses the row's existing RecyclerView.LayoutParams when present, else builds
                // new wrap-content ones before setting margins.
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                RecyclerView.LayoutParams layoutParams;
                if (lp instanceof RecyclerView.LayoutParams) {
                    layoutParams = (RecyclerView.LayoutParams) lp;
                } else {
                    layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                }

                // Margins depend on the position at bind time. Row 0 gets a left margin, the last
                // row a right margin, and other rows none. In a one-item list, row 0 matches the
                // first branch and gets only the left margin.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition == 0) {
                    layoutParams.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.bible_version_outer_margin),
                            0,
                            0,
                            0);
                } else if (adapterPosition == mListItems.size() - 1) {
                    layoutParams.setMargins(0,
                            0,
                            mContext.getResources().getDimensionPixelSize(R.dimen.bible_version_outer_margin),
                            0);
                } else {
                    layoutParams.setMargins(0,
                            0,
                            0,
                            0);
                }

                itemView.setLayoutParams(layoutParams);
            }
        }

        /**
         * An installed, updatable version always requests an update, even when unselected. An
         * installed, unselected version requests selection, and one already selected does nothing.
         * A version not installed requests install unless it is downloading, in which case the tap
         * does nothing.
         */
        @Override
        public void onClick(View v) {
            if (mBookBrowserListener != null && mBibleVersion != null) {
                if (BibleVersionHelper.bibleHasBeenDownloaded(mBibleVersion)) {
                    if (mBibleVersion.getIsUpdatable()) {
                        mBookBrowserListener.onUpdateBibleVersionClicked(mBibleVersion);
                    } else if (!mBibleVersion.getIsSelected()) {
                        mBookBrowserListener.onSelectBibleVersionClicked(mBibleVersion);
                    }
                } else if (!mBibleVersion.getIsDownloading()) {
                    mBookBrowserListener.onInstallBibleVersionClicked(mBibleVersion);
                }
            }
        }

        /**
         * The long click is consumed whenever a listener and version exist, including for the
         * excluded title, where no callback is made.
         */
        @Override
        public boolean onLongClick(View v) {
            if (mBookBrowserListener != null && mBibleVersion != null) {
                if (!TextUtils.equals(mBibleVersion.getTitle(), "ESV Bible English")) {
                    mBookBrowserListener.onInstallBibleVersionLongClicked(mBibleVersion);
                }
                return true;
            }

            return false;
        }
    }

    /**
     * Shows a static loading layout; nothing is bound to it.
     */
    private class LoadingHolder extends RecyclerView.ViewHolder {
        public LoadingHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the host screen; each method receives the version of the row that was
     * touched.
     */
    public interface BibleVersionListAdapterListener {
        void onInstallBibleVersionClicked(BibleVersion bibleVersion);

        void onUpdateBibleVersionClicked(BibleVersion bibleVersion);

        void onSelectBibleVersionClicked(BibleVersion bibleVersion);

        void onInstallBibleVersionLongClicked(BibleVersion bibleVersion);
    }

    /**
     * Wraps one version for the list; the version may be null, which bindItem skips.
     */
    public static class BibleVersionListItem extends BaseListItem {
        private BibleVersion mBibleVersion;

        public BibleVersionListItem(BibleVersion bibleVersion) {
            mBibleVersion = bibleVersion;
        }

        public BibleVersion getBibleVersion() {
            return mBibleVersion;
        }
    }

    /**
     * Marker type with no data; its presence selects the loading row layout.
     */
    public static class LoadingListItem extends BaseListItem {
    }
}
