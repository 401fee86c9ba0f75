/*
 * Backs a RecyclerView of the user's courses: it binds each BookEntity to a card with labels,
 * counts, a thumbnail and an overflow menu, and it runs offline import and removal of whole
 * courses. Item clicks, import starts and archive or unarchive requests go out through
 * OnItemClickListener. Import registration and removal run here in AsyncTasks that call the
 * server, update the session store and then change the matching item's download status string.
 * That status moves between "download"/"downloading" and "remove", and bind uses it to choose the
 * import or remove icon. Both background tasks share one progress dialog field, which each creates
 * on demand and clears after dismissing.
 */
package com.galridex.reader.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter with one view type; every row is inflated from my_course_item and bound by
 * VideoViewHolder.
 */
public class MyCourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "MyCourseListAdapter";

    /**
     * Replaced as a whole by upDateEntries. Status updates change the BookEntity objects inside it
     * in place, so the caller's list sees them as well.
     */
    private ArrayList<BookEntity> courseList;
    private final OnItemClickListener listener;
    private Context mContext;
    private SessionUtility prefs;
    private GlideRequests mGlideRequests;
    /**
     * Shared by the import and delete tasks. It is set back to null after dismissal so the next
     * task builds a fresh dialog with its own style: horizontal for import, spinner for delete.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from organisation info, with a built-in fallback when that value is empty. It is shown
     * in the not-downloadable alert.
     */
    private String mSupportEmail;
    private ApplicationLevel mApp;
    /**
     * At most one of these two flags is set, and only by the four-argument constructor. The
     * three-argument constructor leaves both false, which is the normal course list.
     */
    private boolean isPackageCourses = false;
    private boolean isArchiveCourses = false;
    /**
     * The field default is true. Only the three-argument constructor reads the organisation
     * setting, so the archive and package lists always keep it true.
     */
    private boolean showArchiveCourseFlag = true;

    /**
     * Implemented by the hosting screen. archiveCourse and unArchiveCourse receive the card
     * position taken from the archive icon's tag.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
        void onStartCourseImport(BookEntity item);
        void archiveCourse(String courseId, int position);
        void unArchiveCourse(String courseId, int position);
    }

    /**
     * Builds the adapter for the regular course list. The list is held by reference, not copied.
     */
    public MyCourseListAdapter(OnItemClickListener listener, Context context, ArrayList<BookEntity> videoItems) {
        courseList = videoItems;
        this.listener = listener;
        this.mContext = context;
        prefs = SessionUtility.getInstance(mContext);
        mGlideRequests = GlideApp.with(this.mContext);
        mApp = ApplicationLevel.getInstance();
        // When this is false, bind and the overflow menu hide the archive option for cards that
        // have no downloaded offline copy.
        showArchiveCourseFlag = prefs.getBooleanFromOrgByTag("archiveCourseSupport", true);
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        // The check uses length() rather than null, so it relies on the session returning an empty
        // string when the key is missing.
        if (mSupportEmail.length() == 0) mSupportEmail = "support@learning.example";
    }

    /**
     * Chooses archive mode when isArchived is true and package mode otherwise. It does not read
     * archiveCourseSupport.
     */
    public MyCourseListAdapter(OnItemClickListener listener, Context context, ArrayList<BookEntity> videoItems, boolean isArchived) {
        courseList = videoItems;
        this.listener = listener;
        this.mContext = context;
        // Archive mode disables the offline status icon and switches the popup to unarchive.
        // Package mode hides the archive icon.
        if (isArchived) {
            isArchiveCourses = true;
        } else {
            isPackageCourses = true;
        }
        prefs = SessionUtility.getInstance(mContext);
        mGlideRequests = GlideApp.with(this.mContext);
        mApp = ApplicationLevel.getInstance();
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if (mSupportEmail.length() == 0) mSupportEmail = "support@learning.example";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_course_item, parent, false);
        return new VideoViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((VideoViewHolder) holder).bind(courseList.get(position), position, listener);

    }

    @Override
    public int getItemCount() {

        // A null list is reported as -1 instead of 0.
        if (null != courseList) {
            return courseList.size();
        }
        return -1;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Asks for confirmation before deleting. The server call in deleteCourseInBackground is only
     * started when a connection exists at click time. Offline, it shows a toast and nothing else.
     */
    private void removeSdCardCourse(BookEntity item) {
        // The connection is checked before the dialog appears. Connectivity lost after confirming
        // is handled inside the background task.
        if (Utility.isInternetConnected(mContext)) {
            new AlertDialog.Builder(mContext)
                    .setTitle(mApp.getSpString(R.string.delete_course_label, "delete_course_label"))
                    .setMessage(mApp.getSpString(R.string.delete_course_alert, "delete_course_alert"))
                    .setCancelable(true)
                    .setNeutralButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> deleteCourseInBackground(item.getBookId(), item.getCourseType()))
                    .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            Toast.makeText(mContext,
                    mApp.getSpString(R.string.delete_course_network_alert, "delete_course_network_alert"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message is formatted with the organisation's per-course download limit and the support
     * address, in that order.
     */
    public void showCourseNotDownloadableAlert() {
        Utility.alertdialog(mContext,
                mApp.getSpString(R.string.download_error, "download_error"),
                mApp.getSpString(R.string.course_not_downloadable_alert, "course_not_downloadable_alert",
                        prefs.getOrganizationInfoByString("downloadsPerCourse"), mSupportEmail));
    }

    /**
     * Not cancelable, so the user has to press OK to close it.
     */
    public void showCourseActivationAlertMessage() {
        new AlertDialog.Builder(mContext)
                .setMessage(mApp.getSpString(R.string.show_course_activation_alert_message,
                        "show_course_activation_alert_message"))
                .setCancelable(false)
                .setPositiveButton(mApp.getSpString(R.string.ok, "ok"),
                        (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Swaps the backing list and redraws every row. Any open popup still refers to the item it was
     * built with.
     */
    public void upDateEntries(ArrayList<BookEntity> list) {

        this.courseList = list;
        notifyDataSetChanged();
    }

    public boolean isCourseDownloadable(String courseId) {

        // The limit comes from organisation info as text; an empty or non-numeric value goes
        // straight to the per-device check. Example: a limit of 3 with 2 recorded downloads allows
        // a download; at 3, only a device already recorded for the course may download again.
        int maxDownloads;
        try {
            maxDownloads = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        } catch (NumberFormatException e) {
            return prefs.isCourseDownloadableByDeviceId(courseId, Utility.getDeviceId(mContext));
        }
        if (prefs.getCourseDownloadCountByCourseId(courseId) < maxDownloads) {
            return true;
        } else {
            return prefs.isCourseDownloadableByDeviceId(courseId, Utility.getDeviceId(mContext));
        }
    }

    /**
     * The stored id list is split on commas together with any spaces around them, and ids must
     * match exactly. Example: "c1, c22 ,c3" yields [c1, c22, c3], so "c22" is found but "c2" is
     * not.
     */
    public boolean isCourseDownloaded(String mCourseId) {
        return Arrays.asList(prefs.getDownloadedCoursesIdList().split("\\s*,\\s*")).contains(mCourseId);
    }

    /**
     * Uses a confirm dialog that cannot be cancelled by tapping outside. Import hands off to the
     * listener, and Cancel only dismisses.
     */
    public void handleSdCardTypeCoursesOnClickEvent(BookEntity item) {
        new AlertDialog.Builder(mContext)
                .setMessage(mApp.getSpString(R.string.import_sdcard_course_msg,
                        "import_sdcard_course_msg"))
                .setCancelable(false)
                .setPositiveButton(mApp.getSpString(R.string.import_course,
                        "import_course"),
                        (dialog, which) -> {
                            dialog.dismiss();
                            browseCourseFolder(item);
                        }).setNegativeButton(mApp.getSpString(R.string.cancel,
                "cancel"), (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Folder selection happens in the host. The chosen tree Uri is expected back through
     * processImportedCourse2.
     */
    private void browseCourseFolder(BookEntity item) {
        listener.onStartCourseImport(item);
    }

    /**
     * Rolls back a failed import. It deletes any local folder for the course (a no-op for
     * "sdcard"), clears the shared downloading flag and returns the card to the "download" state.
     */
    private void onImportFailed(String mCourseId, String courseType) {
        deleteCourseOnFileSystem(mCourseId, courseType);
        // The static flag on MyCoursesFragment is shared with that fragment. Clearing it here ends
        // the in-progress state there as well.
        MyCoursesFragment.mDownloading = false;
        updateCourseDownloadStatusInListItem(mCourseId,"download");
        notifyDataSetChanged();
    }

    /**
     * Called after a successful removal. Only the card's status is reset; the session lists were
     * already updated by the caller.
     */
    private void onCheckIncompleted(String mCourseId) {
        updateCourseDownloadStatusInListItem(mCourseId,"download");
        notifyDataSetChanged();
    }

    /**
     * Only the first entry with a matching book id is changed. If no entry matches, nothing
     * happens, and the notifyDataSetChanged that callers issue afterwards still redraws all rows.
     */
    private void updateCourseDownloadStatusInListItem(String mCourseId, String downloadStatus) {
        for (BookEntity data : courseList) {
            if (data.getBookId().equals(mCourseId)) {
                // The status is trimmed before storing because bind compares it with
                // equalsIgnoreCase against the exact words.
                data.setDonloadStatus(downloadStatus.trim());
                break;
            }
        }
    }

    /**
     * Marks the card as "downloading" and stores the chosen folder as the base path with the
     * "sdcard" type before the background check starts. The stored path is kept even if the import
     * later fails.
     */
    public void processImportedCourse2(Uri path, String mCourseId) {
        updateCourseDownloadStatusInListItem(mCourseId,"downloading");
        notifyDataSetChanged();
        prefs.setDownloadedBooksBasePath(path.toString(),"sdcard");
        importCourseInBackground2(mCourseId, path);
    }

    /**
     * Confirms that the chosen folder holds the course, then registers the download with the
     * server. The result string selects one of three outcomes in onPostExecute: "no_data" when the
     * course is absent, "false" or empty on failure, and otherwise the server's downloadedCourses
     * JSON array.
     */
    private void importCourseInBackground2(final String mCourseId, final Uri path) {

        new AsyncTask<Void, Integer, String>() {

            @Override
            protected void onPreExecute() {

                super.onPreExecute();
                // The dialog may already exist from another task. In that case it is reused with
                // that task's style and message.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(mApp.getSpString(R.string.processing, "processing"));

                }
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The folder counts as containing the course when any direct child's name contains
                // the course id. This is a substring test, so id "12" also matches a child named
                // "course_123".
                boolean isCourseExist = false;
                DocumentFile documentFile = DocumentFile.fromTreeUri(mContext, path);
                // DocumentFile.fromTreeUri needs a tree Uri. listFiles only looks at the top level
                // of the chosen folder.
                DocumentFile[] fileName = documentFile.listFiles();

                if (fileName != null) {
                    for (DocumentFile file : fileName) {
                        if (file.getName().contains(mCourseId)) {
                            isCourseExist = true;
                            break;
                        }
                    }
                }
                // Network work runs only after the local folder check passes. A missing course
                // never reaches the server.
                if (isCourseExist) {
                    return  getCourseReportAndUpdateDownloadStatus(mCourseId);
                } else {
                    return "no_data";
                }
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);

                // The reference is cleared only when the dialog was showing. A dialog that was
                // never shown stays cached for the next task.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // "no_data" is tested first so a missing folder gets the path error message
                // instead of the generic one.
                if (message.equals("no_data")) {
                    onImportFailed(mCourseId, "sdcard");
                    Utility.alertdialog(mContext,
                            mApp.getSpString(R.string.import_course_error, "import_course_error"),
                            mApp.getSpString(R.string.import_path_error, "import_path_error"));
                } else if (message.equals("false") || message.length() <= 0) {
                    onImportFailed(mCourseId, "sdcard");
                    String alertMessage = mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong");
                    Utility.alertdialog(mContext,
                            mApp.getSpString(R.string.import_course_error, "import_course_error"),
                            alertMessage);
                } else {
                    // Success path: the course is recorded as downloaded, the server's per-course
                    // download counts replace the saved ones, and the card switches to "remove".
                    prefs.updateCourseDownLoadList(mCourseId);
                    prefs.saveCourseDownloadCountJson(message);
                    onDownloadcompleted(mCourseId);
                    Utility.alertdialog(mContext,
                            mApp.getSpString(R.string.import_successful, "import_successful"),
                            mApp.getSpString(R.string.course_import_success_msg, "course_import_success_msg"));
                }
            }
        }.execute(null, null, null);
    }


    /**
     * Clears the shared downloading flag and sets the card to "remove", so bind shows the remove
     * icon and the archive icon.
     */
    private void onDownloadcompleted(String mCourseId) {
        MyCoursesFragment.mDownloading = false;
        updateCourseDownloadStatusInListItem(mCourseId,"remove");
        notifyDataSetChanged();
    }

    /**
     * Runs on the background thread. It first fetches and stores the course report. Only if that
     * returns 200 does it post this device's download, retrying the post once if it fails while a
     * connection exists. It returns the downloadedCourses JSON array text, "false" on server
     * failure, or "" when offline at the retry.
     */
    private String getCourseReportAndUpdateDownloadStatus(String courseId) {

        String downloadedCourses = "";
        // The placeholder carries NULL_STATUS_CODE, so a request that throws leaves a non-200
        // status and falls through to the failure branches.
        ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        Map<String, String> data = new HashMap<String, String>();

        try {
            // The empty map is sent with the report request. The same map is reused afterwards for
            // the device details.
            mServiceResponse = ApiClient.doGetRequest("courses/"+courseId+"/report/get", data);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        // A failed report request ends the import with "false" without registering the device.
        if (mServiceResponse.getStatusCode() == 200) {

            try {
                JSONObject reportObj = new JSONObject();
                reportObj.put("course_id", courseId);
                // The report is wrapped with its course id before saving. A body that is not a
                // JSON object skips the save but still continues to registration.
                reportObj.put("report", new JSONObject(mServiceResponse.getResponse()));
                prefs.saveCourseReportJsonArray(courseId,reportObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The device id and model go into the post body, and the server uses them to count
            // downloads for this course.
            data.put("deviceId", Utility.getDeviceId(mContext));
            data.put("model", mApp.getDeviceName());

            try {
                mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", data);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // A 200 whose body lacks a downloadedCourses array returns the initial empty string,
            // which onPostExecute treats as failure.
            if (mServiceResponse.getStatusCode() == 200) {

                try {
                    JSONObject jsonObject = new JSONObject(mServiceResponse.getResponse());
                    downloadedCourses = jsonObject.getJSONArray("downloadedCourses").toString();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return downloadedCourses;

            } else {

                // Exactly one retry is made, and only when a connection is available. Offline
                // returns "" and skips it.
                if (Utility.isInternetConnected(mContext)) {
                    try {
                        mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", data);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                    if (mServiceResponse.getStatusCode() == 200) {

                        try {
                            JSONObject jsonObject = new JSONObject(mServiceResponse.getResponse());
                            downloadedCourses = jsonObject.getJSONArray("downloadedCourses").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return downloadedCourses;
                    }
                    // A second non-200 response gives "false", which leads to the generic error
                    // alert.
                    return "false";
                } else {

                    return "";
                }
            }
        } else {
            // Reached when the report request itself did not return 200.
            return "false";
        }
    }

    /**
     * Unregisters the course for this device on the server, retrying once if online, and then
     * deletes local files unless the type is "sdcard". On success the downloaded list and the
     * download counts are updated and the card returns to "download".
     */
    private void deleteCourseInBackground(final String mCourseId, final String courseType) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Built lazily in the same way as the import dialog, but as a spinner with a
                // removal message.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(mContext);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(mApp.getSpString(R.string.removing_course_from_device,
                            "removing_course_from_device"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }

            // The return value follows the same convention as the import task: the
            // downloadedCourses array text on success, "false" when the server or the file
            // deletion fails, and "" when offline at the retry.
            @Override
            protected String doInBackground(Void... params) {

                String downloadedCourses = "";
                ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> data = new HashMap<String, String>();
                // The post body identifies both this device and the current user id, so the server
                // can drop the matching download record.
                data.put("deviceId", Utility.getDeviceId(mContext));
                data.put("studentUserId", mApp.getUserId_2());

                try {
                    mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + mCourseId + "/remove", data);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Files are deleted only after the server has accepted the removal. A server
                // failure leaves the local copy in place.
                if (mServiceResponse.getStatusCode() == 200) {

                    try {
                        JSONObject jsonObject = new JSONObject(mServiceResponse.getResponse());
                        downloadedCourses = jsonObject.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If the server accepted but local deletion failed, the result is "false". The
                    // server record is already gone at that point.
                    if (removeCourseData(mCourseId, courseType)) {
                        return downloadedCourses;
                    } else {
                        return "false";
                    }
                } else if (Utility.isInternetConnected(mContext)) {

                    // A single retry of the same request with the same body is made only while a
                    // connection exists.
                    try {
                        mServiceResponse = ApiClient.doPostRequest("/offline/courses/" + mCourseId + "/remove", data);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mServiceResponse.getStatusCode() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(mServiceResponse.getResponse());
                            downloadedCourses = jsonObject.getJSONArray("downloadedCourses").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (removeCourseData(mCourseId, courseType))
                            return downloadedCourses;
                        else {
                            return "false";
                        }
                    } else {
                        return "false";
                    }
                } else {
                    // Offline with a failed first attempt gives "", which onPostExecute reports
                    // the same way as "false".
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String downloadedCourses) {
                super.onPostExecute(downloadedCourses);

                // Closing the dialog and clearing the field lets the import task build its own
                // horizontal dialog later.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Both failure values show a toast and leave the session lists and the card
                // unchanged.
                if (downloadedCourses.equals("false") || downloadedCourses.length() <= 0) {
                    Toast.makeText(mContext,
                            mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The course id is removed from the downloaded list before the counts are
                    // saved, then the card is reset to "download".
                    prefs.removeCourseFromDownloadedCourseList(mCourseId);
                    prefs.saveCourseDownloadCountJson(downloadedCourses);
                    onCheckIncompleted(mCourseId);
                    Toast.makeText(mContext,
                            mApp.getSpString(R.string.course_removed_from_device, "course_removed_from_device"),
                            Toast.LENGTH_LONG).show();
                }
            }

            // Mirrors the "sdcard" rule of deleteCourseOnFileSystem and turns its result into a
            // boolean for doInBackground.
            private boolean removeCourseData(String mCourseId, String courseType) {
                boolean coursedeletedSuccess = true;
                // SD card courses live in a folder the user chose, so no files are deleted and
                // removal counts as successful.
                if (courseType.equalsIgnoreCase("sdcard")) {
                    coursedeletedSuccess = true;
                } else {
                    if (deleteCourseOnFileSystem(mCourseId, courseType)) {
                        coursedeletedSuccess = true;
                    } else {
                        coursedeletedSuccess = false;
                    }
                }
                return coursedeletedSuccess;
            }
        }.execute(null, null, null);
    }

    /**
     * Returns false when no base path is saved or the course folder is missing. The path is
     * <base>/<userId>/<courseId>. When the folder exists it reports whether the folder and its
     * contents were deleted.
     */
    private boolean deleteCourseOnFileSystem(String mCourseId, String courseType) {
        boolean courseDeletedOnFileSystem = true;
        // The "sdcard" type always reports success without touching storage. Import failure and
        // removal both rely on this.
        if (courseType.equalsIgnoreCase("sdcard")) {
            courseDeletedOnFileSystem = true;
        } else {
            String basePath = prefs.getDownloadedBooksBasePath("");
            if (basePath.length() > 0) {
                // The base path is the one stored in the session. For a base of "/data/x", user
                // "u7" and course "c3", the folder is "/data/x/u7/c3".
                basePath = basePath + "/" + ApplicationLevel.getInstance().getUserId_2();
                basePath = basePath + "/" + mCourseId;
                File dir = new File(basePath);
                if (dir.exists()) {
                    // deleteQuietly removes the folder recursively and returns false instead of
                    // throwing when deletion fails.
                    courseDeletedOnFileSystem = FileUtils.deleteQuietly(dir);
                } else {
                    courseDeletedOnFileSystem = false;
                }
            } else {
                courseDeletedOnFileSystem = false;
            }
        }
        return courseDeletedOnFileSystem;
    }

    /**
     * Holds one course card's views. bind resets visibility in most branches so that recycled rows
     * do not keep the previous item's state.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView instructor;
        TextView validity;
        ImageView thumbnail;
        ImageView sdCardCourseDownloadStatus;
        ImageView mArchiveIcon;
        private TextView mUserCount;
        private TextView mDiscussionCount;
        private TextView mLiveStatus;
        private TextView mCourseLabelTextView;
        private TextView mPackageLabelTextView;
        private TextView mExpiredLabelTextView;
        private LinearLayout mCountsContainer;

        public VideoViewHolder(View view) {

            super(view);
            title = (TextView) view.findViewById(R.id.course_item_title);
            instructor = (TextView) view.findViewById(R.id.course_item_author);
            validity = (TextView) view.findViewById(R.id.course_item_subject);
            sdCardCourseDownloadStatus = view.findViewById(R.id.sd_card_course_status);
            mArchiveIcon = view.findViewById(R.id.archive_course_icon);
            mUserCount = view.findViewById(R.id.user_count);
            mDiscussionCount = view.findViewById(R.id.discussion_count);
            mLiveStatus = view.findViewById(R.id.live_status);
            mCourseLabelTextView = (TextView) view.findViewById(R.id.course_label);
            mPackageLabelTextView = (TextView) view.findViewById(R.id.package_label);
            mExpiredLabelTextView = view.findViewById(R.id.expired_label);
            mCountsContainer = view.findViewById(R.id.user_count_container);
            thumbnail = (ImageView) view.findViewById(R.id.course_item_thumnail);

        }

        /**
         * The position passed in is stored as the archive icon's tag and later passed to the
         * archive callbacks. It is the position at bind time, not at click time.
         */
        public void bind(final BookEntity item, final int position, final OnItemClickListener listener) {

            title.setText(item.getTitle());
            if (item.getPublisher().isEmpty()) {
                instructor.setVisibility(View.GONE);
            } else {
                instructor.setText(item.getPublisher());
                instructor.setVisibility(View.VISIBLE);
            }

            validity.setText(item.getSubject());
            // Validity is hidden when the subject text is empty or the item opts out of showing
            // it. Both conditions must pass for it to show.
            if (item.getSubject().isEmpty() || !item.isShowValidity()) {
                validity.setVisibility(View.GONE);
            } else {
                validity.setVisibility(View.VISIBLE);
            }

            // In package mode the icon is hidden and no tag is set, so the click handler's cast of
            // the tag relies on the icon being unreachable.
            if (isPackageCourses) {
                mArchiveIcon.setVisibility(View.INVISIBLE);
            } else {
                mArchiveIcon.setTag(position);
            }

            // Expired courses show the expired label and a normal text colour for the title
            // instead of the primary colour.
            if (item.isExpired()) {
                mExpiredLabelTextView.setVisibility(View.VISIBLE);
                title.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));
            } else {
                mExpiredLabelTextView.setVisibility(View.GONE);
                title.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));
            }

            // Either count alone is enough to show the live indicator.
            if (item.getLiveTestCount() > 0 || item.getLiveClassCount() > 0) {
                mLiveStatus.setVisibility(View.VISIBLE);
            } else {
                mLiveStatus.setVisibility(View.GONE);
            }

            // Discussion count is shown only together with the user count. A course with zero
            // users hides both, whatever its discussion count is.
            if (item.getUserCount() > 0) {
                mUserCount.setText("" + item.getUserCount());
                mDiscussionCount.setText("" + item.getDiscussionCount());
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mCountsContainer.setVisibility(View.GONE);
            }
            // Any load failure falls back to the default course cover. The cross-fade applies when
            // the image arrives.
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(thumbnail);

            // The type test ignores case, so "Package" and "PACKAGE" also show the package label.
            if (item.getCourseType().equalsIgnoreCase("package")) {
                mPackageLabelTextView.setVisibility(View.VISIBLE);
                mCourseLabelTextView.setVisibility(View.GONE);
            } else {
                mPackageLabelTextView.setVisibility(View.GONE);
                mCourseLabelTextView.setVisibility(View.VISIBLE);
            }

            // Only whole-course offline downloads show the SD card import/remove status
            if (!isArchiveCourses && !Utility.isIndivisualItemDownload(item.getCourseType())
                    && !mContext.getResources().getString(R.string.packageName).contains("suraasa")) {

                // "download" and "downloading" both show the import icon. Without the archive
                // setting, the archive icon is hidden until the course is downloaded.
                if (item.getDonloadStatus().equalsIgnoreCase("download") || item.getDonloadStatus().equalsIgnoreCase("downloading")) {

                    sdCardCourseDownloadStatus.setBackgroundResource(R.drawable.ic_import_course);
                    mCourseLabelTextView.setText(mApp.getSpString(R.string.sd_card_course_label, "sd_card_course_label"));
                    sdCardCourseDownloadStatus.setVisibility(View.VISIBLE);
                    if (!showArchiveCourseFlag) {
                        mArchiveIcon.setVisibility(View.INVISIBLE);
                    }

                } else if (item.getDonloadStatus().equalsIgnoreCase("remove")) {

                    // A downloaded course shows the remove icon and always shows the archive icon,
                    // because its menu also carries the delete entry.
                    sdCardCourseDownloadStatus.setBackgroundResource(R.drawable.ic_remove_course);
                    mCourseLabelTextView.setText(mApp.getSpString(R.string.sd_card_course_label, "sd_card_course_label"));
                    sdCardCourseDownloadStatus.setVisibility(View.VISIBLE);
                    mArchiveIcon.setVisibility(View.VISIBLE);

                }

            } else {

                // Archive mode and per-item download types have no whole-course offline status, so
                // the status icon is removed from the layout.
                sdCardCourseDownloadStatus.setVisibility(View.GONE);
                mCourseLabelTextView.setText(mApp.getSpString(R.string.course_label, "course_label"));
                if (!showArchiveCourseFlag) {
                    mArchiveIcon.setVisibility(View.INVISIBLE);
                }
            }

            // The click hands back the item bound at this time, not a lookup by position.
            itemView.setOnClickListener(v -> listener.onItemClick(item));
            // Builds the overflow menu on each click. The archive list offers only unhide; the
            // main list offers archive and, for downloaded whole courses, delete.
            mArchiveIcon.setOnClickListener(view -> {

                // The icon is disabled while the menu is built and enabled again as soon as it is
                // shown.
                mArchiveIcon.setEnabled(false);
                // This reads the position stored by bind. The unboxing cast would fail if no tag
                // had been set on this icon.
                int clickedCardPos = (Integer) view.getTag();
                PopupMenu popup = new PopupMenu(mContext, view);
                MenuInflater inflater = popup.getMenuInflater();
                // In archive mode the delete entry is hidden even though it gets a title, so
                // unhide is the only choice.
                if (isArchiveCourses) {
                    inflater.inflate(R.menu.overflow_menu_unarchive, popup.getMenu());
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                    popup.getMenu().findItem(R.id.menu_remove_item).setTitle(mApp.getSpString(R.string.unhide, "unhide"));
                    popup.getMenu().findItem(R.id.menu_remove_course).setTitle(mApp.getSpString(R.string.delete_course_label, "delete_course_label"));
                } else {
                    inflater.inflate(R.menu.overflow_menu_archive, popup.getMenu());
                    popup.getMenu().findItem(R.id.menu_remove_item).setTitle(mApp.getSpString(R.string.add_to_archive, "add_to_archive"));
                    popup.getMenu().findItem(R.id.menu_remove_course).setTitle(mApp.getSpString(R.string.delete_course_label, "delete_course_label"));
                    // Courses downloaded per item have nothing to remove as a whole, so the delete
                    // entry never shows for them.
                    if (Utility.isIndivisualItemDownload(item.getCourseType())) {
                        popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                    } else {
                        // Delete is offered only in the "remove" state. With the archive setting
                        // off, it becomes the only entry for that card.
                        if (item.getDonloadStatus().equalsIgnoreCase("remove")) {
                            popup.getMenu().findItem(R.id.menu_remove_course).setVisible(true);
                            if (!showArchiveCourseFlag) {
                                popup.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                            }
                        } else {
                            popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                        }
                    }
                }
                popup.show();
                mArchiveIcon.setEnabled(true);
                // The listener is attached after show, but it runs only on a later tap, so no
                // selection is lost.
                popup.setOnMenuItemClickListener(menuItem -> {
                    // Any entry chosen in archive mode unarchives, because the only visible entry
                    // there is unhide.
                    if (isArchiveCourses) {
                        listener.unArchiveCourse(item.getBookId(), clickedCardPos);
                    } else {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_remove_item:
                                listener.archiveCourse(item.getBookId(), clickedCardPos);
                                break;
                            // Every other entry, in practice the delete entry, goes through the
                            // confirmation and connection check in removeSdCardCourse.
                            default:
                                removeSdCardCourse(item);
                        }
                    }
                    // Returning false marks the selection as unhandled, so the menu's default
                    // handling still runs.
                    return false;
                });

            });
        }
    }
}
