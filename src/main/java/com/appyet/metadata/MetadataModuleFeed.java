/*
 * Holds one feed entry of the metadata file; when its key is absent, IsShowPubDate reads as true
 * and every other flag as false.
 */
package com.appyet.metadata;

/** A feed of a module in metadata.json. */
public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Link;
    public String Title;
    public String FavIcon;
    public boolean IsAllowDelete;
    public boolean IsShowPublisher;
    public boolean IsShowPubDate = true;
    public boolean IsModuleImageDefault;
}
