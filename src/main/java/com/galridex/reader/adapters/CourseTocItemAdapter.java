/*
 * Shows one course's table of contents as an expandable list and lets the user download, cancel or
 * delete each item for offline use from the row's download icon. Parent rows wrap a CourseTocItem
 * that may carry child items, and both view holders bind titles, badges, lock state and download
 * state, then hand the download icon to updateDownloadIcon. A download-icon tap goes to
 * handleDownloadItemClick: pdfs go through downloadPdfJsonTask and other types through
 * CheckVideoProcessingStatus, and both end in initDownloader, which starts DownloadService. Status
 * changes reach the list through the public refreshUi, which rewrites the matching item inside
 * mItems and then notifies the base adapter. Title taps go to the host listener tagged "first",
 * "last" or "".
 */
package com.galridex.reader.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Fetch;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parent rows are CourseTocParent objects and child rows are their CourseTocItem children. mItems
 * keeps the same list reference that is handed to the base adapter, so refreshUi can find an item
 * through it, change its status in place and then call the notify methods.
 */
public class CourseTocItemAdapter extends ExpandableRecyclerAdapter<CourseTocParent, CourseTocItem, CourseTocItemAdapter.CourseTocParentViewHolder, CourseTocItemAdapter.CourseTocChildViewHolder>{
    public static final String COURSE_TOC_JSON = "coursetoc.json";
    private final OnItemClickListener listener;
    private LayoutInflater mInflater;
    private List<CourseTocParent> mItems;
    /**
     * Becomes true only through the sample constructor; then any non-label row whose id is not in
     * mSampleSectionIds shows a lock icon.
     */
    private boolean isSample = false;
    private ApplicationLevel mApp;
    private ArrayList<String> mSampleSectionIds;
    private Context mContext;
    /**
     * One timestamp shared by every row's download icon and every child title, so a tap within
     * 1000 ms of the last handled tap on any row is ignored.
     */
    private long mLastClickTime = 0;
    private SessionUtility prefs;
    private String mCourseId, mSupportEmail;
    private boolean isItemsDownloadable;
    /**
     * One-shot request to open a pdf once it finishes downloading; refreshUi clears it when it
     * opens a pdf, and handleDownloadItemClick clears it when the concurrent-download limit blocks
     * a new download.
     */
    private boolean openPdfAfterDownloadFlag = false;



    /**
     * Sample constructor: isSample is set, and downloads are turned off, so updateDownloadIcon
     * hides every download container; lock icons can still appear because bind re-shows the
     * container after that call.
     */
    public CourseTocItemAdapter(Context context, String courseId, List<CourseTocParent> items, OnItemClickListener listener, ArrayList<String> sampleSectionId) {
        super(items);
        this.mInflater = LayoutInflater.from(context);
        this.mItems = items;
        this.mContext = context;
        this.listener = listener;
        this.mSampleSectionIds = sampleSectionId;
        this.mCourseId = courseId;
        isSample = true;
        isItemsDownloadable = false;
        prefs = SessionUtility.getInstance(mContext);
        mApp = ApplicationLevel.getInstance();
        // The org's support address is used only in the not-downloadable alert, with a fixed
        // address as the fallback when the setting is empty.
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if(mSupportEmail.isEmpty()){
            mSupportEmail = "help@support.example";
        }

    }
    /**
     * Full constructor: isSample stays false, so a lock icon comes only from the item's own locked
     * flag, and isItemsDownloadable decides whether download icons can show at all.
     */
    public CourseTocItemAdapter(Context context, String courseId, List<CourseTocParent> items, OnItemClickListener listener, boolean isItemsDownloadable) {
        super(items);
        this.mInflater = LayoutInflater.from(context);
        this.mItems = items;
        this.mContext = context;
        this.listener = listener;
        this.isItemsDownloadable = isItemsDownloadable;
        this.mCourseId = courseId;
        prefs = SessionUtility.getInstance(mContext);
        mApp = ApplicationLevel.getInstance();
        mSupportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        if(mSupportEmail.isEmpty()){
            mSupportEmail = "help@support.example";
        }

    }

