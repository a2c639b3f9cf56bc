/*
 * Tests the forum activities and fragments as a user reaches them, against a ForumServer started
 * on a free port before each test. The tests set the forum.url system property to the server's
 * XML-RPC endpoint and clear it afterwards. waitUntil advances the main looper in 50 ms steps and
 * sleeps between checks, so that results produced off the test thread and posted back can arrive,
 * and it fails after ten seconds. The other static helpers open the forum module at a tab, find
 * child fragments, read list and card rows, fill and submit forms, and find started intents. They
 * all read the static server and MODULE.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.news.console.games.hitech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.data.forum.ForumItem;
import app.feed.list.ModulePagerFragment;
import app.helper.BackgroundTask;
import app.forum.account.*;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;
import stubs.forum.ForumServer;

/** The forum screens, as a user reaches them, against a fresh stand-in forum server for each test. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * Used as the module id in every intent extra and every forumManager call.
     */
    static final long MODULE = 10L;
    /**
     * Static so the static helpers can reach it. A new instance replaces it before each test.
     */
    static ForumServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and getPort() reports it for the URL.
        server = ForumServer.start(0);
        System.setProperty("forum.url", "http://localhost:" + server.getPort() + "/xmlrpc");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("forum.url");
    }

    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 10000 ms from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // idleFor also moves the looper clock forward, so delayed posts fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still succeeds.
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    static void signInAlice() {
        // Signs in through the manager directly, skipping the sign-in screen.
        app().forumManager.signIn(MODULE, "alice", "alice123");
    }

    static Intent forum(Class<?> activity) {
        return new Intent(app(), activity).putExtra("ARG_MODULE_ID", MODULE);
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start and resume. Idling then runs whatever
        // those callbacks posted.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    static ModulePagerFragment openForumModule(MainActivity activity, int tab) {
        activity.openModule("Forum", MODULE, "m-forum", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        ModulePagerFragment pager = (ModulePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // The tab index follows the order asserted in the first test. Idling afterwards lets the
        // page's fragments attach.
        pager.viewPager.setCurrentItem(tab, false);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    static <T extends Fragment> T child(Fragment parent, int frame) {
        // The cast is unchecked, so a fragment of the wrong type fails with ClassCastException
        // where the result is assigned.
        return (T) parent.getChildFragmentManager().findFragmentById(frame);
    }

    static ForumTopicFragment loaded(ForumTopicFragment topics) {
        // Requires a non-empty adapter and no load in progress, so that rows can be read.
        waitUntil(() -> topics.adapter != null && topics.adapter.getCount() > 0 && !topics.loading);
        return topics;
    }

    static List<String> forumNames(Fragment browse) {
        // The browse frame's fragment is replaced on every navigation, so it is looked up again on
        // each check and again after the wait.
        waitUntil(() -> child(browse, R.id.forum_browse_root_frame) instanceof ForumBrowseFragment2
                && ((ForumBrowseFragment2) child(browse, R.id.forum_browse_root_frame)).forums != null);
        List<String> names = new ArrayList<>();
        ((ForumBrowseFragment2) child(browse, R.id.forum_browse_root_frame)).forums.forEach(forum -> names.add(forum.name));
        return names;
    }

    static Intent started(Class<?> activity) {
        // Drains the started-activity queue. Intents for other activities are consumed and
        // discarded along the way.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; )
            if (intent.getComponent().getClassName().equals(activity.getName())) return intent;
        throw new AssertionError(activity.getSimpleName() + " was not started");
    }

    static List<String> cardRows(CardViewNative card) {
        List<String> labels = new ArrayList<>();
        // Child 1 of a card is the row list, and each row shows its text in row_label.
        LinearListView rows = (LinearListView) card.getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++)
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        return labels;
    }

    static List<String> rows(ForumListActivity<?> screen) {
        // Both conditions must hold before rows are read.
        waitUntil(() -> !screen.loading && screen.page == 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so rows are read whether
            // or not they are on screen.
            View row = screen.adapter.getView(i, null, screen.listView);
            rows.add(((TextView) row.findViewById(R.id.forum_row_title)).getText() + "|" + ((TextView) row.findViewById(R.id.forum_row_text)).getText());
        }
        return rows;
    }

    static void fill(Activity form, String... texts) {
        // Texts fill the three fields in order. More than three would throw
        // ArrayIndexOutOfBoundsException. Submit is clicked even when fewer texts are given.
        int[] fields = {R.id.forum_form_first, R.id.forum_form_second, R.id.forum_form_third};
        for (int i = 0; i < texts.length; i++) ((EditText) form.findViewById(fields[i])).setText(texts[i]);
        form.findViewById(R.id.forum_form_submit).performClick();
    }

    static ShadowActivity submitted(Activity form) {
        // Waits until the form finishes, and returns its shadow so the result code and intent can
        // be read.
        waitUntil(form::isFinishing);
        return shadowOf(form);
    }

    @Test
    public void forumModuleShowsItsTabsAndBrowsesTheForumTree() {
        MainActivity activity = start(MainActivity.class, new Intent());
        ModulePagerFragment pager = openForumModule(activity, 0);
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        // The tests later rely on these indices: 0 Forums, 1 Latest, 3 Subscribed and 5 Account.
        assertEquals(List.of("Forums", "Latest", "Unread", "Subscribed", "Participated", "Account"), titles);

        Fragment browse = pager.adapter.pages[0];
        assertEquals(List.of("Hardware", "Software"), forumNames(browse));
        ((ForumBrowseFragment2) child(browse, R.id.forum_browse_root_frame)).listView.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Laptops", "Phones"), forumNames(browse));
        ((ForumBrowseFragment2) child(browse, R.id.forum_browse_root_frame)).listView.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // This click opens a forum without sub-forums, so the browse frame now holds a topic list.
        ForumTopicFragment topics = loaded(child(browse, R.id.forum_browse_root_frame));
        assertEquals("Forum rules", topics.adapter.getItem(0).title);
        assertTrue(topics.adapter.getItem(0).isAnnouncement);
        assertTrue(topics.adapter.getItem(1).isSticky);

        // Each back press pops one level of the browse stack.
        activity.onBackPressed();
        assertEquals(List.of("Laptops", "Phones"), forumNames(browse));
        activity.onBackPressed();
        assertEquals(List.of("Hardware", "Software"), forumNames(browse));

        // A forum with sub-forums opened from a topic list browses that forum's sub-forums
        pager.viewPager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment subscribedTab = pager.adapter.pages[3];
        ((ForumTopicFragment) child(subscribedTab, R.id.forum_topic_root_frame)).openForum(MODULE, "1", "-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Laptops", "Phones"), forumNames(child(subscribedTab, R.id.forum_browse_root_frame)));
    }

    @Test
    public void topicListsShowSubscribedForumsAboveTopicsAndOpenThem() {
        // Credentials are stored in preferences before the activity starts, so the Subscribed tab
        // loads as that user.
        app().preferences.setForumUserName(app().forumManager.getForumModule(MODULE), "alice");
        app().preferences.setForumPassword(app().forumManager.getForumModule(MODULE), "alice123");
        MainActivity activity = start(MainActivity.class, new Intent());
        Fragment tab = openForumModule(activity, 3).adapter.pages[3];
        ForumTopicFragment subscribed = loaded(child(tab, R.id.forum_topic_root_frame));
        // Subscribed forums come first, as Forum-type items.
        assertEquals(ForumItem.ForumItemType.Forum, subscribed.adapter.getItem(0).type);
        assertEquals("Laptops", subscribed.adapter.getItem(0).forumName);
        // Adapter position 1 is the first topic, which shows author and subscription icon.
        View row = subscribed.adapter.getView(1, null, subscribed.listView);
        assertEquals("Laptop buying guide", ((TextView) row.findViewById(R.id.topictitle)).getText().toString());
        assertEquals("alice", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());

        // With one header row, list position 1 is adapter item 0, the forum row, which opens forum
        // "2".
        subscribed.listView.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ForumTopicFragment forum = loaded(child(tab, R.id.forum_topic_root_frame));
        assertEquals("2", forum.forumId);
        assertTrue(forum.adapter.getItem(0).isAnnouncement);

        // The button starts the new-topic screen for a result and passes the current forum id.
        forum.fab.performClick();
        ShadowActivity.IntentForResult newTopic = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), newTopic.intent.getComponent().getClassName());
        assertEquals("2", newTopic.intent.getStringExtra("ARG_FORUM_ID"));
        // The old task is kept so that a new instance proves the result started a reload.
        ForumTopicFragment.TopicLoadTask before = forum.loadTask;
        // Result code 1 is also what the new-topic form returns on success, as the last test
        // asserts.
        shadowOf(activity).receiveResult(newTopic.intent, 1, null);
        waitUntil(() -> forum.loadTask != before && forum.adapter.getCount() > 0 && !forum.loading);

        // List position 2 minus the header is adapter item 1, which is checked next.
        forum.listView.performItemClick(null, 2, 0);
        Intent posts = started(ForumPostsActivity.class);
        assertEquals(forum.adapter.getItem(1).topicId, posts.getStringExtra("ARG_TOPIC_ID"));
        // The pressed item is also stored in forumState when the posts screen opens.
        assertEquals(forum.adapter.getItem(1), app().forumState.selectedItem);
    }

    @Test
    public void topicContextMenuActsOnThePressedTopic() throws Exception {
        signInAlice();
        MainActivity activity = start(MainActivity.class, new Intent());
        ForumTopicFragment latest = loaded(child(openForumModule(activity, 1).adapter.pages[1], R.id.forum_topic_root_frame));
        assertEquals(1, latest.headerCount);
        int position = 2;
        // Position 2 minus one header row gives adapter item 1, which is not subscribed yet.
        ForumItem pressed = latest.adapter.getItem(position - latest.headerCount);
        assertFalse(pressed.isSubscribed);
        // getChildAt counts from the first visible row, hence the offset.
        View row = latest.listView.getChildAt(position - latest.listView.getFirstVisiblePosition());
        latest.listView.showContextMenuForChild(row);
        // The menu built by showContextMenuForChild is read from the window's private field, so
        // that its items can be invoked.
        java.lang.reflect.Field field = activity.getWindow().getClass().getDeclaredField("mContextMenu");
        field.setAccessible(true);
        com.android.internal.view.menu.ContextMenuBuilder menu = (com.android.internal.view.menu.ContextMenuBuilder) field.get(activity.getWindow());
        assertEquals(pressed.title, menu.getHeaderTitle());

        menu.performIdentifierAction(R.id.menu_toggle_subscribe, 0);
        // The icon turns visible at once. The server-side subscription is confirmed only
        // afterwards, by polling.
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());
        waitUntil(() -> app().forumManager.getSubscribedTopics(MODULE, 0, 50).stream().anyMatch(topic -> topic.topicId.equals(pressed.topicId)));

        menu.performIdentifierAction(R.id.menu_share, 0);
        // Share starts a chooser, and the actual share intent is its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pressed.title, share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Shows the last row until the list stops growing, as a user scrolling to the end does. */
    static void scrollToEnd(ListView list, BooleanSupplier idle) {
        // Selecting the last row lets the list request its next page. The loop ends on the first
        // pass that adds no rows.
        int count;
        do {
            count = list.getCount();
            list.setSelection(count - 1);
            waitUntil(idle);
        } while (list.getCount() > count);
    }

    @Test
    public void topicAndConversationListsPageAgainAfterARefreshAndKeepTheirRowsWhenAPageFails() {
        signInAlice();
        MainActivity activity = start(MainActivity.class, new Intent());
        ForumTopicFragment latest = loaded(child(openForumModule(activity, 1).adapter.pages[1], R.id.forum_topic_root_frame));
        int topics = latest.adapter.getCount();
        // With the default page size every topic fits, so there is no further page.
        assertFalse(latest.hasMore);
        // A page size of 2 and a refresh force several pages. The total must match the earlier
        // count, with no rows lost or repeated.
        latest.pageSize = 2;
        latest.onRefresh();
        waitUntil(() -> latest.adapter.getCount() > 0 && !latest.loading);
        scrollToEnd(latest.listView, () -> !latest.loading);
        assertEquals(topics, latest.adapter.getCount());

        ForumConversationActivity box = start(ForumConversationActivity.class, forum(ForumConversationActivity.class));
        ForumConversationBoxFragment conversations = (ForumConversationBoxFragment) box.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
        // The box counts as idle once its current load task has finished.
        BooleanSupplier idle = () -> conversations.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED;
        waitUntil(() -> conversations.adapter != null && idle.getAsBoolean());
        int count = conversations.adapter.getCount();
        assertTrue(count > 1);
        // One row per page, so every conversation needs its own page load.
        conversations.pageSize = 1;
        shadowOf(box).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> conversations.adapter.getCount() > 0 && idle.getAsBoolean());
        scrollToEnd(conversations.listView, idle);
        assertEquals(count, conversations.adapter.getCount());

        // with the server gone a page fails: the rows stay, and the list may ask again
        server.stop();
        // A new task is run by hand against the stopped server to make one page load fail.
        latest.loadTask = latest.new TopicLoadTask();
        latest.loadTask.execute();
        waitUntil(() -> latest.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // Even after the failed load the flag is cleared, so the list may ask for the page again.
        assertFalse(latest.loading);
        assertEquals(View.VISIBLE, latest.listView.getVisibility());
        conversations.loadTask = conversations.new LoadConversationsTask();
        conversations.loadTask.execute();
        waitUntil(idle);
        assertEquals(View.VISIBLE, conversations.listView.getVisibility());
        // The earlier rows stay, so the empty view stays hidden.
        assertEquals(View.GONE, conversations.emptyView.getVisibility());
    }

    @Test
    public void accountCardOpensTheForumScreensAndShowsTheSignedInUser() {
        MainActivity activity = start(MainActivity.class, new Intent());
        openForumModule(activity, 5);
        CardViewNative account = activity.findViewById(R.id.card_account);
        CardViewNative forumCard = activity.findViewById(R.id.card_forum);
        waitUntil(() -> account.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Sign in", "Sign up"), cardRows(account));
        assertEquals(List.of("People", "Statistics"), cardRows(forumCard));

        ((ViewGroup) forumCard.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(MODULE, started(ForumPeopleActivity.class).getLongExtra("ARG_MODULE_ID", 0));
        ((ViewGroup) account.getChildAt(1)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in screen is started for a result with request code 3.
        assertEquals(3, signIn.requestCode);

        // The captured intent is started by hand, because nothing launches it automatically.
        ForumSignInActivity screen = start(ForumSignInActivity.class, signIn.intent);
        fill(screen, "alice", "alice123");
        ShadowActivity result = submitted(screen);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("alice", app().preferences.getForumUserName(app().forumManager.getForumModule(MODULE)));

        // MainActivity gets the result and opens the module again
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ((ModulePagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).viewPager.setCurrentItem(5, false);
        CardViewNative signedIn = activity.findViewById(R.id.card_account);
        // More than one child means the signed-in rows have been added.
        waitUntil(() -> signedIn.getVisibility() == View.VISIBLE && signedIn.getChildCount() > 1);
        assertEquals("alice", ((TextView) signedIn.findViewById(R.id.card_header_title)).getText().toString());
        assertEquals(List.of("Messages", "Conversations", "Profile", "Sign out"), cardRows(signedIn));
    }

    @Test
    public void statisticsScreenListsTheServersCounts() {
        ForumStatisticsActivity activity = start(ForumStatisticsActivity.class, forum(ForumStatisticsActivity.class));
        CardViewNative card = activity.findViewById(R.id.card_statistics_stats);
        waitUntil(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Threads", cardRows(card).get(0));
        View threads = ((ViewGroup) card.getChildAt(1)).getChildAt(0);
        threads.performClick();
        // Clicking a statistics row shows its value as a toast.
        assertEquals(((TextView) threads.findViewById(R.id.row_value)).getText().toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void conversationBoxListsConversationsOpensThemAndReloadsAfterANewOne() {
        signInAlice();
        ForumConversationActivity activity = start(ForumConversationActivity.class, forum(ForumConversationActivity.class));
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame);
        waitUntil(() -> box.adapter != null);
        int count = box.adapter.getCount();
        View row = box.adapter.getView(0, null, box.listView);
        assertEquals(box.adapter.getItem(0).title, ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.conversationauthor)).getText().toString().isEmpty());

        // List position 1 is adapter item 0, which means the list has one header row.
        box.listView.performItemClick(null, 1, 0);
        Intent messages = started(ForumPostsActivity.class);
        assertEquals(box.adapter.getItem(0).id, messages.getStringExtra("ARG_CONVERSATION_ID"));

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewConversationActivity form = start(ForumNewConversationActivity.class, compose.intent);
        // Fills the recipient, subject and body fields.
        fill(form, "bob", "Lunch", "Lunch today?");
        // RESULT_FIRST_USER marks a sent conversation. Passing it back to the box reloads it with
        // one more row.
        assertEquals(Activity.RESULT_FIRST_USER, submitted(form).getResultCode());
        shadowOf(activity).receiveResult(compose.intent, Activity.RESULT_FIRST_USER, null);
        waitUntil(() -> box.adapter.getCount() == count + 1);
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswords() {
        ForumSignInActivity signIn = start(ForumSignInActivity.class, forum(ForumSignInActivity.class));
        // The empty-field check answers at once without a server request, so the toast is read
        // without waiting.
        fill(signIn, "alice", "");
        assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());
        fill(signIn, "alice", "wrong");
        // A wrong password needs a server reply, so the test waits. The screen stays open
        // afterwards.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().contains("Wrong user name or password"));
        assertFalse(signIn.isFinishing());

        ForumSignUpActivity signUp = start(ForumSignUpActivity.class, forum(ForumSignUpActivity.class));
        fill(signUp, "dave", "dave@example.org", "dave123");
        assertEquals(Activity.RESULT_OK, submitted(signUp).getResultCode());
        ForumSettingsActivity settings = start(ForumSettingsActivity.class, forum(ForumSettingsActivity.class));
        // After sign-up, the settings screen shows the new user and the server URL that forum.url
        // was set to.
        assertEquals("dave", ((TextView) settings.findViewById(R.id.forum_settings_user)).getText().toString());
        assertTrue(((TextView) settings.findViewById(R.id.forum_settings_server)).getText().toString().endsWith(server.getPort() + "/xmlrpc"));
    }

    @Test
    public void forumScreensShowPostsMessagesPeopleProfilesAndSearchAndPostTopics() {
        signInAlice();
        // Rows read as "title|text". For posts the title field shows the author.
        assertEquals(List.of("bob|My notebook loses half its battery asleep.", "alice|Turn off wake on LAN."),
                rows(start(ForumPostsActivity.class, forum(ForumPostsActivity.class).putExtra("ARG_TOPIC_ID", "102"))));
        assertEquals(List.of("Question|How do I attach a picture?", "Welcome|Welcome to the board."),
                rows(start(ForumMessageActivity.class, forum(ForumMessageActivity.class))));
        // People rows have empty text.
        assertTrue(rows(start(ForumPeopleActivity.class, forum(ForumPeopleActivity.class))).contains("alice|"));

        ForumProfileActivity profile = start(ForumProfileActivity.class, forum(ForumProfileActivity.class).putExtra("ARG_USER_NAME", "bob"));
        // The profile screen hosts a topic list of the user's own topics, which is loaded apart
        // from the profile info.
        ForumTopicFragment started = loaded((ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < started.adapter.getCount(); i++) titles.add(started.adapter.getItem(i).title);
        assertTrue(titles.toString(), titles.contains("Battery drains overnight") && !titles.contains("Laptop buying guide"));
        waitUntil(() -> ((TextView) profile.findViewById(R.id.forum_profile_info)).getText().toString().contains("posts"));

        ForumSearchActivity search = start(ForumSearchActivity.class, forum(ForumSearchActivity.class).putExtra("ARG_SEARCH_QUERY", "keyboard"));
        ForumTopicFragment found = loaded((ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.forum_activity_frame));
        assertEquals("Best keyboard layout", found.adapter.getItem(0).title);

        ForumNewTopicActivity newTopic = start(ForumNewTopicActivity.class, forum(ForumNewTopicActivity.class).putExtra("ARG_FORUM_ID", "4"));
        fill(newTopic, "Tabs or spaces", "Which do you use?");
        assertEquals(1, submitted(newTopic).getResultCode());
    }
}
