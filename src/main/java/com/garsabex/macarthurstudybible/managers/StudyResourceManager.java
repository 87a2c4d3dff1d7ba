/*
 * Keeps one list of display items per study-resource category, built from StudyResourcesHelper,
 * together with one loaded flag per list. LoadResources runs initialize on a background thread,
 * which clears each flag, refills the six lists in turn and sets each flag again; it then copies
 * the image files named in an asset list into app storage. onPostExecute reports success or
 * failure to the listener from isInitialized alone. getStudyResourceListItems hands out the live
 * list for a category, and getStudyResourceListItem finds one resource by id, but only in a list
 * whose flag is set. All state sits on one lazily created shared instance.
 */
package com.garsabex.macarthurstudybible.managers;

import android.content.Context;

import com.garsabex.macarthurstudybible.adapters.ResourceDetailAdapter;
import com.garsabex.macarthurstudybible.adapters.ResourceDetailAdapter.StudyResourceListItem;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.helpers.GTYAsyncTask;
import com.garsabex.macarthurstudybible.helpers.StudyResourcesHelper;
import com.garsabex.macarthurstudybible.listeners.OnResourceLoadListener;
import com.garsabex.macarthurstudybible.models.StudyResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class StudyResourceManager {
    /**
     * Created on the first getInstance call and shared by the background loader and every later
     * caller.
     */
    private static StudyResourceManager mInstance;
    private final String TAG = getClass().getSimpleName();
    /**
     * Each list is created once and then cleared and refilled in place, so a reference obtained
     * earlier from getStudyResourceListItems shows the new contents after a reload.
     */
    private ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> mArticleListItems = new ArrayList<>();
    private ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> mChartListItems = new ArrayList<>();
    private ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> mDiagramListItems = new ArrayList<>();
    private ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> mIllustrationListItems = new ArrayList<>();
    private ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> mIntroductionListItems = new ArrayList<>();
    private ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> mMapListItems = new ArrayList<>();
    /**
     * Each flag is true only after its list has been fully rebuilt; initialize clears all six
     * first, so isInitialized reads false while a reload is running.
     */
    private boolean mIsArticleListLoaded;
    private boolean mIsChartListLoaded;
    private boolean mIsDiagramListLoaded;
    private boolean mIsIllustrationListLoaded;
    private boolean mIsIntroductionListLoaded;
    private boolean mIsMapListLoaded;

    /**
     * Don't let anyone instantiate this class.
     */
    private StudyResourceManager() {
    }

    public static StudyResourceManager getInstance() {
        if (mInstance == null) {
            mInstance = new StudyResourceManager();
        }

        return mInstance;
    }

    /**
     * Flags are cleared before any loading, and loads run one after another on the calling thread;
     * if a loader throws, its own flag and those of later loaders stay false, so isInitialized
     * reports failure.
     */
    public void initialize() {
        mIsMapListLoaded = false;
        mIsIntroductionListLoaded = false;
        mIsIllustrationListLoaded = false;
        mIsDiagramListLoaded = false;
        mIsChartListLoaded = false;
        mIsArticleListLoaded = false;
        loadArticleResources();
        loadChartResources();
        loadDiagramResources();
        loadIllustrationResources();
        loadIntroductionResources();
        loadMapResources();
    }

    private void loadArticleResources() {
        // The helper's list is iterated directly, so a null result would make the for-each below
        // throw.
        ArrayList<StudyResource> studyResourceList = StudyResourcesHelper.getStudyResources(Enums.StudyResourceCategories.ARTICLES);

        // Clearing first keeps repeated initialize calls from duplicating items.
        if (mArticleListItems != null)
            mArticleListItems.clear();

        for (StudyResource studyResource : studyResourceList)
            mArticleListItems.add(new StudyResourceListItem(studyResource));

        // Set only after every item is added, so a lookup never sees this category as loaded while
        // it is half filled.
        mIsArticleListLoaded = true;
    }

    /**
     * The same clear, fill and flag steps as for articles, applied to charts; the other loaders
     * below differ only in category, list and flag.
     */
    private void loadChartResources() {
        ArrayList<StudyResource> studyResourceList = StudyResourcesHelper.getStudyResources(Enums.StudyResourceCategories.CHARTS);

        if (mChartListItems != null)
            mChartListItems.clear();

        for (StudyResource studyResource : studyResourceList)
            mChartListItems.add(new StudyResourceListItem(studyResource));

        mIsChartListLoaded = true;
    }

    private void loadDiagramResources() {
        ArrayList<StudyResource> studyResourceList = StudyResourcesHelper.getStudyResources(Enums.StudyResourceCategories.DIAGRAMS);

        if (mDiagramListItems != null)
            mDiagramListItems.clear();

        for (StudyResource studyResource : studyResourceList)
            mDiagramListItems.add(new StudyResourceListItem(studyResource));

        mIsDiagramListLoaded = true;
    }

    private void loadIllustrationResources() {
        ArrayList<StudyResource> studyResourceList = StudyResourcesHelper.getStudyResources(Enums.StudyResourceCategories.ILLUSTRATIONS);

        if (mIllustrationListItems != null)
            mIllustrationListItems.clear();

        for (StudyResource studyResource : studyResourceList)
            mIllustrationListItems.add(new StudyResourceListItem(studyResource));

        mIsIllustrationListLoaded = true;
    }

    private void loadIntroductionResources() {
        ArrayList<StudyResource> studyResourceList = StudyResourcesHelper.getStudyResources(Enums.StudyResourceCategories.INTRODUCTIONS);

        if (mIntroductionListItems != null)
            mIntroductionListItems.clear();

        for (StudyResource studyResource : studyResourceList)
            mIntroductionListItems.add(new StudyResourceListItem(studyResource));

        mIsIntroductionListLoaded = true;
    }

    private void loadMapResources() {
        ArrayList<StudyResource> studyResourceList = StudyResourcesHelper.getStudyResources(Enums.StudyResourceCategories.MAPS);

        if (mMapListItems != null)
            mMapListItems.clear();

        for (StudyResource studyResource : studyResourceList)
            mMapListItems.add(new StudyResourceListItem(studyResource));

        mIsMapListLoaded = true;
    }

    /**
     * Returns the live list, not a copy, and does not check the loaded flags, so before loading
     * the list may be empty or still filling. Categories not handled below give null, and a null
     * category makes the switch throw NullPointerException.
     */
    public ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> getStudyResourceListItems(Enums.StudyResourceCategories
                                                                                                          studyResourceCategory) {
        switch (studyResourceCategory) {
            case ARTICLES:
                return mArticleListItems;
            case CHARTS:
                return mChartListItems;
            case DIAGRAMS:
                return mDiagramListItems;
            case MAPS:
                return mMapListItems;
            case ILLUSTRATIONS:
                return mIllustrationListItems;
            case INTRODUCTIONS:
                return mIntroductionListItems;
            default:
                return null;
        }
    }

    /**
     * Finds a resource by a case-insensitive id match in the list for the category, for example
     * "abc" matches an item whose id is "ABC"; the first match wins, and null is returned when
     * nothing matches.
     */
    public StudyResource getStudyResourceListItem(Enums.StudyResourceCategories studyResourceCategory, String resourceId) {
        ArrayList<ResourceDetailAdapter.BaseResourceDetailListItem> studyResourceListItems = null;

        // A category whose list is not loaded, or a null category, leaves the list null, so the
        // method returns null without scanning.
        if (Enums.StudyResourceCategories.ARTICLES.equals(studyResourceCategory) && mIsArticleListLoaded)
            studyResourceListItems = mArticleListItems;
        else if (Enums.StudyResourceCategories.CHARTS.equals(studyResourceCategory) && mIsChartListLoaded)
            studyResourceListItems = mChartListItems;
        else if (Enums.StudyResourceCategories.DIAGRAMS.equals(studyResourceCategory) && mIsDiagramListLoaded)
            studyResourceListItems = mDiagramListItems;
        else if (Enums.StudyResourceCategories.MAPS.equals(studyResourceCategory) && mIsMapListLoaded)
            studyResourceListItems = mMapListItems;
        else if (Enums.StudyResourceCategories.ILLUSTRATIONS.equals(studyResourceCategory) && mIsIllustrationListLoaded)
            studyResourceListItems = mIllustrationListItems;
        else if (Enums.StudyResourceCategories.INTRODUCTIONS.equals(studyResourceCategory) && mIsIntroductionListLoaded)
            studyResourceListItems = mIntroductionListItems;

        if (studyResourceListItems != null) {
            for (int i = 0; i < studyResourceListItems.size(); i++) {
                // The lists hold the base item type, so nulls and other item kinds are skipped and
                // only resource items are compared.
                if (studyResourceListItems.get(i) != null && studyResourceListItems.get(i) instanceof StudyResourceListItem) {
                    StudyResource studyResource = ((StudyResourceListItem) studyResourceListItems.get(i)).getStudyResource();
                    // A null resourceId never matches, because equalsIgnoreCase returns false for
                    // null.
                    if (studyResource != null && studyResource.getId().equalsIgnoreCase(resourceId))
                        return studyResource;
                }
            }
        }

        return null;
    }

    /**
     * True only after all six loaders have finished since the last initialize.
     */
    public boolean isInitialized() {
        return mIsArticleListLoaded
                && mIsChartListLoaded
                && mIsDiagramListLoaded
                && mIsMapListLoaded
                && mIsIllustrationListLoaded
                && mIsIntroductionListLoaded;
    }

    /**
     * Background task that rebuilds all lists, copies bundled images into app storage, then
     * reports to the listener on completion.
     */
    public static class LoadResources extends GTYAsyncTask<String, Void, Void> {
        private Context mContext;
        private OnResourceLoadListener mCompletionListener;

        public LoadResources(Context context, OnResourceLoadListener completionListener) {
            this.mContext = context;
            this.mCompletionListener = completionListener;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs the list loading on the background thread, before the image copy.
            StudyResourceManager.getInstance().initialize();
            // Extract images from assets
            try {
                // The asset lists one image file name per line; each name is resolved under the
                // same folder in assets and in app storage.
                InputStream fileListInputStream = mContext.getAssets().open("ExpansionFile/images/big/fileList.txt");

                // Opening an asset that does not exist throws an IOException, which the catch
                // below handles, rather than returning null.
                if (fileListInputStream == null) {
                    return null;
                }

                BufferedReader fileListReader = new BufferedReader(new InputStreamReader(fileListInputStream));
                File outputFolder = new File(mContext.getFilesDir(), "images/big");
                // Creates images/big under the app files folder if it is missing; an existing
                // folder is left as it is.
                outputFolder.mkdirs();

                while (true) {
                    String fileName = fileListReader.readLine();
                    if (fileName == null) {
                        break;
                    }

                    File outFile = new File(outputFolder, fileName);
                    InputStream is = mContext.getAssets().open("ExpansionFile/images/big/" + fileName);
                    // An existing file with the same name is overwritten.
                    OutputStream outFileStream = new FileOutputStream(outFile);

                    byte[] buffer = new byte[1024];
                    int read;

                    // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                    // loop.
                    while ((read = is.read(buffer)) > 0) {
                        outFileStream.write(buffer, 0, read);
                    }
                    is.close();
                    outFileStream.close();
                }
            } catch (IOException ex) {
                // Any read or write failure is rethrown unchecked, so it ends the task instead of
                // being reported through the listener.
                throw new RuntimeException("Problem loading images list file", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Success depends only on the loaded flags, not on whether the images were copied; the
            // success callback receives two nulls.
            if (mCompletionListener != null) {
                if (StudyResourceManager.getInstance().isInitialized())
                    mCompletionListener.onLoadSuccessful(null, null);
                else
                    mCompletionListener.onLoadUnsuccessful();
            }
        }

        @Override
        public String className() {
            return LoadResources.class.getSimpleName();
        }
    }
}
