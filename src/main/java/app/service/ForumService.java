/*
 * Wraps a forum XML-RPC API for the app. Each public method builds the call's arguments, mostly
 * led by the module's session token, sends them through call or execute, and turns the returned
 * structs into Forum, Topic, ForumPost, ForumUser or message objects. Per module id it keeps a
 * ForumModule (endpoint, config, forum tree, subscribed forums, user), an XmlRpcClient and the
 * session token in concurrent maps that every caller shares. The client reads the module's url, so
 * the module entry is created before the client. The conversion helpers turn missing fields into
 * null, false, 0 or an empty list.
 */
package app.service;

import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.data.forum.Forum;
import app.data.forum.ForumModule;
import app.data.forum.ForumModule.ForumUser;
import app.data.forum.ForumPost;
import app.data.forum.Topic;
import app.forum.data.model.ForumStatistics;
import app.forum.model.ConversationPage;
import app.forum.model.ForumConversation;
import app.forum.model.ForumMessage;

/**
 * The forum client: talks XML-RPC to the endpoint of each forum module of the metadata and keeps
 * the modules, their forum trees and the signed-in sessions. Calls that return a list throw a
 * {@link ForumException} when the server refuses them; calls that return an {@link ApiResult} or
 * {@link SubscribeResult} report a refusal with success false and the server's message.
 */
public class ForumService
{
    /** The outcome of a forum call: its data on success, else the server's message. */
    public static class ApiResult<T>
    {
        /**
         * True only when success built the result; failure leaves it false and data null.
         */
        public boolean success;
        public T data;
        public String message;
    }

    /** The outcome of subscribing to or unsubscribing from a topic. */
    public static class SubscribeResult
    {
        /**
         * SubscribeResult carries no data; message is set only on failure.
         */
        public boolean success;
        public String message;
    }

    /** A forum call the server refused, or that did not reach it. */
    public static class ForumException extends RuntimeException
    {
        /**
         * The cause is null when the server answered with a refusal, and the XML-RPC or URL
         * exception when the call failed before an answer.
         */
        public ForumException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    private final ApplicationContext context;
    /**
     * Modules by id, created on the first getForumModule and never removed here; ConcurrentHashMap
     * lets background tasks and the main thread read them.
     */
    private final Map<Long, ForumModule> modules = new ConcurrentHashMap<Long, ForumModule>();
    /**
     * One XmlRpcClient per module, built lazily from the module url at that moment; a later change
     * to module.url does not reach a client already cached.
     */
    private final Map<Long, XmlRpcClient> clients = new ConcurrentHashMap<Long, XmlRpcClient>();
    /** The session token of each module that has a signed-in session. */
    private final Map<Long, String> sessions = new ConcurrentHashMap<Long, String>();
    /** The module the session calls without a module id (hasSession, signIn, resetSession) act on. */
    private volatile long currentModuleId;

    public ForumService(ApplicationContext context)
    {
        this.context = context;
    }

    // ---------------------------------------------------------------- module, config, session

    public ForumModule getForumModule(long moduleId)
    {
        // Every lookup makes moduleId current, so the id-less signIn, hasSession and resetSession
        // act on whichever module any method looked up last.
        currentModuleId = moduleId;
        ForumModule module = modules.get(moduleId);
        if (module == null)
        {
            module = new ForumModule();
            module.moduleId = moduleId;
            // findEndpoint throws before the put, so a module without an endpoint is not cached
            // and the next lookup tries again.
            module.url = findEndpoint(moduleId);
            modules.put(moduleId, module);
        }
        return module;
    }

    /** Loads the server's config into forumConfig; the ForumModule flags read it. */
    public void loadForumConfig(long moduleId)
    {
        HashMap<String, Object> config = call(moduleId, "get_config");
        // Drops the status flag so forumConfig keeps the server's settings; a refused call throws
        // ForumException from call and leaves the old config in place.
        config.remove("result");
        getForumModule(moduleId).forumConfig = config;
    }

    public boolean hasSession()
    {
        // Only local state: a stored token is not checked against the server.
        return sessions.containsKey(currentModuleId);
    }

