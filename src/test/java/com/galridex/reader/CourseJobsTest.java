/*
 * Drives the reader's course screens under Robolectric against a ReaderApiServer whose JSON data
 * each test edits directly: My courses on the home screen, the package and archive lists, the
 * course table of contents, item downloads through DownloadService and Fetch, certificates, and
 * access rules. Each test signs up a fresh learner with newLearner, which also sets that user's
 * library on the server. It then builds real activities and checks the texts they show, the
 * intents they start, the requests the server received and the download state kept in
 * SessionUtility preferences. Helpers find list rows by their exact visible text, tap past the
 * screens' double-tap guard, and take started activities and services off the application's queues
 * in order.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ArchiveCoursesActivity;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CourseItemDiscussionActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.GalridexNotificationManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.stub.ReaderApiServer;
import com.galridex.test.Jobs;
import com.tonyodev.fetch2.Fetch;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** My courses, course contents and downloads, driven through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class CourseJobsTest {

    /**
     * Shared server from Jobs.server(). Tests change its data object (libraries, users, courses)
     * and read its received request list, and some tests synchronize on this object while a
     * download runs.
     */
    private ReaderApiServer server;

    /**
     * Runs before each test. It takes the server first, then closes the default Fetch instance and
     * the notification manager singleton, and only then grants permissions on the fresh
     * application.
     */
    @Before
    public void setUp() throws Exception {
        server = Jobs.server();
        // each test is a new process: no download manager or notification manager of an earlier test's app
        Fetch.Impl.getDefaultInstance().close();
        GalridexNotificationManager.getInstance(RuntimeEnvironment.getApplication()).close();
        // Grants storage and phone-state permissions through the application's shadow, so runtime
        // checks for them pass in every test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }

    // ---- jobs ----

    @Test
    public void myCoursesListsCoursesOpensPackageAndArchives() throws Exception {
        // The learner owns c1, a single course, and c2, a package. GO_TO_TAB opens the home screen
        // directly on the course tab.
        newLearner("c1", "c2");
        Activity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent().putExtra("GO_TO_TAB", HomeScreenActivity.COURSE_TAB)).setup().get();
        // My courses loads asynchronously, so the first check waits. Once the bundle shows, the
        // other title is checked without waiting.
        assertTrue(Jobs.waitFor(() -> shows(home, "Reading bundle")));
        assertTrue(shows(home, "Foundations of Reading"));

        // Tapping a package row must start MyPackageCoursesActivity with the package id.
        // Robolectric only records the start, so the test builds that screen itself from the
        // captured intent.
        row(home, "Reading bundle").performClick();
        Intent packageIntent = startedOf(home, MyPackageCoursesActivity.class);
        assertEquals("c2", packageIntent.getStringExtra("PACKAGE_ID"));
        Activity pack = Robolectric.buildActivity(MyPackageCoursesActivity.class, packageIntent).setup().get();
        assertTrue(Jobs.waitFor(() -> shows(pack, "Phonics basics") && shows(pack, "Grammar refresher")));

        // Archiving goes through the row's archive icon and a popup menu whose entry text comes
        // from the app's string lookup. Afterwards a toast confirms it, the row is gone from the
        // home list and the server has received the archive request for c1.
        row(home, "Foundations of Reading").findViewById(R.id.archive_course_icon).performClick();
        clickPopupItem(ApplicationLevel.getInstance().getSpString(R.string.add_to_archive, "add_to_archive"));
        assertTrue(Jobs.waitFor(() -> "Course archived.".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(shows(home, "Foundations of Reading"));
        assertTrue(lastRequest("courses/c1/archive") != null);

        // The archive screen loads the archived list, which now holds c1 but not the c2 package.
        Activity archived = Robolectric.buildActivity(ArchiveCoursesActivity.class).setup().get();
        assertTrue(Jobs.waitFor(() -> shows(archived, "Foundations of Reading")));
        assertFalse(shows(archived, "Reading bundle"));
    }

    @Test
    public void aCourseThatArrivesAfterAnEmptyListIsShownWithoutTheEmptyState() throws Exception {
        // A learner with no courses, so My courses first shows its empty-list icon.
        String userId = newLearner();
        ActivityController<HomeScreenActivity> home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent().putExtra("GO_TO_TAB", HomeScreenActivity.COURSE_TAB)).setup();
        View icon = home.get().findViewById(R.id.empty_list_icon);
        assertTrue(Jobs.waitFor(() -> icon.getVisibility() == View.VISIBLE));

        // a redeemed access code adds the course and asks My courses to load again
        server.data.getJSONObject("libraries").put(userId, new JSONArray().put("c1"));
        // The static refresh flag is set before the pause and resume cycle, and together they make
        // My courses fetch its list again without a new screen.
        MyCoursesFragment.sRefreshCourseListFlag = true;
        home.pause().resume();
        assertTrue(Jobs.waitFor(() -> shows(home.get(), "Foundations of Reading")));
        // After the reload the empty icon must be GONE and the container must have a background,
        // so the empty state does not linger once rows exist.
        assertEquals(View.GONE, icon.getVisibility());
        assertNotNull(home.get().findViewById(R.id.parent_container).getBackground());
    }

    @Test
    public void courseShowsSectionsItemsProgressAndSettings() throws Exception {
        // c1pdf is marked completed on the server before the course opens, so its progress reaches
        // the screen.
        String userId = newLearner("c1");
        completeItem(userId, "c1", "c1pdf");
        Activity course = openCourse("c1", "Foundations of Reading", true);
        // Each listed section and item title must appear, the video's duration label included. The
        // assertion message is the title that is missing.
        for (String title : new String[]{"Start here", "Course handbook", "Welcome video", "Video, 1:35", "Practice", "Live classes", "Wrap up"}) {
            assertTrue(title, shows(course, title));
        }
        // The toolbar subtitle must equal course_progress_label formatted with 6, the progress
        // figure the screen shows after c1pdf is completed.
        assertEquals(String.valueOf(((androidx.appcompat.widget.Toolbar) course.findViewById(R.id.toolbar)).getSubtitle()),
                ApplicationLevel.getInstance().getSpString(R.string.course_progress_label, "course_progress_label", 6));
        // The handbook, the completed item, shows its circular progress indicator while the
        // welcome video hides it. The handbook also shows its download control because the course
        // was opened with item downloads allowed.
        View handbook = row(course, "Course handbook");
        assertEquals(View.VISIBLE, handbook.findViewById(R.id.item_circular_progress_bar).getVisibility());
        assertEquals(View.GONE, row(course, "Welcome video").findViewById(R.id.item_circular_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, handbook.findViewById(R.id.download_icon_container).getVisibility());
        // allowDiscussion: the course discussion shows in the menu
        assertTrue(((androidx.appcompat.widget.Toolbar) course.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_course_discussion).isVisible());
        // a section closes and opens again on a tap
        click(titleOf(course, "Start here"));
        // After the tap the section collapses, so the handbook row is no longer a visible view.
        Jobs.settle(200);
        assertFalse(shows(course, "Course handbook"));
    }

    @Test
    public void tappingItemsOpensTheScreenOfTheirType() throws Exception {
        newLearner("c1");
        // Opened without item downloads. Practice and Live classes are expanded first so that
        // their items exist as rows.
        Activity course = openCourse("c1", "Foundations of Reading", false);
        expand(course, "Practice");
        expand(course, "Live classes");

        // a PDF of a course without item downloads is fetched by the system's download manager, then opens
        click(titleOf(course, "Course handbook"));
        // The download manager request appears asynchronously, and systemDownload returns -1 until
        // one exists.
        assertTrue(Jobs.waitFor(() -> systemDownload() != -1));
        long download = systemDownload();
        android.app.DownloadManager.Request request = shadowOf(systemDownloads()).getRequest(download);
        assertTrue(shadowOf(request).getUri().toString().startsWith(ApiClient.BASE_URL + "courses/c1/pdfs/c1pdf/book.pdf?"));
        // The request's destination is the path the screen will open later, and the file is named
        // after the item id.
        File book = new File(shadowOf(request).getDestination().getPath());
        assertTrue(book.getPath(), book.getPath().endsWith("/c1pdf.pdf"));
        // Robolectric's download manager does not fetch anything. The test downloads the file from
        // the server itself, marks the request successful and sends the completion broadcast the
        // screen waits for.
        book.getParentFile().mkdirs();
        try (java.io.InputStream in = new java.net.URL(shadowOf(request).getUri().toString()).openStream()) {
            java.nio.file.Files.copy(in, book.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        course.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, download));
        // The broadcast makes the screen open the PDF player on the local path with the item id.
        Intent pdf = waitStarted(course, CoursePdfPlayerActivity.class);
        assertEquals(book.getPath(), pdf.getStringExtra("PATH"));
        assertEquals("c1pdf", pdf.getStringExtra("ITEM_ID"));

        // The video player receives the HLS playlist under the v1 path, compared without its query
        // string, and its captions extra lists an English track.
        click(titleOf(course, "Welcome video"));
        Intent video = waitStarted(course, VideoPlayerActivity2.class);
        assertEquals(ApiClient.BASE_URL + "v1/courses/c1/videos/c1video/index.m3u8", video.getData().toString().replaceAll("\\?.*", ""));
        assertEquals("c1video", video.getStringExtra("ITEM_ID"));
        assertTrue(video.getStringExtra("CAPTIONS").contains("English"));

        // A quiz asks for confirmation first, and only the positive button starts the instruction
        // screen with the quiz id.
        click(titleOf(course, "Chapter quiz"));
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("cq1", waitStarted(course, AssessmentInstructionActivity.class).getStringExtra("ITEM_ID"));

        // Each remaining item type opens its own screen. startedOf passes over earlier starts, so
        // each wait finds the start just made.
        click(titleOf(course, "Reading journal"));
        assertEquals("asg1", waitStarted(course, CourseAssignmentActivity.class).getStringExtra("ITEM_ID"));

        click(titleOf(course, "Introduce yourself"));
        assertEquals("c1", waitStarted(course, CourseItemDiscussionActivity.class).getStringExtra("COURSE_ID"));

        click(titleOf(course, "Interactive lesson"));
        assertEquals(ApiClient.BASE_URL + "courses/c1/scorms/c1scorm/render/index.html",
                waitStarted(course, ScormActivity.class).getStringExtra("URL"));

        click(titleOf(course, "How to read closely"));
        assertTrue(waitStarted(course, WebviewActivity.class).getStringExtra("URL").startsWith(ApiClient.BASE_URL + "courses/c1/articles/c1article/get?authToken="));

        click(titleOf(course, "Reading list"));
        assertEquals("c1file", waitStarted(course, CourseFileDownloaderActivity.class).getStringExtra("ITEM_ID"));

        // The live class screen gets IS_LIVE true and a URL containing the class's live page path.
        click(titleOf(course, "Open reading room"));
        Intent live = waitStarted(course, LiveClassActivity.class);
        assertTrue(live.getBooleanExtra("IS_LIVE", false));
        assertTrue(live.getStringExtra("URL").contains("courses/c1/liveclasses/c1live2/live/index.html"));
    }

    @Test
    public void downloadQueuesShowsProgressPausesResumesDeletesAndOpens() throws Exception {
        newLearner("c1");
        Activity course = openCourse("c1", "Foundations of Reading", true);
        // With item downloads allowed, the handbook's download icon starts DownloadService with
        // the item id. The test runs the service itself, because Robolectric only records the
        // start.
        click(row(course, "Course handbook").findViewById(R.id.download_course_imageview));
        Intent start = waitService();
        assertEquals("c1pdf", start.getStringExtra("ITEM_ID"));
        // The second argument of startCommand is the start id. The same controller is given the
        // video's start later with id 2, so both downloads share one service instance.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // Completion is read from SessionUtility, where DownloadUtils keeps a status string per
        // course and item, such as DOWNLOADED, PAUSED or NONE.
        assertTrue(Jobs.waitFor(() -> "DOWNLOADED".equals(DownloadUtils.getDownloadStatus(prefs(), "c1", "c1pdf"))));
        // The notification is looked up by the download id stored for the item, and its content
        // intent opens the PDF player on the saved file.
        Intent open = shadowOf(notification(DownloadUtils.getCourseItemDownloadId(prefs(), "c1", "c1pdf")).contentIntent).getSavedIntent();
        assertEquals(CoursePdfPlayerActivity.class.getName(), open.getComponent().getClassName());
        File pdf = new File(open.getStringExtra("PATH"));
        assertTrue(pdf.length() > 0);
        // a finished download opens from the device
        click(titleOf(course, "Course handbook"));
        assertEquals(pdf.getPath(), waitStarted(course, CoursePdfPlayerActivity.class).getStringExtra("PATH"));

        // Video downloads first open the quality sheet, where the low option is found by its view
        // tag and confirmed with the download button.
        click(row(course, "Welcome video").findViewById(R.id.download_course_imageview));
        View sheet = qualitySheet(course);
        int id;
        // while the stand-in is held, the download stays open: queued with its progress, then paused by the download manager
        synchronized (server) {
            sheet.findViewWithTag("low").performClick();
            sheet.findViewById(R.id.download_button).performClick();
            Intent videoStart = waitService();
            assertEquals("low", videoStart.getStringExtra("QUALITY"));
            service.withIntent(videoStart).startCommand(0, 2);
            assertTrue(Jobs.waitFor(() -> DownloadUtils.getCourseItemDownloadId(prefs(), "c1", "c1video") != -1));
            // The stored download id is also the notification id, so the same value is used for
            // the row's progress and the notification checks.
            id = DownloadUtils.getCourseItemDownloadId(prefs(), "c1", "c1video");
            // While the lock is held, the row shows its progress bar and the notification is
            // ongoing. Pausing through Fetch sets the stored status to PAUSED and the notification
            // text to download_paused.
            assertEquals(View.VISIBLE, row(course, "Welcome video").findViewById(R.id.circular_progress_bar).getVisibility());
            assertTrue((notification(id).flags & Notification.FLAG_ONGOING_EVENT) != 0);
            Fetch.Impl.getDefaultInstance().pause(id);
            assertTrue(Jobs.waitFor(() -> "PAUSED".equals(DownloadUtils.getDownloadStatus(prefs(), "c1", "c1video"))));
            assertEquals(course.getString(R.string.download_paused), notificationText(id));
        }
        // Resuming after the lock is released lets the transfer finish, and the finished
        // notification then opens the video player.
        Fetch.Impl.getDefaultInstance().resume(id);
        assertTrue(Jobs.waitFor(() -> "DOWNLOADED".equals(DownloadUtils.getDownloadStatus(prefs(), "c1", "c1video"))));
        assertEquals(VideoPlayerActivity2.class.getName(), shadowOf(notification(id).contentIntent).getSavedIntent().getComponent().getClassName());
        // Downloaded videos live under base path / user id / course / item with an index.m3u8
        // playlist. The server's last download request records the quality chosen in the sheet.
        File videoDir = new File(DownloadUtils.getBasePath(course) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/c1/c1video");
        assertTrue(new File(videoDir, "index.m3u8").isFile());
        assertEquals("low", lastRequest("courses/c1/videos/c1video/download/v1").get("quality"));

        // Tapping the icon of a downloaded item opens a dialog whose neutral button deletes it.
        // The folder is removed and the status goes back to NONE.
        click(row(course, "Welcome video").findViewById(R.id.download_course_imageview));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Jobs.settle(300);
        assertFalse(videoDir.exists());
        assertEquals("NONE", DownloadUtils.getDownloadStatus(prefs(), "c1", "c1video"));
    }

    @Test
    public void certificateStatusShowsAsTheServerReports() throws Exception {
        // c1 still has items left, so its certificate only shows a toast. startedOf with null
        // accepts any activity, so a null result proves that nothing started.
        String userId = newLearner("c1", "c3");
        Activity c1 = openCourse("c1", "Foundations of Reading", false);
        expand(c1, "Wrap up");
        click(titleOf(c1, "Certificate of completion"));
        assertTrue(Jobs.waitFor(() -> "Complete every item of the course to get its certificate."
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertNull(startedOf(c1, null));

        // Completing both c3 items makes its certificate available. The screen saves the PDF under
        // files/certificates/c3 and hands a content URI to a viewer.
        completeItem(userId, "c3", "c3pdf");
        completeItem(userId, "c3", "c3video");
        Activity course = openCourse("c3", "Phonics basics", false);
        click(titleOf(course, "Certificate of completion"));
        Intent view = waitStarted(course, null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // the viewer gets the downloaded file, not the URL with the session in it
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString(), view.getDataString().startsWith("content://") && !view.getDataString().contains("authToken"));
        File file = new File(course.getFilesDir(), "certificates/c3");
        // The file is read as ISO-8859-1 so each byte maps to one character, which lets the %PDF
        // header be checked.
        assertTrue(view.getDataString().endsWith(file.getName()) && FileUtils.readFileToString(file, "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void pendingDownloadsResumeWhenTheAppStartsAgain() throws Exception {
        newLearner("c1");
        Activity course = openCourse("c1", "Foundations of Reading", true);
        // The row's download is stored under item id c1audio.
        click(row(course, "Listening practice").findViewById(R.id.download_course_imageview));
        Intent start = waitService();
        synchronized (server) {
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
            // Inside the lock the download gets an id but does not finish. The service is then
            // told that its task was removed and Fetch is closed, as when the process dies.
            assertTrue(Jobs.waitFor(() -> DownloadUtils.getCourseItemDownloadId(prefs(), "c1", "c1audio") != -1));
            // the user swipes the app away and its process ends
            service.get().onTaskRemoved(null);
            Fetch.Impl.getDefaultInstance().close();
        }
        // the ended process's transfer gets its answer and stops
        Jobs.settle(500);
        // Finishing the screen and calling the application's onCreate again acts as a new app
        // start. At that point it must start DownloadService with RESUME_DOWNLOAD and clear the
        // pending-downloads flag.
        course.finish();
        ((ApplicationLevel) RuntimeEnvironment.getApplication()).onCreate();
        Intent resume = waitService();
        assertTrue(resume.getBooleanExtra("RESUME_DOWNLOAD", false));
        assertFalse(prefs().isPendingDownloads());
        Robolectric.buildService(DownloadService.class, resume).create().startCommand(0, 1);
        // The wait is tried twice to give the resumed transfer more time. On failure, the message
        // lists the stored status and each Fetch download's status with its bytes downloaded out
        // of total.
        boolean done = Jobs.waitFor(() -> "DOWNLOADED".equals(DownloadUtils.getDownloadStatus(prefs(), "c1", "c1audio")))
                || Jobs.waitFor(() -> "DOWNLOADED".equals(DownloadUtils.getDownloadStatus(prefs(), "c1", "c1audio")));
        StringBuilder states = new StringBuilder(DownloadUtils.getDownloadStatus(prefs(), "c1", "c1audio"));
        Fetch.Impl.getDefaultInstance().getDownloads(list -> list.forEach(d -> states.append(' ').append(d.getStatus()).append(' ').append(d.getDownloaded()).append('/').append(d.getTotal())));
        assertTrue(states.toString(), done);
        assertTrue(new File(DownloadUtils.getBasePath(course) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/c1/c1audio/index.m3u8").isFile());
    }

    // ---- rules ----

    @Test
    public void expiredCoursesDoNotOpenNorDownload() throws Exception {
        // c2 is the package, and its Grammar refresher course has expired.
        newLearner("c2");
        Activity pack = Robolectric.buildActivity(MyPackageCoursesActivity.class,
                new Intent().putExtra("PACKAGE_ID", "c2").putExtra("PACKAGE_TITLE", "Reading bundle")).setup().get();
        assertTrue(Jobs.waitFor(() -> shows(pack, "Grammar refresher")));
        // Tapping the expired course shows the expiry dialog with its exact message and does not
        // start the course screen.
        row(pack, "Grammar refresher").performClick();
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(expired);
        assertEquals("The validity of this course has expired. Buy it again from the store.", shadowOf(expired).getMessage());
        assertNull(startedOf(pack, CourseTocActivity2.class));

        // a course screen reached anyway (as from a notification): the server refuses the expired course's files
        Activity course = openCourse("c4", "Grammar refresher", true);
        // Downloading its PDF requests the zip from the server. When refused, the status stays
        // NONE and the generic error toast shows. All three conditions are waited for together
        // because each arrives asynchronously.
        click(row(course, "Sentence parts").findViewById(R.id.download_course_imageview));
        assertTrue(Jobs.waitFor(() -> "NONE".equals(DownloadUtils.getDownloadStatus(prefs(), "c4", "c4pdf"))
                && lastRequest("courses/c4/pdfs/c4pdf/download/zip") != null && course.getString(R.string.somethingwentwrong).equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
    }

    @Test
    public void lockedScheduledAndControlledItemsRefuse() throws Exception {
        newLearner("c1", "c3");
        Activity c1 = openCourse("c1", "Foundations of Reading", false);
        expand(c1, "Wrap up");
        // Final notes is scheduled for later, so a toast starting with its opening date shows and
        // the PDF player does not start.
        click(titleOf(c1, "Final notes"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("This item opens on "));
        assertNull(startedOf(c1, CoursePdfPlayerActivity.class));

        Activity c3 = openCourse("c3", "Phonics basics", false);
        // Blending sounds in c3 is locked, so only the locked toast shows and the video player
        // does not start.
        click(titleOf(c3, "Blending sounds"));
        assertEquals("This item is locked.", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertNull(startedOf(c3, VideoPlayerActivity2.class));
    }

    // ---- helpers ----

    /** Signs up a fresh learner who owns the given courses, with a complete profile, signed in as the login screen does. */
    private String newLearner(String... courses) throws Exception {
        // A sign-in comes before signup. The random eight-character suffix keeps each email new on
        // a server shared across tests.
        Jobs.signIn();
        String email = "learner-" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        Map<String, String> params = new HashMap<>();
        params.put("fname", "Course Tester");
        params.put("email", email);
        params.put("password", "secret123");
        String userId = new JSONObject(ApiClient.doPostRequest("signup", params).getResponse()).getString("userId");
        JSONArray users = server.data.getJSONArray("users");
        // The signup answer gives only the id, so the loop finds the record by _id in the server's
        // users and adds city, qualification, photo and a verified email.
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("_id").equals(userId)) {
                users.getJSONObject(i).put("city", "Pune").put("qualification", "Graduate").put("photo", "p.png").put("emailVerified", true);
            }
        }
        // Replaces any library list for this id. With no arguments the library is empty.
        server.data.getJSONObject("libraries").put(userId, new JSONArray(courses));
        Jobs.signIn(email, "secret123");
        // Stores the user/getById answer in SessionUtility so the screens read this user's
        // profile.
        prefs().saveUserInPrefs(ApiClient.doGetRequest("user/getById", new HashMap<>()).getResponse());
        return userId;
    }

    /** Marks an item completed for the user in the stand-in's course progress, as a finished test or post does. */
    private void completeItem(String userId, String courseId, String itemId) throws Exception {
        // Creates the progress object and the user's entry on first use, then sets
        // items.<itemId>.completed. Calling it again overwrites the same entry. The course id must
        // exist in the data or getJSONObject throws.
        JSONObject course = server.data.getJSONObject("courses").getJSONObject(courseId);
        if (!course.has("progress")) course.put("progress", new JSONObject());
        JSONObject state = course.getJSONObject("progress").optJSONObject(userId);
        if (state == null) course.getJSONObject("progress").put(userId, state = new JSONObject().put("items", new JSONObject()));
        state.getJSONObject("items").put(itemId, new JSONObject().put("completed", true));
    }

    /**
     * Preferences singleton of the application, holding the signed-in user and each item's
     * download status and id.
     */
    private static SessionUtility prefs() {
        return SessionUtility.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens the course screen as My Courses does, and waits for its contents. */
    private static Activity openCourse(String courseId, String title, boolean downloadable) throws Exception {
        // downloadable sets IS_ITEM_DOWNLOADABLE. As the tests show, it decides whether rows show
        // download icons and whether a tapped PDF goes through the system download manager.
        Intent intent = new Intent().putExtra("IS_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", downloadable)
                .putExtra("TITLE", title).putExtra("COURSE_ID", courseId).putExtra("COURSE_TYPE", "normal")
                .putExtra("IS_SAMPLE", false).putExtra("VALIDITY_TYPE", "");
        Activity course = Robolectric.buildActivity(CourseTocActivity2.class, intent).setup().get();
        // The list is filled asynchronously, so this waits until it exists and has at least one
        // child.
        assertTrue(Jobs.waitFor(() -> course.findViewById(R.id.course_item_list) != null
                && ((ViewGroup) course.findViewById(R.id.course_item_list)).getChildCount() > 0));
        return course;
    }

    /**
     * Sections toggle on a title tap, so calling this on a section that is already open closes it.
     */
    private static void expand(Activity activity, String section) throws InterruptedException {
        click(titleOf(activity, section));
        Jobs.settle(100);
    }

    /** Taps a view past the screens' one-second double-tap guard. */
    private static void click(View view) throws InterruptedException {
        // Advancing the main looper's clock by two seconds before each tap puts it past the guard.
        // Without this, a tap within a second of the previous one would be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        Jobs.settle(100);
    }

    /**
     * Exact match among the texts Jobs collects from the whole window.
     */
    private static boolean shows(Activity activity, String text) {
        return Jobs.texts(activity.getWindow().getDecorView()).contains(text);
    }

    /**
     * Depth-first search for a visible TextView whose text equals the string. A view that is not
     * VISIBLE skips its whole subtree, so hidden rows are never returned. Gives the first match in
     * child order, or null.
     */
    private static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (a direct child of a RecyclerView) that shows the text. */
    private static View row(Activity activity, String text) {
        View view = text(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static View titleOf(Activity activity, String text) {
        // Taps go to the row's title_container, which opens an item or toggles a section, rather
        // than to the row itself.
        return row(activity, text).findViewById(R.id.title_container);
    }

    /** The next started activity of the given class (any class when null), skipping others. */
    private static Intent startedOf(Activity activity, Class<?> type) {
        Intent intent;
        // Intents that do not match are passed over and are not returned by later calls. A null
        // type takes the first start of any kind.
        while ((intent = Jobs.started(activity)) != null) {
            if (type == null || (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))) {
                return intent;
            }
        }
        return null;
    }

    private static Intent waitStarted(Activity activity, Class<?> type) throws InterruptedException {
        // A one-element array lets the polled lambda keep the intent it found.
        Intent[] found = new Intent[1];
        Jobs.waitFor(() -> (found[0] = startedOf(activity, type)) != null);
        assertNotNull(type == null ? "an activity" : type.getSimpleName(), found[0]);
        return found[0];
    }

    private static Intent waitService() throws InterruptedException {
        Intent[] found = new Intent[1];
        Jobs.waitFor(() -> {
            Intent next;
            // Drains the application's started-service queue and drops starts of other services
            // until a DownloadService start turns up.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (next.getComponent() != null && DownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        assertNotNull("DownloadService start", found[0]);
        return found[0];
    }

    private ReaderApiServer.Request lastRequest(String path) {
        // Reads under the list's own lock. Scanning backwards returns the newest request with
        // exactly this path, or null.
        synchronized (server.received) {
            for (int i = server.received.size() - 1; i >= 0; i--) {
                if (server.received.get(i).path.equals(path)) return server.received.get(i);
            }
        }
        return null;
    }

    private static android.app.DownloadManager systemDownloads() {
        return RuntimeEnvironment.getApplication().getSystemService(android.app.DownloadManager.class);
    }

    /** The id of the last download given to the system's download manager, or -1. */
    private static long systemDownload() {
        // Checks ids from one past the request count down to 0 and returns the highest id that has
        // a request. For example, with a count of 1 the scan starts at 2.
        for (long id = shadowOf(systemDownloads()).getRequestCount() + 1; id >= 0; id--) {
            if (shadowOf(systemDownloads()).getRequest(id) != null) return id;
        }
        return -1;
    }

    /** Taps the entry of the popup menu that shows over the screen. */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(String title) throws Exception {
        // A popup menu has its own window outside the activity's views. Its list is found by
        // reflection through WindowManagerGlobal's private mViews list of window roots, and the
        // last root is taken as the newest window.
        Jobs.settle(100);
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field field = global.getClass().getDeclaredField("mViews");
        field.setAccessible(true);
        java.util.List<View> windows = (java.util.List<View>) field.get(global);
        android.widget.ListView list = listIn(windows.get(windows.size() - 1));
        assertNotNull("popup menu", list);
        // Entries are matched by exact text and clicked through the ListView, so its item listener
        // runs as it would on a real tap.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), title) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Jobs.settle(100);
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    private static android.widget.ListView listIn(View view) {
        // Depth-first search that returns the first ListView found, or null.
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Notification notification(int id) {
        // Looks up a posted notification by id through the NotificationManager shadow, and returns
        // null if none has that id.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(id);
    }

    /** The quality sheet that the course screen shows for a video download, once its check is done. */
    private static View qualitySheet(Activity course) throws InterruptedException {
        // The sheet is a fragment tagged DownloadQualityBottomSheet. Waiting for its view as well
        // ensures its options exist before they are clicked.
        androidx.fragment.app.FragmentManager fragments = ((androidx.appcompat.app.AppCompatActivity) course).getSupportFragmentManager();
        assertTrue(Jobs.waitFor(() -> fragments.findFragmentByTag("DownloadQualityBottomSheet") != null
                && fragments.findFragmentByTag("DownloadQualityBottomSheet").getView() != null));
        return fragments.findFragmentByTag("DownloadQualityBottomSheet").getView();
    }

    private static String notificationText(int id) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(id);
        // Inflates the notification's RemoteViews content and reads the text view with that id,
        // the same text the user sees.
        View content = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) content.findViewById(com.facebook.R.id.text)).getText().toString();
    }
}
