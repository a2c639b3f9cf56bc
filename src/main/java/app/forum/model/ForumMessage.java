/*
 * Holds one inbox message as ForumService.getInboxMessages decodes it from the server.
 */
package app.forum.model;

import java.util.Date;

/**
 * A private message of the inbox.
 */
public class ForumMessage
{
    public String sender;
    public String subject;
    public String content;
    public Date date;
    public boolean isUnread;
}
