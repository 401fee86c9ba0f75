/*
 * Exercises the assessment screens end to end with Robolectric: taking and submitting a quiz, its
 * detail and results screens, the paged leaderboard, error reports, bookmarks, image zoom,
 * subjective and assignment uploads, and refusals. Each test starts with newLearner, which adds a
 * user straight into the server's data and signs it in. Further state is seeded by editing
 * server().data directly through submitted and quiz. Question pages are WebViews, so answers and
 * page actions go through pageScript, the page's JavaScript interface, and sent requests are
 * checked through last, which reads the server's received log.
 */
package com.galridex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.EditText;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentDetailActivity;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.ImageZoomerActivity;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter.AssessmentQuestionFragment.AssessmentJSHandler;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.fragments.MyBookmarkedQuestions;
import com.galridex.reader.fragments.ReportAbuseBottomSheet;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;
import com.galridex.stub.ReaderApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tests (assessments), their results, the leaderboard and assignments, against the reader API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestsJobsTest {

    @Test
    public void takingACourseQuizKeepsAnswersAndSubmitsThem() throws Exception {
        String userId = newLearner();
        // openPlayer goes through the instructions screen first, so the player starts with the
        // intent the app itself built.
        AssessmentPlayerActivity2 player = openPlayer("cq1", "c1");
        assertTrue(pageHtml(player, 0).contains("Which of these is prime?"));
        assertTrue(pageHtml(player, 0).contains("29"));
        // Answers the first question with option o3 as the page script would; the answer is held
        // in AssessmentDataManager.
        choose(player, 0, "cq1q1", "objective", "[\"o3\"]");
        player.findViewById(R.id.next_button).performClick();
        Jobs.settle(200);
        assertTrue(pageHtml(player, 1).contains("Pick the primes."));
        player.findViewById(R.id.prev_button).performClick();
        Jobs.settle(200);
        // After moving to the next page and back, the stored answer for cq1q1 is unchanged.
        assertEquals("[\"o3\"]", AssessmentDataManager.getInstance().getUserAnswers().getJSONArray("cq1q1").toString());

        // The revise grid colours each question: green for the answered first one, red for the
        // unanswered second.
        player.findViewById(R.id.assessment_revise_icon).performClick();
        Jobs.settle(200);
        RecyclerView grid = player.findViewById(R.id.assessment_left_fragment);
        assertEquals(R.drawable.bg_circular_green, gridBackground(grid, 0));
        assertEquals(R.drawable.bg_circular_red, gridBackground(grid, 1));

        // Advancing the main looper six minutes runs the quiz timer down to zero, after which the
        // time-up dialog is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals("00:00:00", ((TextView) player.findViewById(R.id.assessment_timer)).getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After time is up, continue leaves the dialog showing; only submit leads on to the
        // results screen.
        dialog.findViewById(R.id.continue_test).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.submit_test).performClick();
        Jobs.waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent results = Jobs.started(player);
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), results.getComponent().getClassName());
        // The answers go out through the attempted/update request and the submit follows; both
        // must be in the log, and the server then records the attempt as submitted.
        ReaderApiServer.Request sent = last("assessments/cq1/questions/attempted/update");
        assertEquals("[\"o3\"]", new JSONObject(sent.get("answers")).getJSONArray("cq1q1").toString());
        assertNotNull(last("v1/assessments/cq1/submit"));
        assertTrue(Jobs.server().data.getJSONObject("testsAttempts").getJSONObject("cq1").getJSONObject(userId).has("submitted"));
    }

    @Test
    public void aTestsDetailScreenShowsItsGoalsAndStartsIt() throws Exception {
        String userId = newLearner();
        // A submitted attempt is seeded so that the goal report has results to grade into the
        // outstanding and bad-performance remarks.
        submitted("a1", userId, new JSONObject().put("a1q1", new JSONArray().put("o2")).put("a1q3", new JSONArray().put("7"))
                .put("a1q4", new JSONArray().put("o2")).put("a1q2", new JSONArray().put("o1")));
        // The detail screen takes its tests and chapter as intent extras, so they are built here
        // rather than fetched.
        AssessmentEntity test = new AssessmentEntity();
        test.setAssessmentId("a1");
        test.setTitle("Algebra Basics");
        test.setType("practice");
        test.setIsAttempted("true");
        test.setTotalQuestionCount("5");
        test.setTotalTime("10");
        AssessmentChaptersEntity chapter = new AssessmentChaptersEntity();
        chapter.setChapterName("Algebra");
        ArrayList<AssessmentGoalsEntity> goals = new ArrayList<>();
        for (String title : new String[]{"Linear equations", "Quadratic equations"}) {
            AssessmentGoalsEntity goal = new AssessmentGoalsEntity();
            goal.setGoalTitle(title);
            goals.add(goal);
        }
        chapter.setGoalList(goals);
        AssessmentDetailActivity detail = Robolectric.buildActivity(AssessmentDetailActivity.class, new Intent()
                .putExtra("SUBJECT_NAME", "Mathematics").putExtra("CHAPTER_ASSESSMENTS", new ArrayList<>(Arrays.asList(test)))
                .putExtra("ASSESSMENT_CHAPTER_ENTITY", chapter)).setup().get();
        // The goal report arrives after its request, so the wait needs both the request in the log
        // and a remark on screen.
        Jobs.waitFor(() -> last("assessments/goalName/report") != null && pageTexts(detail).contains(detail.getString(R.string.remark_bad_performance)));
        Jobs.settle(200);
        List<String> texts = pageTexts(detail);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Algebra", "Linear equations", "Quadratic equations", "Algebra Basics",
                detail.getString(R.string.remark_outstanding), detail.getString(R.string.remark_bad_performance))));

        RecyclerView tests = detail.findViewById(R.id.assessment_detail_gridview);
        // Taking the test loads it into AssessmentDataManager before the player starts; the
        // question count comes from the entity's 5.
        tests.getChildAt(0).findViewById(R.id.asmt_take_test_button).performClick();
        assertTrue(Jobs.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null));
        assertEquals(AssessmentPlayerActivity2.class.getName(), Jobs.started(detail).getComponent().getClassName());
        assertEquals(5, AssessmentDataManager.getInstance().getTotalQuestionCount());
        assertEquals("a1", AssessmentDataManager.getInstance().getAssessmentId());
    }

    @Test
    public void theResultsShowTheServersMarksAndOpenTheLeaderboard() throws Exception {
        String userId = newLearner();
        // cq1q1 answered o3 and cq1q2 answered o1 and o2: rankOf grades these 4 and -1, the 3
        // marks shown as Marks: 3 / 8.
        submitted("cq1", userId, new JSONObject().put("cq1q1", new JSONArray().put("o3")).put("cq1q2", new JSONArray().put("o1").put("o2")));
        CourseAssessmentAnalyticsActivity results = Robolectric.buildActivity(CourseAssessmentAnalyticsActivity.class, new Intent()
                .putExtra("ASSESSMENT_id", "cq1").putExtra("ASSESSMENT_TITLE", "Course Quiz: Numbers").putExtra("ASSESSMENT_TYPE", "practice")
                .putExtra("COURSE_ID", "c1").putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "4").putExtra("BOOKMARK_SUPPORT", true)
                .putExtra("IS_LIVE_TEST", false)).setup().get();
        Jobs.waitFor(() -> results.findViewById(R.id.report_container).getVisibility() == View.VISIBLE);
        // The rank depends on attempts other tests left on the shared server, so it is computed
        // from the data rather than fixed.
        int rank = rankOf("cq1", 3);
        List<String> texts = pageTexts(results);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Marks: 3 / 8", "Rank: " + rank, "Correct: 1", "Incorrect: 1", "Skipped: 0", "Primes")));

        // The leaderboard intent carries course, test, marks and rank, all as strings.
        results.findViewById(R.id.leaderboard_button).performClick();
        Intent board = Jobs.started(results);
        assertEquals(LeaderBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("c1", board.getStringExtra("course_id"));
        assertEquals("cq1", board.getStringExtra("assessment_id"));
        assertEquals("3", board.getStringExtra("marks"));
        assertEquals(String.valueOf(rank), board.getStringExtra("rank"));
        LeaderBoardActivity leaderboard = Robolectric.buildActivity(LeaderBoardActivity.class, board).setup().get();
        Jobs.waitFor(() -> pageTexts(leaderboard).contains("3.00"));
        List<String> rows = pageTexts(leaderboard);
        // The last 3.00 is taken as this learner's row; every learner is named Tess, so the row is
        // matched by rank and marks, read as name, rank, marks.
        int mine = rows.lastIndexOf("3.00");
        assertEquals(rows.toString(), Arrays.asList("Tess", String.valueOf(rank), "3.00"), rows.subList(mine - 2, mine + 1));
    }

    @Test
    public void theLeaderboardLoadsPagesOfTwelveUntilAShortPage() throws Exception {
        // Thirteen other learners submit, more than one page of twelve, then a fresh learner opens
        // the board.
        for (int i = 0; i < 13; i++) {
            String other = newLearner();
            submitted("cq1", other, new JSONObject().put("cq1q1", new JSONArray().put("o1")));
        }
        newLearner();
        JSONObject attempts = Jobs.server().data.getJSONObject("testsAttempts").getJSONObject("cq1");
        int total = 0;
        // Counts every submitted attempt on cq1, including those earlier tests left on the shared
        // server.
        for (java.util.Iterator<String> users = attempts.keys(); users.hasNext(); ) {
            if (attempts.getJSONObject(users.next()).has("submitted")) total++;
        }
        int before = Jobs.server().received.size();
        LeaderBoardActivity leaderboard = Robolectric.buildActivity(LeaderBoardActivity.class, new Intent()
                .putExtra("course_id", "c1").putExtra("assessment_id", "cq1").putExtra("marks", "0").putExtra("rank", "0")
                .putExtra("name", "Tess").putExtra("profile_pic_url", "")).setup().get();
        RecyclerView list = leaderboard.findViewById(R.id.discussion_vertical_list);
        // Each pass lays the list out tall enough to show every row, so reaching the end asks for
        // the next page; it stops once a pass adds nothing.
        for (int shown = -1; shown != list.getAdapter().getItemCount(); ) {
            shown = list.getAdapter().getItemCount();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 100000);
            Jobs.settle(500);
        }
        // The list holds one item more than there are submitted attempts.
        assertEquals(total + 1, list.getAdapter().getItemCount());
        List<String> skips = new ArrayList<>();
        // Collects, in order, the skip/limit pair of each reports request made since the screen
        // opened.
        for (ReaderApiServer.Request request : new ArrayList<>(Jobs.server().received).subList(before, Jobs.server().received.size())) {
            if (request.path.equals("assessments/cq1/org/reports")) skips.add(request.get("skip") + "/" + request.get("limit"));
        }
        List<String> pages = new ArrayList<>();
        // Expected pages step by 12 up to the total: with 14 attempts 0/12 and 12/12, the second
        // short; with 24, a third 24/12 comes back empty.
        for (int skip = 0; skip <= total; skip += 12) pages.add(skip + "/12");
        assertEquals(pages, skips);
    }

    @Test
    public void reportingAnErrorInAQuestionRefusesAnEmptyReport() throws Exception {
        newLearner();
        AssessmentPlayerActivity2 player = openPlayer("cq1", "c1");
        player.findViewById(R.id.report_question_icon).performClick();
        Jobs.settle(200);
        // The bottom sheet is found among the player's fragments; its first EditText and first
        // Button are the text and the send button.
        ReportAbuseBottomSheet sheet = (ReportAbuseBottomSheet) player.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ReportAbuseBottomSheet).findFirst().get();
        EditText text = findView(sheet.getView(), EditText.class);
        Button send = findView(sheet.getView(), Button.class);
        int before = Jobs.server().data.getJSONArray("testsErrorReports").length();
        // An empty report is refused with a toast; the report count is compared only after the
        // second send, so the first added nothing.
        send.performClick();
        assertEquals(player.getString(R.string.report_error_alert), ShadowToast.getTextOfLatestToast());
        text.setText("Two options are correct");
        send.performClick();
        Jobs.waitFor(() -> player.getString(R.string.error_reported_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(player.getString(R.string.error_reported_msg), ShadowToast.getTextOfLatestToast());
        ReaderApiServer.Request sent = last("assessments/cq1/errorReport");
        assertEquals("Two options are correct", sent.get("description"));
        // The report names the question on the current page, the first one.
        assertEquals("cq1q1", sent.get("qid"));
        assertEquals(before + 1, Jobs.server().data.getJSONArray("testsErrorReports").length());
    }

    @Test
    public void aQuestionBookmarkedDuringATestIsAmongTheBookmarkedQuestions() throws Exception {
        newLearner();
        AssessmentPlayerActivity2 player = openPlayer("cq1", "c1");
        // Bookmarks the question at position 0 through the page script, as its bookmark control
        // would.
        pageScript(player, 0).bookMarkQuestion("0");
        Jobs.waitFor(() -> "Question bookmarked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Question bookmarked", ShadowToast.getTextOfLatestToast());
        assertEquals("c1", last("bookmark/assessment/question/add").get("courseId"));

        // A bare FragmentActivity hosts the bookmarks fragment, and commitNow makes its view exist
        // before the wait starts.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyBookmarkedQuestions bookmarks = new MyBookmarkedQuestions();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, bookmarks).commitNow();
        Jobs.waitFor(() -> shadowOf(findView(bookmarks.getView(), WebView.class)).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(findView(bookmarks.getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Course Quiz: Numbers") && html.contains("Which of these is prime?"));
    }

    @Test
    public void aQuestionsImageOpensInTheZoomScreenFromTheServer() throws Exception {
        newLearner();
        AssessmentPlayerActivity2 player = openPlayer("cq1", "c1");
        // The page passes a path relative to the test; the zoom screen's img src must resolve it
        // to the server's cq1/primes.png.
        pageScript(player, 0).openImageZoomer("images/primes.png");
        ImageZoomerActivity zoomer = Robolectric.buildActivity(ImageZoomerActivity.class, Jobs.started(player)).setup().get();
        WebView webView = zoomer.findViewById(R.id.image_zoomer_webview);
        Matcher src = Pattern.compile("<img [^>]*src='([^']+)'").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(src.find());
        // Fetches that src from the server for real and compares the bytes, base64-encoded, with
        // the stored image.
        try (InputStream in = new URL(src.group(1)).openStream()) {
            assertEquals(Jobs.server().data.getJSONObject("testsImages").getString("cq1/primes.png"), Base64.getEncoder().encodeToString(in.readAllBytes()));
        }
        assertTrue(webView.getSettings().getBuiltInZoomControls());
    }

    @Test
    public void aSubjectiveAnswersFileIsUploadedAndShownOnItsQuestion() throws Exception {
        String userId = newLearner();
        // Quiz cq3 is cq1 with a single subjective question, so its page offers a file upload.
        quiz("cq3", new JSONArray().put(new JSONObject().put("id", "cq3q1")
                .put("type", "subjective").put("mark", 5).put("galridex:objective", "Primes").put("text", "<p>Show your working.</p>").put("sequence", 1)));
        // Registers PickedFiles so the content URI returned from the chooser resolves to a name,
        // size and bytes.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        AssessmentPlayerActivity2 player = openPlayer("cq3", "c1");
        pageScript(player, 0).uploadSubjectiveQuizAnswerFile("0", "cq3q1", "subjective", "");
        Intent chooser = shadowOf(player).getNextStartedActivityForResult().intent;
        shadowOf(player).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + PickedFiles.AUTHORITY + "/working.pdf")));
        // The page html shows the file name followed by an opening bracket once the upload is
        // done.
        assertTrue(Jobs.waitFor(() -> pageHtml(player, 0).contains("working.pdf(")));
        // The server keeps uploads by test, user and question, base64-encoded.
        String kept = Jobs.server().data.getJSONObject("testsUploads").getString("cq3/" + userId + "/cq3q1");
        assertEquals(PickedFiles.CONTENT, new String(Base64.getDecoder().decode(kept), StandardCharsets.UTF_8));
    }

    @Test
    public void anAssignmentTakesAFileAndListsItsHistory() throws Exception {
        newLearner();
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        CourseAssignmentActivity assignment = Robolectric.buildActivity(CourseAssignmentActivity.class, new Intent()
                .putExtra("TITLE", "Essay").putExtra("IS_DOWNLOADED", false).putExtra("ITEM_ID", "asg1").putExtra("ITEM_TYPE", "assignment")
                .putExtra("COURSE_ID", "c1").putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "2").putExtra("IS_SAMPLE", false)).setup().get();
        Jobs.waitFor(() -> last("courses/c1/assignments/asg1/get") != null && assignment.findViewById(R.id.assignment_progress_bar).getVisibility() != View.VISIBLE);
        Jobs.settle(200);
        String instructions = shadowOf((WebView) assignment.findViewById(R.id.instructor_web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(instructions, instructions.contains("Write 300 words"));

        // Submitting before a file is chosen is refused with a toast.
        assignment.findViewById(R.id.submit_assignment_button).performClick();
        assertEquals(assignment.getString(R.string.submit_assignment_alert), ShadowToast.getTextOfLatestToast());
        assignment.findViewById(R.id.upload_button).performClick();
        Intent chooser = shadowOf(assignment).getNextStartedActivityForResult().intent;
        shadowOf(assignment).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + PickedFiles.AUTHORITY + "/journal.pdf")));
        // The chosen file's display name comes from PickedFiles.query, which takes the URI's last
        // segment.
        assertEquals("journal.pdf", ((TextView) assignment.findViewById(R.id.tag_text)).getText().toString());
        assignment.findViewById(R.id.submit_assignment_button).performClick();
        Jobs.waitFor(() -> last("courses/c1/assignments/asg1/file/mobile/upload") != null
                && pageTexts(assignment).stream().anyMatch(t -> t.startsWith("journal.pdf (")));
        ReaderApiServer.Request upload = last("courses/c1/assignments/asg1/file/mobile/upload");
        assertEquals("journal.pdf", upload.fileName);
        assertEquals(PickedFiles.CONTENT, new String(upload.file, StandardCharsets.UTF_8));
        List<String> history = pageTexts(assignment);
        // The history lists the upload as under review, with the size formatted by
        // getHumanReadableByteCount from CONTENT's length.
        assertTrue(history.toString(), history.containsAll(Arrays.asList("under review",
                "journal.pdf (" + Utility.getHumanReadableByteCount(PickedFiles.CONTENT.length()) + ")")));
    }

    /** A file that the user picks in the system's file chooser. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Authority under which tests register this provider; content URIs built with it reach
         * query and openFile.
         */
        static final String AUTHORITY = "com.galridex.test.picked";
        /**
         * Every picked file has this content whatever its name, and the tests compare uploads
         * against it.
         */
        static final String CONTENT = "%PDF-1.4 my reading journal";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with the URI's last segment as name and CONTENT's length as size; CONTENT is
            // ASCII, so that length equals its UTF-8 byte count.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), CONTENT.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // Each open writes CONTENT to a new temporary file and hands it back read-only.
                File file = File.createTempFile("picked", ".pdf");
                Files.write(file.toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // openFile may only throw FileNotFoundException, so an IOException is rethrown as
                // one with the same message.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the PDF type regardless of its name.
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aSavedSubjectiveAnswerIsShownAsWrittenWhenTheTestIsResumed() throws Exception {
        String userId = newLearner();
        quiz("cq4", new JSONArray().put(new JSONObject().put("id", "cq4q1")
                .put("type", "subjective").put("mark", 5).put("galridex:objective", "Primes").put("text", "<p>Prove it.</p>").put("sequence", 1)));
        // Seeds a saved, unsubmitted attempt with a written answer, so opening the player resumes
        // it.
        Jobs.server().data.getJSONObject("testsAttempts").put("cq4", new JSONObject().put(userId, new JSONObject().put("saved",
                new JSONObject().put("answers", new JSONObject().put("cq4q1", new JSONArray().put("n = 2k + 1"))).put("totalTime", 1000))));
        AssessmentPlayerActivity2 player = openPlayer("cq4", "c1");
        // The saved text must appear inside the answer textarea exactly as written.
        assertTrue(pageHtml(player, 0), pageHtml(player, 0).contains("height:200px'>n = 2k + 1</textarea>"));
    }

    @Test
    public void aQuestionWithASingleOptionIsShownWithTheQuestionsAfterIt() throws Exception {
        newLearner();
        // Round-tripping through toString gives a deep copy, so editing it leaves cq1's questions
        // alone.
        JSONArray questions = new JSONArray(Jobs.server().data.getJSONObject("testsAssessments").getJSONObject("cq1")
                .getJSONObject("galridex:resource").getJSONObject("galridex:questions").getJSONArray("question").toString());
        // Replaces the first question's option list with a single object, the form a one-option
        // question takes.
        questions.getJSONObject(0).getJSONObject("options").put("option", new JSONObject().put("id", "o1").put("content", "Forty-one"));
        quiz("cq5", questions);
        AssessmentPlayerActivity2 player = openPlayer("cq5", "c1");
        assertTrue(pageHtml(player, 0).contains("Forty-one"));
        // The second page still renders, so the single option did not stop the questions after it.
        assertTrue(pageHtml(player, 1).contains("Pick the primes."));
    }

    @Test
    public void aTestThatCannotBeFetchedOpensNoPlayer() throws Exception {
        newLearner();
        FragmentActivity library = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // No test with this id exists, so loading ends in a generic error toast and no player
        // starts.
        new LoadAssessmentTask(library, "Missing test", "nosuchtest", false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(Jobs.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(null, shadowOf(library).peekNextStartedActivity());
    }

    @Test
    public void aSubmittedLiveTestCannotBeRetakenAndItsResultsWaitForTheirDeclaration() throws Exception {
        String userId = newLearner();
        // An attempt submitted with no answers; for this live test the loader shows a message
        // instead of opening the player.
        submitted("a2", userId, new JSONObject());
        FragmentActivity library = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new LoadAssessmentTask(library, "Weekly Live Test", "a2", false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Waits until the progress dialog has been replaced by the message dialog.
        Jobs.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Results are declared after the test window closes.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(library).peekNextStartedActivity());

        // With INSTANT_REPORT false the results screen shows the not-declared message and hides
        // the report.
        CourseAssessmentAnalyticsActivity results = Robolectric.buildActivity(CourseAssessmentAnalyticsActivity.class, new Intent()
                .putExtra("ASSESSMENT_id", "a2").putExtra("ASSESSMENT_TITLE", "Weekly Live Test").putExtra("ASSESSMENT_TYPE", "live")
                .putExtra("INSTANT_REPORT", false).putExtra("POST_SUBMIT_MESSAGE", "")).setup().get();
        TextView message = results.findViewById(R.id.analytics_message);
        Jobs.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(results.getString(R.string.resultsnotdeclared), message.getText().toString());
        assertEquals(View.GONE, results.findViewById(R.id.report_container).getVisibility());
    }

    // ---- helpers ----
    /** Keeps a submitted attempt of the user's, as the server does after a submit. */
    private static void submitted(String testId, String userId, JSONObject answers) throws Exception {
        JSONObject attempts = Jobs.server().data.getJSONObject("testsAttempts");
        // Creates the test's map on first use; the user's entry is then replaced whole, dropping
        // any saved attempt.
        if (!attempts.has(testId)) attempts.put(testId, new JSONObject());
        attempts.getJSONObject(testId).put(userId, new JSONObject().put("submitted",
                new JSONObject().put("answers", answers).put("totalTime", 125000).put("date", System.currentTimeMillis())));
    }

    /** The rank of given marks among the submitted attempts, graded by hand: one more than the better ones. */
    private static int rankOf(String testId, double marks) throws Exception {
        // Only cq1q1 and cq1q2 are graded: right is 4, wrong -1, skipped 0. Ties do not raise the
        // rank, so a learner with only o1 on cq1q1 scores -1 and does not outrank 3.
        JSONObject byUser = Jobs.server().data.getJSONObject("testsAttempts").getJSONObject(testId);
        int rank = 1;
        for (java.util.Iterator<String> users = byUser.keys(); users.hasNext(); ) {
            JSONObject submitted = byUser.getJSONObject(users.next()).optJSONObject("submitted");
            JSONObject answers = submitted == null ? null : submitted.getJSONObject("answers");
            // Users with no submitted attempt do not count.
            if (answers == null) continue;
            double got = 0;
            JSONArray q1 = answers.optJSONArray("cq1q1"), q2 = answers.optJSONArray("cq1q2");
            if (q1 != null && q1.length() > 0) got += q1.toString().equals("[\"o3\"]") ? 4 : -1;
            if (q2 != null && q2.length() > 0) got += q2.toString().equals("[\"o1\",\"o3\"]") ? 4 : -1;
            if (got > marks) rank++;
        }
        return rank;
    }

    private static int gridBackground(RecyclerView grid, int position) {
        // Returns the drawable resource the question number's background was made from, so tests
        // compare resource ids.
        return shadowOf(grid.getChildAt(position).findViewById(R.id.question_number_label).getBackground()).getCreatedFromResId();
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        // Searches depth first, the root included, and returns the first match; null when none is
        // found or the view is null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = findView(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }


    /** Keeps a copy of quiz cq1 under another id, with the given questions. */
    private static void quiz(String id, JSONArray questions) throws Exception {
        JSONObject tests = Jobs.server().data.getJSONObject("testsAssessments");
        // The copy goes through toString so the cq1 entry stays unchanged; the new id replaces any
        // test already kept under it.
        JSONObject test = new JSONObject(tests.getJSONObject("cq1").toString()).put("_id", id);
        test.getJSONObject("galridex:resource").getJSONObject("galridex:questions").put("question", questions);
        tests.put(id, test);
    }

    /** A fresh signed-in learner who owns course c1, so that tests may change their own attempts. */
    private static String newLearner() throws Exception {
        ReaderApiServer server = Jobs.server();
        // A random UUID makes each learner distinct, and users accumulate on the shared server
        // across tests.
        String id = "learner-" + UUID.randomUUID();
        String email = id + "@galridex.example";
        server.data.getJSONArray("users").put(new JSONObject().put("_id", id).put("email", email).put("password", "pw123456")
                .put("fname", "Tess Taker").put("firstName", "Tess").put("name", "Tess Taker"));
        // The library entry gives this learner c1 and a1, the ids the tests open.
        server.data.getJSONObject("libraries").put(id, new JSONArray().put("c1").put("a1"));
        // Signs in with the password just stored for the user.
        Jobs.signIn(email, "pw123456");
        return id;
    }

    /** Opens a course quiz as the course's contents do: its instructions screen, then its start button. */
    private static AssessmentPlayerActivity2 openPlayer(String testId, String courseId) throws Exception {
        AssessmentInstructionActivity instructions = Robolectric.buildActivity(AssessmentInstructionActivity.class, new Intent()
                .putExtra("TITLE", "Course Quiz: Numbers").putExtra("ITEM_ID", testId).putExtra("COURSE_ID", courseId)
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", false).putExtra("SOLUTION_MODE", false)
                .putExtra("IS_CONTROLLED_FLOW", false).putExtra("INDEX", "4").putExtra("ASSESSMENT_INSTRUCTION", "<p>Read carefully.</p>")
                .putExtra("SHOW_DEFAULT_INSTRUCTIONS", true).putExtra("BOOKMARK_SUPPORT", true)).setup().get();
        // The start button must start the player and finish the instructions screen.
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        assertTrue(Jobs.waitFor(() -> shadowOf(instructions).peekNextStartedActivity() != null));
        Intent intent = Jobs.started(instructions);
        assertTrue(instructions.isFinishing());
        // The player is built with the intent the instructions screen started, then given time to
        // load its pages.
        AssessmentPlayerActivity2 player = Robolectric.buildActivity(AssessmentPlayerActivity2.class, intent).setup().get();
        Jobs.settle(200);
        return player;
    }

    private static WebView pageWebView(FragmentActivity player, int position) {
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        // Asks the pager's adapter for the fragment at the position and returns the first WebView
        // in its view.
        androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, position);
        return findView(page.getView(), WebView.class);
    }

    private static String pageHtml(FragmentActivity player, int position) {
        // Reads the html last loaded into that page's WebView.
        return shadowOf(pageWebView(player, position)).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> pageTexts(Activity activity) {
        return Jobs.texts(activity.getWindow().getDecorView());
    }

    /** The question page's JavaScript interface, through which the page's script calls the app. */
    private static AssessmentJSHandler pageScript(FragmentActivity player, int position) {
        // The page's script reaches the app through the interface named TestJsInterface, and the
        // test calls that object directly.
        return (AssessmentJSHandler) shadowOf(pageWebView(player, position)).getJavascriptInterface("TestJsInterface");
    }

    /** Picks options as the question page's script does, through the page's JavaScript interface. */
    private static void choose(FragmentActivity player, int position, String questionId, String type, String options) throws Exception {
        // The position travels as a string and the options as JSON array text, as the page sends
        // them.
        pageScript(player, position).updateUserSelectedOptions(String.valueOf(position), questionId, type, options);
        Jobs.settle(100);
    }

    private static ReaderApiServer.Request last(String path) {
        List<ReaderApiServer.Request> received;
        try {
            received = Jobs.server().received;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Locks the list while scanning, since other threads may add to it; the newest request for
        // the path wins, or null if there is none.
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).path.equals(path)) return received.get(i);
            }
        }
        return null;
    }
}
