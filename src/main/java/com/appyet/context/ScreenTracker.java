/*
 * Keeps the last screen passed to setCurrentScreen, replacing any earlier one.
 */
package com.appyet.context;

import app.feed.config.Constants;

/** Remembers the screen the user is on. */
public class ScreenTracker {
    private Constants.Screen currentScreen;

    public void setCurrentScreen(Constants.Screen screen) {
        currentScreen = screen;
    }
}
