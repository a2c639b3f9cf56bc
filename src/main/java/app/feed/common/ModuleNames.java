/*
 * Turns a module's configured name into the text shown for it, resolving string resource
 * references at runtime.
 */
package app.feed.common;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

/** The title shown for a module: its name, or the string resource a name "@string/x" points at. */
public class ModuleNames {
    public static String getDisplayName(ApplicationContext context, String name) {
        if (!TextUtils.isEmpty(name) && name.startsWith("@string/")) {
            // substring(8) drops the 8-character "@string/" prefix, so "@string/news" looks up the
            // resource named news. An unknown name gives id 0, and the raw name is shown instead.
            int id = context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return name;
    }
}
