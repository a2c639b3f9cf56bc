// Stand-in for the forum server that the app's forum modules talk to (which cannot be had here):
// a small XML-RPC server on localhost holding forums, topics, posts, users, subscriptions,
// conversations and private messages in memory, seeded from stubs/data/forum-seed.json.
package stubs.forum;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ws.commons.serialize.XMLWriterImpl;
import org.apache.xmlrpc.XmlRpcConfig;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcWorkerFactory;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.xml.parsers.SAXParserFactory;

/**
 * Every answer is a struct whose boolean "result" says whether the call was done, with the reason
 * in "result_text" when not. Pages count from 0. User names in user structs are sent as base64.
 */
public class ForumServer
{
    static class User
    {
        String id, name, password, avatar = "";
        boolean moderator;
        Date registered = new Date();
        Set<String> topicSubscriptions = new HashSet<>();
        Set<String> forumSubscriptions = new HashSet<>();
        Map<String, Date> readTimes = new HashMap<>();
    }

    static class Forum
    {
        String id, parentId, name, description;
    }

    static class Post
    {
        String author, content;
        Date time;
    }

    static class Topic
    {
        String id, forumId, title;
        boolean sticky, announcement, closed;
        int views;
        List<Post> posts = new ArrayList<>();

        Date lastTime()
        {
            return posts.get(posts.size() - 1).time;
        }
    }

    static class Conversation
    {
        String id, title;
        List<String> participants = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
    }

    static class Message
    {
        String to, from, subject, content;
        Date time;
        boolean unread;
    }

    private final Map<String, Object> config = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private int nextId = 1000;
    private HttpServer http;

