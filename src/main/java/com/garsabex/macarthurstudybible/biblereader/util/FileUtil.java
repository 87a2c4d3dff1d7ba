/*
 * Gives access to the app's assets through the application context and reads a whole InputStream
 * into a String.
 */
package com.garsabex.macarthurstudybible.biblereader.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 
 * File utilities. Readability through consolidation.
 * 
 */
public class FileUtil {

  public static AssetManager getAssets() {
    return AppUtil.getContext().getAssets();
  }

  /**
   * Reads in 4096-char chunks until read returns -1. The stream is not closed here, so the caller
   * still owns it.
   */
  public static String inputStreamToString(InputStream stream)
      throws IOException {
    StringBuilder builder = new StringBuilder();
    int numRead = 0;
    InputStreamReader reader = new InputStreamReader(stream);
    char[] buff = new char[4096];
    while((numRead = reader.read(buff)) != -1) {
      // The stream is decoded with the platform default charset.
      String tmp = new String(buff, 0, numRead);
      builder.append(tmp);
    }
    return builder.toString();
  }

}
