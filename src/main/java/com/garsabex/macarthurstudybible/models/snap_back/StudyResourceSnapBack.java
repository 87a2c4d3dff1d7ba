/*
 * Snapshot of a study resource screen: the StudyResource, anchor link id and scroll offset that
 * SnapBack.setBreadcrumb reads from a StudyResourceFragment.
 */
package com.garsabex.macarthurstudybible.models.snap_back;

import com.garsabex.macarthurstudybible.models.StudyResource;

public class StudyResourceSnapBack extends SnapBack {
    private StudyResource mStudyResource;
    private String mAnchorId;
    private int mScrollAmount;

    public StudyResourceSnapBack(final StudyResource studyResource, final String anchorId, final int scrollAmount) {
        this.mStudyResource = studyResource;
        this.mAnchorId = anchorId;
        this.mScrollAmount = scrollAmount;
    }

    public StudyResource getStudyResource() {
        return mStudyResource;
    }

    public String getAnchorId() {
        return mAnchorId;
    }

    public int getScrollAmount() {
        return mScrollAmount;
    }

    @Override
    public String toString() {
        // The label delegates to the resource's own toString. With no resource, it falls back to
        // Object's default text.
        if (mStudyResource != null) {
            return mStudyResource.toString();
        }

        return super.toString();
    }
}
