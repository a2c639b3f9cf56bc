/*
 * Wraps the app's SharedPreferences file. Three list settings are cached in fields, read at
 * construction and by refresh, and written by their setters to both the field and the file. The
 * other settings are read from the file on each call. Every getter falls back to the matching
 * metadata setting when its key is absent. Forum credentials are stored per module under keys that
 * carry its moduleId.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.MetadataSetting;

import app.data.forum.ForumModule;
import app.feed.config.Constants;

/** The user's settings, kept in SharedPreferences; the defaults come from the metadata settings. */
public class Preferences {
    private final SharedPreferences prefs;
    private final MetadataSetting defaults;

    private boolean hideRead;
    private int sortOrder;
    private boolean darkTheme;

    public Preferences(ApplicationContext context) {
        // The package name plus "_preferences" is the file name the platform's default shared
        // preferences use.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // The context's metadata must already be loaded when this runs.
        defaults = context.metadata.MetadataSetting;
        refresh();
    }

    /** Reads again the values cached for the list queries. */
    public void refresh() {
        hideRead = prefs.getBoolean("HideRead", defaults.IsHideRead);
        sortOrder = prefs.getInt("SortOrder", defaults.SortOrder);
        darkTheme = prefs.getBoolean("DarkTheme", defaults.IsDarkTheme);
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean value) {
        hideRead = value;
        // apply writes to disk in the background, but the field already holds the new value, so
        // reads right after see it.
        prefs.edit().putBoolean("HideRead", value).apply();
    }

    /** 0 newest first, 1 oldest first, 2 by title (the order of R.array.sortarticleby_entries). */
    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int value) {
        sortOrder = value;
        prefs.edit().putInt("SortOrder", value).apply();
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public boolean isConfirmMarkAllRead() {
        return prefs.getBoolean("ConfirmMarkAllRead", defaults.IsConfirmMarkAllRead);
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("MarkUnreadOnStar", defaults.IsMarkUnreadOnStar);
    }

    public String getDefaultLayout() {
        // Falls back to "LIST" when neither a stored value nor a metadata default exists.
        return prefs.getString("DefaultLayout", defaults.DefaultLayout == null ? "LIST" : defaults.DefaultLayout);
    }

    public Constants.ListStyle getListStyle() {
        String value = prefs.getString("ListStyle", defaults.ListStyle);
        // A stored name that is not a ListStyle constant makes valueOf throw
        // IllegalArgumentException; null falls back to ClassicRich.
        return value == null ? Constants.ListStyle.ClassicRich : Constants.ListStyle.valueOf(value);
    }

    public int getSearchMode() {
        return prefs.getInt("SearchMode", defaults.SearchMode);
    }

    public int getThumbnailStyle() {
        return prefs.getInt("ThumbnailStyle", defaults.ThumbnailStyle);
    }

    public String getForumUserName(ForumModule module) {
        // Keyed by module id, so module 7 reads "ForumUserName_7"; the result is null when nothing
        // has been saved.
        return prefs.getString("ForumUserName_" + module.moduleId, null);
    }

    public void setForumUserName(ForumModule module, String userName) {
        prefs.edit().putString("ForumUserName_" + module.moduleId, userName).apply();
    }

    public String getForumPassword(ForumModule module) {
        return prefs.getString("ForumPassword_" + module.moduleId, null);
    }

    public void setForumPassword(ForumModule module, String password) {
        prefs.edit().putString("ForumPassword_" + module.moduleId, password).apply();
    }
}
