/*
 * Exercises ForumService end to end over HTTP against a ForumServer started for each test and
 * reached through its /xmlrpc path. Each test first obtains the module with getForumModule, signs
 * in where it needs a user, and checks topic listing, search, subscriptions, conversations and
 * statistics against the server's seeded contents. The server address reaches the service only
 * through the forum.url system property. That property is set before the service is fetched and
 * cleared after each test, so no test can talk to another test's server. Sign-in state lives in
 * the shared forumManager, so each test that needs a user calls signIn itself.
 */
package app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import app.data.forum.Forum;
import app.data.forum.ForumModule;
import app.data.forum.Topic;
import app.forum.data.model.ForumStatistics;
import app.forum.model.ConversationPage;
import stubs.forum.ForumServer;

/** ForumService against the stand-in forum server (a fresh one, seeded from stubs/data, per test). */
@RunWith(RobolectricTestRunner.class)
public class ForumServiceTest
{
    /**
     * Module id under which every call in these tests reads and writes forum state.
     */
    static final long MODULE = 10;
    ForumServer server;
    ForumService forum;

    @Before
    public void startServer() throws Exception
    {
        // Passing 0 and reading getPort back means the URL below uses whichever port the server
        // actually bound.
        server = ForumServer.start(0);
        System.setProperty("forum.url", "http://localhost:" + server.getPort() + "/xmlrpc");
        // forumManager is shared application state rather than built per test; the property set
        // above is what points it at this server.
        forum = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager;
    }

    @After
    public void stopServer()
    {
        // Cleared before the server stops so a later test never picks up a URL to a stopped
        // server.
        System.clearProperty("forum.url");
        server.stop();
    }

    /**
     * Joins topic ids in list order so that a whole page can be checked in one assertion; an empty
     * list yields no ids at all.
     */
    static String ids(List<Topic> topics)
    {
        StringBuilder ids = new StringBuilder();
        for (Topic topic : topics)
        {
            // A comma goes before every id except the first, so topics 106 and 105 give 106,105.
            ids.append(ids.length() == 0 ? "" : ",").append(topic.topicId);
        }
        return ids.toString();
    }

    @Test
    public void signsInWithTheRightPasswordOnlyAndLoadsConfigUserAndForumTree()
    {
        ForumModule module = forum.getForumModule(MODULE);
        // Loads the forum's capability flags into the same module instance that the next assertion
        // reads.
        forum.loadForumConfig(MODULE);
        assertTrue(module.canGuestSearch() && module.supportsUnread() && module.isConversationEnabled());

        // A wrong password fails with the server's message and creates no session, so loadUser
        // leaves the module signed out; the right password creates the session and loadUser fills
        // module.user.
        ForumService.ApiResult<ForumModule.ForumUser> wrong = forum.signIn("alice", "wrong");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);
        assertFalse(forum.hasSession());
        forum.loadUser(MODULE);
        assertFalse(module.isSignedIn());

        assertTrue(forum.signIn("alice", "alice123").success);
        assertTrue(forum.hasSession());
        forum.loadUser(MODULE);
        assertEquals("alice", module.user.userName);
        assertEquals("1", module.user.userId);

        // Forum ids are strings: forum 2 sits under forum 1, four forums are known in total, and
        // an unknown id gives null rather than throwing.
        Forum laptops = forum.getForum(MODULE, "2");
        assertEquals("Laptops", laptops.name);
        assertEquals("1", laptops.parentId);
        assertEquals(4, module.forums.size());
        assertTrue(forum.getForum(MODULE, "1").hasSubForums);
        assertNull(forum.getForum(MODULE, "99"));

