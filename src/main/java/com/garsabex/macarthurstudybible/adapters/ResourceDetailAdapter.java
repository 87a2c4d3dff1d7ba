/*
 * Shows a mixed list of study-resource categories, study resources and devotionals in one
 * RecyclerView. getItemViewType maps each item's class to a view-type code, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills the holder only when its
 * class and the item's class agree. Each holder remembers the item it last bound, and on a tap
 * passes that item's payload to the ResourceDetailListListener. Title colour is read from the
 * night-reading setting on every bind.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.FontHelper;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.interfaces.ToolbarListener;
import com.garsabex.macarthurstudybible.models.Devotional;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.StudyResource;

import java.io.Serializable;
import java.util.List;

public class ResourceDetailAdapter extends RecyclerView.Adapter {
    /**
     * View-type codes returned by getItemViewType; each one picks the layout and holder class in
     * onCreateViewHolder.
     */
    public static final int ITEM_TYPE_STUDY_RESOURCE_CATEGORY_ITEM = 1;
    public static final int ITEM_TYPE_STUDY_RESOURCE_ITEM = 2;
    public static final int ITEM_TYPE_DEVOTIONAL_ITEM = 3;

    private Context mContext;
    private ResourceDetailListListener mResourceDetailListListener;
    private ToolbarListener mToolbarListener;
    /**
     * The caller's list is stored as passed in, and positions index into it for the item count,
     * the view type and binding, so changes to it must be followed by a RecyclerView notify call.
     */
    private List<BaseResourceDetailListItem> mListItems;

    /**
     * Row-tap callbacks; holders skip the call when no listener was supplied.
     */
    public interface ResourceDetailListListener {
        void onStudyResourceCategoryPressed(Enums.StudyResourceCategories category);

        void onVideoPlayPressed(String videoURL);

        void onStudyResourcePressed(StudyResource resource);

        void onDevotionalPressed(Devotional devotional);
    }

    public ResourceDetailAdapter(Context context, List<BaseResourceDetailListItem> resourceDetailListItems, ResourceDetailListListener resourceDetailListListener, ToolbarListener toolbarListener) {
        this.mContext = context;
        this.mListItems = resourceDetailListItems;
        this.mResourceDetailListListener = resourceDetailListListener;
        this.mToolbarListener = toolbarListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Study resource and devotional rows inflate the same layout and differ only in holder
        // class and in which listener method a tap reaches.
        switch (viewType) {
            case ITEM_TYPE_STUDY_RESOURCE_CATEGORY_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_study_resource_category, parent, false);
                return new StudyResourceCategoryHolder(view);

            case ITEM_TYPE_STUDY_RESOURCE_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_study_resource, parent, false);
                return new StudyResourceHolder(view);

            case ITEM_TYPE_DEVOTIONAL_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_study_resource, parent, false);
                return new DevotionalHolder(view);

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BaseResourceDetailListItem item = mListItems.get(position);
        // Both checks must pass before binding; on a mismatch the row is left unchanged, showing
        // whatever a recycled view last held.
        if (holder instanceof StudyResourceCategoryHolder && item instanceof StudyResourceCategoryListItem) {
            ((StudyResourceCategoryHolder) holder).bindItem((StudyResourceCategoryListItem) item);
        } else if (holder instanceof StudyResourceHolder && item instanceof StudyResourceListItem) {
            ((StudyResourceHolder) holder).bindItem((StudyResourceListItem) item);
        } else if (holder instanceof DevotionalHolder && item instanceof DevotionalListItem) {
            ((DevotionalHolder) holder).bindItem((DevotionalListItem) item);
        }

    }

    @Override
    public int getItemCount() {
        return mListItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Classification is by runtime class of the wrapper item, so adding a new row kind needs a
        // case here and in onCreateViewHolder.
        BaseResourceDetailListItem item = mListItems.get(position);
        if (item instanceof StudyResourceCategoryListItem) {
            return ITEM_TYPE_STUDY_RESOURCE_CATEGORY_ITEM;
        } else if (item instanceof StudyResourceListItem) {
            return ITEM_TYPE_STUDY_RESOURCE_ITEM;
        } else if (item instanceof DevotionalListItem) {
            return ITEM_TYPE_DEVOTIONAL_ITEM;
        } else {
            return -1;
        }
    }

    private class StudyResourceCategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private StudyResourceCategoryListItem mListItem;

        private final TextView mTitleTextView;

        public StudyResourceCategoryHolder(View itemView) {
            super(itemView);
            // The click listener is set before any item is bound; onClick reads mListItem, which
            // is only assigned in bindItem.
            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);

            applyFonts(itemView);
        }

        public void bindItem(StudyResourceCategoryListItem listItem) {
            // A null item returns before mListItem or the view change, so a recycled row keeps its
            // previous item and text.
            if (listItem == null) {
                return;
            }

            mListItem = listItem;

            // With a null category the old title text stays on a recycled row, but the colour
            // below is still refreshed.
            if (mListItem.getCategory() != null) {
                mTitleTextView.setText(mListItem.getCategory().toString());
            }
            // The colour is chosen on each bind, so a night-mode change shows once rows are
            // rebound: white when night reading is on, black otherwise.
            mTitleTextView.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
        }

        /**
         * The view argument is only null-checked; the typeface goes on the title view already
         * found in the constructor.
         */
        private void applyFonts(View view) {
            if (view == null) {
                return;
            }

            mTitleTextView.setTypeface(FontHelper.getAvenirRoman(mContext));
        }

        @Override
        public void onClick(View view) {
            // Forwards only when both a category and a listener exist.
            if (mListItem.getCategory() != null && mResourceDetailListListener != null) {
                mResourceDetailListListener.onStudyResourceCategoryPressed(mListItem.getCategory());
            }
        }
    }

    private class StudyResourceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private StudyResourceListItem mListItem;

        private final TextView mTitleTextView;

        public StudyResourceHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);

            applyFonts(itemView);
        }

        public void bindItem(StudyResourceListItem listItem) {
            if (listItem == null) {
                return;
            }

            mListItem = listItem;

            // The title is parsed as HTML, so markup in it renders as styling, for example
            // "<i>Romans</i>" shows in italics.
            mTitleTextView.setText(Html.fromHtml(mListItem.getStudyResource().getTitle()));
            mTitleTextView.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
        }

        private void applyFonts(View view) {
            if (view == null) {
                return;
            }

            mTitleTextView.setTypeface(FontHelper.getAvenirRoman(mContext));
        }

        @Override
        public void onClick(View view) {
            // Taps are forwarded only when the wrapped study resource and the listener are both
            // non-null.
            if (mListItem.getStudyResource() != null && mResourceDetailListListener != null) {
                mResourceDetailListListener.onStudyResourcePressed(mListItem.getStudyResource());
            }
        }
    }

    private class DevotionalHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private DevotionalListItem mListItem;

        private final TextView mTitleTextView;

        public DevotionalHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.title_text_view);

            applyFonts(itemView);
        }

        public void bindItem(DevotionalListItem listItem) {
            if (listItem == null) {
                return;
            }

            mListItem = listItem;

            // The devotional title goes through the same HTML parsing as study resource titles.
            mTitleTextView.setText(Html.fromHtml(mListItem.getDevotional().getTitle()));
            mTitleTextView.setTextColor(mContext.getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
        }

        private void applyFonts(View view) {
            if (view == null) {
                return;
            }

            mTitleTextView.setTypeface(FontHelper.getAvenirRoman(mContext));
        }

        @Override
        public void onClick(View view) {
            // The devotional itself, not its list wrapper, is passed to the listener.
            if (mListItem.getDevotional() != null && mResourceDetailListListener != null) {
                mResourceDetailListListener.onDevotionalPressed(mListItem.getDevotional());
            }
        }
    }

    /**
     * Starts narration through the toolbar listener only when the resource has a non-empty audio
     * URL and a toolbar listener exists.
     */
    private void startMediaPlayerNotification(Resource resource) {
        if (!TextUtils.isEmpty(resource.getAudioURL())) {
            if (mToolbarListener != null) {
                mToolbarListener.startResourceNarrationService(resource);
            }
        }
    }

    //region Supporting Classes

    public static abstract class BaseResourceDetailListItem implements Serializable {
        public BaseResourceDetailListItem() {
            //no-op
        }
    }

    /**
     * Wrapper for a category row; its class alone makes getItemViewType return the category view
     * type.
     */
    public static class StudyResourceCategoryListItem extends BaseResourceDetailListItem {
        private Enums.StudyResourceCategories mCategory;

        public StudyResourceCategoryListItem(Enums.StudyResourceCategories category) {
            mCategory = category;
        }

        public Enums.StudyResourceCategories getCategory() {
            return mCategory;
        }
    }

    /**
     * Wrapper for a study resource row; the holder reads its title from the wrapped resource.
     */
    public static class StudyResourceListItem extends BaseResourceDetailListItem {
        private StudyResource mStudyResource;

        public StudyResourceListItem(StudyResource studyResource) {
            mStudyResource = studyResource;
        }

        public StudyResource getStudyResource() {
            return mStudyResource;
        }
    }

    /**
     * Wrapper for a devotional row, handled like a study resource row but reported through
     * onDevotionalPressed.
     */
    public static class DevotionalListItem extends BaseResourceDetailListItem {
        private Devotional mDevotional;

        public DevotionalListItem(Devotional devotional) {
            mDevotional = devotional;
        }

        public Devotional getDevotional() {
            return mDevotional;
        }
    }

    //endregion Supporting Classes

}
