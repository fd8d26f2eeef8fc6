/*
 * Runs the help portal under Robolectric against a local HelpServer that serves the files under
 * stubs/uservoiceserver/data, found through the "uservoice.server" system property set before each
 * test. Each test first starts PortalCaller with one extra, then builds PortalActivity from the
 * intent that caller started, so the portal gets the same extras its callers pass. Results arrive
 * asynchronously, so tests poll with waitFor, which advances the main looper and sleeps in turns
 * until a condition holds. Tests then check lists, fragments, dialogs, toasts and the tickets the
 * server recorded.
 */
package com.uservoice.uservoicesdk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.activity.PortalActivity;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.util.RecentQueriesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import uservoicecaller.PortalCaller;
import uservoiceserver.HelpServer;

/**
 * The help portal against the help-server stand-in, started as its callers start it.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private HelpServer server;
    private ActivityController<PortalActivity> controller;
    private PortalActivity activity;

    @Before
    public void startServer() throws Exception {
        // A new server is built and started for every test, so tickets posted by one test never
        // show up in another.
        server = new HelpServer(new File("stubs/uservoiceserver/data"), 0);
        server.start();
        // The URL is built from getPort() after start, so it follows whatever port the server
        // ended up on; every test launches the portal only after this line has run.
        System.setProperty("uservoice.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // controller stays null if launch failed before the portal was built; otherwise the portal
        // is paused, stopped and destroyed before the server goes away.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // Clearing the property keeps one test's port from leaking into a later test.
        System.clearProperty("uservoice.server");
    }

    /** The portal as the example caller starts it, with the caller's extras. */
    private void launch(String key, int value) {
        // setup() runs the caller through its start-up, and the intent it started is then read
        // back and used to build the portal.
        Activity caller = Robolectric.buildActivity(PortalCaller.class, new Intent().putExtra(key, value)).setup().get();
        controller = Robolectric.buildActivity(PortalActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private void launch(int type) {
        launch("type", type);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms looper time plus 10 ms real sleep, so about 10 s of looper
        // time and at least 2 s of wall time before giving up; the sleep lets work off the main
        // thread move on.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The last check turns a timeout into a test failure instead of a silent return.
        assertTrue(condition.call());
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void faqListsTheServersArticlesAndOpensOne() throws Exception {
        launch(0);
        final ListView list = (ListView) activity.findViewById(R.id.uv_portal_list);
        // Child 1 is the second of the three rows laid out.
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(1).performClick();
        waitFor(() -> {
            TextView title = (TextView) activity.findViewById(R.id.uv_article_title);
            return title != null && "Where are my saved works?".contentEquals(title.getText());
        });
    }

    @Test
    public void articleListOfAGivenTopicHoldsOnlyItsArticles() throws Exception {
        // Started with backend_id instead of type, which this test expects to show one topic's
        // article list.
        launch("backend_id", 8);
        final ListView list = (ListView) activity.findViewById(R.id.uv_portal_list);
        // Waits only for the first item, then requires exactly one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("How do I add a lens flare?", ((Article) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void searchFindsTheArticleAndKeepsTheQuery() throws Exception {
        launch(0);
        // The search menu item swaps the container's fragment for a SearchFragment.
        shadowOf(activity).clickMenuItem(R.id.uv_action_search);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        final SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // mSearchView is assigned some time after the fragment appears, so the test waits for it
        // before use.
        waitFor(() -> search.mSearchView != null);
        // Passing true submits the query, and that submission is what the recent-queries check
        // below expects to have saved.
        search.mSearchView.setQuery("saved works", true);
        waitFor(() -> search.mSearchAdapter.getCount() == 1);
        assertEquals("Where are my saved works?", search.mSearchAdapter.getItem(0).getTitle());
        assertEquals("saved works", RecentQueriesHelper.getSavedRecentQueries(activity).get(0));
        // Leaving the search closes its search view, which asks for the recent queries once more.
        activity.onBackPressed();
        // 100 ms of looper time lets the back navigation and that request finish; the test passes
        // if the portal list is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.findViewById(R.id.uv_portal_list) != null);
    }

    @Test
    public void crossSearchListsArticlesThenIdeas() throws Exception {
        // Type 3 puts an IndexSearchFragment in the container right away, so no wait is needed
        // before using it.
        launch(3);
        final IndexSearchFragment search = (IndexSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        search.search("layout");
        final ListView results = (ListView) activity.findViewById(R.id.uv_searchListView);
        // Two results: the article is expected first and the idea second.
        waitFor(() -> results.getAdapter().getCount() == 2);
        assertEquals("How do I make a grid collage?", ((Article) results.getAdapter().getItem(0)).getTitle());
        assertEquals("More magazine templates", ((Suggestion) results.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void postedIdeaIsListedByTheServer() throws Exception {
        launch(0);
        final View postButton = activity.findViewById(R.id.button_floating_action);
        // The post button is polled until visible rather than clicked at once.
        waitFor(() -> postButton.getVisibility() == View.VISIBLE);
        postButton.performClick();
        waitFor(() -> activity.findViewById(R.id.topic_text) != null);
        type(R.id.email_address, "reader@example.com");
        type(R.id.topic_text, "Dark theme for the editor");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> {
            ListView ideas = (ListView) activity.findViewById(android.R.id.list);
            // Before posting the list holds two ideas (see commentOnTheSecondIdea), so three or
            // more means the new idea arrived; it is expected at position 1.
            if (ideas == null || ideas.getAdapter() == null || ideas.getAdapter().getCount() < 3) {
                return false;
            }
            return "Dark theme for the editor".equals(((Suggestion) ideas.getAdapter().getItem(1)).getTitle());
        });
    }

    @Test
    public void commentPostedOnAnIdeaIsListed() throws Exception {
        ListView comments = commentOnTheSecondIdea();
        // The list holds two comments once posted; the new one is expected at position 1.
        assertEquals("Yes, please", ((Comment) comments.getAdapter().getItem(1)).getText());
    }

    @Test
    public void leavingAnIdeaRightAfterCommentingKeepsThePortalRunning() throws Exception {
        commentOnTheSecondIdea();
        activity.onBackPressed();
        // Three seconds of looper time let pending work from the comment finish after the idea is
        // left; the portal list must still be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.findViewById(R.id.uv_portal_list) != null);
    }

    /** Opens the second idea, posts a comment on it and waits until the comment is listed. */
    private ListView commentOnTheSecondIdea() throws Exception {
        launch(0);
        final ListView ideas = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> ideas.getAdapter() != null && ideas.getAdapter().getCount() == 2);
        // Position 1 and id 1 select the second idea.
        ideas.performItemClick(null, 1, 1);
        waitFor(() -> activity.findViewById(R.id.commentListview) != null);
        activity.findViewById(R.id.comment).performClick();
        // Idling lets the comment dialog be created before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_address)).setText("reader@example.com");
        ((EditText) dialog.findViewById(R.id.uv_comment_edit_text)).setText("Yes, please");
        // The positive button sends the comment; the wait below ends once the list holds two
        // comments.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ListView comments = (ListView) activity.findViewById(R.id.commentListview);
        waitFor(() -> comments.getAdapter().getCount() == 2);
        return comments;
    }

    @Test
    public void contactFormRefusesAnEmptyAddressOrRequiredField() throws Exception {
        launch(1);
        waitFor(() -> activity.findViewById(R.id.uv_text_field) != null);
        type(R.id.contact_text, "The share screen closes.");
        // First submit, with no e-mail address: the identity check answers with a dialog message.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.uv_msg_user_identity_validation),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        type(R.id.email_address, "reader@example.com");
        // Second submit, with the address but the custom field still empty: the answer is a toast
        // instead.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.uv_msg_custom_fields_validation), ShadowToast.getTextOfLatestToast());

        EditText model = (EditText) activity.findViewById(R.id.uv_text_field);
        model.setText("Phone 9");
        // Calling the focus listener by hand stands for leaving the field; the next test sends a
        // value typed with no focus change.
        model.getOnFocusChangeListener().onFocusChange(model, false);
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> server.getTickets().size() == 1);
        // The server keys custom field values by field name, here "Device model".
        assertEquals("Phone 9", server.getTickets().get(0).getAsJsonObject("custom_field_values").get("Device model").getAsString());
    }

    @Test
    public void contactFieldTypedJustBeforeSendingIsSent() throws Exception {
        launch(1);
        waitFor(() -> activity.findViewById(R.id.uv_text_field) != null);
        type(R.id.email_address, "reader@example.com");
        type(R.id.contact_text, "The share screen closes.");
        type(R.id.uv_text_field, "Phone 9");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> server.getTickets().size() == 1);
        assertEquals("Phone 9", server.getTickets().get(0).getAsJsonObject("custom_field_values").get("Device model").getAsString());
    }

    @Test
    public void contactFormLoadedWhileAwayIsShownOnReturn() throws Exception {
        // The server answers only once the portal has gone to the background.
        synchronized (server) {
            // Launch, pause and stop all run while this thread holds the server's monitor, so the
            // form's data can only be handled once the portal is stopped.
            launch(1);
            controller.pause().stop();
        }
        // The dialog closing shows the answer was handled while the portal was in the background.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After returning, the contact form must be the fragment in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactFragment);
    }
}
