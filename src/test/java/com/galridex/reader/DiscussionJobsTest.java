/*
 * Drives the discussion screens end to end under Robolectric, against the ReaderApiServer that
 * Jobs.server() returns. Each test signs in, builds activities, acts on their views, then checks
 * what is on screen along with the requests and JSON data the server holds. Helpers build an
 * activity and then let background work settle for a fixed time. Lists are read by laying a
 * RecyclerView out very tall so that every row is attached at once. Server checks scan the
 * received list from its end, so the newest request on a path is the one compared.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFeedFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.stub.ReaderApiServer;
import com.galridex.test.Jobs;
import com.galridex.test.PickedImages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/** The discussion section, posts, comments and trending feeds, against the reader API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionJobsTest {

    /**
     * Texts of posts expected in the server data before any test adds its own. Rows are compared
     * with them after trimming, and seeded() uses them to ignore posts other tests appended.
     */
    private static final String WELCOME = "Welcome to the forum! Ask anything about your courses here. #welcome";
    private static final String FACTORISE = "How do I factorise x2 - 5x + 6? #algebra";
    private static final String REVISION = "Revision session on Newton's laws this Friday. #physics #revision";
    private static final String PUZZLE = "Share your favourite geometry puzzle. #algebra #geometry";

    // ---- jobs ----

    @Test
    public void theSectionListsTheServersPostsByGroupAndAsksGuestsToLogIn() throws Exception {
        // No signIn has run yet in this test, so the home screen built next should open with a
        // login prompt instead of the feed.
        useOrg(false);
        HomeScreenActivity guest = home().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please log in to join the discussion.", shadowOf(prompt).getMessage().toString());
        // The positive button starts the login screen, and its GO_TO_TAB extra carries the
        // discussion tab so the app can return there afterwards.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.settle(100);
        Intent login = Jobs.started(guest);
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(HomeScreenActivity.DISCUSSION_TAB, login.getStringExtra("GO_TO_TAB"));

        // Organisation settings are saved again after signing in, before a second home screen is
        // built for the signed-in user.
        signIn(Jobs.EMAIL);
        useOrg(false);
        HomeScreenActivity home = home().get();
        assertEquals(Arrays.asList("All", "My Feed", "Trending"), tabs(home));
        RecyclerView feed = feed(home, 0);
        // The feed loads asynchronously, so the test waits for a known post before reading the
        // rows.
        assertTrue(Jobs.waitFor(() -> posts(feed).contains(FACTORISE)));
        // seeded() drops posts added by other tests, which leaves only the fixed order of the four
        // known posts to compare.
        assertEquals(Arrays.asList(WELCOME, PUZZLE, REVISION, FACTORISE), seeded(posts(feed)));
        // The group chips come first: "All" and then one chip for each group.
        assertEquals(Arrays.asList("All", "Mathematics", "Physics"), texts(feed, R.id.tag_textview));

        // Tapping the Physics chip reloads the feed. The wait on the next line ends once the
        // algebra question has gone, which shows the filtered response has been applied.
        click(feed, R.id.tag_textview, "Physics");
        assertTrue(Jobs.waitFor(() -> !posts(feed).contains(FACTORISE)));
        assertEquals(Arrays.asList(REVISION), posts(feed));
        // The feed request for that chip sent g2 as circleId, which ties the chip to its group id.
        assertEquals("g2", last("activities/organization/org-galridex").get("circleId"));
    }

    @Test
    public void aStartedDiscussionIsSentWithItsMentionsAndAppearsInTheFeed() throws Exception {
        signIn(Jobs.EMAIL);
        ActivityController<HomeScreenActivity> controller = home();
        HomeScreenActivity home = controller.get();
        RecyclerView feed = feed(home, 0);
        Jobs.waitFor(() -> posts(feed).contains(FACTORISE));
        // Tapping the question box of the first row starts the new-post screen.
        rows(feed).get(0).findViewById(R.id.post_question_container).performClick();
        // The home screen is paused here so the resume further down acts like coming back from the
        // new-post screen, and the new post is then expected in the feed.
        controller.pause();
        StartDiscussionActivity start = open(StartDiscussionActivity.class, Jobs.started(home));
        assertEquals("Lena Learner", ((TextView) start.findViewById(R.id.profile_name)).getText().toString());

        // Sending with nothing typed only shows a toast and does not finish the screen.
        shadowOf(start).clickMenuItem(R.id.send_post);
        assertEquals("Please write something.", ShadowToast.getTextOfLatestToast());

        MultiAutoCompleteTextView text = start.findViewById(R.id.add_post_edit_text);
        // Text after '@' is sent as a suggestion query, so "@tom" asks the server with name "tom"
        // and opens the popup.
        text.setText("Who can explain derivatives, @tom");
        assertTrue(Jobs.waitFor(() -> text.isPopupShowing()));
        assertEquals("tom", last("activities/users/suggestions/v1").get("name"));
        // Appending "a" makes the query "toma", which narrows the suggestions to one entry.
        text.append("a");
        assertTrue(Jobs.waitFor(() -> text.getAdapter().getCount() == 1));
        assertEquals("Tomas", text.getAdapter().getItem(0).toString());
        // Choosing entry 0 records the mentioned user. The text is then rewritten in full with
        // that name and a hashtag, which must still be recognised at send time.
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        text.setText("Who can explain derivatives, @Tomas? #calculus");
        shadowOf(start).clickMenuItem(R.id.send_post);
        assertTrue(Jobs.waitFor(start::isFinishing));

        ReaderApiServer.Request sent = last("v1/activities");
        assertTrue(sent.get("postHtml"), sent.get("postHtml").contains("Who can explain derivatives"));
        JSONObject activity = new JSONObject(sent.get("activityData"));
        // The chosen user's id goes out in tagged-users, and the hashtag goes out without its '#'.
        assertEquals("[\"u2\"]", activity.getJSONArray("tagged-users").toString());
        assertEquals("[\"calculus\"]", activity.getJSONArray("hash-tags").toString());

        controller.resume();
        assertTrue(Jobs.waitFor(() -> posts(feed).stream().anyMatch(p -> p.startsWith("Who can explain derivatives"))));
        // The new post is somewhere in the list, while the first row is still the welcome post.
        assertEquals(WELCOME, posts(feed).get(0));
    }

    @Test
    public void aPickedImageIsSentWithThePostAndShownInTheFeed() throws Exception {
        signIn(Jobs.EMAIL);
        // The new-post screen is opened directly with a bare intent, without going through the
        // home screen.
        StartDiscussionActivity start = open(StartDiscussionActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartDiscussionActivity.class));
        start.findViewById(R.id.add_image_button).performClick();
        // The image button starts a pick activity for a result. That request is captured here so
        // the result can be fed back to it.
        Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = PickedImages.pick("photo.png", 40);
        // Glide reads the picked picture, which the gallery keeps in the cache, through the resolver.
        shadowOf(start.getContentResolver()).registerInputStream(photo, new java.io.FileInputStream(new java.io.File(start.getCacheDir(), "photo.png")));
        // The picked Uri is returned as the result data, just as a gallery would return it.
        shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // A BitmapDrawable in the preview shows that the picture was read and decoded.
        assertTrue(Jobs.waitFor(() -> ((ImageView) start.findViewById(R.id.feed_image)).getDrawable() instanceof BitmapDrawable));
        ((TextView) start.findViewById(R.id.add_post_edit_text)).setText("My drawing of a triangle");
        shadowOf(start).clickMenuItem(R.id.send_post);
        assertTrue(Jobs.waitFor(start::isFinishing));
        ReaderApiServer.Request sent = last("v1/activities");
        // The uploaded file is named "post_" followed by digits and ".png".
        assertTrue(sent.fileName, sent.fileName.matches("post_\\d+\\.png"));
        // The uploaded bytes must decode as an image with a positive width, not merely be
        // non-empty.
        assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(sent.file)).getWidth() > 0);

        // A fresh home screen loads the feed again from the server, so the post is shown from
        // stored data.
        RecyclerView feed = feed(home().get(), 0);
        assertTrue(Jobs.waitFor(() -> posts(feed).contains("My drawing of a triangle")));
        ImageView shown = row(feed, "My drawing of a triangle").findViewById(R.id.feed_image);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertTrue(Jobs.waitFor(() -> shown.getDrawable() != null));
        // A post without a picture keeps its image view GONE, so the rows do not all show one.
        assertEquals(View.GONE, row(feed, FACTORISE).findViewById(R.id.feed_image).getVisibility());
    }

    @Test
    public void aPostOpensWithItsCommentsWhereOwnCommentsAreAddedAndDeletedAndOthersReported() throws Exception {
        signIn(Jobs.EMAIL);
        HomeScreenActivity home = home().get();
        RecyclerView feed = feed(home, 0);
        Jobs.waitFor(() -> posts(feed).contains(FACTORISE));
        View row = row(feed, FACTORISE);
        // The count label is built from the post's comments array, and p2 holds one comment.
        assertEquals("1 Comments", ((TextView) row.findViewById(R.id.txt_comments_count)).getText().toString());
        row.findViewById(R.id.txt_comments_count).performClick();
        // Tapping the count label starts the comment screen for that post.
        CommentDetailActivity comments = open(CommentDetailActivity.class, Jobs.started(home));
        RecyclerView list = comments.findViewById(R.id.comment_vertical_list);
        String answer = "Find two numbers that multiply to 6 and add to 5: 2 and 3. #algebra";
        assertEquals(Arrays.asList(answer), texts(list, R.id.txt_comment));
        assertEquals(Arrays.asList("Tomas"), texts(list, R.id.profile_name));

        ((TextView) comments.findViewById(R.id.add_comment_edit_text)).setText("Thanks, that helps");
        comments.findViewById(R.id.add_comment_btn).performClick();
        // The new comment appears only after the server replies, so the test waits for the row
        // count to reach two.
        assertTrue(Jobs.waitFor(() -> texts(list, R.id.txt_comment).size() == 2));
        assertEquals(Arrays.asList(answer, "Thanks, that helps"), texts(list, R.id.txt_comment));
        JSONArray stored = post("p2").getJSONArray("comments");
        assertEquals(2, stored.length());
        // The id of the comment just added is read from the server data so the delete request can
        // be matched by its path.
        String mine = stored.getJSONObject(1).getString("_id");

        // The signed-in user's own comment offers delete as well as report.
        assertEquals(Arrays.asList("Report Abuse", "Delete Comment"), menu(rows(list).get(1)));
        choose("Delete Comment");
        assertTrue(Jobs.waitFor(() -> texts(list, R.id.txt_comment).size() == 1));
        // The delete request puts the comment id in its path.
        assertEquals("comments/" + mine + "/delete", last("comments/" + mine + "/delete").path);
        assertEquals(1, post("p2").getJSONArray("comments").length());

        // Another user's comment offers only report.
        assertEquals(Arrays.asList("Report Abuse"), menu(rows(list).get(0)));
        choose("Report Abuse");
        assertTrue(Jobs.waitFor(() -> "Comment reported".equals(ShadowToast.getTextOfLatestToast())));
        // Reporting adds the signed-in user's id, u1, to that comment's reportedBy list.
        assertEquals("u1", post("p2").getJSONArray("comments").getJSONObject(0).getJSONArray("reportedBy").getString(0));
    }

    @Test
    public void ownPostsAreDeletedAndOthersReported() throws Exception {
        signIn(Jobs.EMAIL);
        // nanoTime makes both the text and the id unique, so the row and the stored post can be
        // found without matching any other post.
        String mine = "A post of mine to delete " + System.nanoTime();
        // A round trip through toString copies p2, so the seeded post is left unchanged. The copy
        // keeps p2's other fields but has no comments, groups or tags.
        JSONObject own = new JSONObject(post("p2").toString()).put("_id", "own" + System.nanoTime()).put("post-html-text", mine)
                .put("comments", new JSONArray()).put("circleIds", new JSONArray()).put("hash-tags", new JSONArray());
        // The post is appended straight to the server data, so the feed loads it without any
        // create request.
        Jobs.server().data.getJSONArray("discussPosts").put(own);
        HomeScreenActivity home = home().get();
        RecyclerView feed = feed(home, 0);
        Jobs.waitFor(() -> posts(feed).contains(mine));

        assertEquals(Arrays.asList("Report Abuse", "Delete Post"), menu(row(feed, mine)));
        choose("Delete Post");
        assertTrue(Jobs.waitFor(() -> !posts(feed).contains(mine)));
        // After deletion the post is gone from the server data as well as from the feed.
        assertEquals(null, find(own.getString("_id")));

        assertEquals(Arrays.asList("Report Abuse"), menu(row(feed, REVISION)));
        choose("Report Abuse");
        assertTrue(Jobs.waitFor(() -> "Post reported".equals(ShadowToast.getTextOfLatestToast())));
        // The revision post is p3, and reporting it adds u1 to its reportedBy list.
        assertTrue(post("p3").getJSONArray("reportedBy").toString().contains("\"u1\""));
    }

    @Test
    public void trendingTagsOpenTheirPostsAndAPostsComments() throws Exception {
        signIn(Jobs.EMAIL);
        HomeScreenActivity home = home().get();
        // Page 2 is the trending list, whose rows show "#tag (count)".
        RecyclerView trends = feed(home, 2);
        assertTrue(Jobs.waitFor(() -> !texts(trends, R.id.hash_tag).isEmpty()));
        List<String> tags = texts(trends, R.id.hash_tag);
        // Only the prefix of the first tag is checked, because other tests can add algebra posts
        // and change its count.
        assertTrue(tags.toString(), tags.get(0).startsWith("#algebra ("));
        assertTrue(tags.toString(), tags.containsAll(Arrays.asList("#physics (1)", "#welcome (1)")));

        click(trends, R.id.hash_tag, tags.get(0));
        // Tapping a tag opens a screen titled with that tag and listing its posts.
        TrendingFeedsActivity tagged = open(TrendingFeedsActivity.class, Jobs.started(home));
        assertEquals("#algebra", tagged.getSupportActionBar().getTitle().toString());
        RecyclerView list = tagged.findViewById(R.id.discussion_vertical_list);
        assertTrue(Jobs.waitFor(() -> texts(list, R.id.txt_question).size() == 2));
        assertEquals(Arrays.asList(PUZZLE, FACTORISE), texts(list, R.id.txt_question));

        // The answer button of a tagged post opens that post's comments.
        row(list, FACTORISE).findViewById(R.id.btn_answer).performClick();
        CommentDetailActivity comments = open(CommentDetailActivity.class, Jobs.started(tagged));
        assertEquals(Arrays.asList("Find two numbers that multiply to 6 and add to 5: 2 and 3. #algebra"),
                texts(comments.findViewById(R.id.comment_vertical_list), R.id.txt_comment));
    }

    // ---- rules ----

    @Test
    public void myFeedLoadsPagesOfTwelveUntilTheEnd() throws Exception {
        // Each run gets a new user so that the My Feed page holds only the 13 posts added below.
        String id = "pager" + System.nanoTime();
        ReaderApiServer server = Jobs.server();
        server.data.getJSONArray("users").put(new JSONObject().put("_id", id).put("email", id + "@galridex.example")
                .put("password", Jobs.PASSWORD).put("firstName", "Paula").put("fname", "Paula Pager").put("role", "student"));
        // Post i is dated day i, so post 13 is the newest and is expected at the top.
        for (int i = 1; i <= 13; i++) {
            server.data.getJSONArray("discussPosts").put(new JSONObject(post("p3").toString()).put("_id", id + i).put("ownerId", id)
                    .put("post-html-text", "Paged post " + i).put("circleIds", new JSONArray()).put("hash-tags", new JSONArray())
                    .put("createdDate", new JSONObject().put("$date", String.format("2020-01-%02dT10:00:00.000Z", i))));
        }
        // The finally block removes the added posts even when an assertion fails, so later feeds
        // are unaffected.
        try {
            pages(server, id);
        } finally {
            JSONArray posts = server.data.getJSONArray("discussPosts");
            // The loop walks backwards so that remove(i) never shifts an entry that has not been
            // checked yet.
            for (int i = posts.length() - 1; i >= 0; i--) {
                if (posts.getJSONObject(i).getString("ownerId").equals(id)) posts.remove(i);
            }
        }
    }

    private static void pages(ReaderApiServer server, String id) throws Exception {
        signIn(id + "@galridex.example");
        // Page 1 is My Feed, which lists this user's posts.
        RecyclerView feed = feed(home().get(), 1);
        // 13 posts need two pages of twelve, one full page and one with a single post.
        assertTrue(Jobs.waitFor(() -> posts(feed).size() == 13));
        assertEquals("Paged post 13", posts(feed).get(0));
        assertEquals("Paged post 1", posts(feed).get(12));
        List<String> skips = new ArrayList<>();
        for (ReaderApiServer.Request request : new ArrayList<>(server.received)) {
            // Only requests carrying this session's token are counted, which leaves out feed
            // requests made by earlier sessions.
            if (request.path.equals("userfeed/get") && request.get("authToken").equals(ApplicationLevel.getInstance().getSessionId())) {
                skips.add(request.get("skip") + "/" + request.get("limit"));
            }
        }
        // Pages are asked for as skip 0 then skip 12, each with limit 12, and no third request
        // follows.
        assertEquals(Arrays.asList("0/12", "12/12"), skips);
        // Laying the list out attaches every row, including the end-of-feed footer that sits below
        // the last post.
        rows(feed);
        assertTrue(Jobs.texts((View) feed.getParent()).contains("You have reached the end of the feed."));
    }

    @Test
    public void shortAndNamelessPostsAndShortCommentsAreRefused() throws Exception {
        signIn(Jobs.EMAIL);
        // Requests received before this point are skipped by the check further down.
        int before = Jobs.server().received.size();
        StartDiscussionActivity start = open(StartDiscussionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StartDiscussionActivity.class).putExtra("IS_COURSE", true));
        ((TextView) start.findViewById(R.id.add_post_edit_text)).setText("a ");
        shadowOf(start).clickMenuItem(R.id.send_post);
        assertEquals("A post needs at least 2 characters.", ShadowToast.getTextOfLatestToast());

        CommentDetailActivity comments = open(CommentDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommentDetailActivity.class).putExtra("post_id", "p3"));
        ((TextView) comments.findViewById(R.id.add_comment_edit_text)).setText("b");
        comments.findViewById(R.id.add_comment_btn).performClick();
        assertEquals("A comment needs at least 2 characters.", ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the server: no post and no addComment request arrived after the
        // count taken earlier.
        assertFalse(Jobs.server().received.subList(before, Jobs.server().received.size()).stream()
                .anyMatch(r -> r.path.equals("v1/activities") || r.path.contains("addComment")));

        // The saved profile is replaced by one holding only a role, so the post has no name to go
        // under.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveUserInPrefs(new JSONObject().put("role", "student").toString());
        StartDiscussionActivity nameless = open(StartDiscussionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StartDiscussionActivity.class).putExtra("IS_COURSE", true));
        ((TextView) nameless.findViewById(R.id.add_post_edit_text)).setText("A question without a name");
        shadowOf(nameless).clickMenuItem(R.id.send_post);
        assertEquals("Please enter your display name.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCourseDiscussionWithOneGroupIsPostedToTheCoursesCircle() throws Exception {
        signIn(Jobs.EMAIL);
        // A single "All" group is passed in, along with the circle, course and item ids of a
        // course lesson.
        GroupEntity all = new GroupEntity();
        all.setGroupId("all");
        all.setGroupName("All");
        StartDiscussionActivity start = open(StartDiscussionActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartDiscussionActivity.class)
                .putExtra("IS_FROM_COURSE", true).putExtra("CIRCLE_ID", "g1").putExtra("COURSE_ID", "c1").putExtra("ITEM_ID", "c1i1")
                .putExtra("groups_data", new ArrayList<>(Arrays.asList(all))));
        ((TextView) start.findViewById(R.id.add_post_edit_text)).setText("A question on this lesson");
        shadowOf(start).clickMenuItem(R.id.send_post);
        assertTrue(Jobs.waitFor(start::isFinishing));
        // The created post carries the course id c1 taken from the intent.
        assertEquals("c1", last("v1/activities").get("courseId"));
    }

    @Test
    public void aCommentsMentionAndLinkAreSentOnlyWithThatComment() throws Exception {
        signIn(Jobs.EMAIL);
        CommentDetailActivity comments = open(CommentDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CommentDetailActivity.class).putExtra("post_id", "p3"));
        RecyclerView list = comments.findViewById(R.id.comment_vertical_list);
        // The row count before sending is kept, because p3 may already have comments.
        int shown = rows(list).size();
        MultiAutoCompleteTextView text = comments.findViewById(R.id.add_comment_edit_text);
        text.setText("Ask @tom");
        assertTrue(Jobs.waitFor(() -> text.isPopupShowing()));
        text.append("a");
        assertTrue(Jobs.waitFor(() -> text.getAdapter().getCount() == 1));
        assertEquals("Tomas", text.getAdapter().getItem(0).toString());
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The link has a query and a dollar sign. Both must reach the comment HTML unchanged, in
        // the href and in the link text.
        text.setText("Ask @Tomas, see https://example.com/pay?amount=$5 today");
        comments.findViewById(R.id.add_comment_btn).performClick();
        assertTrue(Jobs.waitFor(() -> rows(list).size() == shown + 1));
        JSONObject first = new JSONObject(last("activities/p3/addComment/v1").get("commentData"));
        assertTrue(first.getString("commentHtml"), first.getString("commentHtml").contains(
                "<a href='https://example.com/pay?amount=$5'>https://example.com/pay?amount=$5</a> today"));
        // The mentioned user's id is sent in taggedUsers with this comment only.
        assertEquals("[\"u2\"]", first.getJSONArray("taggedUsers").toString());

        text.setText("Thanks");
        comments.findViewById(R.id.add_comment_btn).performClick();
        assertTrue(Jobs.waitFor(() -> rows(list).size() == shown + 2));
        JSONObject second = new JSONObject(last("activities/p3/addComment/v1").get("commentData"));
        // The next comment has no mention and sends no taggedUsers at all, so the earlier mention
        // is not carried over.
        assertFalse(second.toString(), second.has("taggedUsers"));
    }

    @Test
    public void aPostOpenedByIdShowsItsCommentCountAndAnUnknownOneFails() throws Exception {
        signIn(Jobs.EMAIL);
        // p4 is the geometry puzzle post, loaded by id alone.
        PostDetailActivity post = open(PostDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostDetailActivity.class).putExtra("post_id", "p4"));
        assertTrue(Jobs.waitFor(() -> ((TextView) post.findViewById(R.id.txt_question)).getText().toString().trim().equals(PUZZLE)));
        // The author name and the comment count are both among the texts shown in the window.
        assertTrue(Jobs.texts(post.getWindow().getDecorView()).toString(),
                Jobs.texts(post.getWindow().getDecorView()).containsAll(Arrays.asList("Tomas", "1 Comments")));
        post.findViewById(R.id.btn_answer).performClick();
        assertEquals(CommentDetailActivity.class.getName(), Jobs.started(post).getComponent().getClassName());

        // An id the server does not know ends in the generic error toast.
        open(PostDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra("post_id", "nosuchpost"));
        assertTrue(Jobs.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aPostsRepeatedAndLongerTagsEachLinkToTheirOwnTag() throws Exception {
        signIn(Jobs.EMAIL);
        String id = "tags" + System.nanoTime();
        // A copy of p4 with empty hash-tags, so that any links must come from the text alone.
        Jobs.server().data.getJSONArray("discussPosts").put(new JSONObject(post("p4").toString()).put("_id", id)
                .put("post-html-text", "Compare #ab with #ab and #abc").put("hash-tags", new JSONArray()));
        PostDetailActivity post = open(PostDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PostDetailActivity.class).putExtra("post_id", id));
        TextView question = post.findViewById(R.id.txt_question);
        assertTrue(Jobs.waitFor(() -> question.getText().toString().trim().equals("Compare #ab with #ab and #abc")));
        List<String> links = new ArrayList<>();
        for (URLSpan link : ((Spanned) question.getText()).getSpans(0, question.length(), URLSpan.class)) links.add(link.getURL());
        String tag = "sphashtag://com.galridex.reader.activity/";
        // Each occurrence gets its own span, and #abc links to abc rather than being matched as a
        // longer form of ab.
        assertEquals(Arrays.asList(tag + "ab/", tag + "ab/", tag + "abc/"), links);
    }

    // ---- helpers ----

    /** Keeps the stand-in's organisation settings as the splash screen does, as a course platform or not. */
    private static void useOrg(boolean coursePlatform) throws Exception {
        // The org JSON is copied before coursePlatform is set, so the server's data is not
        // changed.
        JSONObject org = new JSONObject(Jobs.server().data.getJSONObject("org").toString()).put("coursePlatform", coursePlatform);
        // The settings are saved where the screens read them, and the org id comes from the org's
        // _id.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveOrgResponse(org.toString());
        ApplicationLevel.getInstance().setOrgId(org.getString("_id"));
    }

    /** Signs in as Jobs does, then keeps the user's profile as the login screen does. */
    private static void signIn(String email) throws Exception {
        Jobs.signIn(email, Jobs.PASSWORD);
        // The profile is fetched with the session that Jobs.signIn opened, passing no parameters.
        String user = ApiClient.doGetRequest("user/getById", new HashMap<>()).getResponse();
        // The profile is saved in prefs, where screens read the name and role shown with posts.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveUserInPrefs(new JSONObject(user).toString());
    }

    private static ActivityController<HomeScreenActivity> home() throws Exception {
        // Earlier tests' screens are never paused, so their pending feed refreshes are dropped here.
        DiscussionFragment.mRefreshFeed = DiscussionFragment.mRefreshMyFeed = false;
        // GO_TO_TAB selects the discussion tab when the home screen opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeScreenActivity.class)
                .putExtra("GO_TO_TAB", HomeScreenActivity.DISCUSSION_TAB);
        // setup() takes the activity through create, start and resume; settle then gives the first
        // feed load time to finish.
        ActivityController<HomeScreenActivity> controller = Robolectric.buildActivity(HomeScreenActivity.class, intent).setup();
        Jobs.settle(300);
        return controller;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        // Same as home(): the activity is built to the resumed state, then background work is
        // given a fixed time to run.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Jobs.settle(300);
        return activity;
    }

    private static List<String> tabs(HomeScreenActivity home) {
        com.google.android.material.tabs.TabLayout tabs = home.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // Tab titles are read in their on-screen order.
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** The list of a page of the discussion section: 0 all, 1 my feed, 2 trending. */
    private static RecyclerView feed(HomeScreenActivity home, int page) throws InterruptedException {
        Fragment section = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The content frame must hold the discussion feed fragment before its pager is read.
        assertTrue(section instanceof DiscussionFeedFragment);
        ((androidx.viewpager.widget.ViewPager) section.getView().findViewById(R.id.store_home_viewpager)).setCurrentItem(page);
        Jobs.settle(200);
        // The tag is the one a FragmentPagerAdapter gives its pages: "android:switcher:" followed
        // by the pager's view id and the position.
        Fragment child = section.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.store_home_viewpager + ":" + page);
        return child.getView().findViewById(R.id.discussion_vertical_list);
    }

    /** The rows a list shows when scrolled through: it is laid out tall enough for all of them. */
    private static List<View> rows(RecyclerView list) {
        // At 1080 by 200000 pixels the RecyclerView attaches every item rather than only those
        // that fit on a screen. This holds as long as all rows together stay under that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 200000);
        List<View> rows = new ArrayList<>();
        // Children are returned in layout order, which is the adapter's order.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            collect(row, id, texts);
        }
        return texts;
    }

    private static void collect(View view, int id, List<String> texts) {
        // Views that are not visible are skipped together with their children, so hidden labels
        // never count as shown text.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text is trimmed before it is compared.
        if (view.getId() == id && view instanceof TextView) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    private static List<String> posts(RecyclerView feed) {
        return texts(feed, R.id.txt_question);
    }

    /** The seeded posts among the given ones, in their order. */
    private static List<String> seeded(List<String> posts) {
        List<String> seeds = Arrays.asList(WELCOME, FACTORISE, REVISION, PUZZLE);
        // Order is kept from the given list, and posts that are not seeded are dropped.
        return posts.stream().filter(seeds::contains).collect(Collectors.toList());
    }

    private static View row(RecyclerView list, String post) {
        for (View row : rows(list)) {
            TextView text = row.findViewById(R.id.txt_question);
            // Rows are matched on their trimmed question text. The first match wins, and none ends
            // in an AssertionError.
            if (text != null && text.getText().toString().trim().equals(post)) return row;
        }
        throw new AssertionError("no row " + post);
    }

    private static void click(RecyclerView list, int id, String text) throws InterruptedException {
        List<View> found = new ArrayList<>();
        for (View row : rows(list)) findByText(row, id, text, found);
        // The first matching view is clicked. An IndexOutOfBoundsException is thrown when none
        // matches.
        found.get(0).performClick();
        Jobs.settle(200);
    }

    private static void findByText(View view, int id, String text, List<View> found) {
        // Unlike collect(), this search also finds views that are hidden.
        if (view.getId() == id && view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findByText(((ViewGroup) view).getChildAt(i), id, text, found);
        }
    }

    /** Opens a row's overflow menu and returns the titles it offers. */
    private static List<String> menu(View row) {
        // The drop-down icon opens a popup, and its list is read from the newest popup the
        // application has shown.
        row.findViewById(R.id.drop_down_icon).performClick();
        ListAdapter items = popupList().getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles are the toString of each adapter item.
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        return titles;
    }

    /** Taps an item of the open overflow menu. */
    private static void choose(String title) throws InterruptedException {
        // This reads the newest popup, so menu() must have opened the right one just before.
        ListView list = popupList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // The click goes through performItemClick with a null view and position i as the
                // id.
                list.performItemClick(null, i, i);
                Jobs.settle(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The content view of the newest popup is searched for its list.
        return findList(popup.getContentView());
    }

    private static ListView findList(View view) {
        // The search is depth first and returns the first ListView found, or null when there is
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** The last request the stand-in received on a path. */
    private static ReaderApiServer.Request last(String path) throws Exception {
        // received is copied first, so requests arriving during the scan cannot disturb the loop.
        List<ReaderApiServer.Request> received = new ArrayList<>(Jobs.server().received);
        // The scan runs from the end, so the newest request on the path is returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).path.equals(path)) return received.get(i);
        }
        throw new AssertionError("no request " + path);
    }

    private static JSONObject find(String id) throws Exception {
        // A linear scan of the server's posts by _id that returns null when nothing matches.
        JSONArray posts = Jobs.server().data.getJSONArray("discussPosts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("_id").equals(id)) return posts.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject post(String id) throws Exception {
        JSONObject post = find(id);
        // Unlike find(), a missing post fails the test here.
        assertFalse("no post " + id, post == null);
        return post;
    }
}
