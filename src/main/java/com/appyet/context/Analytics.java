/*
 * Keeps the names of shown screens in the order trackScreen receives them, duplicates included;
 * the list is never cleared here.
 */
package com.appyet.context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the analytics service: records the names of the screens shown, sends nothing. */
public class Analytics {
    public final List<String> screens = new ArrayList<>();

    public void trackScreen(String name) {
        screens.add(name);
    }
}
