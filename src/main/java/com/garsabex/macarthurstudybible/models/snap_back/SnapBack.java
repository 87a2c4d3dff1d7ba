/*
 * Base for serializable snapshots of screens, each subclass holding the state of one fragment
 * type. setBreadcrumb reads the FragmentManager's current fragment list. It turns every recognised
 * fragment below the last one into the matching subclass, so a snapshot carries the stack beneath
 * it. Serializing a snapshot also serializes every breadcrumb entry and the objects it holds.
 */
package com.garsabex.macarthurstudybible.models.snap_back;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garsabex.macarthurstudybible.fragments.BibleResourceDetailFragment;
import com.garsabex.macarthurstudybible.fragments.MacArthurNotesFragment;
import com.garsabex.macarthurstudybible.fragments.StudyResourceFragment;
import com.garsabex.macarthurstudybible.fragments.VerseDetailFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * SnapBack represents a point in time in the application, together with a breadcrumb
 * of the fragments that lay beneath it.
 */
public abstract class SnapBack implements Serializable {
    /**
     * Null until setBreadcrumb runs with a non-null manager. After that it is an array, possibly
     * empty, in the manager's fragment order.
     */
    private SnapBack[] mBreadcrumb;

    public SnapBack[] getBreadcrumb() {
        return mBreadcrumb;
    }

    public void setBreadcrumb(final FragmentManager fragmentManager) {
        // A null manager leaves any earlier breadcrumb as it was.
        if (fragmentManager == null) {
            return;
        }

        final ArrayList<SnapBack> breadcrumbItems = new ArrayList<SnapBack>();

        final List<Fragment> fragments = fragmentManager.getFragments();
        // The last fragment is skipped; only the ones beneath it form the breadcrumb
        for (int i = 0; i < fragments.size() - 1; i++) {
            // With fragments [A, B, C], only A and B are examined. With one fragment or none, the
            // loop does not run and the breadcrumb is empty.
            Fragment fragment = fragments.get(i);

            // Null entries and fragments of any other type are skipped, so the breadcrumb can be
            // shorter than the stack. The remaining entries keep the list's order.
            if (fragment != null) {
                if (fragment instanceof VerseDetailFragment) {
                    VerseDetailFragment vdf = (VerseDetailFragment) fragment;
                    // Entries made here never have setBreadcrumb called on them, so their own
                    // getBreadcrumb returns null.
                    breadcrumbItems.add(new VerseDetailSnapBack(vdf.getBibleRange()));
                } else if (fragment instanceof MacArthurNotesFragment) {
                    MacArthurNotesFragment mf = (MacArthurNotesFragment) fragment;
                    breadcrumbItems.add(new MacArthurNoteSnapBack(mf.getBibleReference(), mf.getTitle(), mf.getHTMLContent(), mf.getScrollAmount()));
                } else if (fragment instanceof StudyResourceFragment) {
                    StudyResourceFragment srf = (StudyResourceFragment) fragment;
                    breadcrumbItems.add(new StudyResourceSnapBack(srf.getStudyResource(), srf.getAnchorLinkId(), srf.getScrollAmount()));
                } else if (fragment instanceof BibleResourceDetailFragment) {
                    BibleResourceDetailFragment brdf = (BibleResourceDetailFragment) fragment;
                    breadcrumbItems.add(new ResourceDetailSnapBack(brdf.getResource(), brdf.getScrollAmount()));
                }
            }
        }

        // Replaces any earlier breadcrumb completely. The array is presized to the list, so
        // toArray fills it directly.
        this.mBreadcrumb = breadcrumbItems.toArray(new SnapBack[breadcrumbItems.size()]);
    }
}
