/*
 * Robolectric tests that drive the course PDF player, its bookmarks list and the video player
 * against the stub API server reached through Jobs. Each test signs in, builds an activity or
 * hosted fragment from an intent made by pdfIntent or videoIntent, which first fetch the item from
 * the server, then works its views, menus and sheets. It checks toasts, dialogs, view visibility
 * and the requests the server recorded. Tests note the size of the server's received list before
 * an action so that since sees only later requests, while last scans that list backwards for the
 * newest match.
 */
package com.galridex.reader.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.fragments.MyPdfBookmarks;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.stub.ReaderApiServer;
import com.galridex.test.Jobs;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;

/** Jobs of the PDF and video players: course PDFs with their bookmarks and course videos. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @Test
    public void pdfOpensAtItsSavedPageRecordsPageChangesAndSendsTimeSpent() throws Exception {
        Jobs.signIn();
        // pdfIntent(2) asks for page 2, and setup() runs create, start and resume so the player
        // opens the copied file at once.
        ActivityController<CoursePdfPlayerActivity> controller = Robolectric.buildActivity(CoursePdfPlayerActivity.class, pdfIntent(2)).setup();
        CoursePdfPlayerActivity activity = controller.get();
        TextView pageNumber = activity.findViewById(R.id.pageNumber);
        // The label reads "current / total" and the stub handbook has three pages, so page 2 shows
        // "2 / 3"; it is polled so the check passes whenever the label is filled in while the
        // looper runs.
        assertTrue(await(() -> "2 / 3".contentEquals(pageNumber.getText())));

        SeekBar seekBar = activity.findViewById(R.id.pdf_reader_seek_bar);
        // Progress is zero-based against the one-based label: progress 2 must show "3 / 3".
        seekBar.setProgress(2);
        // setProgress alone reports no touch, so the stop-tracking callback is called by hand to
        // make the player jump as it would after a drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("3 / 3", pageNumber.getText().toString());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved page is the one-based page now shown, 3, not the seek bar's progress of 2.
        assertEquals(3, state.getInt("current_page"));

        // Pausing is what makes the player report time spent; the request is polled for, keyed on
        // this PDF's itemId.
        controller.pause();
        assertTrue(await(() -> last("courses/c1/time/update", "itemId", "c1pdf") != null));
        // The time parameter must be digits only, with no sign, unit or decimal point.
        assertTrue(last("courses/c1/time/update", "itemId", "c1pdf").get("time").matches("\\d+"));
    }

    @Test
    public void bookmarkAddedOnAPageIsListedOpensAtItsPageAndIsDeleted() throws Exception {
        Jobs.signIn();
        CoursePdfPlayerActivity player = openPdfWithBookmarks(2);
        // The nanoTime suffix makes the note unique, so row() and last() match this test's
        // bookmark and not one left on the shared server by another test.
        String note = "Reread the second page " + System.nanoTime();
        shadowOf(player).clickMenuItem(R.id.bookmark);
        ((EditText) player.findViewById(R.id.notes_edittext)).setText(note);
        player.findViewById(R.id.submit_button).performClick();
        assertTrue(await(() -> spString(R.string.bookmark_added, "bookmark_added").equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, player.findViewById(R.id.bookmark_image).getVisibility());
        // The page travels as the string "2", the page the player was opened on.
        assertEquals("2", last("bookmark/pdf/page/add", "notes", note).get("pdfPage"));

        // MyPdfBookmarks runs in a bare FragmentActivity, so the started activity it sends can be
        // read from that host.
        FragmentActivity host = host(new MyPdfBookmarks()).get();
        RecyclerView list = host.findViewById(R.id.course_items_list);
        // row() is null until the list lays out a row whose text matches the note, so this waits
        // for the list to load.
        assertTrue(await(() -> row(list, note) != null));
        row(list, note).performClick();
        assertTrue(await(() -> shadowOf(host).peekNextStartedActivity() != null));
        Intent opened = Jobs.started(host);
        assertEquals(CourseTocActivity2.class.getName(), opened.getComponent().getClassName());
        assertEquals("c1pdf", opened.getStringExtra("OPEN_ITEM"));
        // getIntExtra falls back to 0, so a missing GO_TO_PAGE fails here rather than passing by
        // default.
        assertEquals(2, opened.getIntExtra("GO_TO_PAGE", 0));

        row(list, note).findViewById(R.id.drop_down_icon).performClick();
        // Called only for its side effect: the wrapped check idles the main looper for 20 ms
        // before returning true, giving the popup time to show.
        await(() -> true);
        // The popup's first entry is taken to be delete; the confirmation dialog and toast checked
        // below bear that out.
        clickPopupItem(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation shows the bookmark's note itself as its message.
        assertEquals(note, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> row(list, note) == null));
        assertEquals(spString(R.string.bookmark_removed_msg, "bookmark_removed_msg"), ShadowToast.getTextOfLatestToast());
        // A null value matches any delete request whose id is not empty.
        assertNotNull(last("bookmark/delete", "id", null));
    }

    @Test
    public void bookmarkWithANoteCanLoseOnlyItsNoteAndAPageWithoutOneOffersToAddOne() throws Exception {
        Jobs.signIn();
        CoursePdfPlayerActivity player = openPdfWithBookmarks(1);
        shadowOf(player).clickMenuItem(R.id.bookmark);
        ((EditText) player.findViewById(R.id.notes_edittext)).setText("Key terms");
        player.findViewById(R.id.submit_button).performClick();
        assertTrue(await(() -> spString(R.string.bookmark_added, "bookmark_added").equals(ShadowToast.getTextOfLatestToast())));

        // Pressing bookmark again on a page whose bookmark has a note shows that note; the
        // negative button drops only the note, so the bookmark icon stays visible.
        shadowOf(player).clickMenuItem(R.id.bookmark);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Key terms", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(await(() -> spString(R.string.note_removed, "note_removed").equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, player.findViewById(R.id.bookmark_image).getVisibility());
        assertNotNull(last("bookmark/delNote", "id", null));

        // Now that the note is gone, the same menu item asks for confirmation instead, and the
        // positive button deletes the bookmark and hides the icon with GONE.
        shadowOf(player).clickMenuItem(R.id.bookmark);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(spString(R.string.delete_bookmark_confirmation_msg, "delete_bookmark_confirmation_msg"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> spString(R.string.bookmark_removed_msg, "bookmark_removed_msg").equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, player.findViewById(R.id.bookmark_image).getVisibility());
    }

    @Test
    public void aBookmarkIsAddedAfterTheBookmarksFailedToLoad() throws Exception {
        Jobs.signIn();
        Intent intent = pdfIntent(3);
        // The size is taken before the activity starts so since() sees only the bookmark load this
        // activity makes.
        int before = Jobs.server().received.size();
        // The maintenance flag is on only across start-up and is cleared in finally, so the add
        // below runs against a working server and no later test inherits the flag.
        Jobs.server().maintenance = true;
        CoursePdfPlayerActivity player;
        try {
            player = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup().get();
            assertTrue(await(() -> since(before, "bookmark/pdf/page/getAllByPdfId")));
            // Gives the response to the failed load time to arrive and be handled while the flag
            // is still on.
            Jobs.settle(200);
        } finally {
            Jobs.server().maintenance = false;
        }
        shadowOf(player).clickMenuItem(R.id.bookmark);
        ((EditText) player.findViewById(R.id.notes_edittext)).setText("Added after a failed load");
        player.findViewById(R.id.submit_button).performClick();
        assertTrue(await(() -> spString(R.string.bookmark_added, "bookmark_added").equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, player.findViewById(R.id.bookmark_image).getVisibility());
    }

    @Test
    public void pdfWithAnErrorShowsItAndLoadsNothing() throws Exception {
        Jobs.signIn();
        // An ERROR_MESSAGE extra makes the player show that text in a dialog.
        Intent intent = pdfIntent(1).putExtra("ERROR_MESSAGE", "This item opens on 1 Jan");
        CoursePdfPlayerActivity activity = Robolectric.buildActivity(CoursePdfPlayerActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This item opens on 1 Jan", shadowOf(dialog).getMessage().toString());
        Jobs.settle(300);
        // After 300 ms the page label is still empty, showing no document was opened.
        assertEquals("", ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString());
    }

    @Test
    public void videoStartsAtItsSavedPositionChangesQualitySpeedAndCaptionsAndSendsProgressOnStop() throws Exception {
        Jobs.signIn();
        // SEEK_TO is in seconds while ExoPlayer positions are in milliseconds: 40 s is checked as
        // at least 40000 ms.
        ActivityController<VideoPlayerActivity2> controller = Robolectric.buildActivity(VideoPlayerActivity2.class, videoIntent(40)).setup();
        VideoPlayerActivity2 activity = controller.get();
        assertTrue(await(() -> player(activity).getPlaybackState() == SimpleExoPlayer.STATE_READY));
        assertTrue(player(activity).getCurrentPosition() >= 40000);

        choose(activity, R.id.exo_speed, "1.5x");
        activity.findViewById(R.id.exo_speed).performClick();
        Jobs.settle(100);
        // The speed sheet marks the chosen speed on its own icon, speed_icon3 for 1.5x, rather
        // than in options_list, so tickedOption is not used for it.
        assertTrue(ticked(sheet(activity).findViewById(R.id.speed_icon3)));
        // Closes the speed sheet before the quality button opens another one.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        choose(activity, R.id.exo_quality, spString(R.string.high, "high"));
        assertEquals(spString(R.string.high, "high"), tickedOption(activity, R.id.exo_quality));
        choose(activity, R.id.exo_captions, "Hindi");
        assertEquals("Hindi", tickedOption(activity, R.id.exo_captions));
        // Changing quality and captions may rebuild playback, so the player must come back to
        // READY without falling back before the saved 40000 ms.
        assertTrue(await(() -> player(activity).getPlaybackState() == SimpleExoPlayer.STATE_READY));
        assertTrue(player(activity).getCurrentPosition() >= 40000);

        controller.pause();
        assertTrue(await(() -> last("courses/c1/time/update", "itemId", "c1video") != null));
        // videoSeekTime is sent in seconds, so a 40 s start must report at least 40.
        assertTrue(Long.parseLong(last("courses/c1/time/update", "itemId", "c1video").get("videoSeekTime")) >= 40);
        controller.stop();
    }

    @Test
    public void aDownloadedVideosDescriptionArrivingAfterItsScreenClosedIsDropped() throws Exception {
        Jobs.signIn();
        Bundle args = new Bundle();
        args.putString("COURSE_ID", "c1");
        args.putString("ITEM_ID", "c1video");
        // Marked as downloaded, the fragment still asks the server for the video's description,
        // which is the request awaited below.
        args.putBoolean("IS_ITEM_DOWNLOADED", true);
        StoreCourseDescriptionFragment description = new StoreCourseDescriptionFragment();
        description.setArguments(args);
        int before = Jobs.server().received.size();
        // The fragment is created and then paused, stopped and destroyed at once, so its
        // description request is still pending when its screen closes.
        host(description).pause().stop().destroy();
        // Jobs.waitFor is used directly, not await, so the main looper is not stepped while this
        // waits for the request.
        assertTrue(Jobs.waitFor(() -> since(before, "courses/c1/videos/c1video/get")));
        // Lets the late response be delivered; the fragment must then still be detached.
        Jobs.settle(300);
        assertFalse(description.isAdded());
    }

    // ---- helpers ----

    /** Jobs.waitFor, letting the screen draw its frames (menus, layout) as time goes by. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each check first idles the main looper for 20 ms, so posted callbacks, layouts and
        // popups run between polls.
        return Jobs.waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Downloads the PDF from the URL in the item's details into the app's files directory and
     * passes that path with the item is not downloaded flag; GO_TO_PAGE is one-based.
     */
    private static Intent pdfIntent(int page) throws Exception {
        JSONObject details = new JSONObject(ApiClient.doGetRequest("v1/courses/c1/pdfs/c1pdf/get", new HashMap<>(), true).getResponse());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c1pdf.pdf");
        FileUtils.copyURLToFile(new URL(details.getString("url")), file);
        return new Intent(RuntimeEnvironment.getApplication(), CoursePdfPlayerActivity.class)
                .putExtra("TITLE", "Course handbook").putExtra("ITEM_ID", "c1pdf").putExtra("IS_DOWNLOADED", false)
                .putExtra("ALLOW_DOWNLOAD", true).putExtra("ALLOW_WATER_MARK", true).putExtra("IS_ITEM_DOWNLOADABLE", true)
                .putExtra("PASS", "").putExtra("PATH", file.getPath()).putExtra("COURSE_ID", "c1").putExtra("COURSE_TYPE", "normal")
                .putExtra("INDEX", "").putExtra("IS_SAMPLE", false).putExtra("ALLOW_DISCUSSION", true).putExtra("IS_COMPLETED", false)
                .putExtra("BOOKMARK_SUPPORT", true).putExtra("GO_TO_PAGE", page);
    }

    /**
     * Waits for both the page label and a bookmark list request made after start-up, then settles
     * 200 ms so the list's answer is applied before a test adds or removes bookmarks.
     */
    private static CoursePdfPlayerActivity openPdfWithBookmarks(int page) throws Exception {
        int before = Jobs.server().received.size();
        CoursePdfPlayerActivity activity = Robolectric.buildActivity(CoursePdfPlayerActivity.class, pdfIntent(page)).setup().get();
        TextView pageNumber = activity.findViewById(R.id.pageNumber);
        assertTrue(await(() -> (page + " / 3").contentEquals(pageNumber.getText())));
        assertTrue(await(() -> since(before, "bookmark/pdf/page/getAllByPdfId")));
        Jobs.settle(200);
        return activity;
    }

    /**
     * The theme is set before setup so it applies when the window is created; commitNow attaches
     * the fragment synchronously, and the controller is returned so callers can drive its
     * lifecycle.
     */
    private static ActivityController<FragmentActivity> host(Fragment fragment) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup().get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return controller;
    }

    /**
     * Builds the HLS address with the session, user and organisation as query parameters, and
     * copies the description and the caption list, as a JSON array string, from the server's
     * resource.
     */
    private static Intent videoIntent(long seekTo) throws Exception {
        JSONObject resource = new JSONObject(ApiClient.doGetRequest("courses/c1/videos/c1video/get", new HashMap<>(), true)
                .getResponse()).getJSONObject("galridex:resource");
        ApplicationLevel app = ApplicationLevel.getInstance();
        Uri uri = Uri.parse(ApiClient.BASE_URL + "courses/c1/videos/c1video/index.m3u8?authToken=" + app.getSessionId()
                + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId() + "&mobile=mobile");
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity2.class).setData(uri)
                .putExtra("IS_ITEM_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", true).putExtra("IS_DOWNLOADED", false)
                .putExtra("IS_COMPLETED", false).putExtra("COURSE_ID", "c1").putExtra("COURSE_TYPE", "normal")
                .putExtra("SEEK_TO", seekTo).putExtra("ITEM_TITLE", "Welcome video").putExtra("IS_SAMPLE", false)
                .putExtra("IS_AUDIO", false).putExtra("ALLOW_DISCUSSION", true)
                .putExtra("ITEM_DESCRIPTION", resource.getString("galridex:description")).putExtra("ALLOW_WATER_MARK", false)
                .putExtra("IS_LINK", false).putExtra("CAPTIONS", resource.getJSONArray("captions").toString())
                .putExtra("ITEM_ID", "c1video").setAction("com.google.android.exoplayer.demo.action.VIEW");
    }

    /**
     * Reads the activity's private player field; a reflection failure becomes an AssertionError so
     * the test fails instead of throwing a checked exception.
     */
    private static SimpleExoPlayer player(VideoPlayerActivity2 activity) {
        try {
            Field field = VideoPlayerActivity2.class.getDeclaredField("player");
            field.setAccessible(true);
            return (SimpleExoPlayer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each click is followed by a 100 ms settle so the sheet is shown before it is searched and
     * closed after the choice.
     */
    private static void choose(FragmentActivity activity, int button, String option) throws InterruptedException {
        activity.findViewById(button).performClick();
        Jobs.settle(100);
        clickText(sheet(activity), option);
        Jobs.settle(100);
    }

    /** Opens the sheet of the button and gives the label of the option it shows ticked. */
    private static String tickedOption(FragmentActivity activity, int button) throws InterruptedException {
        activity.findViewById(button).performClick();
        Jobs.settle(100);
        ViewGroup options = sheet(activity).findViewById(R.id.options_list);
        String label = null;
        for (int i = 0; i < options.getChildCount(); i++) {
            if (ticked(options.getChildAt(i).findViewById(R.id.option_icon))) {
                label = ((TextView) options.getChildAt(i).findViewById(R.id.option_label)).getText().toString();
            }
        }
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        return label;
    }

    private static boolean ticked(android.widget.ImageView icon) {
        // An icon counts as ticked only when its drawable was built from ic_right_gray; an empty
        // icon is unticked.
        return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_right_gray;
    }

    /** Clicks the first item of a popup menu's list. */
    private static void clickPopupItem(View view) {
        // Recurses down to a ListView and clicks its position 0 with a fresh row view from the
        // adapter; every ListView found gets clicked this way.
        if (view instanceof android.widget.ListView) {
            android.widget.ListView items = (android.widget.ListView) view;
            items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getAdapter().getItemId(0));
        } else {
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                clickPopupItem(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The content of the bottom sheet shown last. */
    private static View sheet(FragmentActivity activity) {
        // The activity argument is not used: this is the decor view of whatever dialog was shown
        // last.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void clickText(View root, String text) {
        View view = find(root, text);
        assertNotNull("No view shows " + text + " in " + Jobs.texts(root), view);
        // Climbs from the matching text to the nearest ancestor with a click listener; if none has
        // one, the topmost view reached is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so styled text matches a plain string; the search is
        // depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(RecyclerView list, String text) {
        // Only rows laid out now are searched, so a row scrolled out of view counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String spString(int id, String key) {
        return ApplicationLevel.getInstance().getSpString(id, key);
    }

    /** The last request to the path whose parameter has the value (any value when null), or null. */
    private static ReaderApiServer.Request last(String path, String param, String value) {
        try {
            ReaderApiServer server = Jobs.server();
            // The list is locked while scanned, as since() also does, and read from the newest
            // request backwards.
            synchronized (server.received) {
                for (int i = server.received.size() - 1; i >= 0; i--) {
                    ReaderApiServer.Request r = server.received.get(i);
                    // With a null value any request whose parameter is non-empty matches;
                    // otherwise the values must be equal.
                    if (r.path.equals(path) && (value == null ? !r.get(param).isEmpty() : value.equals(r.get(param)))) {
                        return r;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean since(int index, String path) {
        try {
            ReaderApiServer server = Jobs.server();
            synchronized (server.received) {
                // Starting at the size noted before an action skips every request made earlier.
                for (int i = index; i < server.received.size(); i++) {
                    if (server.received.get(i).path.equals(path)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