    @Override
    public CourseTocParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.course_toc_item_parent, parentViewGroup, false);
        return new CourseTocParentViewHolder(view);
    }

    @Override
    public CourseTocChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.course_toc_item_child, childViewGroup, false);
        return new CourseTocChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(CourseTocParentViewHolder courseTocParentViewHolder, int position, CourseTocParent courseTocParent) {
        courseTocParentViewHolder.bind(courseTocParent, position);
    }

    @Override
    public void onBindChildViewHolder(CourseTocChildViewHolder courseTocChildViewHolder, int position, int childIndex, CourseTocItem courseTocChild) {
        courseTocChildViewHolder.bind(courseTocChild);
    }

    /**
     * Maps a status string, ignoring case, to the icon, its background and tint, and the progress
     * ring. NONE shows the download glyph with an empty ring; DOWNLOADING shows the stop glyph
     * with a determinate ring at progress out of 100; DOWNLOADED shows a green background with the
     * done glyph and no ring; QUEUED and PROCESSING show the stop glyph with a spinning ring. Any
     * other status, PAUSED included, hides the whole container. This method never makes the
     * container visible, so callers set its visibility first.
     */
    private void updateDownloadIcon(String type, int progress, ImageView downloadIcon, CircularProgressBar circularProgressBar, FrameLayout downloadIconParent) {
        if(type.equalsIgnoreCase("NONE")) {
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.stat_sys_download_anim0);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), android.graphics.PorterDuff.Mode.MULTIPLY);
            circularProgressBar.setVisibility(View.VISIBLE);
            circularProgressBar.setProgress(0);
            circularProgressBar.setIndeterminateMode(false);
        } else if(type.equalsIgnoreCase("DOWNLOADING")){
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.ic_stop_white);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), android.graphics.PorterDuff.Mode.MULTIPLY);
            circularProgressBar.setVisibility(View.VISIBLE);
            circularProgressBar.setProgress(progress);
            circularProgressBar.setProgressMax(100);
            circularProgressBar.setIndeterminateMode(false);
        } else if(type.equalsIgnoreCase("DOWNLOADED")){
            downloadIcon.setBackgroundResource(R.drawable.bg_circular_green);
            downloadIcon.setImageResource(R.drawable.ic_stat_download_complete);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.white), android.graphics.PorterDuff.Mode.MULTIPLY);
            circularProgressBar.setVisibility(View.GONE);
            circularProgressBar.setProgress(0);
            circularProgressBar.setIndeterminateMode(false);
        } else if(type.equalsIgnoreCase("QUEUED") || type.equalsIgnoreCase("PROCESSING")){
            downloadIcon.setBackgroundResource(R.drawable.empty_image);
            downloadIcon.setImageResource(R.drawable.ic_stop_white);
            downloadIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), android.graphics.PorterDuff.Mode.MULTIPLY);
            circularProgressBar.setVisibility(View.VISIBLE);
            circularProgressBar.setIndeterminateMode(true);
        } else {
            downloadIconParent.setVisibility(View.GONE);
        }

        // With downloads turned off, the container is hidden whatever the status is; bind can
        // still show it again afterwards for a lock icon.
        if(!isItemsDownloadable){
            downloadIconParent.setVisibility(View.GONE);
        }

    }

    /**
     * Sets a flag that refreshUi consumes on the next DOWNLOADED status for an item that the
     * listener reports as a pdf.
     */
    public void setOpenPdfAfterDownload(){
        openPdfAfterDownloadFlag = true;
    }

    /**
     * Acts on the item's stored download status: NONE starts a download, any in-progress state
     * offers to cancel, and DOWNLOADED offers to delete. Any other status does nothing.
     */
    public void handleDownloadItemClick(final CourseTocItem courseTocChild) {
        String status = courseTocChild.getDonloadStatus();
        switch (status){
            // The checks run in this order: course quota, concurrent-download limit, connectivity,
            // storage permission, and then the item type. Each failed check stops here with a
            // dialog, a toast or a permission request, and the row keeps its NONE status.
            case "NONE": {
                if(!isCourseDownloadable(mCourseId)){
                    showCourseNotDownloadableAlert();
                    return;
                }
                // A true result means another download is already running, so this one is refused;
                // clearing the open-after-download flag means a later completion will not open a
                // pdf.
                if(DownloadUtils.checkConcurrentDownloadLimit(prefs)){
                    if(openPdfAfterDownloadFlag){
                        openPdfAfterDownloadFlag = false;
                    }
                    Toast.makeText(mContext, mApp.getSpString(R.string.download_in_progress_alert, "download_in_progress_alert"), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(Utility.isInternetConnected(mContext)){
                    String[] permissionsNeeded = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    boolean granted = Utility.hasPermissions(mContext, permissionsNeeded);
                    if(granted){
                        // For pdfs the row is switched to DOWNLOADING at 0 before the url lookup,
                        // so the ring shows while the task runs; CheckVideoProcessingStatus does
                        // the same in its onPreExecute. Both tasks use the thread pool, so they do
                        // not wait behind tasks started with execute(), such as
                        // deleteCourseInBackground.
                        if(courseTocChild.getType().equalsIgnoreCase("pdf")) {
                            refreshUi(courseTocChild.getId(), "DOWNLOADING", 0);
                            new downloadPdfJsonTask(courseTocChild.getId(), courseTocChild.getTitle()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new CheckVideoProcessingStatus(courseTocChild).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }else{
                        // The listener only asks for the permission; nothing here retries the
                        // download, so the user has to tap again once it is granted.
                        listener.requestPermission();
                    }
                } else {
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
                }
            } break;

            // Every unfinished state leads to the same cancel dialog.
            case "PAUSED":
            case "DOWNLOADING":
            case "QUEUED":
            case "PROCESSING":{
                new AlertDialog.Builder(mContext)
                        .setTitle(mApp.getSpString(R.string.cancel_download_title, "cancel_download_title"))
                        .setMessage(mApp.getSpString(R.string.cancel_download_alert, "cancel_download_alert"))
                        .setCancelable(true)
                        .setNeutralButton((mApp.getSpString(R.string.yes, "yes")), (dialog, which) -> {
                            try {
                                Fetch fetch = Fetch.Impl.getDefaultInstance();
                                int courseItemDownloadId = DownloadUtils.getCourseItemDownloadId(prefs, mCourseId, courseTocChild.getId());
                                // -1 means no Fetch download id is stored for this item, so
                                // nothing is deleted and the row keeps its status. An exception is
                                // only printed and also leaves the row unchanged.
                                if(courseItemDownloadId != -1){
                                    fetch.delete(courseItemDownloadId);
                                    onItemDeleted(courseTocChild.getId());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        })
                        .setNegativeButton((mApp.getSpString(R.string.no, "no")), (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            } break;

            // Deleting is allowed only while online. When this removes the course's last
            // downloaded item, deleteCourseInBackground also posts the removal to the server.
            case "DOWNLOADED":{
                if(Utility.isInternetConnected(mContext)) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(mApp.getSpString(R.string.delete_item_label, "delete_item_label"))
                            .setMessage(mApp.getSpString(R.string.delete_course_item_alert, "delete_item_label"))
                            .setCancelable(true)
                            .setNeutralButton((mApp.getSpString(R.string.ok, "ok")), (dialog, which) -> {
                                // Files are removed first, so isEmptyCourseFolder sees the folder
                                // as it is after this item is gone. If no item subfolder remains,
                                // the whole course is removed in the background, which ends in
                                // onItemDeleted; otherwise onItemDeleted runs at once.
                                DownloadUtils.deleteItemOnFileSystem(mCourseId, courseTocChild.getId(), mContext);
                                if (isEmptyCourseFolder()) {
                                    deleteCourseInBackground(courseTocChild.getId());
                                } else {
                                    onItemDeleted(courseTocChild.getId());
                                }
                            })
                            .setNegativeButton((mApp.getSpString(R.string.cancel, "cancel")), (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .show();

                } else {
                    Toast.makeText(mContext, mApp.getSpString(R.string.delete_course_network_alert, "delete_course_network_alert"), Toast.LENGTH_LONG).show();
                }
            } break;
          
            default: {
                break;
            }
        }
    }

    /**
     * Builds the download url and the target path, then hands both to DownloadService. An empty
     * itemUrl means the url is built from the API; a non-empty one, as passed by the pdf task, is
     * used as it is. The row is set to DOWNLOADING first, so an exception thrown later leaves it
     * in that state.
     */
    public void initDownloader(String courseItemId, String title, String type, String itemUrl, String downloadQuality) {
        refreshUi(courseItemId, "DOWNLOADING", 0);
        String url;
        if (itemUrl.isEmpty()) {
            if(type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                // Video and audio ids are recorded as downloaded before the transfer starts;
                // onItemDeleted removes them again.
                prefs.addDownloadedVideoIdList(courseItemId);
                // A non-empty quality Q adds "&quality=Q" right after the device id; an empty one
                // leaves the parameter out.
                if(!downloadQuality.isEmpty()){
                    url = ApiClient.BASE_URL + "courses" + File.separator + mCourseId +
                            File.separator + type + "s" + File.separator + courseItemId + "/download/v1?" +
                            "deviceId=" + Utility.getDeviceId(mContext) + "&quality=" + downloadQuality +
                            "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() +
                            "&authToken=" + mApp.getSessionId() + "&mobile=mobile&apiVersion=2";

                } else {
                    url = ApiClient.BASE_URL + "courses" + File.separator + mCourseId +
                            File.separator + type + "s" + File.separator + courseItemId + "/download/v1?" +
                            "deviceId=" + Utility.getDeviceId(mContext) + "&orgId=" + mApp.getOrgId() +
                            "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() +
                            "&mobile=mobile&apiVersion=2";
                }
            } else {
                url = ApiClient.BASE_URL + "courses" + File.separator + mCourseId +
                        File.separator + type + "s" + File.separator + courseItemId + "/download?" +
                        "deviceId=" + Utility.getDeviceId(mContext) + "&orgId=" + mApp.getOrgId() +
                        "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() +
                        "&mobile=mobile&apiVersion=2";
            }

        } else {
            url = itemUrl;
        }

        DownloadUtils.updateLiveClassDownloadJson(prefs, mCourseId, courseItemId, "NONE", -1);
        String coursePath;
        // Zip archive for API downloads, plain file for a given item url
        if (itemUrl.isEmpty()) {
            coursePath = DownloadUtils.getBasePath(mContext) + "/" + mApp.getUserId_2() + "/" + mCourseId + "/" + courseItemId + ".zip";
        } else {
            coursePath = DownloadUtils.getBasePath(mContext) + "/" + mApp.getUserId_2() + "/" + mCourseId + "/" + courseItemId + "/" + type;
        }

        // DownloadService receives every setting as a named extra. The course type is always
        // "normal", and the discussion flag is read from the listener when the download starts.
        Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra("COURSE_ID", mCourseId);
        intent.putExtra("ITEM_ID", courseItemId);
        intent.putExtra("COURSE_PATH", coursePath);
        intent.putExtra("DOWNLOAD_URL", url);
        intent.putExtra("COURSE_TYPE", "normal");
        intent.putExtra("ITEM_TITLE", title);
        intent.putExtra("ITEM_TYPE", type);
        intent.putExtra("QUALITY", downloadQuality);
        intent.putExtra("ALLOW_DISCUSSION", listener.isItemWiseDiscussionEnabled());
        mContext.startService(intent);

    }

    /**
     * Translates an incoming status into one of the stored states NONE, QUEUED, DOWNLOADING,
     * PROCESSING or DOWNLOADED. CANCELLED and DELETED become NONE with a cancelled toast, and the
     * error group becomes NONE with a generic toast. A status not listed, such as PAUSED, falls
     * through the switch and changes nothing. Progress 0 keeps the stored progress, so
     * refreshUi(id, "DOWNLOADING", 0) restarts nothing visible, while -1 resets it to 0.
     */
    public void refreshUi(String courseItemId, String downloadStatus, int progress) {
        switch (downloadStatus) {
            case "QUEUED":
                updateItemDownloadStatusInListItem(courseItemId, "QUEUED", progress);
                break;
            case "DOWNLOADING":
                updateItemDownloadStatusInListItem(courseItemId, "DOWNLOADING", progress);
                break;
            case "PROCESSING":
                updateItemDownloadStatusInListItem(courseItemId, "PROCESSING", -1);
                break;
            case "CANCELLED": //cancelled download
            case "DELETED":
                updateItemDownloadStatusInListItem(courseItemId, "NONE", -1);
                Toast.makeText(mContext, mApp.getSpString(R.string.download_cancelled, "download_cancelled"), Toast.LENGTH_SHORT).show();
                break;
            case "DOWNLOADED":
                updateItemDownloadStatusInListItem(courseItemId, "DOWNLOADED", -1);
                // open the downloaded item only if it is a pdf
                if(openPdfAfterDownloadFlag && listener != null) {
                    if (!listener.isItemPdf(courseItemId)) return; // if item not pdf then return
                    openPdfAfterDownloadFlag = false;
                    // The "first" tag matches only the first parent's own item and ignores case;
                    // the "last" check uses exact equals through checkIfLastItemInTheList.
                    if (mItems.get(0).getItem().getId().equalsIgnoreCase(courseItemId)) {
                        listener.onItemClick(mItems.get(0).getItem(), "first");
                    } else if (checkIfLastItemInTheList(mItems.get(mItems.size() - 1), courseItemId)) {
                        CourseTocItem courseTocItem = getItemById(courseItemId);
                        if (courseTocItem != null) listener.onItemClick(courseTocItem, "last");
                    } else {
                        CourseTocItem courseTocItem = getItemById(courseItemId);
                        if (courseTocItem != null) listener.onItemClick(courseTocItem, "");
                    }

                }
                break;
            case "NONE":
                updateItemDownloadStatusInListItem(courseItemId, "NONE", -1);
                break;

            case "ERROR":
            case "REMOVED":
            case "FAILED":
            case "PROCESSING_ERROR":
                updateItemDownloadStatusInListItem(courseItemId, "NONE", -1);
                shoToast();
                break;
        }
    }

    // Will find the item in list and update its status
    private void updateItemDownloadStatusInListItem(String courseItemId, String downloadStatus, int progress) {
        int parentPos = -1, childPos = -1;
        boolean nextLevel = false;
        for (int i = 0; i < mItems.size(); i++) {
            CourseTocParent courseTocParent = mItems.get(i);
            CourseTocItem courseTocItem = courseTocParent.getItem();
            if(courseTocItem.getId().equalsIgnoreCase(courseItemId)) {
                parentPos = i;
                courseTocItem.setDonloadStatus(downloadStatus);
                // Progress above 0 is stored and -1 resets it to 0. Zero and any other negative
                // value leave the stored progress unchanged.
                if(progress > 0) {
                    courseTocItem.setDownloadProgress(progress);
                } else if(progress == -1){
                    courseTocItem.setDownloadProgress(0);
                }
                nextLevel = false;
                break;
            } else {
                if(courseTocParent.getChildList().size() > 0) {
                    List<CourseTocItem> childList = courseTocParent.getChildList();
                    for(int j = 0; j < childList.size(); j++) {
                        courseTocItem = childList.get(j);
                        if(courseTocItem.getId().equalsIgnoreCase(courseItemId)){
                            courseTocItem.setDonloadStatus(downloadStatus);
                            if(progress > 0) {
                                courseTocItem.setDownloadProgress(progress);
                            } else if(progress == -1){
                                courseTocItem.setDownloadProgress(0);
                            }
                            parentPos = i;
                            childPos = j;
                            nextLevel = true;
                            break;
                        }
                    }

                }

                // The inner break only leaves the child loop, so this flag is what stops the outer
                // loop once a child has matched.
                if(nextLevel) {
                    break;
                }

            }

        }

        if(parentPos >= 0 && childPos >= 0) {
            notifyChildChanged(parentPos, childPos);
        } else if(parentPos >= 0){
            notifyParentDataSetChanged(true);
        }
    }

    /**
     * Generic failure toast, shared by refreshUi's error statuses and the pdf task.
     */
    private void shoToast(){
        Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
    }

    /**
     * True when the recorded download count for the course is below the org's "downloadsPerCourse"
     * limit; otherwise the per-device answer from prefs decides. For example, a limit of 3 with 2
     * downloads recorded returns true without consulting the device check.
     */
    private boolean isCourseDownloadable(String courseId) {
        // An empty or non-numeric "downloadsPerCourse" goes straight to the per-device check.
        // Example: a limit of 3 with 3 downloads already recorded falls through to the per-device
        // check.
        int maxDownloads;
        try {
            maxDownloads = Integer.parseInt(prefs.getOrganizationInfoByString("downloadsPerCourse"));
        } catch (NumberFormatException e) {
            return prefs.isCourseDownloadableByDeviceId(courseId, Utility.getDeviceId(mContext));
        }
        int downloadCount = prefs.getCourseDownloadCountByCourseId(courseId);
        if(downloadCount < maxDownloads) {
            return true;
        }
        return prefs.isCourseDownloadableByDeviceId(courseId, Utility.getDeviceId(mContext));
    }

    /**
     * The alert text is filled with the raw org limit string and the support address.
     */
    private void showCourseNotDownloadableAlert() {
        Utility.alertdialog(mContext, mApp.getSpString(R.string.download_error, "download_error"), mApp.getSpString(R.string.course_not_downloadable_alert, "course_not_downloadable_alert", prefs.getOrganizationInfoByString("downloadsPerCourse"), mSupportEmail));
    }

    /**
     * Shows the host's progress overlay, posts the device and user ids to the course's offline
     * remove endpoint, and deletes the local course folder only on HTTP 200. The result is "true"
     * only when the server answered 200 and the folder deletion succeeded. Because it runs with
     * execute(), the task uses AsyncTask's serial executor.
     */
    private void deleteCourseInBackground(String itemId) {
        new AsyncTask<Void, Void, String>() {
            String UserDownloadedCourseJsonArray = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.showProgressContainer(mApp.getSpString(R.string.removing_item_please_wait, "removing_item_please_wait"));
            }

            @Override
            protected String doInBackground(Void... unused) {
                // The placeholder carries NULL_STATUS_CODE, so when the request throws, the status
                // check below fails and local files are kept.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                String result = "false";
                Map<String, String> params = new HashMap<>();
                params.put("deviceId", Utility.getDeviceId(mContext));
                params.put("studentUserId", mApp.getUserId_2());
                try {
                    response = ApiClient.doPostRequest("/offline/courses/" + mCourseId + "/remove", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    JSONObject jsonObject;

                    try {
                        jsonObject = new JSONObject(response.getResponse());
                        // When parsing fails, the array stays empty and the count json is not
                        // saved, but the folder is still deleted below.
                        UserDownloadedCourseJsonArray = jsonObject.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if(removeCourseData(mCourseId)) {
                        result = "true";
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                listener.hideProgressContainer();
                if (result.equals("true")) {
                    if (!UserDownloadedCourseJsonArray.isEmpty()) {
                        prefs.saveCourseDownloadCountJson(UserDownloadedCourseJsonArray);
                    }
                }

                // These two steps run whatever the result was, so the course leaves the downloaded
                // list and the row returns to NONE even when the server call failed.
                prefs.removeCourseFromDownloadedCourseList(mCourseId);
                onItemDeleted(itemId);
            }
        }.execute(null, null, null);
    }

    /**
     * A null or empty id does nothing. Otherwise the item's live-class json entry and its video id
     * record are cleared, the row is reset to NONE, and a success toast is shown; the NONE status
     * itself shows no toast in refreshUi.
     */
    private void onItemDeleted(String courseItemId){
        if(courseItemId == null || courseItemId.isEmpty()) return;
        DownloadUtils.removeItemFromLiveClassDownloadJson(prefs, mCourseId, courseItemId);
        prefs.removeVideoFromDownloadedVideoIdList(courseItemId);
        refreshUi(courseItemId, "NONE", -1);
        Toast.makeText(mContext, mApp.getSpString(R.string.delete_success_message, "delete_success_message"), Toast.LENGTH_SHORT).show();
    }

    private boolean removeCourseData(String courseId) {
        return deleteCourseOnFileSystem(courseId);
    }

    /**
     * Deletes base/user/course, recursively when it is a directory. Returns false when the path
     * does not exist or the recursive delete throws, and true otherwise.
     */
    private boolean deleteCourseOnFileSystem(String courseId) {
        String path = DownloadUtils.getBasePath(mContext) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + courseId;
        File directory = new File(path);
        if (directory.exists()) {
            if (directory.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(directory);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                directory.delete();
            }

            return true;
        }

        return false;
    }

    /**
     * "Empty" means the course folder holds no subdirectory; plain files do not count. If the
     * folder holds only I.json, as written by CheckVideoProcessingStatus, the result is true; if
     * it also holds a folder I2, the result is false. A missing folder gives true, and a null or
     * empty course id gives false, so the course-level delete is skipped.
     */
    private boolean isEmptyCourseFolder() {
        boolean empty = true;
        if(mCourseId == null || mCourseId.isEmpty()) return false;
        String path = DownloadUtils.getBasePath(mContext) + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId;
        File directory = new File(path);
        if (directory.isDirectory()) {
            File[] listFiles = directory.listFiles();
            for (File file : listFiles) {
                if (file.isDirectory()) {
                    empty = false;
                    break;
                }
            }
        }
        return empty;
    }

    /**
     * The argument is the last parent. When it has children, only its last child counts as the
     * last item; otherwise its own item does. For example, a last parent P with children [A, B]
     * makes B last but not P. Callers pass mItems.get(size - 1), so mItems must not be empty.
     */
    private boolean checkIfLastItemInTheList(CourseTocParent courseTocParent, String itemId) {
        if(courseTocParent.getChildList().size() > 0) {
            List<CourseTocItem> childList = courseTocParent.getChildList();
            return childList.get(childList.size() - 1).getId().equals(itemId);
        } else {
            return courseTocParent.getItem().getId().equals(itemId);
        }
    }

    /**
     * Searches depth-first, each parent's item before its children, with an exact id match;
     * returns null when the list is empty or nothing matches.
     */
    private CourseTocItem getItemById(String itemId) {
        if(mItems.size() == 0) return null;
        for(CourseTocParent parent: mItems) {
            if(parent.getItem().getId().equals(itemId)) {
                return parent.getItem();
            }

            if(parent.getChildList().size() > 0) {
                for(CourseTocItem childItem: parent.getChildList()) {
                    if(childItem.getId().equals(itemId)) {
                        return childItem;
                    }
                }

            }
        }

        return null;
    }

    /**
     * Rotates the arrow from 360 to 180 degrees about its centre over 300 ms; fillAfter keeps the
     * final angle so the arrow stays flipped after the animation ends.
     */
    private void animateExpand(ImageView mExpandIcon) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        mExpandIcon.setAnimation(rotate);
    }

    /**
     * The reverse turn, back from 180 to 360 degrees, keeping the end angle.
     */
    private void animateCollapse(ImageView mExpandIcon) {
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        mExpandIcon.setAnimation(rotate);
    }

    /**
     * Same flip over 10 ms; bind uses it so that a rebound, already expanded row shows its flipped
     * arrow without a visible animation.
     */
    private void animateExpandFast(ImageView mExpandIcon) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(10);
        rotate.setFillAfter(true);
        mExpandIcon.setAnimation(rotate);
    }

    /**
     * mSampleSectionIds is set only by the sample constructor; bind calls this only after checking
     * isSample, which short-circuits for adapters built the other way.
     */
    private boolean isSampleItemId(String id) {
        return mSampleSectionIds.contains(id);
    }

    /**
     * Host callbacks. onItemClick gets the tag "first", "last" or ""; isItemPdf is asked before a
     * finished download is opened; the quality sheet receives the variants JSON when more than one
     * variant exists.
     */
    public interface OnItemClickListener {
        void onItemClick(CourseTocItem item, String tag);
        void showProgressContainer(String message);
        boolean isItemPdf(String itemId);
        void hideProgressContainer();
        void requestPermission();
        void showDownloadQualityBottomSheet(String mVideoSectionId, String mVideoTitle, String mVideoType, String downloadQualityJson);
        boolean isItemWiseDiscussionEnabled();
    }

    /**
     * Expansion is toggled only from the arrow or from a label row's title, because
     * shouldItemViewClickToggleExpansion returns false.
     */
    public class CourseTocParentViewHolder extends ParentViewHolder {

        private TextView itemTitleView;
        private TextView itemSubTitleView;
        private TextView liveTitleView;
        private TextView newTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private LinearLayout mExpandButton;
        private View mAlternateView;
        private FrameLayout downloadIconParent;
        private CircularProgressBar mCircularProgressBar;
        private ImageView downloadIcon;
        private LinearLayout titleContainer;
        private CircularProgressBar mItemCircularProgressBar;

        private CourseTocParentViewHolder(View itemView) {
            super(itemView);
            itemTitleView = (TextView) itemView.findViewById(R.id.course_toc_title);
            itemSubTitleView = (TextView) itemView.findViewById(R.id.course_toc_sub_title);
            liveTitleView = (TextView) itemView.findViewById(R.id.live_now_icon);
            newTitleView = (TextView) itemView.findViewById(R.id.new_icon);
            itemIconView = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            mAlternateView = itemView.findViewById(R.id.alternate_view);
            mExpandIcon = (AppCompatImageView) itemView.findViewById(R.id.image_view);
            mExpandButton = (LinearLayout) itemView.findViewById(R.id.expand_field);
            downloadIconParent = (FrameLayout) itemView.findViewById(R.id.download_icon_container);
            mCircularProgressBar = (CircularProgressBar) itemView.findViewById(R.id.circular_progress_bar);
            mItemCircularProgressBar = (CircularProgressBar) itemView.findViewById(R.id.item_circular_progress_bar);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_course_imageview);
            titleContainer = (LinearLayout) itemView.findViewById(R.id.title_container);

            // The arrow animation starts before the library call that adds or removes the
            // children.
            mExpandIcon.setOnClickListener(view -> {
                if (isExpanded()) {
                    animateCollapse(mExpandIcon);
                    mExpandButton.invalidate();
                    collapseView();
                } else {
                    animateExpand(mExpandIcon);
                    mExpandButton.invalidate();
                    expandView();
                }
            });
        }

        /**
         * Sets or resets every view on each call, because holders are reused for other parents.
         * Order matters: container visibility comes from the item flag, updateDownloadIcon may
         * then hide it, and the lock check may then show it again.
         */
        public void bind(CourseTocParent courseTocParent, int currentPosition) {
            final CourseTocItem courseTocItem = courseTocParent.getItem();
            mAlternateView.setVisibility(View.GONE);
            itemTitleView.setText(courseTocItem.getTitle());
            if(courseTocItem.getTestStatus() != null && courseTocItem.getTestStatus().equalsIgnoreCase("live")) {
                liveTitleView.setText(mApp.getSpString(R.string.nowlive, "nowlive"));
                liveTitleView.setVisibility(View.VISIBLE);
            } else {
                liveTitleView.setVisibility(View.GONE);
            }

            if (courseTocItem.isNewItem()) {
                newTitleView.setVisibility(View.VISIBLE);
            } else {
                newTitleView.setVisibility(View.GONE);
            }

            if(courseTocItem.getSubTitle() != null && !courseTocItem.getSubTitle().isEmpty()) {
                itemSubTitleView.setText(courseTocItem.getSubTitle());
                itemSubTitleView.setVisibility(View.VISIBLE);
            } else {
                itemSubTitleView.setVisibility(View.GONE);
            }

            // A parent without children hides the arrow. An expanded one gets the fast flip; a
            // collapsed one has its animation cleared, which returns the arrow to its default
            // angle.
            if (courseTocParent.getChildList().size() == 0) {
                mExpandIcon.setVisibility(View.GONE);
            } else {
                if(isExpanded()) {
                    animateExpandFast(mExpandIcon);
                } else {
                    mExpandIcon.clearAnimation();
                }
                mExpandIcon.setVisibility(View.VISIBLE);
            }

            itemIconView.setImageResource(courseTocItem.getResourceId());
            downloadIconParent.setVisibility(courseTocItem.isShowDownloadIcon() ? View.VISIBLE : View.GONE);
            updateDownloadIcon(courseTocItem.getDonloadStatus(), courseTocItem.getDownloadProgress(), downloadIcon, mCircularProgressBar, downloadIconParent);
            if(courseTocItem.getItemProgress() > 0) {
                mItemCircularProgressBar.setProgress(courseTocItem.getItemProgress());
                mItemCircularProgressBar.setVisibility(View.VISIBLE);
            } else {
                mItemCircularProgressBar.setVisibility(View.GONE);
            }

            // Sample mode locks every non-label id outside the sample list, and in any other mode
            // a locked item shows the lock. Label rows never show one. Only the image is replaced,
            // so the background and ring state set earlier stay as they were.
            if (isSample && !isSampleItemId(courseTocItem.getId()) && !courseTocItem.getType().equals("label")) {
                downloadIcon.setImageResource(R.drawable.ic_lock);
                downloadIconParent.setVisibility(View.VISIBLE);
                mCircularProgressBar.setVisibility(View.GONE);
            } else if (courseTocItem.isLocked() && !courseTocItem.getType().equals("label")) {
                downloadIcon.setImageResource(R.drawable.ic_lock);
                downloadIconParent.setVisibility(View.VISIBLE);
                mCircularProgressBar.setVisibility(View.GONE);
            }

            // Certificate icons keep their own colours; every other parent icon is tinted.
            if ((courseTocItem.getType()).equals("certificate"))
                itemIconView.setColorFilter(null);
            else
                itemIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), android.graphics.PorterDuff.Mode.MULTIPLY);


            // A label title expands or collapses its children, and does nothing when it has none.
            // Any other title goes to the listener tagged by position. Unlike the child title,
            // this tap is not debounced.
            titleContainer.setOnClickListener(view -> {
                if (courseTocItem.getType().equalsIgnoreCase("label")) {
                    if (courseTocParent.getChildList().size() == 0)
                        return;
                    if (isExpanded()) {
                        animateCollapse(mExpandIcon);
                        mExpandButton.invalidate();
                        collapseView();
                    } else {
                        animateExpand(mExpandIcon);
                        mExpandButton.invalidate();
                        expandView();
                    }
                } else {

                    if(mItems.size() > 0) {
                        if(mItems.get(0).getItem().getId().equalsIgnoreCase(courseTocItem.getId())) {
                            listener.onItemClick(courseTocItem, "first");
                        } else if(checkIfLastItemInTheList(mItems.get(mItems.size() - 1), courseTocItem.getId())) {
                            listener.onItemClick(courseTocItem, "last");
                        } else {
                            listener.onItemClick(courseTocItem, "");
                        }

                    }
                }
            });

            // Taps within 1000 ms of the last handled tap on any row are ignored, which keeps a
            // double tap from starting two downloads or opening two dialogs.
            downloadIcon.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                handleDownloadItemClick(courseTocItem);

            });
        }

        /**
         * Turns off the library's whole-row expansion toggle.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }

    }

    /**
     * Child rows reuse the parent row fields but always hide the expand arrow and show the
     * alternate view, which parent rows hide.
     */
    public class CourseTocChildViewHolder extends ChildViewHolder {

        private TextView itemTitleView;
        private TextView itemSubTitleView;
        private TextView liveTitleView;
        private TextView newTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private View mAlternateView;
        private FrameLayout downloadIconParent;
        private ImageView downloadIcon;
        private CircularProgressBar mCircularProgressBar;
        private LinearLayout titleContainer;
        private CircularProgressBar mItemCircularProgressBar;

        private CourseTocChildViewHolder(View itemView) {
            super(itemView);
            itemTitleView = (TextView) itemView.findViewById(R.id.course_toc_title);
            itemSubTitleView = (TextView) itemView.findViewById(R.id.course_toc_sub_title);
            liveTitleView = (TextView) itemView.findViewById(R.id.live_now_icon);
            newTitleView = (TextView) itemView.findViewById(R.id.new_icon);
            itemIconView = (ImageView) itemView.findViewById(R.id.course_toc_icon);
            mExpandIcon = (AppCompatImageView) itemView.findViewById(R.id.image_view);
            mAlternateView = itemView.findViewById(R.id.alternate_view);
            downloadIconParent = (FrameLayout) itemView.findViewById(R.id.download_icon_container);
            downloadIcon = (ImageView) itemView.findViewById(R.id.download_course_imageview);
            mCircularProgressBar = (CircularProgressBar) itemView.findViewById(R.id.circular_progress_bar);
            mItemCircularProgressBar = (CircularProgressBar) itemView.findViewById(R.id.item_circular_progress_bar);
            titleContainer = (LinearLayout) itemView.findViewById(R.id.title_container);
        }

        public void bind(final CourseTocItem courseTocItem) {
            mExpandIcon.setVisibility(View.GONE);
            mAlternateView.setVisibility(View.VISIBLE);
            itemTitleView.setText(courseTocItem.getTitle());
            if(courseTocItem.getTestStatus() != null && courseTocItem.getTestStatus().equalsIgnoreCase("live")) {
                liveTitleView.setText(mApp.getSpString(R.string.nowlive, "nowlive"));
                liveTitleView.setVisibility(View.VISIBLE);
            } else {
                liveTitleView.setVisibility(View.GONE);
            }

            if(courseTocItem.getSubTitle() != null && !courseTocItem.getSubTitle().isEmpty()) {
                itemSubTitleView.setText(courseTocItem.getSubTitle());
                itemSubTitleView.setVisibility(View.VISIBLE);
            } else {
                itemSubTitleView.setVisibility(View.GONE);
            }

            if (courseTocItem.isNewItem()) {
                newTitleView.setVisibility(View.VISIBLE);
            } else {
                newTitleView.setVisibility(View.GONE);
            }
            itemIconView.setImageResource(courseTocItem.getResourceId());
            downloadIconParent.setVisibility(courseTocItem.isShowDownloadIcon() ? View.VISIBLE : View.GONE);
            updateDownloadIcon(courseTocItem.getDonloadStatus(), courseTocItem.getDownloadProgress(), downloadIcon, mCircularProgressBar, downloadIconParent);
            if(courseTocItem.getItemProgress() > 0) {
                mItemCircularProgressBar.setProgress(courseTocItem.getItemProgress());
                mItemCircularProgressBar.setVisibility(View.VISIBLE);
            } else {
                mItemCircularProgressBar.setVisibility(View.GONE);
            }
            // Children are always tinted; there is no certificate exception as there is for parent
            // rows.
            itemIconView.setColorFilter(ContextCompat.getColor(mContext, R.color.night_mode_color), android.graphics.PorterDuff.Mode.MULTIPLY);
            if (isSample && !isSampleItemId(courseTocItem.getId()) && !courseTocItem.getType().equals("label")) {
                downloadIcon.setImageResource(R.drawable.ic_lock);
                downloadIconParent.setVisibility(View.VISIBLE);
                mCircularProgressBar.setVisibility(View.GONE);
            } else if (courseTocItem.isLocked() && !courseTocItem.getType().equals("label")) {
                downloadIcon.setImageResource(R.drawable.ic_lock);
                downloadIconParent.setVisibility(View.VISIBLE);
                mCircularProgressBar.setVisibility(View.GONE);
            }
            // Debounced with the shared timestamp. Any child row exists only under a parent, so
            // mItems is non-empty here and get(0) is in range.
            titleContainer.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                if(mItems.get(0).getItem().getId().equalsIgnoreCase(courseTocItem.getId())) {
                    listener.onItemClick(courseTocItem, "first");
                } else if(checkIfLastItemInTheList(mItems.get(mItems.size() - 1), courseTocItem.getId())) {
                    listener.onItemClick(courseTocItem, "last");
                } else {
                    listener.onItemClick(courseTocItem, "");
                }
            });

            downloadIcon.setOnClickListener(view -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();
                handleDownloadItemClick(courseTocItem);
            });
        }

    }

    /**
     * Asks the server for the item's metadata before a non-pdf download. The resource object is
     * saved as <id>.json in the course folder, and the outcome comes back as a string code that
     * onPostExecute maps to a download, a quality sheet or an error toast. The request path always
     * uses "videos", whatever the item's type is.
     */
    private class CheckVideoProcessingStatus extends AsyncTask<String, Void, String> {
        boolean hasDownloadVariants = false;
        CourseTocItem item;
        String downloadQualityJson;

        private CheckVideoProcessingStatus(CourseTocItem item) {
            this.item = item;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshUi(item.getId(), "DOWNLOADING", 0);
        }

        @Override
        protected String doInBackground(String... urls) {
            String responseCode = "false";
            if (Utility.isInternetConnected(mContext)) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                try {
                    response = ApiClient.doGetRequest("courses/" + mCourseId + "/videos/"+ item.getId() +"/get", params, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                // The auth mismatch is recognised by the exact response body and is checked before
                // the status code. Any other non-200 answer leaves "false" as the result.
                if (response.getResponse().equals("Auth token do not match")) {
                    responseCode = "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response.getResponse()).getJSONObject("galridex:resource");
                        try {
                            File dir = new File(DownloadUtils.getBasePath(mContext) + "/"
                                    + mApp.getUserId_2() + "/" + mCourseId);
                            File file = new File(dir, item.getId() + ".json");
                            FileUtils.writeStringToFile(file, jsonObject.toString());

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // "underProcess" wins over everything else, and "completed" counts as true
                        // when it is missing. Quality choice is offered only when the variants
                        // object has more than one entry: two entries open the sheet, while a
                        // single one goes straight to a download without a quality.
                        if (jsonObject.optBoolean("galridex:underProcess", false)) {
                            responseCode = "underProcess";
                        } else if (jsonObject.optBoolean("galridex:completed", true)) {
                            responseCode = "true";
                            if (jsonObject.has("galridex:downloadVariants")) {
                                JSONObject downloadVariantObject = jsonObject.getJSONObject("galridex:downloadVariants");
                                if(downloadVariantObject.length() > 1) {
                                    hasDownloadVariants = true;
                                    downloadQualityJson = downloadVariantObject.toString();
                                }
                            }
                        } else {
                            responseCode = "not_completed";
                        }

                    } catch (JSONException e) {
                        // A body without the resource object, or any other JSON error, ends as the
                        // generic failure.
                        responseCode = "false";
                        e.printStackTrace();
                    }

                }
            } else {
                responseCode = "no_internet";
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (result) {
                case "no_internet":
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet,"nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "true":
                    // When the sheet is shown, the row keeps the DOWNLOADING state set in
                    // onPreExecute until a later refreshUi changes it.
                    if(hasDownloadVariants){
                        listener.showDownloadQualityBottomSheet(item.getId(), item.getTitle(), item.getType(), downloadQualityJson);
                    } else {
                        try {
                            initDownloader(item.getId(), item.getTitle(), item.getType(), "", "");
                        } catch (IllegalStateException e) {
                            // An IllegalStateException from initDownloader is reported as a
                            // storage error.
                            Toast.makeText(mContext, mApp.getSpString(R.string.storage_error,"storage_error"), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case "underProcess":
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mApp.getSpString(R.string.video_in_process_error,"video_in_process_error"), Toast.LENGTH_LONG).show();
                    break;
                case "false":
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "not_completed":
                    refreshUi(item.getId(), "NONE", 0);
                    Toast.makeText(mContext, mApp.getSpString(R.string.video_processing_failed_error,"video_processing_failed_error"), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Downloads the pdf's zip to base/user/course/<id>.zip via DownloadUtils.downloadZipFile,
     * which returns JSON text. If "allowDownload" is true, the name becomes "open_book.pdf" and
     * the file url comes from a second request; otherwise the name stays "book.pdf" and the url is
     * read from that JSON. The name is later passed to initDownloader as the type, so it becomes
     * the file name in the target path.
     */
    private class downloadPdfJsonTask extends AsyncTask<Void, Void, String> {
        String itemId, itemTitle;
        String fileName = "book.pdf";
        String url = null;

        private downloadPdfJsonTask(String itemId, String title) {
            this.itemId = itemId;
            this.itemTitle = title;
        }

        @Override
        protected String doInBackground(Void... unused) {
            try {
                // Only the device id is URL-encoded, using UTF-8; the other query values are
                // appended as they are.
                String requestUrl = ApiClient.BASE_URL + "courses/" + mCourseId + "/pdfs/"
                        + itemId + "/download/zip?deviceId=" + URLEncoder.encode(Utility.getDeviceId(mContext),"UTF-8")
                        + "&orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2()
                        + "&authToken=" + mApp.getSessionId() + "&mobile=mobile";
                String path = DownloadUtils.getBasePath(mContext) + "/"
                        + ApplicationLevel.getInstance().getUserId_2() + "/" + mCourseId + "/" + itemId + ".zip";
                String data = DownloadUtils.downloadZipFile(mContext, requestUrl, path, mCourseId, itemId);
                // No JSON from the zip download means no url, so onPostExecute takes the failure
                // path.
                if(data == null) {
                    return null;
                } else {
                    JSONObject object = new JSONObject(data);
                    boolean isPdfDownloadable = object.optBoolean("allowDownload", false);
                    if(isPdfDownloadable) {
                        fileName = "open_book.pdf";
                        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        Map<String, String> params = new HashMap<>();
                        try {
                            response = ApiClient.doGetRequest("courses/" + mCourseId + "/pdfs/"+ itemId +"/download", params);
                        } catch (IllegalStateException | IOException e) {
                            e.printStackTrace();
                        }

                        if (response.getStatusCode() == 200) {
                            JSONObject responseJsonObject;
                            try {
                                responseJsonObject = new JSONObject(response.getResponse());
                                // A non-200 answer, or a body without "url", leaves url null.
                                url = responseJsonObject.getString("url");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // getString throws when "url" is missing; the catch below then leaves url
                        // null.
                        url = object.getString("url");
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return url;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            // A url starts the download; null resets the row to NONE and shows the generic error.
            if(url != null) {
                initDownloader(itemId, itemTitle, fileName, url, "");
            } else {
                refreshUi(itemId, "NONE", 0);
                shoToast();
            }
        }
    }
}
