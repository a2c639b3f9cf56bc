/*
 * Holds one listed conversation as ForumService.getConversations reads it: id, title and author as
 * text, the last activity date and the raw participants map.
 */
package app.forum.model;

import java.util.Date;
import java.util.HashMap;

/**
 * A conversation (private discussion) as the forum server lists it. participants maps each
 * user name to the XML-RPC struct of that user ("username" as base64 bytes, "icon_url").
 */
public class ForumConversation
{
    public String id;
    public String title;
    public String author;
    public Date date;
    public HashMap participants;
}
