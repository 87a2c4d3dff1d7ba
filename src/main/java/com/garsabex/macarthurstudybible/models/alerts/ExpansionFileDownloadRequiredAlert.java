package com.garsabex.macarthurstudybible.models.alerts;

/**
 * Alert telling the user that the expansion file needs to be downloaded.
 */
public class ExpansionFileDownloadRequiredAlert extends GeneralAlert {
}
