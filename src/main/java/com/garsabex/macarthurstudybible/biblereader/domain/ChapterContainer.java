/*
 * Mutable holder for one chapter's heading, subheading, paragraph and lords index lists, plain
 * text and formatting list, filled through setters and read through IChapter. asBinder returns
 * null, so it supplies no Binder of its own and is used as a local IChapter object.
 */
package com.garsabex.macarthurstudybible.biblereader.domain;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.Collections;
import java.util.List;

public final class ChapterContainer implements IChapter {
    private String heading;
    private String subHeading;
    private List<Integer> paragraphs;
    private List<Integer> lords;
    private String text;
    /**
     * Starts as an empty immutable list so getReaderFormats returns a non-null list before
     * setReaderFormats runs; adding to that default throws UnsupportedOperationException.
     */
    List readerFormats = Collections.emptyList();

    /**
     * Only value fixed at construction; every other field stays null until its setter runs.
     */
    private final String number;

    public ChapterContainer(
            String number) {
        this.number = number;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHeading() {
        return heading;
    }

    public void setSubHeading(String subHeading) {
        this.subHeading = subHeading;
    }

    public String getSubHeading() {
        return subHeading;
    }

    public void setParagraphs(List<Integer> paragraphs) {
        this.paragraphs = paragraphs;
    }

    public List<Integer> getParagraphs() {
        return paragraphs;
    }

    public void setLords(List<Integer> lords) {
        this.lords = lords;
    }

    public List<Integer> getLords() {
        return lords;
    }

    @Override public String getText() {
        return text;
    }

    public String getNumber() {
        return number;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReaderFormats(List readerFormats) {
        this.readerFormats = readerFormats;
    }

    @Override public List getReaderFormats() throws RemoteException {
        return readerFormats;
    }

    @Override public IBinder asBinder() {
        return null;
    }
}
