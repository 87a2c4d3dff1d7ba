/*
 * Works with colors written as six hex digits, with or without a leading '#'. getRGB splits them
 * into red, green and blue channels, getLuminance weighs those channels, and getHex joins channels
 * back into lowercase hex without '#', clamping each to 0–255.
 */
package com.garsabex.macarthurstudybible.biblereader.util;

import java.util.HashMap;

public abstract class ColorUtil {

  public static int getResource(int resourceID) {
    return AppUtil.getContext().getResources().getColor(resourceID);
  }

  public static boolean isDark(String hex) {
    if(hex.startsWith("#")) {
      hex = hex.substring(1);
    }

    HashMap<String, Integer> rgb = getRGB(hex);
    double luminance = getLuminance(rgb.get("red"), rgb.get("green"),
        rgb.get("blue"));

    // The weights sum to 1, so luminance runs from 0 to 255, and 130 or below counts as dark. For
    // example, 808080 gives 128 and is dark.
    if(luminance > 130)
      return false;
    else
      return true;
  }

  /**
   * Moves each channel 30 toward the middle, so dark colors lighten and light ones darken: 000000
   * becomes 1e1e1e and ffffff becomes e1e1e1.
   */
  public static String getSlightShadeChange(String hex) {
    if(hex.startsWith("#")) {
      hex = hex.substring(1);
    }

    HashMap<String, Integer> rgb = getRGB(hex);

    if(isDark(hex)) {
      rgb.put("red", rgb.get("red") + 30);
      rgb.put("green", rgb.get("green") + 30);
      rgb.put("blue", rgb.get("blue") + 30);
    } else {
      rgb.put("red", rgb.get("red") - 30);
      rgb.put("green", rgb.get("green") - 30);
      rgb.put("blue", rgb.get("blue") - 30);
    }

    return getHex(rgb);
  }

  public static HashMap<String, Integer> getRGB(String hex) {
    HashMap<String, Integer> rgb = new HashMap<String, Integer>();
    rgb.put("red", Integer.parseInt(hex.substring(0, 2), 16));
    rgb.put("green", Integer.parseInt(hex.substring(2, 4), 16));
    rgb.put("blue", Integer.parseInt(hex.substring(4, 6), 16));
    return rgb;
  }

  public static String getHex(HashMap<String, Integer> rgb) {
    String hex = String.format("%02x%02x%02x", clampChannel(rgb.get("red")),
        clampChannel(rgb.get("green")), clampChannel(rgb.get("blue")));
    return hex;
  }

  private static int clampChannel(int value) {
    return Math.max(0, Math.min(255, value));
  }

  public static double getLuminance(int r, int g, int b) {
    return ((0.2126 * r) + (0.7152 * g) + (0.0722 * b));
  }

}