    /** Signs in to the current module (the one last asked for). */
    public ApiResult<ForumUser> signIn(String userName, String password)
    {
        return signIn(currentModuleId, userName, password);
    }

    public ApiResult<ForumUser> signIn(long moduleId, String userName, String password)
    {
        ForumModule module = getForumModule(moduleId);
        // An empty name or a null password is refused without a network call; an empty password
        // still goes to the server.
        if (TextUtils.isEmpty(userName) || password == null)
        {
            return failure("User name and password are required");
        }
        try
        {
            HashMap<String, Object> answer = call(moduleId, "login", userName, password);
            // The token is stored before the user is converted, and every later call for this
            // module sends it through token.
            sessions.put(moduleId, text(answer.get("token")));
            module.user = toUser(answer);
            return success(module.user);
        }
        catch (ForumException e)
        {
            // The server's result_text, or the XML-RPC error message, becomes the failure message.
            return failure(e.getMessage());
        }
    }

    /** Loads the signed-in user of the module; with no session the module has no user. */
    public void loadUser(long moduleId)
    {
        ForumModule module = getForumModule(moduleId);
        if (!sessions.containsKey(moduleId))
        {
            module.user = null;
            return;
        }
        // Sends an empty name and id, unlike getUserProfile; a refused call throws ForumException
        // and leaves the previous user in place.
        module.user = toUser(call(moduleId, "get_user_info", token(moduleId), "", ""));
    }

    /** Ends the module's session on the server; true when it was ended there. */
    public boolean signOut(long moduleId)
    {
        ForumModule module = getForumModule(moduleId);
        // Local state is cleared first, so the module counts as signed out even when the server
        // call below fails.
        module.user = null;
        module.subscribedForums = null;
        String token = sessions.remove(moduleId);
        if (token == null)
        {
            return false;
        }
        try
        {
            // execute, not call, so the answer's result flag is not checked; only an XML-RPC or
            // transport failure yields false.
            execute(moduleId, "logout", token);
            return true;
        }
        catch (ForumException e)
        {
            return false;
        }
    }

    /** Forgets the current module's session, so the next load signs in again. */
    public void resetSession()
    {
        // Local only; nothing is sent to the server.
        sessions.remove(currentModuleId);
    }