        // signOut both clears the module's user and drops the service session.
        assertTrue(forum.signOut(MODULE));
        assertFalse(module.isSignedIn());
        assertFalse(forum.hasSession());
    }

    @Test
    public void listsStickiesAnnouncementsAndPagesOfTopicsUntilTheEnd()
    {
        forum.getForumModule(MODULE);
        forum.signIn("alice", "alice123");

        // The last argument selects the listing. TOP returns the stickies and ANN the
        // announcements, and neither shows up in the ordinary pages checked below.
        List<Topic> sticky = forum.getTopics(MODULE, "2", 0, 20, "TOP");
        assertEquals("101", ids(sticky));
        assertTrue(sticky.get(0).isSticky);
        List<Topic> announcements = forum.getTopics(MODULE, "2", 0, 20, "ANN");
        assertEquals("100", ids(announcements));
        assertTrue(announcements.get(0).isAnnouncement && announcements.get(0).isClosed);

        // Latest activity first; the last page is short and the one after it empty.
        assertEquals("106,105", ids(forum.getTopics(MODULE, "2", 0, 2, "")));
        // The page argument counts pages, not items: page 1 with size 2 skips the first two topics
        // and returns 104,103.
        assertEquals("104,103", ids(forum.getTopics(MODULE, "2", 1, 2, "")));
        List<Topic> last = forum.getTopics(MODULE, "2", 2, 2, "");
        assertEquals("102", ids(last));
        assertEquals(1, last.get(0).replyCount);
        assertTrue(forum.getTopics(MODULE, "2", 3, 2, "").isEmpty());
        // ForumTopicFragment puts the stickies in front of a page, so the list takes additions.
        forum.getTopics(MODULE, "2", 0, 2, "").add(0, sticky.get(0));

        // Unread is per user: reading a topic's posts marks it read.
        assertFalse(last.get(0).isUnread);
        // Topic 103 stays unread for this user until getTopicPosts fetches its two posts; after
        // that it is gone from the unread list.
        assertTrue(ids(forum.getUnreadTopics(MODULE, 0, 20)).contains("103"));
        assertEquals(2, forum.getTopicPosts(MODULE, "103", 0, 20).data.size());
        assertFalse(ids(forum.getUnreadTopics(MODULE, 0, 20)).contains("103"));

        // Search matches titles and post texts.
        assertEquals("107,106,102,101", ids(forum.searchTopics(MODULE, 0, 20, "Battery")));
        // Search ignores case and pages like getTopics: page 1 of size 2 over 107,106,102,101
        // gives 102,101.
        assertEquals("102,101", ids(forum.searchTopics(MODULE, 1, 2, "battery")));
        // Started-by filters on the user name in its first argument, while replied-by is given an
        // id in its second; both wrap their topics in an ApiResult's data.
        assertEquals("108,106,104,102", ids(forum.getTopicsStartedBy(MODULE, "bob", "").data));
        assertEquals("103", ids(forum.getTopicsRepliedBy(MODULE, "", "2").data));
    }

    @Test
    public void subscribesAndUnsubscribesTopicsAndSyncsSubscribedForums()
    {
        forum.getForumModule(MODULE);
        // Subscribing without a session is refused with a message before any server change.
        assertEquals("Sign in first", forum.subscribeTopic(MODULE, "103").message);
        forum.signIn("alice", "alice123");

        assertTrue(forum.subscribeTopic(MODULE, "103").success);
        // A second subscribe to the same topic fails, so duplicates are rejected rather than
        // silently accepted.
        assertFalse(forum.subscribeTopic(MODULE, "103").success);
        // Topic 101 was already subscribed in the seeded data; the newly subscribed 103 is listed
        // ahead of it.
        assertEquals("103,101", ids(forum.getSubscribedTopics(MODULE, 0, 20)));
        // The latest-topics listing reports the subscription through isSubscribed on the entry at
        // index 5.
        assertTrue(forum.getLatestTopics(MODULE, 0, 20).get(5).isSubscribed);
        assertTrue(forum.unsubscribeTopic(MODULE, "103").success);
        assertEquals("Not subscribed to this topic", forum.unsubscribeTopic(MODULE, "103").message);
        assertEquals("101", ids(forum.getSubscribedTopics(MODULE, 0, 20)));

        // Sync pulls the subscribed forums from the server into local state. clearSubscribed
        // empties only that local list, so a second sync brings the one forum back.
        forum.syncSubscribedForums(MODULE);
        assertEquals("Laptops", forum.getSubscribedForums(MODULE).get(0).name);
        forum.clearSubscribed(MODULE);
        assertTrue(forum.getSubscribedForums(MODULE).isEmpty());
        forum.syncSubscribedForums(MODULE);
        assertEquals(1, forum.getSubscribedForums(MODULE).size());
    }

    @Test
    public void pagesConversationsWithParticipantsAndCountsStatistics()
    {
        forum.getForumModule(MODULE);
        // Conversations need a session; without one the call returns an unsuccessful result.
        assertFalse(forum.getConversations(MODULE, 0, 20).success);
        forum.signIn("alice", "alice123");

        ConversationPage first = forum.getConversations(MODULE, 0, 1).data;
        assertEquals("Meetup", first.conversations.get(0).title);
        // Participants arrive as raw maps keyed by user name, with the username field stored as
        // bytes rather than a String.
        HashMap bob = (HashMap) first.conversations.get(0).participants.get("bob");
        assertArrayEquals("bob".getBytes(), (byte[]) bob.get("username"));
        assertEquals("Moderation", forum.getConversations(MODULE, 1, 1).data.conversations.get(0).title);
        // Page 2 of size 1 lies past the two existing conversations, so it comes back empty rather
        // than failing.
        assertTrue(forum.getConversations(MODULE, 2, 1).data.conversations.isEmpty());

        // An unknown recipient fails, while a valid one returns the new conversation id, which
        // then heads the first page.
        assertFalse(forum.newConversation(MODULE, "nobody", "Hi", "Text").success);
        String id = forum.newConversation(MODULE, "carol", "Lunch", "Noon?").data;
        assertEquals(id, forum.getConversations(MODULE, 0, 1).data.conversations.get(0).id);
        assertEquals("Noon?", forum.getConversationMessages(MODULE, id, 0, 20).data.get(0).content);

        // Totals cover all forums: 9 threads, 11 posts and one signed-in user online, with no
        // guest figure reported at all.
        ForumStatistics statistics = forum.getStatistics(MODULE).data;
        assertEquals(Integer.valueOf(9), statistics.totalThreads);
        assertEquals(Integer.valueOf(11), statistics.totalPosts);
        assertEquals(Integer.valueOf(1), statistics.totalOnline);
        assertNull(statistics.guestOnline);
        // Creating a topic in forum 4 puts it first in that forum's listing and raises
        // totalThreads from 9 to 10.
        String topicId = forum.newTopic(MODULE, "4", "New editor", "Try this one").data;
        assertEquals(topicId, forum.getTopics(MODULE, "4", 0, 20, "").get(0).topicId);
        assertEquals(Integer.valueOf(10), forum.getStatistics(MODULE).data.totalThreads);
    }
}
