/*
 * Holds one forum module's endpoint, server config, forum lists and signed-in user as public
 * fields, each of which stays null until loaded. Every feature check reads one named flag from
 * forumConfig through a single helper, so each check answers false until the config is loaded.
 * Whether a user is signed in depends only on user being set.
 */
package app.data.forum;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A forum module of the app: its endpoint, the server's config, the forum tree and the signed-in
 * user. Filled by app.service.ForumService.
 */
public class ForumModule
{
    /**
     * A forum member: the signed-in user, an online user or a profile.
     */
    public static class ForumUser
    {
        public String userName;
        public String userId;
        public String avatarUrl;
        public int postCount;
        public Date registerTime;
        public boolean isOnline;
    }

    public long moduleId;
    /** The module's XML-RPC endpoint. */
    public String url;
    /** The server's config (get_config), null until loaded. */
    public Map<String, Object> forumConfig;
    /** All forums of the module, flat; null until loaded. */
    public List<Forum> forums;
    /** The subscribed forums, null until synced (ForumService.syncSubscribedForums). */
    public List<Forum> subscribedForums;
    /** The signed-in user; null when nobody is signed in or the user is not loaded yet. */
    public ForumUser user;

    public boolean isSignedIn()
    {
        return user != null;
    }

    public boolean canGuestSearch()
    {
        return isEnabled("guest_search");
    }

    public boolean supportsUnread()
    {
        return isEnabled("unread");
    }

    public boolean isPeopleEnabled()
    {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled()
    {
        return isEnabled("statistics");
    }

    public boolean isSignUpEnabled()
    {
        return isEnabled("sign_up");
    }

    public boolean isMessageEnabled()
    {
        return isEnabled("messages");
    }

    public boolean isConversationEnabled()
    {
        return isEnabled("conversations");
    }

    /**
     * Only a value that is exactly Boolean.TRUE enables a feature. A missing key, a null config,
     * Boolean.FALSE, or a flag sent as the string "true" or the number 1 all give false.
     */
    private boolean isEnabled(String key)
    {
        return forumConfig != null && Boolean.TRUE.equals(forumConfig.get(key));
    }
}
