/*
 * Shows a list of devotions, each row with a title and a read or unread icon, and passes row taps
 * to an OnItemClickListener. setItems and setReadDevotionIds each replace their reference and
 * redraw every row. A row counts as read when its guid is in the read-id set. The night reading
 * setting is read at bind time, so a change shows only when rows bind again.
 */
package com.garsabex.macarthurstudybible.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.devotion.DevotionItem;
import com.garsabex.macarthurstudybible.ui.OnItemClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DevotionalListAdapter extends RecyclerView.Adapter<DevotionalListAdapter.DevotionItemViewHolder> {

    /**
     * Starts empty so the adapter can be attached before setItems is called.
     */
    private List<DevotionItem> items = new ArrayList<>();
    private OnItemClickListener<DevotionItem> clickListener;
    /**
     * Starts empty, so every row shows the unread icon until setReadDevotionIds is called.
     */
    private Set<String> readIds = new HashSet<>();

    public DevotionalListAdapter(OnItemClickListener<DevotionItem> clickListener) {
        this.clickListener = clickListener;
    }

    public void setItems(List<DevotionItem> items) {
        // Keeps the caller's list rather than a copy; it must not be null because getItemCount
        // calls size on it.
        this.items = items;
        notifyDataSetChanged();
    }

    public void setReadDevotionIds(Set<String> readIds) {
        this.readIds = readIds;
        notifyDataSetChanged();
    }

    @Override
    public DevotionItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DevotionItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_devotion, parent, false));
    }

    @Override
    public void onBindViewHolder(DevotionItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class DevotionItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView readIndicator;

        public DevotionItemViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.devotional_read_title);
            readIndicator = (ImageView) view.findViewById(R.id.devotional_read_indicator);
        }

        public void bind(final DevotionItem item) {
            boolean isNightMode = SettingsHelper.getSettingNightReadingMode();
            // Picks white text in night mode and black otherwise.
            title.setTextColor(itemView.getContext().getResources().getColor(isNightMode ? R.color.white : R.color.black));
            title.setText(item.title);
            readIndicator.setImageResource(readIds.contains(item.guid) ? R.drawable.devotional_read : R.drawable.devotional_unread);
            // A new listener on each bind captures this row's item, so a recycled view reports the
            // devotion it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // clickListener is not checked for null, so the constructor must receive a
                    // real listener.
                    clickListener.onItemClicked(item);
                }
            });
        }
    }

}