    /** Starts a server seeded from the file of the system property forum.seed (default stubs/data/forum-seed.json). */
    public static ForumServer start(int port) throws Exception
    {
        ForumServer server = new ForumServer();
        server.seed(Paths.get(System.getProperty("forum.seed", "stubs/data/forum-seed.json")));
        server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.http.createContext("/xmlrpc", server::handle);
        server.http.start();
        return server;
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    // ---------------------------------------------------------------- seed

    private void seed(java.nio.file.Path file) throws Exception
    {
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8))
        {
            seed = new Gson().fromJson(reader, JsonObject.class);
        }
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("config").entrySet())
        {
            config.put(entry.getKey(), entry.getValue().getAsBoolean());
        }
        for (JsonElement element : seed.getAsJsonArray("users"))
        {
            JsonObject o = element.getAsJsonObject();
            User user = new User();
            user.id = o.get("id").getAsString();
            user.name = o.get("name").getAsString();
            user.password = o.get("password").getAsString();
            user.moderator = o.has("moderator") && o.get("moderator").getAsBoolean();
            user.avatar = o.has("avatar") ? o.get("avatar").getAsString() : "";
            user.registered = date(o.get("registered"));
            strings(o.getAsJsonArray("subscribedTopics"), user.topicSubscriptions);
            strings(o.getAsJsonArray("subscribedForums"), user.forumSubscriptions);
            Set<String> read = new HashSet<>();
            strings(o.getAsJsonArray("readTopics"), read);
            for (String topicId : read)
            {
                user.readTimes.put(topicId, new Date());
            }
            users.put(user.name, user);
        }
        for (JsonElement element : seed.getAsJsonArray("forums"))
        {
            JsonObject o = element.getAsJsonObject();
            Forum forum = new Forum();
            forum.id = o.get("id").getAsString();
            forum.parentId = o.get("parent").getAsString();
            forum.name = o.get("name").getAsString();
            forum.description = o.get("description").getAsString();
            forums.put(forum.id, forum);
        }
        for (JsonElement element : seed.getAsJsonArray("topics"))
        {
            JsonObject o = element.getAsJsonObject();
            Topic topic = new Topic();
            topic.id = o.get("id").getAsString();
            topic.forumId = o.get("forum").getAsString();
            topic.title = o.get("title").getAsString();
            topic.sticky = o.has("sticky") && o.get("sticky").getAsBoolean();
            topic.announcement = o.has("announcement") && o.get("announcement").getAsBoolean();
            topic.closed = o.has("closed") && o.get("closed").getAsBoolean();
            topic.views = o.has("views") ? o.get("views").getAsInt() : 0;
            posts(o.getAsJsonArray("posts"), topic.posts);
            topics.put(topic.id, topic);
        }
        for (JsonElement element : seed.getAsJsonArray("conversations"))
        {
            JsonObject o = element.getAsJsonObject();
            Conversation conversation = new Conversation();
            conversation.id = o.get("id").getAsString();
            conversation.title = o.get("title").getAsString();
            strings(o.getAsJsonArray("participants"), conversation.participants);
            posts(o.getAsJsonArray("messages"), conversation.messages);
            conversations.put(conversation.id, conversation);
        }
        for (JsonElement element : seed.getAsJsonArray("messages"))
        {
            JsonObject o = element.getAsJsonObject();
            Message message = new Message();
            message.to = o.get("to").getAsString();
            message.from = o.get("from").getAsString();
            message.subject = o.get("subject").getAsString();
            message.content = o.get("content").getAsString();
            message.time = date(o.get("time"));
            message.unread = o.get("unread").getAsBoolean();
            messages.add(message);
        }
    }

    private static void strings(JsonArray array, java.util.Collection<String> into)
    {
        if (array != null)
        {
            for (JsonElement element : array)
            {
                into.add(element.getAsString());
            }
        }
    }

    private void posts(JsonArray array, List<Post> into)
    {
        for (JsonElement element : array)
        {
            JsonObject o = element.getAsJsonObject();
            into.add(post(o.get("author").getAsString(), o.get("content").getAsString(), date(o.get("time"))));
        }
    }

    private Post post(String author, String content, Date time)
    {
        Post post = new Post();
        post.author = author;
        post.content = content;
        post.time = time;
        return post;
    }

    private static Date date(JsonElement value)
    {
        return value == null ? new Date() : Date.from(Instant.parse(value.getAsString()));
    }

    // ---------------------------------------------------------------- XML-RPC over HTTP

    private void handle(HttpExchange exchange) throws java.io.IOException
    {
        XmlRpcHttpRequestConfigImpl streamConfig = new XmlRpcHttpRequestConfigImpl();
        TypeFactoryImpl types = new TypeFactoryImpl(new XmlRpcController()
        {
            @Override
            protected XmlRpcWorkerFactory getDefaultXmlRpcWorkerFactory()
            {
                return null;
            }

            @Override
            public XmlRpcConfig getConfig()
            {
                return streamConfig;
            }
        });
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody())
        {
            XmlRpcRequestParser parser = new XmlRpcRequestParser(streamConfig, types);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(parser);
            reader.parse(new InputSource(in));
            Object[] params = parser.getParams() == null ? new Object[0] : parser.getParams().toArray();
            Map<String, Object> answer;
            synchronized (this)
            {
                answer = dispatch(parser.getMethodName(), params);
            }
            XMLWriterImpl xml = new XMLWriterImpl();
            xml.setEncoding("UTF-8");
            xml.setDeclarating(true);
            OutputStreamWriter writer = new OutputStreamWriter(body, StandardCharsets.UTF_8);
            xml.setWriter(writer);
            new XmlRpcWriter(streamConfig, xml, types).write(streamConfig, answer);
            writer.flush();
        }
        catch (Exception e)
        {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody())
        {
            body.writeTo(out);
        }
    }

    private Map<String, Object> dispatch(String method, Object[] p)
    {
        switch (method)
        {
            case "get_config": return ok(config);
            case "login": return login(s(p, 0), s(p, 1));
            case "logout": return sessions.remove(s(p, 0)) != null ? ok() : fail("No session");
            case "sign_up": return signUp(s(p, 0), s(p, 1), s(p, 2));
            case "get_user_info": return userInfo(user(p), s(p, 1), s(p, 2));
            case "get_forum": return ok("forums", forumStructs(user(p), f -> true));
            case "get_subscribed_forum": return signedIn(p, u -> ok("forums", forumStructs(u, f -> u.forumSubscriptions.contains(f.id))));
            case "get_topic": return forumTopics(user(p), s(p, 1), i(p, 2), i(p, 3), s(p, 4));
            case "get_subscribed_topic": return signedIn(p, u -> page(u, t -> u.topicSubscriptions.contains(t.id), i(p, 1), i(p, 2)));
            case "get_unread_topic": return signedIn(p, u -> page(u, t -> isUnread(u, t), i(p, 1), i(p, 2)));
            case "get_latest_topic": return page(user(p), t -> true, i(p, 1), i(p, 2));
            case "get_participated_topic": return byUser(p, 3, (name, t) -> t.posts.stream().anyMatch(post -> post.author.equals(name)), i(p, 1), i(p, 2));
            case "get_user_topic": return byUser(p, 1, (name, t) -> t.posts.get(0).author.equals(name), 0, Integer.MAX_VALUE);
            case "get_user_reply_topic": return byUser(p, 1, (name, t) -> t.posts.stream().skip(1).anyMatch(post -> post.author.equals(name)), 0, Integer.MAX_VALUE);
            case "search_topic": return search(user(p), s(p, 1), i(p, 2), i(p, 3));
            case "subscribe_topic": return signedIn(p, u -> topics.containsKey(s(p, 1)) ? (u.topicSubscriptions.add(s(p, 1)) ? ok() : fail("Already subscribed")) : fail("No such topic"));
            case "unsubscribe_topic": return signedIn(p, u -> u.topicSubscriptions.remove(s(p, 1)) ? ok() : fail("Not subscribed to this topic"));
            case "get_thread": return thread(user(p), s(p, 1), i(p, 2), i(p, 3));
            case "new_topic": return signedIn(p, u -> newTopic(u, s(p, 1), s(p, 2), s(p, 3)));
            case "get_conversations": return signedIn(p, u -> conversationList(u, i(p, 1), i(p, 2)));
            case "get_conversation": return signedIn(p, u -> conversation(u, s(p, 1), i(p, 2), i(p, 3)));
            case "new_conversation": return signedIn(p, u -> newConversation(u, (Object[]) p[1], s(p, 2), s(p, 3)));
            case "get_inbox": return signedIn(p, u -> inbox(u, i(p, 1), i(p, 2)));
            case "get_online_users": return ok("list", onlineUsers().stream().map(this::userStruct).toArray());
            case "get_statistics": return statistics();
            default: return fail("Unknown method " + method);
        }
    }

    // ---------------------------------------------------------------- users and sessions

    private Map<String, Object> login(String name, String password)
    {
        User user = users.get(name);
        if (user == null || !user.password.equals(password))
        {
            return fail("Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        Map<String, Object> answer = userStruct(user);
        answer.put("token", token);
        return ok(answer);
    }

    private Map<String, Object> signUp(String name, String email, String password)
    {
        if (!Boolean.TRUE.equals(config.get("sign_up")))
        {
            return fail("Sign-up is closed");
        }
        if (name.trim().isEmpty() || password.isEmpty() || !email.contains("@"))
        {
            return fail("A user name, a password and an e-mail address are required");
        }
        if (users.containsKey(name))
        {
            return fail("The user name is taken");
        }
        User user = new User();
        user.id = String.valueOf(nextId++);
        user.name = name;
        user.password = password;
        users.put(name, user);
        return ok("user_id", user.id);
    }

    private Map<String, Object> userInfo(User self, String name, String id)
    {
        User user = find(name, id);
        if (name.isEmpty() && id.isEmpty())
        {
            user = self;
        }
        return user == null ? fail(name.isEmpty() && id.isEmpty() ? "Sign in first" : "No such user") : ok(userStruct(user));
    }

    private User find(String name, String id)
    {
        for (User user : users.values())
        {
            if (user.name.equals(name) || user.id.equals(id))
            {
                return user;
            }
        }
        return null;
    }

    private User user(Object[] p)
    {
        return sessions.get(s(p, 0));
    }

    private Map<String, Object> signedIn(Object[] p, java.util.function.Function<User, Map<String, Object>> action)
    {
        User user = user(p);
        return user == null ? fail("Sign in first") : action.apply(user);
    }

    private Set<User> onlineUsers()
    {
        return new java.util.LinkedHashSet<>(sessions.values());
    }

    private Map<String, Object> userStruct(User user)
    {
        Map<String, Object> struct = new HashMap<>();
        struct.put("user_id", user.id);
        struct.put("username", user.name.getBytes(StandardCharsets.UTF_8));
        struct.put("icon_url", user.avatar);
        struct.put("post_count", (int) topics.values().stream().flatMap(t -> t.posts.stream()).filter(post -> post.author.equals(user.name)).count());
        struct.put("reg_time", user.registered);
        struct.put("is_online", sessions.containsValue(user));
        return struct;
    }

    // ---------------------------------------------------------------- forums and topics

    private Object[] forumStructs(User user, Predicate<Forum> filter)
    {
        List<Object> list = new ArrayList<>();
        for (Forum forum : forums.values())
        {
            if (!filter.test(forum))
            {
                continue;
            }
            Map<String, Object> struct = new HashMap<>();
            struct.put("forum_id", forum.id);
            struct.put("parent_id", forum.parentId);
            struct.put("forum_name", forum.name);
            struct.put("description", forum.description);
            struct.put("logo_url", "");
            struct.put("has_sub_forums", forums.values().stream().anyMatch(f -> f.parentId.equals(forum.id)));
            struct.put("is_unread", user != null && topics.values().stream().anyMatch(t -> t.forumId.equals(forum.id) && isUnread(user, t)));
            struct.put("is_subscribed", user != null && user.forumSubscriptions.contains(forum.id));
            list.add(struct);
        }
        return list.toArray();
    }

    private boolean isUnread(User user, Topic topic)
    {
        Date read = user.readTimes.get(topic.id);
        return read == null || read.before(topic.lastTime());
    }

    private Map<String, Object> forumTopics(User user, String forumId, int page, int pageSize, String mode)
    {
        if (!forums.containsKey(forumId))
        {
            return fail("No such forum");
        }
        Predicate<Topic> kind = "TOP".equals(mode) ? t -> t.sticky : "ANN".equals(mode) ? t -> t.announcement : t -> !t.sticky && !t.announcement;
        return page(user, t -> t.forumId.equals(forumId) && kind.test(t), page, pageSize);
    }

    private Map<String, Object> byUser(Object[] p, int nameIndex, java.util.function.BiPredicate<String, Topic> filter, int page, int pageSize)
    {
        User named = find(s(p, nameIndex), s(p, nameIndex + 1));
        if (s(p, nameIndex).isEmpty() && s(p, nameIndex + 1).isEmpty())
        {
            named = user(p);
        }
        if (named == null)
        {
            return fail("No such user");
        }
        String name = named.name;
        return page(user(p), t -> filter.test(name, t), page, pageSize);
    }

    private Map<String, Object> search(User user, String query, int page, int pageSize)
    {
        if (user == null && !Boolean.TRUE.equals(config.get("guest_search")))
        {
            return fail("Sign in to search");
        }
        String q = query.trim().toLowerCase();
        if (q.isEmpty())
        {
            return fail("Enter words to search for");
        }
        return page(user, t -> t.title.toLowerCase().contains(q) || t.posts.stream().anyMatch(post -> post.content.toLowerCase().contains(q)), page, pageSize);
    }

    /** The matching topics, latest activity first, one page of them. */
    private Map<String, Object> page(User user, Predicate<Topic> filter, int page, int pageSize)
    {
        List<Topic> matching = new ArrayList<>();
        for (Topic topic : topics.values())
        {
            if (filter.test(topic))
            {
                matching.add(topic);
            }
        }
        matching.sort(Comparator.comparing(Topic::lastTime).reversed());
        List<Object> list = new ArrayList<>();
        for (Topic topic : slice(matching, page, pageSize))
        {
            list.add(topicStruct(user, topic));
        }
        return ok("topics", list.toArray());
    }

    private static <T> List<T> slice(List<T> list, int page, int pageSize)
    {
        long start = (long) page * pageSize;
        if (page < 0 || pageSize <= 0 || start >= list.size())
        {
            return new ArrayList<>();
        }
        return list.subList((int) start, (int) Math.min(list.size(), start + pageSize));
    }

    private Map<String, Object> topicStruct(User user, Topic topic)
    {
        Post first = topic.posts.get(0);
        Map<String, Object> struct = new HashMap<>();
        struct.put("forum_id", topic.forumId);
        struct.put("topic_id", topic.id);
        struct.put("title", topic.title);
        struct.put("author_name", first.author);
        struct.put("author_display_name", first.author);
        struct.put("author_login_name", first.author);
        struct.put("short_content", first.content.length() > 100 ? first.content.substring(0, 100) : first.content);
        struct.put("icon_url", users.containsKey(first.author) ? users.get(first.author).avatar : "");
        struct.put("is_sticky", topic.sticky);
        struct.put("is_announcement", topic.announcement);
        struct.put("is_closed", topic.closed);
        struct.put("is_unread", user != null && isUnread(user, topic));
        struct.put("is_subscribed", user != null && user.topicSubscriptions.contains(topic.id));
        struct.put("can_moderate", user != null && user.moderator);
        struct.put("is_approved", true);
        struct.put("can_reply", user != null && !topic.closed);
        struct.put("reply_count", topic.posts.size() - 1);
        struct.put("view_count", topic.views);
        struct.put("post_time", first.time);
        struct.put("last_reply_time", topic.lastTime());
        return struct;
    }

    private Map<String, Object> thread(User user, String topicId, int page, int pageSize)
    {
        Topic topic = topics.get(topicId);
        if (topic == null)
        {
            return fail("No such topic");
        }
        topic.views++;
        if (user != null)
        {
            user.readTimes.put(topic.id, new Date());
        }
        return ok("posts", postStructs(slice(topic.posts, page, pageSize)));
    }

    private Map<String, Object> newTopic(User user, String forumId, String subject, String text)
    {
        if (!forums.containsKey(forumId))
        {
            return fail("No such forum");
        }
        if (subject.trim().isEmpty() || text.trim().isEmpty())
        {
            return fail("A subject and a text are required");
        }
        Topic topic = new Topic();
        topic.id = String.valueOf(nextId++);
        topic.forumId = forumId;
        topic.title = subject.trim();
        topic.posts.add(post(user.name, text, new Date()));
        topics.put(topic.id, topic);
        user.readTimes.put(topic.id, new Date());
        return ok("topic_id", topic.id);
    }

    private Object[] postStructs(List<Post> posts)
    {
        List<Object> list = new ArrayList<>();
        for (Post post : posts)
        {
            Map<String, Object> struct = new HashMap<>();
            struct.put("author_name", post.author);
            struct.put("content", post.content);
            struct.put("post_time", post.time);
            list.add(struct);
        }
        return list.toArray();
    }

    // ---------------------------------------------------------------- conversations and messages

    private Map<String, Object> conversationList(User user, int page, int pageSize)
    {
        if (!Boolean.TRUE.equals(config.get("conversations")))
        {
            return fail("Conversations are off");
        }
        List<Conversation> mine = new ArrayList<>();
        for (Conversation conversation : conversations.values())
        {
            if (conversation.participants.contains(user.name))
            {
                mine.add(conversation);
            }
        }
        mine.sort(Comparator.comparing((Conversation c) -> c.messages.get(c.messages.size() - 1).time).reversed());
        List<Object> list = new ArrayList<>();
        for (Conversation conversation : slice(mine, page, pageSize))
        {
            Post last = conversation.messages.get(conversation.messages.size() - 1);
            Map<String, Object> participants = new HashMap<>();
            for (String name : conversation.participants)
            {
                Map<String, Object> participant = new HashMap<>();
                participant.put("username", name.getBytes(StandardCharsets.UTF_8));
                participant.put("icon_url", users.containsKey(name) ? users.get(name).avatar : "");
                participants.put(name, participant);
            }
            Map<String, Object> struct = new HashMap<>();
            struct.put("conv_id", conversation.id);
            struct.put("conv_title", conversation.title);
            struct.put("author", last.author);
            struct.put("last_time", last.time);
            struct.put("participants", participants);
            list.add(struct);
        }
        return ok("list", list.toArray());
    }

    private Map<String, Object> conversation(User user, String id, int page, int pageSize)
    {
        Conversation conversation = conversations.get(id);
        if (conversation == null || !conversation.participants.contains(user.name))
        {
            return fail("No such conversation");
        }
        return ok("posts", postStructs(slice(conversation.messages, page, pageSize)));
    }

    private Map<String, Object> newConversation(User user, Object[] recipients, String subject, String text)
    {
        if (!Boolean.TRUE.equals(config.get("conversations")))
        {
            return fail("Conversations are off");
        }
        if (recipients.length == 0 || subject.trim().isEmpty() || text.trim().isEmpty())
        {
            return fail("Recipients, a subject and a text are required");
        }
        Conversation conversation = new Conversation();
        conversation.participants.add(user.name);
        for (Object recipient : recipients)
        {
            if (!users.containsKey(recipient))
            {
                return fail("No such user: " + recipient);
            }
            if (!conversation.participants.contains(recipient))
            {
                conversation.participants.add((String) recipient);
            }
        }
        conversation.id = String.valueOf(nextId++);
        conversation.title = subject.trim();
        conversation.messages.add(post(user.name, text, new Date()));
        conversations.put(conversation.id, conversation);
        return ok("conv_id", conversation.id);
    }

    private Map<String, Object> inbox(User user, int page, int pageSize)
    {
        List<Message> mine = new ArrayList<>();
        for (Message message : messages)
        {
            if (message.to.equals(user.name))
            {
                mine.add(message);
            }
        }
        mine.sort(Comparator.comparing((Message m) -> m.time).reversed());
        List<Object> list = new ArrayList<>();
        for (Message message : slice(mine, page, pageSize))
        {
            Map<String, Object> struct = new HashMap<>();
            struct.put("sender", message.from);
            struct.put("subject", message.subject);
            struct.put("content", message.content);
            struct.put("sent_time", message.time);
            struct.put("is_unread", message.unread);
            list.add(struct);
        }
        return ok("list", list.toArray());
    }

    // ---------------------------------------------------------------- statistics

    private Map<String, Object> statistics()
    {
        Set<String> posters = new HashSet<>();
        int posts = 0;
        for (Topic topic : topics.values())
        {
            posts += topic.posts.size();
            topic.posts.forEach(post -> posters.add(post.author));
        }
        Map<String, Object> answer = ok();
        answer.put("total_threads", topics.size());
        answer.put("total_posts", posts);
        answer.put("total_members", users.size());
        answer.put("active_members", posters.size());
        answer.put("total_online", onlineUsers().size());
        return answer;
    }

    // ---------------------------------------------------------------- answers

    private static String s(Object[] p, int index)
    {
        return index < p.length && p[index] != null ? p[index].toString() : "";
    }

    private static int i(Object[] p, int index)
    {
        return index < p.length && p[index] instanceof Integer ? (Integer) p[index] : 0;
    }

    private static Map<String, Object> ok()
    {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", true);
        return answer;
    }

    private static Map<String, Object> ok(Map<String, Object> values)
    {
        Map<String, Object> answer = new HashMap<>(values);
        answer.put("result", true);
        return answer;
    }

    private static Map<String, Object> ok(String key, Object value)
    {
        Map<String, Object> answer = ok();
        answer.put(key, value);
        return answer;
    }

    private static Map<String, Object> fail(String reason)
    {
        Map<String, Object> answer = new HashMap<>();
        answer.put("result", false);
        answer.put("result_text", reason);
        return answer;
    }
}
