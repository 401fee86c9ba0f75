package com.galridex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.LeaderBoardActivity;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.stub.ReaderApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

/** Issue 11: tests (assessments), their results, the leaderboard and assignments, against the reader API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestsJobsTest {

    @Test
    public void takingACourseQuizKeepsAnswersAndSubmitsThem() throws Exception {
        String userId = newLearner();
        AssessmentPlayerActivity2 player = openPlayer("cq1", "c1");
        assertTrue(String.join("|", pageTexts(player)), pageHtml(player, 0).contains("Which of these is prime?"));
        assertTrue(pageHtml(player, 0).contains("29"));
        choose(player, 0, "cq1q1", "objective", "[\"o3\"]");
        player.findViewById(R.id.next_button).performClick();
        Jobs.settle(200);
        assertTrue(pageHtml(player, 1).contains("Pick the primes."));
        player.findViewById(R.id.prev_button).performClick();
        Jobs.settle(200);
        assertEquals("[\"o3\"]", AssessmentDataManager.getInstance().getUserAnswers().getJSONArray("cq1q1").toString());

        player.findViewById(R.id.submit_button_main).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.submit_test).performClick();
        Jobs.waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent results = Jobs.started(player);
        assertEquals(CourseAssessmentAnalyticsActivity.class.getName(), results.getComponent().getClassName());
        ReaderApiServer.Request sent = last("assessments/cq1/questions/attempted/update");
        assertEquals("[\"o3\"]", new JSONObject(sent.get("answers")).getJSONArray("cq1q1").toString());
        assertNotNull(last("v1/assessments/cq1/submit"));
        assertTrue(Jobs.server().data.getJSONObject("testsAttempts").getJSONObject("cq1").getJSONObject(userId).has("submitted"));
    }

    // ---- helpers ----

    /** A fresh signed-in learner who owns course c1, so that tests may change their own attempts. */
    private static String newLearner() throws Exception {
        ReaderApiServer server = Jobs.server();
        String id = "t11-" + UUID.randomUUID();
        String email = id + "@galridex.example";
        server.data.getJSONArray("users").put(new JSONObject().put("_id", id).put("email", email).put("password", "pw123456")
                .put("fname", "Tess Taker").put("firstName", "Tess").put("name", "Tess Taker"));
        server.data.getJSONObject("libraries").put(id, new JSONArray().put("c1").put("a1"));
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
        instructions.findViewById(R.id.assessment_instruction_diaog_button).performClick();
        assertTrue(Jobs.waitFor(() -> shadowOf(instructions).peekNextStartedActivity() != null));
        Intent intent = Jobs.started(instructions);
        assertTrue(instructions.isFinishing());
        AssessmentPlayerActivity2 player = Robolectric.buildActivity(AssessmentPlayerActivity2.class, intent).setup().get();
        Jobs.settle(200);
        return player;
    }

    private static WebView pageWebView(FragmentActivity player, int position) {
        ViewPager pager = player.findViewById(R.id.questionViewPager);
        androidx.fragment.app.Fragment page = (androidx.fragment.app.Fragment) pager.getAdapter().instantiateItem(pager, position);
        return findWebView(page.getView());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String pageHtml(FragmentActivity player, int position) {
        return shadowOf(pageWebView(player, position)).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> pageTexts(Activity activity) {
        return Jobs.texts(activity.getWindow().getDecorView());
    }

    /** Picks options as the question page's script does, through the page's JavaScript interface. */
    private static void choose(FragmentActivity player, int position, String questionId, String type, String options) throws Exception {
        Object js = shadowOf(pageWebView(player, position)).getJavascriptInterface("TestJsInterface");
        js.getClass().getMethod("updateUserSelectedOptions", String.class, String.class, String.class, String.class)
                .invoke(js, String.valueOf(position), questionId, type, options);
        Jobs.settle(100);
    }

    private static ReaderApiServer.Request last(String path) throws Exception {
        List<ReaderApiServer.Request> received = Jobs.server().received;
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).path.equals(path)) return received.get(i);
            }
        }
        return null;
    }
}
