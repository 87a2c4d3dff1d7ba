package com.garsabex.macarthurstudybible.interfaces;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;
import com.garsabex.macarthurstudybible.constants.Enums;
import com.garsabex.macarthurstudybible.models.Resource;
import com.garsabex.macarthurstudybible.models.snap_back.SnapBack;

/**
 * Lets fragments configure the host's toolbars, footers, background and narration toolbar.
 */
public interface ToolbarListener {
    void setTitle(String title);

    void setTitle(int titleResId);

    void setToolbarBack(int visibility, int backIconImageResourceId);

    void setToolbarMenu(int visibility);

    void setToolbarSearch(int visibility);

    void setToolbarSearchAction(int visibility);

    void setToolbarSearchTerm(String term);

    void setToolbarNote(int visibility, int saveOrUpdateIconResourceId, boolean enableSaveOrUpdate);

    void setToolbarVerseSelected(int visibility);

    void setToolbarVerseDetail(int visibility);

    void setShareButtonVisibility(int visibility);

    void clearToolbarNavigation();

    void setBackground(Enums.MainActivityBackgroundType backgroundType);

    void setFooterMasterVisibility(int visibility);

    void setFooterVerseActionVisibility(int visibility, Enums.SnapBackAction action, SnapBack snapBack);

    int getFooterHeight();

    void scrollFootersOffScreen();

    void hideToolbars(boolean animated);

    int getVisibleToolbarHeight();

    void scrollToolbarVisible(Enums.HeaderToolbarScrollOffset scrollOffset);

    void startResourceNarrationService(Resource resource);

    void startBibleReferenceNarrationService(BibleReference bibleReference);

    void showToolbars();

    void setSubToolbarVisibility(int visibility);

    void setNarrationToolbarVisibility(int visibility);

    void setNarrationToolbarTitle(BibleReference bibleReference);

    void setNarrationToolbarTrackingButtonImageResource(int resId);

    void setNarrationToolbarPlayPauseButtonImageResource(int resId);

    void setNarrationToolbarLoadingVisibility(int visibility);
}
