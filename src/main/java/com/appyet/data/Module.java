/*
 * Holds one module row through plain getters and setters: a nullable Long id, a Guid, a Name, a
 * Type string, a Layout name and JsonData text. Nothing is checked or converted, and every setter
 * stores its argument as given, null included.
 */
package com.appyet.data;

/** A module row: a list of the home (Type Feed, FeedGroup, FeedQuery, Media, Download, All, Forum). */
public class Module {
    private Long ModuleId;
    private String Guid;
    private String Name;
    private String Type;
    private String Layout;
    private String JsonData;

    public Module() {
    }

    public Long getModuleId() { return ModuleId; }
    public void setModuleId(Long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getName() { return Name; }
    public void setName(String name) { Name = name; }
    public String getType() { return Type; }
    public void setType(String type) { Type = type; }
    public String getLayout() { return Layout; }
    public void setLayout(String layout) { Layout = layout; }
    public String getJsonData() { return JsonData; }
    public void setJsonData(String jsonData) { JsonData = jsonData; }
}