    public ApiResult<String> signUp(long moduleId, String userName, String email, String password)
    {
        try
        {
            // No session token is sent; the data is the answer's user_id as text, or null when the
            // answer has none.
            return success(text(call(moduleId, "sign_up", userName, email, password).get("user_id")));
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- forums

    /** Loads the module's forum tree (a flat list; parentId links it) into ForumModule.forums. */
    public ApiResult<List<Forum>> loadForums(long moduleId)
    {
        try
        {
            // On a refusal the stored tree stays as it was, and the server's message becomes the
            // failure.
            List<Forum> forums = toForums(call(moduleId, "get_forum", token(moduleId)).get("forums"));
            getForumModule(moduleId).forums = forums;
            return success(forums);
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    /** The forum of the module with that id, loading the tree first when needed; null if none. */
    public Forum getForum(Long moduleId, String forumId)
    {
        ForumModule module = getForumModule(moduleId);
        // The tree is loaded once per module; a refusal is rethrown as ForumException, not
        // returned as loadForums does.
        if (module.forums == null)
        {
            ApiResult<List<Forum>> result = loadForums(moduleId);
            if (!result.success)
            {
                throw new ForumException(result.message, null);
            }
        }
        // A linear search of the flat list finds sub-forums as well as top forums; with duplicate
        // ids the first one wins.
        for (Forum forum : module.forums)
        {
            if (forum.id.equals(forumId))
            {
                return forum;
            }
        }
        return null;
    }

    public void syncSubscribedForums(long moduleId)
    {
        ForumModule module = getForumModule(moduleId);
        // Fetched only while unset; signOut and clearSubscribed unset it, and a refused fetch
        // throws before the assignment, so the next sync tries again.
        if (module.subscribedForums == null)
        {
            module.subscribedForums = toForums(call(moduleId, "get_subscribed_forum", token(moduleId)).get("forums"));
        }
    }

    public List<Forum> getSubscribedForums(long moduleId)
    {
        List<Forum> forums = getForumModule(moduleId).subscribedForums;
        // Before a sync this is a fresh empty list; after one it is the stored list itself, so a
        // caller's changes alter the module's copy.
        return forums == null ? new ArrayList<Forum>() : forums;
    }

    /** Drops the stored subscribed forums, so the next sync fetches them again. */
    public void clearSubscribed(long moduleId)
    {
        getForumModule(moduleId).subscribedForums = null;
    }

    // ---------------------------------------------------------------- topics

    /** A page (from 0) of a forum's topics; mode "TOP" gives its sticky topics, "ANN" its announcements, "" the others. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode)
    {
        // A refusal throws ForumException from call, and a reply without a topics array gives an
        // empty list.
        return toTopics(call(moduleId, "get_topic", token(moduleId), forumId, page, pageSize, mode == null ? "" : mode));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize)
    {
        return toTopics(call(moduleId, "get_subscribed_topic", token(moduleId), page, pageSize));
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
    {
        return toTopics(call(moduleId, "get_participated_topic", token(moduleId), page, pageSize, nonNull(userName), nonNull(userId)));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize)
    {
        return toTopics(call(moduleId, "get_unread_topic", token(moduleId), page, pageSize));
    }

    public List<Topic> getLatestTopics(long moduleId, int page, int pageSize)
    {
        return toTopics(call(moduleId, "get_latest_topic", token(moduleId), page, pageSize));
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query)
    {
        // Unlike the other topic calls, the query comes before page and pageSize here.
        return toTopics(call(moduleId, "search_topic", token(moduleId), nonNull(query), page, pageSize));
    }

    /** The topics the user started, unpaged. */
    public ApiResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId)
    {
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    /** The topics the user replied to, unpaged. */
    public ApiResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId)
    {
        return userTopics(moduleId, "get_user_reply_topic", userName, userId);
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId)
    {
        return subscription(moduleId, "subscribe_topic", topicId);
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId)
    {
        return subscription(moduleId, "unsubscribe_topic", topicId);
    }

    /** A page (from 0) of a topic's posts; reading it marks the topic read for the signed-in user. */
    public ApiResult<List<ForumPost>> getTopicPosts(long moduleId, String topicId, int page, int pageSize)
    {
        try
        {
            // Only author, content and post time are read from each item of the posts array.
            return success(toPosts(call(moduleId, "get_thread", token(moduleId), topicId, page, pageSize).get("posts")));
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    /** Starts a topic in the forum; the data is the new topic's id. */
    public ApiResult<String> newTopic(long moduleId, String forumId, String subject, String text)
    {
        try
        {
            // A null subject or text is sent as the empty string; the data is the answer's
            // topic_id as text.
            return success(text(call(moduleId, "new_topic", token(moduleId), forumId, nonNull(subject), nonNull(text)).get("topic_id")));
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement)
    {
        // Strips a trailing /xmlrpc or /xmlrpc/ from the endpoint to get the site base.
        String site = module.url.replaceAll("/xmlrpc/?$", "");
        // Example: "Hello, World!" lowercases to "hello, world!", each run of other characters
        // becomes one dash giving "hello-world-", and the edge dash is cut, so topic 42 in forum 7
        // yields site/topic/42/hello-world?forum=7. Accented letters also become dashes, and a
        // null title leaves the slug empty.
        String slug = title == null ? "" : title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // An announcement belongs to the whole board, so its link names no forum.
        String forumPart = isAnnouncement || forumId == null ? "" : "?forum=" + forumId;
        return site + "/topic/" + topicId + "/" + slug + forumPart;
    }

    // ---------------------------------------------------------------- conversations, messages, people

    /** A page (from 0) of the signed-in user's conversations; participants as the XML-RPC client gives them. */
    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize)
    {
        try
        {
            HashMap<String, Object> answer = call(moduleId, "get_conversations", token(moduleId), page, pageSize);
            ConversationPage result = new ConversationPage();
            // last_time and participants are cast as the client returns them, so a field of
            // another type throws ClassCastException, which is not turned into a failure.
            for (HashMap<String, Object> item : structs(answer.get("list")))
            {
                ForumConversation conversation = new ForumConversation();
                conversation.id = text(item.get("conv_id"));
                conversation.title = text(item.get("conv_title"));
                conversation.author = text(item.get("author"));
                conversation.date = (Date) item.get("last_time");
                conversation.participants = (HashMap) item.get("participants");
                result.conversations.add(conversation);
            }
            return success(result);
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    /** A page (from 0) of a conversation's messages. */
    public ApiResult<List<ForumPost>> getConversationMessages(long moduleId, String conversationId, int page, int pageSize)
    {
        try
        {
            return success(toPosts(call(moduleId, "get_conversation", token(moduleId), conversationId, page, pageSize).get("posts")));
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    /** Starts a conversation with the recipients (user names, comma separated); the data is its id. */
    public ApiResult<String> newConversation(long moduleId, String recipients, String subject, String text)
    {
        try
        {
            List<String> names = new ArrayList<String>();
            // Example: recipients "a, ,b" split into "a", " " and "b"; trimming and skipping
            // blanks sends ["a", "b"]. Null or empty recipients send an empty array.
            for (String name : nonNull(recipients).split(","))
            {
                if (name.trim().length() > 0)
                {
                    names.add(name.trim());
                }
            }
            // toArray gives an Object[], which the XML-RPC client sends as an array.
            return success(text(call(moduleId, "new_conversation", token(moduleId), names.toArray(), nonNull(subject), nonNull(text)).get("conv_id")));
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    /** A page (from 0) of the signed-in user's inbox. */
    public ApiResult<List<ForumMessage>> getInboxMessages(long moduleId, int page, int pageSize)
    {
        try
        {
            List<ForumMessage> messages = new ArrayList<ForumMessage>();
            for (HashMap<String, Object> item : structs(call(moduleId, "get_inbox", token(moduleId), page, pageSize).get("list")))
            {
                ForumMessage message = new ForumMessage();
                message.sender = text(item.get("sender"));
                message.subject = text(item.get("subject"));
                message.content = text(item.get("content"));
                message.date = (Date) item.get("sent_time");
                message.isUnread = flag(item.get("is_unread"));
                messages.add(message);
            }
            return success(messages);
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    public ApiResult<List<ForumUser>> getOnlineUsers(long moduleId)
    {
        try
        {
            List<ForumUser> users = new ArrayList<ForumUser>();
            // Each online user's struct goes through toUser, so names are decoded the same way as
            // the signed-in user's.
            for (HashMap<String, Object> item : structs(call(moduleId, "get_online_users", token(moduleId)).get("list")))
            {
                users.add(toUser(item));
            }
            return success(users);
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    /** A member's profile, by name or id. */
    public ApiResult<ForumUser> getUserProfile(long moduleId, String userName, String userId)
    {
        try
        {
            return success(toUser(call(moduleId, "get_user_info", token(moduleId), nonNull(userName), nonNull(userId))));
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    public ApiResult<ForumStatistics> getStatistics(long moduleId)
    {
        try
        {
            // No token is sent, so the counts do not depend on a session.
            HashMap<String, Object> answer = call(moduleId, "get_statistics");
            ForumStatistics statistics = new ForumStatistics();
            // The casts keep a missing key as null, as ForumStatistics expects; a value of another
            // type throws ClassCastException to the caller.
            statistics.totalThreads = (Integer) answer.get("total_threads");
            statistics.totalPosts = (Integer) answer.get("total_posts");
            statistics.totalMembers = (Integer) answer.get("total_members");
            statistics.activeMembers = (Integer) answer.get("active_members");
            statistics.totalOnline = (Integer) answer.get("total_online");
            statistics.guestOnline = (Integer) answer.get("guest_online");
            return success(statistics);
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- XML-RPC

    /** The module's endpoint: the system property forum.url, else the "Url" of its JsonData in the metadata. */
    private String findEndpoint(long moduleId)
    {
        // When set, the system property overrides the endpoint of every module.
        String url = System.getProperty("forum.url");
        if (url != null)
        {
            return url;
        }
        for (MetadataModule module : context.metadata.MetadataModules)
        {
            if (module.Id == moduleId && module.JsonData != null)
            {
                // JsonData is parsed on each lookup; modules with another id or no JsonData are
                // skipped.
                JsonObject data = new Gson().fromJson(module.JsonData, JsonObject.class);
                if (data.has("Url"))
                {
                    return data.get("Url").getAsString();
                }
            }
        }
        // Reached when no module matches the id or none has a Url.
        throw new ForumException("Module " + moduleId + " has no forum endpoint", null);
    }

    private XmlRpcClient client(long moduleId)
    {
        XmlRpcClient client = clients.get(moduleId);
        if (client == null)
        {
            try
            {
                XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
                // getForumModule supplies the url, creating the module entry if needed and making
                // moduleId the current module.
                config.setServerURL(new URL(getForumModule(moduleId).url));
                // Timeouts are in milliseconds: 15 s to connect and 30 s to wait for the reply.
                config.setConnectionTimeout(15000);
                config.setReplyTimeout(30000);
                client = new XmlRpcClient();
                client.setConfig(config);
                // Sends calls over the JDK's java.net URL connection.
                client.setTransportFactory(new XmlRpcSunHttpTransportFactory(client));
                clients.put(moduleId, client);
            }
            catch (java.net.MalformedURLException e)
            {
                throw new ForumException(e.getMessage(), e);
            }
        }
        return client;
    }

    private Object execute(long moduleId, String method, Object... params)
    {
        try
        {
            // Only XmlRpcException is wrapped; a runtime error from the client reaches the caller
            // unchanged.
            return client(moduleId).execute(method, params);
        }
        catch (XmlRpcException e)
        {
            throw new ForumException(e.getMessage(), e);
        }
    }

    /** Calls the method; its answer is a struct whose "result" says whether the server did it. */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> call(long moduleId, String method, Object... params)
    {
        // The answer must be a struct map, or the cast throws. Example: result false with
        // result_text bytes becomes a ForumException carrying the decoded text, and a missing
        // result counts as a refusal too.
        HashMap<String, Object> answer = (HashMap<String, Object>) execute(moduleId, method, params);
        if (!flag(answer.get("result")))
        {
            throw new ForumException(text(answer.get("result_text")), null);
        }
        return answer;
    }

    private String token(long moduleId)
    {
        String token = sessions.get(moduleId);
        // With no session this is the empty string, so every call still has its token argument in
        // place.
        return token == null ? "" : token;
    }

    private ApiResult<List<Topic>> userTopics(long moduleId, String method, String userName, String userId)
    {
        try
        {
            return success(toTopics(call(moduleId, method, token(moduleId), nonNull(userName), nonNull(userId))));
        }
        catch (ForumException e)
        {
            return failure(e.getMessage());
        }
    }

    private SubscribeResult subscription(long moduleId, String method, String topicId)
    {
        // success stays false and message null until one branch sets one of them.
        SubscribeResult result = new SubscribeResult();
        try
        {
            call(moduleId, method, token(moduleId), topicId);
            result.success = true;
        }
        catch (ForumException e)
        {
            result.message = e.getMessage();
        }
        return result;
    }

    private static <T> ApiResult<T> success(T data)
    {
        ApiResult<T> result = new ApiResult<T>();
        result.success = true;
        result.data = data;
        return result;
    }

    private static <T> ApiResult<T> failure(String message)
    {
        ApiResult<T> result = new ApiResult<T>();
        // success keeps its default of false and data stays null.
        result.message = message;
        return result;
    }

    // ---------------------------------------------------------------- conversions

    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> structs(Object array)
    {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        // A missing array gives an empty list; otherwise the value must be an Object[] of struct
        // maps.
        if (array != null)
        {
            for (Object item : (Object[]) array)
            {
                list.add((HashMap<String, Object>) item);
            }
        }
        return list;
    }

    private static List<Forum> toForums(Object array)
    {
        List<Forum> forums = new ArrayList<Forum>();
        for (HashMap<String, Object> item : structs(array))
        {
            Forum forum = new Forum();
            forum.id = text(item.get("forum_id"));
            forum.parentId = text(item.get("parent_id"));
            forum.name = text(item.get("forum_name"));
            forum.description = text(item.get("description"));
            forum.logoUrl = text(item.get("logo_url"));
            // flag treats anything but Boolean.TRUE as false, so a missing key means no
            // sub-forums.
            forum.hasSubForums = flag(item.get("has_sub_forums"));
            forum.isUnread = flag(item.get("is_unread"));
            forum.isSubscribed = flag(item.get("is_subscribed"));
            forums.add(forum);
        }
        return forums;
    }

    private static List<Topic> toTopics(HashMap<String, Object> answer)
    {
        List<Topic> topics = new ArrayList<Topic>();
        for (HashMap<String, Object> item : structs(answer.get("topics")))
        {
            Topic topic = new Topic();
            topic.forumId = text(item.get("forum_id"));
            topic.topicId = text(item.get("topic_id"));
            topic.title = text(item.get("title"));
            topic.authorName = text(item.get("author_name"));
            topic.authorDisplayName = text(item.get("author_display_name"));
            topic.authorLoginName = text(item.get("author_login_name"));
            topic.shortContent = text(item.get("short_content"));
            topic.iconUrl = text(item.get("icon_url"));
            topic.isSticky = flag(item.get("is_sticky"));
            topic.isAnnouncement = flag(item.get("is_announcement"));
            topic.isClosed = flag(item.get("is_closed"));
            topic.isDeleted = flag(item.get("is_deleted"));
            topic.isUnread = flag(item.get("is_unread"));
            topic.isSubscribed = flag(item.get("is_subscribed"));
            // One can_moderate flag grants or denies all six moderation permissions together.
            boolean moderator = flag(item.get("can_moderate"));
            topic.canClose = moderator;
            topic.canDelete = moderator;
            topic.canStick = moderator;
            topic.canMove = moderator;
            topic.canApprove = moderator;
            topic.canRename = moderator;
            topic.isApproved = flag(item.get("is_approved"));
            topic.canReply = flag(item.get("can_reply"));
            // Counts missing from the item become 0 through number.
            topic.replyCount = number(item.get("reply_count"));
            topic.viewCount = number(item.get("view_count"));
            topic.likeCount = number(item.get("like_count"));
            // Dates are cast directly; a missing time stays null.
            topic.lastReplyTime = (Date) item.get("last_reply_time");
            topic.postTime = (Date) item.get("post_time");
            topics.add(topic);
        }
        return topics;
    }

    private static List<ForumPost> toPosts(Object array)
    {
        List<ForumPost> posts = new ArrayList<ForumPost>();
        for (HashMap<String, Object> item : structs(array))
        {
            ForumPost post = new ForumPost();
            post.authorName = text(item.get("author_name"));
            post.content = text(item.get("content"));
            post.postTime = (Date) item.get("post_time");
            posts.add(post);
        }
        return posts;
    }

    private static ForumUser toUser(HashMap<String, Object> item)
    {
        ForumUser user = new ForumUser();
        user.userId = text(item.get("user_id"));
        user.userName = text(item.get("username"));
        user.avatarUrl = text(item.get("icon_url"));
        // A missing count gives 0, a missing date null and a missing online flag false.
        user.postCount = number(item.get("post_count"));
        user.registerTime = (Date) item.get("reg_time");
        user.isOnline = flag(item.get("is_online"));
        return user;
    }

    /** A string value; the server sends names as base64, which the client gives as bytes. */
    private static String text(Object value)
    {
        if (value instanceof byte[])
        {
            // Decoded as UTF-8; any other value uses toString, so an Integer id 5 becomes "5", and
            // null stays null.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? null : value.toString();
    }

    private static boolean flag(Object value)
    {
        // Only a Boolean true counts; null, Integer 1 or the string "true" all give false.
        return Boolean.TRUE.equals(value);
    }

    private static int number(Object value)
    {
        // Any non-Integer, including null or a numeric string, gives 0.
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static String nonNull(String value)
    {
        // Used for call arguments, so the server gets a string where a caller passed null.
        return value == null ? "" : value;
    }
}
