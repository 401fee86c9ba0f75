/*
 * Lists the user's PDF page bookmarks from the server, twelve at a time, lets the user delete a
 * bookmark or only its note, and opens a bookmarked page. The adapter calls back through the
 * listener methods: loadMoreData starts LoadAnnotationsTask, which moves the shared skip offset,
 * fetches a page and appends it to the shared list on the main thread. Opening an item runs a
 * background check: first the server's availability answer, then the locally stored course
 * metadata through a per-course CourseDecryptManager. That check fills pass, filePath and the
 * allow flags, which startCoursePdfPlayerActivity then reads. When the local data is missing, the
 * course contents screen opens instead.
 */
package com.galridex.reader.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.adapters.PdfBookmarksAdapter;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPdfBookmarks extends Fragment implements PdfBookmarksAdapter.PdfBookmarkListener {
    /**
     * Read and cleared only in onResume; when it is true, the next resume resets skip to 0,
     * empties the list and loads the first page again.
     */
    public static boolean reloadBookmarksFlag = false;

    private PdfBookmarksAdapter mAdapter;
    /**
     * Handed to the adapter at construction; it is changed only on the main thread (onResume and
     * the tasks' onPostExecute), and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<BookmarkEntity> mBookMarksList = new ArrayList<BookmarkEntity>();

    private ProgressBar mProgressBar, mFooterProgressBar;
    private TextView mNoDataTextView;

    private RemoveBookMark mRemoveBookMark;

    private Context mContext;
    private ApplicationLevel mApp;
    private SessionUtility mPrefs;

    private LoadAnnotationsTask mLoadAnnotationsTask;

    /**
     * Whether the load in flight is a next page; onPreExecute reads it to move skip, and
     * onPostExecute reads it to undo that move on failure, then sets it back to false.
     */
    private boolean mLoadMoreFlag = false;

    /**
     * Offset sent as the "skip" parameter, in steps of 12: the first load uses 0, and two
     * load-more calls make it 12 and then 24; if a third fails, it goes 24 to 36 and back to 24.
     */
    private int skip = 0;
    /**
     * These four values are written by openPdf's background work and read by
     * startCoursePdfPlayerActivity; the two flags change only when the item JSON has the matching
     * key.
     */
    private boolean allowDownload = false;
    private boolean allowWaterMark = false;
    private String pass = "";
    private String filePath = "";
    /**
     * Cached together with mDecryptCourseId, the course it was built for, so that reopening an
     * item of the same course skips the path lookup.
     */
    private CourseDecryptManager mDecryptManager;
    private String mDecryptCourseId = null;

    /**
     * Course folder path, or a content tree URI string, set by initCoursePath and read by
     * initDecryptManager.
     */
    private String mCoursePath = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_courses_fragment, container, false);

        mProgressBar = view.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = view.findViewById(R.id.course_footer_progress_bar);
        mNoDataTextView = view.findViewById(R.id.no_data_text);

        RecyclerView recyclerView = view.findViewById(R.id.course_items_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The fragment is the adapter's listener, so item taps, delete requests and page requests
        // come back to the @Override methods below.
        mAdapter = new PdfBookmarksAdapter(mContext, mBookMarksList, this);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fields keep their values when only the view is recreated, so the first page is fetched
        // here only while the list is still empty.
        mPrefs = SessionUtility.getInstance(mContext);
        mApp = ApplicationLevel.getInstance();

        if (mBookMarksList.size() == 0) {
            loadMoreData(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before loading, so each time it is set true only one reload happens.
        if (MyPdfBookmarks.reloadBookmarksFlag) {
            MyPdfBookmarks.reloadBookmarksFlag = false;
            skip = 0;
            mBookMarksList.clear();
            mAdapter.notifyDataSetChanged();
            loadMoreData(false);
        }
    }

    @Override
    public void onDestroyView() {

        // A cancelled AsyncTask does not reach onPostExecute, so a load still running cannot touch
        // views that are gone.
        if (mLoadAnnotationsTask != null)
            mLoadAnnotationsTask.cancel(true);

        super.onDestroyView();
    }

    @Override
    public void onItemClick(BookmarkEntity entity) {

        openPdf(entity.getItemTitle(), entity.getItemId(), entity.getCourseId(), entity.getPageNumber());
    }

    @Override
    public int getSkipCount() {
        // Returns the offset as it stands, including the 12 that onPreExecute adds while a
        // next-page load is still running.
        return skip;
    }

    @Override
    public void showDeleteBookMarkPopup(BookmarkEntity entity) {
        String notes = entity.getNotes();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(true);

        // With no note, the dialog is a plain delete confirmation; with a note, it shows the note,
        // the positive button deletes the bookmark and the negative button deletes only the note;
        // there is no cancel button, but setCancelable(true) lets back or an outside tap close it.
        if (notes.isEmpty()) {
            builder.setMessage(mApp.getSpString(R.string.delete_bookmark_confirmation_msg, "delete_bookmark_confirmation_msg"))
                    .setPositiveButton(mApp.getSpString(R.string.delete, "delete"),
                            (dialog, id) -> {
                                dialog.dismiss();
                                removeBookMark(false, entity);
                            })
                    .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"),
                            (dialog, id) -> dialog.dismiss());

        } else {
            builder.setMessage(notes)
                    .setPositiveButton(mApp.getSpString(R.string.delete_note_and_bookmark, "delete_note_and_bookmark"),
                            (dialog, id) -> {
                                dialog.dismiss();
                                removeBookMark(false, entity);
                            })
                    .setNegativeButton(mApp.getSpString(R.string.delete_note, "delete_note"),
                            (dialog, id) -> {
                                dialog.dismiss();
                                removeBookMark(true, entity);
                            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // AlertDialog creates its buttons when it is shown, so getButton must come after show().
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
    }

    @Override
    public void loadMoreData(boolean flag) {
        // Stored before the task is created because its onPreExecute reads it.
        mLoadMoreFlag = flag;

        // Cancelling the earlier load keeps its onPostExecute from running, so only the newest
        // task appends rows.
        if (mLoadAnnotationsTask != null) {
            mLoadAnnotationsTask.cancel(true);
        }
        mLoadAnnotationsTask = new LoadAnnotationsTask();
        mLoadAnnotationsTask.execute();
    }

    private void removeBookMark(boolean deleteNote, BookmarkEntity entity) {
        if (mRemoveBookMark != null) {
            mRemoveBookMark.cancel(true);
        }

        mRemoveBookMark = new RemoveBookMark(deleteNote, entity);
        // Runs on the thread pool rather than the serial executor that execute() uses, so a delete
        // does not queue behind a bookmark load.
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes a bookmark, or only its note, on the server, then updates the local list on success;
     * a string "true" or "false" carries the result.
     */
    private class RemoveBookMark extends AsyncTask<String, Void, String> {

        boolean deleteNoteFlag;
        BookmarkEntity item;

        public RemoveBookMark(boolean flag, BookmarkEntity entity) {
            deleteNoteFlag = flag;
            item = entity;
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "false";
            // Starts with the null status code, so if the request throws, the status is not 200
            // and the result stays "false".
            ServiceResponse sr = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> param = new HashMap<String, String>();

            String id = item.getId();
            // With no id, no request is made and the user gets the generic error toast.
            if (id == null)
                return result;

            param.put("id", id);

            try {

                // Both endpoints get only the bookmark id; the flag picks which one.
                if (deleteNoteFlag)
                    sr = ApiClient.doPostRequest("bookmark/delNote", param);
                else
                    sr = ApiClient.doPostRequest("bookmark/delete", param);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (sr.getStatusCode() == 200) {
                result = "true";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equalsIgnoreCase("true")) {

                if (deleteNoteFlag) {
                    // The row stays but its note is cleared, so the next long press finds notes
                    // empty and shows the plain delete confirmation.
                    item.setNotes("");
                    Toast.makeText(mContext, mApp.getSpString(R.string.note_removed, "note_removed"),
                            Toast.LENGTH_SHORT).show();

                } else {
                    // Removes the entity that was passed to the popup; skip is left unchanged.
                    mBookMarksList.remove(item);
                    Toast.makeText(mContext,
                            mApp.getSpString(R.string.bookmark_removed_msg, "bookmark_removed_msg"),
                            Toast.LENGTH_SHORT).show();
                }
                mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches one page of pdfPage bookmarks; result is "true", "false", "no_internet" or the
     * server's token message, and onPostExecute switches on it.
     */
    private class LoadAnnotationsTask extends AsyncTask<Void, Void, String> {
        /**
         * Both fields are filled on the background thread and read only in onPostExecute.
         */
        String result = "";
        ArrayList<BookmarkEntity> newItems = new ArrayList<BookmarkEntity>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mNoDataTextView.setVisibility(View.GONE);
            // The offset moves before the request goes out: a next page adds 12, while a first
            // load starts again from 0.
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {

                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }

        }

        @Override
        protected String doInBackground(Void... params) {

            // When offline, no request is made and newItems stays empty.
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse sr = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> param = new HashMap<String, String>();
                // The limit must match the step of 12 used in onPreExecute and in the rollback in
                // onPostExecute.
                param.put("limit", "12");
                param.put("skip", skip + "");
                param.put("type", "pdfPage");

                try {
                    sr = ApiClient.doGetRequest("bookmark/get", param);

                    // A missing key in any row throws JSONException and sets result to "false", so
                    // the whole page is dropped, even the rows already parsed.
                    if (sr.getStatusCode() == 200) {
                        result = "true";
                        JSONObject resJsonObj = new JSONObject(sr.getResponse());
                        JSONArray aList = resJsonObj.getJSONArray("data");
                        // Rows are collected here and added to the list the adapter holds in
                        // onPostExecute, where the adapter is told of the change.
                        for (int i = 0; i < aList.length(); i++) {
                            JSONObject obj = aList.getJSONObject(i);

                            BookmarkEntity ent = new BookmarkEntity();

                            ent.setCourseId(obj.getString("courseId"));

                            JSONObject dateObj = obj.getJSONObject("createdDate");
                            // createdDate arrives as an object whose "$date" string is turned into
                            // a long by Utility.
                            long date = Utility.stringToGalridexDate(dateObj.getString("$date"));
                            ent.setCreatedDate(date);

                            ent.setId(obj.getString("_id"));
                            ent.setNotes(obj.getString("notes"));
                            ent.setItemTitle(obj.getString("title"));
                            ent.setItemId(obj.getString("itemId"));
                            ent.setPageNumber(obj.getInt("pdfPage"));
                            ent.setThumbnailUrl(ApiClient.BASE_URL + "courses/" + obj.getString("courseId") + "/cover?v=99");
                            newItems.add(ent);
                        }

                    } else if (sr.getResponse().equals("Auth token do not match")) {
                        result = "Auth token do not match";
                    } else {
                        result = "false";
                    }

                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    result = "false";
                }

            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The fragment may have been detached while the request ran; views and the activity
            // are touched only when it is still added.
            if (!isAdded() || getActivity() == null)
                return;

            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // A failed next page moves the offset back so that page is requested again.
            if (mLoadMoreFlag && !result.equals("true")) {
                skip -= 12;
            }
            mLoadMoreFlag = false;

            switch (result) {

                case "true":
                    mBookMarksList.addAll(newItems);
                    mAdapter.notifyDataSetChanged();
                    // After the add, an item count of zero means even the first page came back
                    // empty, so the no-data text is shown.
                    if (mAdapter.getItemCount() == 0) {
                        mNoDataTextView.setVisibility(View.VISIBLE);
                    } else
                        mNoDataTextView.setVisibility(View.GONE);
                    break;

                case "no_data":
                    mNoDataTextView.setVisibility(View.GONE);
                    break;

                case "Auth token do not match":
                    // When the token does not match, the login screen opens and the hosting
                    // activity finishes.
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    getActivity().finish();
                    break;

                case "no_internet":
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"),
                            Toast.LENGTH_SHORT).show();
                    break;

                default:
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_SHORT).show();
            }

            // The adapter's static loading flag is cleared after every outcome, success or
            // failure, so it can ask for a page again.
            if (PdfBookmarksAdapter.isLoading) {
                PdfBookmarksAdapter.isLoading = false;
            }
        }
    }

    /**
     * Runs the availability and file checks off the main thread; the results lead to the player,
     * the availability alert, the course contents screen or an error toast.
     */
    private void openPdf(String titile, String ItemId, String CourseId, int pageNumber) {

        new AsyncTask<Void, Void, String>() {

            String result;
            // Filled in doInBackground and shown in the availability alert.
            String startDate, endDate;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Set once the server answered; the local time window check is then skipped
                boolean isServerOpened = false;
                if (Utility.isInternetConnected(mContext)) {
                    try {

                        ServiceResponse sr;
                        Map<String, String> param = new HashMap<String, String>();

                        sr = ApiClient.doGetRequest("v1/courses/" + CourseId + "/pdfs/" + ItemId + "/get", param, true);

                        if (sr.getStatusCode() == 200) {
                            try {
                                JSONObject itemJsonObj = new JSONObject(sr.getResponse());

                                // A time-based item that the server marks as not available is
                                // refused; a missing isAvailable counts as available because the
                                // default is true.
                                if (itemJsonObj.has("availability") && itemJsonObj.getString("availability").equalsIgnoreCase("timebased") && !itemJsonObj.optBoolean("isAvailable", true)) {
                                    long startTime = itemJsonObj.getLong("startTime");
                                    startDate = Utility.getDate(startTime, "dd/MM/yyyy hh:mm aaa");

                                    long endTime = itemJsonObj.getLong("endTime");
                                    endDate = Utility.getDate(endTime, "dd/MM/yyyy hh:mm aaa");

                                    return "not_availabe";
                                }
                            } catch (Exception e) {
                            }

                            // Any 200 answer sets this flag, even one whose body fails to parse; a
                            // non-200 answer, an exception or no connection leave it false, so the
                            // local time window is checked.
                            isServerOpened = true;
                        }

                    } catch (Exception e) {
                    }
                }

                // The decrypt manager is built once per course; later opens of the same course reuse it.
                if (mDecryptManager == null || !CourseId.equals(mDecryptCourseId)) {

                    // Without a downloaded-books base path, the result is "ERROR", which opens the
                    // course contents screen.
                    String coursePath = mPrefs.getDownloadedBooksBasePath("");

                    if (coursePath != null && coursePath.length() > 0) {
                        // initCoursePath must come first because initDecryptManager reads
                        // mCoursePath; the cached course id is updated only after both have run.
                        initCoursePath(coursePath, CourseId);
                        initDecryptManager(CourseId);
                        mDecryptCourseId = CourseId;
                    } else
                        return "ERROR";

                }

                try {
                    String itemJson = mDecryptManager.getJsonById(ItemId);

                    // An item that the local course data does not know also gives "ERROR" and
                    // falls back to the contents screen.
                    if (itemJson.isEmpty()) {
                        return "ERROR";
                    }
                    JSONObject itemJsonObj = new JSONObject(itemJson);

                    if (!isServerOpened && itemJsonObj.has("availability") && itemJsonObj.getString("availability").equalsIgnoreCase("timebased")) {
                        long currentTime = System.currentTimeMillis();
                        long startTime = itemJsonObj.getLong("startTime");
                        long endTime = itemJsonObj.getLong("endTime");

                        // Both ends of the window are excluded: with startTime 1000 and endTime
                        // 2000, a current time of 1000 or 2000 is refused, and 1500 opens.
                        if (currentTime <= startTime || currentTime >= endTime) {
                            startDate = Utility.getDate(startTime, "dd/MM/yyyy hh:mm aaa");
                            endDate = Utility.getDate(endTime, "dd/MM/yyyy hh:mm aaa");

                            return "not_availabe";
                        }
                    }

                    // The password comes from "p" or from the nested resource object; if neither
                    // exists, the JSONException gives "false" and a generic toast.
                    if (itemJsonObj.has("p"))
                        pass = itemJsonObj.getString("p");
                    else
                        pass = itemJsonObj.getJSONObject("galridex:resource").getString("galridex:password");

                    if (itemJsonObj.has("allowDownload"))
                        allowDownload = itemJsonObj.getBoolean("allowDownload");

                    if (itemJsonObj.has("allowWatermark"))
                        allowWaterMark = itemJsonObj.getBoolean("allowWatermark");

                    filePath = mDecryptManager.getPdfFilePathById(ItemId);

                    File file = new File(filePath);

                    // A content URI is not a file path, so File.exists is not used for it; any
                    // path that starts with "content" is accepted as it is.
                    if (filePath.startsWith("content") || file.exists()) {
                        result = "true";
                    } else {
                        result = "ERROR";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    result = "false";
                }

                return result;
            }

            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (!isAdded() || getActivity() == null)
                    return;

                if (result.equals("not_availabe")) {
                    mProgressBar.setVisibility(View.GONE);

                    // The formatted start and end dates fill the availability message.
                    String alertMsg = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(alertMsg)
                            .setCancelable(true)
                            .setPositiveButton(mApp.getSpString(R.string.ok, "ok"),
                                    (dialog, id) -> dialog.dismiss())
                            .show();

                } else if (result.equals("true")) {
                    mProgressBar.setVisibility(View.GONE);
                    startCoursePdfPlayerActivity(titile, ItemId, CourseId, pageNumber);
                } else if (result.equals("ERROR")) {
                    mProgressBar.setVisibility(View.GONE);
                    // Fallback when the local data or file is missing: the course contents screen
                    // opens with the item and page, marked as not downloaded.
                    Intent intent = new Intent(mContext, CourseTocActivity2.class);
                    intent.putExtra("OPEN_ITEM", ItemId);
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                    intent.putExtra("TITLE", "");
                    intent.putExtra("COURSE_ID", CourseId);
                    intent.putExtra("COURSE_TYPE", "normal");
                    intent.putExtra("IS_SAMPLE", false);
                    intent.putExtra("GO_TO_PAGE", pageNumber);

                    mContext.startActivity(intent);


                } else if (result.equals("no_internet")) {
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"),
                            Toast.LENGTH_SHORT).show();
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);

    }

    private void startCoursePdfPlayerActivity(String titile, String ItemId, String courseId, int pageNumber) {
        // Runs from onPostExecute, after doInBackground has set pass, filePath and the allow flags
        // for this item.
        Intent sr = new Intent(mContext, CoursePdfPlayerActivity.class);
        sr.putExtra("TITLE", titile);
        sr.putExtra("ITEM_ID", ItemId);
        sr.putExtra("IS_DOWNLOADED", true);
        sr.putExtra("ALLOW_DOWNLOAD", allowDownload);
        sr.putExtra("ALLOW_WATER_MARK", allowWaterMark);
        sr.putExtra("IS_ITEM_DOWNLOADABLE", false);
        sr.putExtra("PASS", pass);
        sr.putExtra("PATH", filePath);
        sr.putExtra("COURSE_ID", courseId);
        sr.putExtra("COURSE_TYPE", "normal");
        sr.putExtra("INDEX", "");
        sr.putExtra("IS_SAMPLE", false);
        sr.putExtra("ALLOW_DISCUSSION", false);
        sr.putExtra("IS_COMPLETED", true);
        sr.putExtra("BOOKMARK_SUPPORT", true);
        sr.putExtra("FROM_BOOKMARKS", true);
        sr.putExtra("GO_TO_PAGE", pageNumber);

        startActivity(sr);
    }

    private void initCoursePath(String dirPath, String courseId) {

        // For a tree URI, mCoursePath stays the base URI; initDecryptManager looks up the course
        // folder again under it.
        if (dirPath.startsWith("content")) {

            Uri uri = Uri.parse(dirPath);
            DocumentFile dirDoc = DocumentFile.fromTreeUri(mContext, uri);
            DocumentFile courseDoc = dirDoc.findFile(courseId);

            if (courseDoc == null) {
                DocumentFile[] files = dirDoc.listFiles();

                if (files != null) {
                    for (DocumentFile file : files) {
                        if (file.getName().contains(courseId)) {
                            courseDoc = dirDoc.findFile(file.getName());
                            break;
                        }
                    }
                }
            }

            mCoursePath = dirPath;

        } else {
            // The default folder is base/user id/course id.
            mCoursePath = dirPath + File.separator + mApp.getUserId_2() + File.separator + courseId;

            File dir = new File(mCoursePath);

            // If the default folder is missing, the first entry in the user folder whose name
            // contains the course id is used; if the user folder cannot be listed, the default
            // path stays.
            if (!dir.exists()) {
                dir = new File(dirPath + File.separator + mApp.getUserId_2());
                File[] files = dir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        if (file.getName().contains(courseId)) {
                            mCoursePath = dir.getPath() + File.separator + file.getName();
                            break;
                        }
                    }
                }
            }
        }

    }

    private void initDecryptManager(String courseId) {

        // Looks up the course folder by its exact name first, then by the first child whose name
        // contains the course id; courseDoc stays null if neither matches.
        if (mCoursePath.startsWith("content")) {

            Uri uri = Uri.parse(mCoursePath);
            DocumentFile dirDoc = DocumentFile.fromTreeUri(mContext, uri);
            DocumentFile courseDoc = dirDoc.findFile(courseId);

            if (courseDoc == null) {
                DocumentFile[] files = dirDoc.listFiles();

                if (files != null) {
                    for (DocumentFile file : files) {
                        if (file.getName().contains(courseId)) {
                            courseDoc = dirDoc.findFile(file.getName());
                            break;
                        }
                    }
                }
            }

            mDecryptManager = CourseDecryptManager.getInstance(mContext, courseId, courseDoc);
        } else {

            // An empty path is rebuilt to the default base/user id/course id folder before the
            // manager is created.
            if (mCoursePath.isEmpty())
                mCoursePath = mPrefs.getDownloadedBooksBasePath("") + File.separator + mApp.getUserId_2() + File.separator + courseId;

            mDecryptManager = CourseDecryptManager.getInstance(courseId, mCoursePath);
        }
    }
}
