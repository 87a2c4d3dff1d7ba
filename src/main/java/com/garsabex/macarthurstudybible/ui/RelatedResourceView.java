/*
 * Vertical LinearLayout that inflates the resource-list row layout into itself and fills it from
 * one Resource. The category is capitalised, the date row is hidden when the date cannot be
 * parsed, and the author color follows the night-reading setting at construction time.
 */
package com.garsabex.macarthurstudybible.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsabex.macarthurstudybible.R;
import com.garsabex.macarthurstudybible.helpers.SettingsHelper;
import com.garsabex.macarthurstudybible.models.Resource;

/**
 * One related-resource row (category, title, author and date), laid out like the resource rows of
 * the resource lists. Clicks are handled by the caller.
 */
public class RelatedResourceView extends LinearLayout {

    public RelatedResourceView(Context context, Resource resource) {
        super(context);
        setOrientation(VERTICAL);

        // With attachToRoot true, the returned view is this layout, so the lookups below search
        // the inflated children.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_bible_resource, this, true);

        TextView categoryTextView = (TextView) view.findViewById(R.id.resource_category_text_view);
        TextView titleTextView = (TextView) view.findViewById(R.id.resource_title_text_view);
        TextView authorTextView = (TextView) view.findViewById(R.id.resource_author_text_view);
        TextView dateTextView = (TextView) view.findViewById(R.id.resource_date_text_view);

        // Capitalizes the first letter, for example "sermon" becomes "Sermon".
        String category = resource.getCategory();
        // A null, empty or one-character category is left unset, so the layout's own text for that
        // view remains.
        if (category != null && category.length() > 1) {
            categoryTextView.setText(category.substring(0, 1).toUpperCase() + category.substring(1));
        }

        titleTextView.setText(resource.getTitle());
        authorTextView.setText(resource.getAuthor());

        // Hides the row instead of showing the empty string getPublishDateFriendly would return;
        // GONE also frees its space.
        if (resource.isPublishDateValid()) {
            dateTextView.setText(resource.getPublishDateFriendly());
        } else {
            dateTextView.setVisibility(View.GONE);
        }

        // The color is chosen once here; a later night-mode change does not recolor a row that
        // already exists.
        authorTextView.setTextColor(getResources().getColor(SettingsHelper.getSettingNightReadingMode() ? R.color.white : R.color.black));
    }
}
