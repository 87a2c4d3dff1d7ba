/*
 * Snapshot of a resource detail screen, keeping the Resource and scroll offset that
 * SnapBack.setBreadcrumb takes from a BibleResourceDetailFragment.
 */
package com.garsabex.macarthurstudybible.models.snap_back;

import com.garsabex.macarthurstudybible.models.Resource;

public class ResourceDetailSnapBack extends SnapBack {
    private Resource mResource;
    private int mScrollAmount;

    public ResourceDetailSnapBack(final Resource resource, final int scrollAmount) {
        this.mResource = resource;
        this.mScrollAmount = scrollAmount;
    }

    public Resource getResource() {
        return mResource;
    }

    public int getScrollAmount() {
        return mScrollAmount;
    }

    @Override
    public String toString() {
        // A null resource falls back to Object's default text instead of throwing.
        if (mResource != null) {
            return mResource.getTitle();
        }

        return super.toString();
    }
}
