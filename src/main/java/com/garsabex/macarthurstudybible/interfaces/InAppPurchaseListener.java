package com.garsabex.macarthurstudybible.interfaces;

import com.garsabex.macarthurstudybible.biblereader.data.BibleReference;

/**
 * In-app purchase flow of the MacArthur notes.
 */
public interface InAppPurchaseListener {
    void startPurchaseMacArthurNotes();

    void startRestorePurchase();

    void startPreviewMacArthurNotes(BibleReference reference);

    void processPurchase(String productId);

    void processPurchaseRestore(String productId, boolean alertUser);
}
