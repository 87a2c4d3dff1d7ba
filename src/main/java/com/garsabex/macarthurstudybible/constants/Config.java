/*
 * Exposes one public string constant, DEVELOPER_KEY, read through the class name.
 */
package com.garsabex.macarthurstudybible.constants;

public class Config {

    public static final String DEVELOPER_KEY = "YOUR_API_KEY";

}
