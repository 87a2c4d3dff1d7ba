/*
 * Holds one shared main menu type in a single eagerly created instance, starting at MAIN_MENU;
 * callers replace it through the setter and read the latest value through the getter, and the
 * setter stores any value as given, null included.
 */
package com.garsabex.macarthurstudybible.controllers;

import com.garsabex.macarthurstudybible.constants.Enums;

/**
 * Singleton holding the currently shown main menu type.
 */
public final class MainMenuController {
    public static final MainMenuController instance = new MainMenuController();

    private Enums.MainMenuType mMainMenuType;

    private MainMenuController() {
        mMainMenuType = Enums.MainMenuType.MAIN_MENU;
    }

    public void setMainMenuType(Enums.MainMenuType mainMenuType) {
        mMainMenuType = mainMenuType;
    }

    public Enums.MainMenuType getMainMenuType() {
        return mMainMenuType;
    }

}
