package com.garsabex.macarthurstudybible.biblereader.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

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
   * Reads until end of stream. An empty stream gives an empty string. The stream is not closed
   * here.
   */
  public static String inputStreamToString(InputStream stream)
      throws IOException {
    StringBuilder builder = new StringBuilder();
    int numRead = 0;
    byte[] buff = new byte[4096];
    while((numRead = stream.read(buff)) != -1) {
      // Each chunk is decoded with the platform default charset.
      String tmp = new String(buff, 0, numRead);
      builder.append(tmp);
    }
    return builder.toString();
  }

}
