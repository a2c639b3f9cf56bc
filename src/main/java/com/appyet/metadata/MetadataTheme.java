/*
 * Holds the colour strings as read; nothing here parses or checks them, so an absent key stays
 * null.
 */
package com.appyet.metadata;

/** Theme colours of metadata.json (#RRGGBB strings). */
public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String AccentColor;
    public String SecondaryColor;
    public String ProgressColor;
    public String BadgeBgColor;
    public String BadgeTextColor;
}
