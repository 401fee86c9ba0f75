/*
 * Shows a course's table of contents as an expandable list and opens the screen that matches each
 * item's type, from PDFs and videos to live classes, assessments and certificates.
 * onActivityCreated reads the fragment arguments, flattens the parent and child tree held by
 * CourseTocDataManager into mTocItemsLinearList, builds the adapter and registers two broadcast
 * receivers that onDestroy removes. Taps from the adapter, next and previous requests from the
 * host activity through openCourseItem, and an OPEN_ITEM argument all arrive in onItemClick, which
 * applies the lock and preview gates before dispatching by type. Most openers run an AsyncTask
 * that fetches or decrypts item metadata off the main thread and starts an activity in
 * onPostExecute. PDF downloads share fields such as currentItem, filePath and pass between
 * openPdf, the DownloadManager completion receiver and startCoursePdfPlayerActivity.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseItemDiscussionActivity;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.activity.YtLiveActivity;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.adapters.CourseTocItemAdapter;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.spextractor.ExtractorException;
import com.galridex.reader.spextractor.GalridexStreamExtractor;
import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;
import com.galridex.reader.spextractor2.SpFile;
import com.galridex.reader.spextractor2.GalridexExtractor;
import com.galridex.reader.spextractor2.VideoMeta;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.CourseTocDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class CourseTocFragment extends Fragment implements CourseTocItemAdapter.OnItemClickListener,
        CourseTocActivity2.CourseListener, DownloadQualityBottomSheet.DownloadQualityListener {

    /**
     * Course id from the COURSE_ID argument; it goes into every API path built here, keys the
     * decrypt manager and CourseTocDataManager, and lets the progress receiver drop broadcasts for
     * other courses.
     */
    private String mCourseID;
    /**
     * Course type from the arguments; it helps select the adapter variant, picks the
     * downloaded-books base path in preferences and, as "sdcard", allows assessments to load
     * without a connection.
     */
    private String mCourseType;
    /**
     * When true and the course is not a sample, a PDF must be on the device before it opens, so
     * onItemClick starts a download first.
     */
    private boolean isItemDownloadable;
    /**
     * Controlled flow refuses items whose enabled flag is off and sends completed assessments
     * straight to analytics; sample mode forces it to false.
     */
    private boolean isControlledFlow;
    /**
     * Whole course stored on the device; when true the decrypt manager is set up in
     * onActivityCreated and PDFs, uploaded videos and audio are read from local files.
     */
    private boolean isDownloaded;

    private RecyclerView mCourseTocRecyclerView;
    private CourseTocItemAdapter mAdapter;

    private Context mContext;
    private ApplicationLevel mApp;
    private CourseTocActivity2 mActivity;
    private Bundle args;
    /**
     * Card container with the label mProgressDialogText, used by openPdf and by the host through
     * showProgressContainer; mProgressBar2 is the bare spinner used by the video, live class and
     * assessment tasks.
     */
    private CardView mProgressBar;
    private ProgressBar mProgressBar2;
    private TextView mProgressDialogText;
    /**
     * Holders for the latest assessment and certificate tasks; starting a new one cancels the old
     * one, and a cancelled AsyncTask skips onPostExecute, so only the latest task opens anything.
     */
    private CheckForAttemptedTestTask mTestLoader;
    /**
     * Parent and child tree shared with the adapter; openCourseItem changes completed and enabled
     * flags on these same objects. It is null when CourseTocDataManager had nothing, and
     * openCourseItem returns early on that.
     */
    private List<CourseTocParent> mTocItemsOriginal;
    private CourseDecryptManager mDecryptManager;
    private LoadAssessmentInstructionTask mLoadAssessmentInstructionTask;
    private GetCertificateStatusTask mGetCertificateStatusTask;
    /**
     * Either a content tree URI (it starts with "content") or a file path; initDecryptManager
     * chooses how to open the course from this prefix and fills in a default path when it is
     * empty.
     */
    private String mCoursePath = "";

    /**
     * Flat copy in display order, each parent followed by its children, labels included; the prev,
     * next, first, last and id lookups all use it. Example: P1 with c1 and c2, then P2 without
     * children, gives P1, c1, c2, P2.
     */
    private List<CourseTocItem> mTocItemsLinearList = new ArrayList<>();

    /**
     * Ids that may be opened in sample mode; onItemClick shows the no-preview toast for every
     * other id, so an empty list blocks all items.
     */
    private ArrayList<String> mSampleSectionIds = new ArrayList<>();
    /**
     * Sample mode, read from IS_SAMPLE; besides the preview gate it selects the preview API paths
     * and the sample adapter.
     */
    public boolean isSample = false;
    /**
     * Defaults to true here, but onActivityCreated replaces it with ALLOW_DISCUSSION, which
     * defaults to false.
     */
    private boolean allowDiscussions = true;

    public static boolean mDownloading;


    /**
     * Receiver for the system DownloadManager completion broadcast, created and registered in
     * registerReceiver.
     */
    private BroadcastReceiver mDownloadCompleteReciever;
    private DownloadManager mDownloadManager;
    /**
     * Id of the PDF download this fragment enqueued last; -1 means none, and the receiver ignores
     * every completion until a download has been enqueued.
     */
    private long downloadReferenceId = -1;

    /**
     * Watermark flag for the video players; startCourseVideo replaces it with the server's
     * allowWatermark value, and that value stays for later openings from this fragment, live
     * classes included.
     */
    private boolean   showWatermark    = true;

    /**
     * PDF state: pass, filePath, allowDownload and allowWaterMark are written by openPdf's
     * background thread or by the download receiver and read by startCoursePdfPlayerActivity;
     * allowDownload and allowWaterMark change only when the metadata carries the matching key.
     */
    private String pass = "";
    private String filePath = "";
    private boolean allowDownload = false;
    private boolean allowWaterMark = false;
    private boolean bookmarkSupport = false;
    /**
     * Item and index recorded when openPdf starts a download, so the completion receiver can open
     * the right PDF later.
     */
    private String currentIndex;
    private CourseTocItem currentItem;
    private SessionUtility mPrefs;
    /**
     * Page to open the PDF at; 0 means no jump, and the extra is only sent when it is above 0.
     */
    private int mGoToPage = 0;
    /**
     * Time of the last accepted tap in elapsedRealtime milliseconds, used by the one second
     * debounce in onItemClick.
     */
    private long mLastClickTime = 0;

    public CourseTocFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext and mActivity are the same object; the cast throws ClassCastException if the
        // host is not a CourseTocActivity2.
        mContext = context;
        mActivity = (CourseTocActivity2) context;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is only built in onActivityCreated, so a save before then skips it; what it
        // writes is read back at the end of onActivityCreated.
        if (mAdapter != null) mAdapter.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.course_toc_fragment2, container, false);
        mCourseTocRecyclerView = view.findViewById(R.id.course_item_list);
        mProgressBar = view.findViewById(R.id.progress_bar_container);
        mProgressBar2 = view.findViewById(R.id.progress_bar2);
        mProgressDialogText = view.findViewById(R.id.progress_label);
        RelativeLayout mainContaner = view.findViewById(R.id.parent_container);
        // Only the list is shown at first; the card appears while a PDF opens or when the host
        // asks for it.
        mProgressBar.setVisibility(View.GONE);
        mCourseTocRecyclerView.setVisibility(View.VISIBLE);
        mCourseTocRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        // Arguments are kept here and read in onActivityCreated, which therefore depends on
        // onCreateView having run first.
        args = getArguments();

        // A string resource holding "true" picks the background drawable; any other value uses a
        // plain color.
        if (mContext.getString(R.string.is_my_course_bg_image).equals("true")) {
            mainContaner.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
        } else mainContaner.setBackgroundColor(getResources().getColor(R.color.bg_my_course));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApp = ApplicationLevel.getInstance();
        // Course id and type come straight from the arguments; COURSE_ID must be present, since it
        // is dereferenced in the progress receiver.
        mCourseID = args.getString("COURSE_ID");
        mCourseType = args.getString("COURSE_TYPE");
        isItemDownloadable = args.getBoolean("IS_ITEM_DOWNLOADABLE");
        isSample = args.getBoolean("IS_SAMPLE", false);
        allowDiscussions = args.getBoolean("ALLOW_DISCUSSION", false);
        bookmarkSupport = args.getBoolean("BOOKMARK_SUPPORT", false);

        // Optional item to open as soon as the list is ready; null or empty means none.
        String openItemId = args.getString("OPEN_ITEM");

        // mGoToPage keeps 0 when the key is absent, which startCoursePdfPlayerActivity treats as
        // no page jump.
        if (args.containsKey("GO_TO_PAGE")) {
            mGoToPage = args.getInt("GO_TO_PAGE");
        }

        // Sample mode ignores the controlled flow and downloaded arguments and always streams.
        if (isSample) {
            isControlledFlow = false;
            isDownloaded = false;

            JSONArray sampleSectionArrays = null;
            try {
                // SAMPLE_SECTIONS is a JSON array of id strings; a JSONException leaves the list
                // empty, which blocks every preview.
                sampleSectionArrays = new JSONArray(args.getString("SAMPLE_SECTIONS"));
                if (sampleSectionArrays.length() > 0) {
                    for (int i = 0; i < sampleSectionArrays.length(); i++) {
                        mSampleSectionIds.add(sampleSectionArrays.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            isControlledFlow = args.getBoolean("IS_CONTROLLED_FLOW", false);
            isDownloaded = args.getBoolean("IS_DOWNLOADED", false);
        }


        // May hold a content URI or a file path; initDecryptManager also fills it in when it is
        // empty.
        mCoursePath = args.getString("COURSE_PATH");

        // Downloaded courses get their decrypt manager up front; the other paths create it on
        // demand behind the same null check.
        if (isDownloaded) initDecryptManager();

        // The tree comes from a per-course singleton. When it is null the method toasts and
        // returns before building the adapter or registering either receiver, so mAdapter stays
        // null.
        mTocItemsOriginal = CourseTocDataManager.getInstance(mCourseID).getTocItems();
        if (mTocItemsOriginal == null) {
            Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT).show();
            return;
        }

        // These track where an item marked new sits, so the list can open at it.
        CourseTocParent firstParentWithChild = null;
        boolean isNewItemTocFound = false;
        int newActiveParentIndex = -1;
        int newActivChildIndex = -1;
        // Trace: if parent 0 is new and has no children, newActiveParentIndex becomes 0 and the
        // loop goes on; at the next parent with children, a new child sets both indexes and ends
        // the search, otherwise the break below ends it with only the parent index set. With no
        // new items every parent is scanned and both indexes stay -1.
        outerloop:
        for (int i = 0; i < mTocItemsOriginal.size(); i++) {
            CourseTocParent parent = mTocItemsOriginal.get(i);
            if (parent.getItem().isNewItem()) {
                newActiveParentIndex = i;
            }
            if (parent.getChildList().size() > 0) {
                List<CourseTocItem> children = parent.getChildList();
                for (int k = 0; k < children.size(); k++) {
                    if (children.get(k).isNewItem()) {
                        isNewItemTocFound = true;
                        newActiveParentIndex = i;
                        newActivChildIndex = k;
                        break outerloop;
                    }
                }
                // Stop at the first parent with children once a new item is known
                if (newActiveParentIndex >= 0 || isNewItemTocFound) break;
            }
        }

        // Builds the flat list in display order, and remembers the first parent with children so
        // it can be expanded by default.
        for (CourseTocParent parent : mTocItemsOriginal) {
            mTocItemsLinearList.add(parent.getItem());
            if (parent.getChildList().size() > 0) {
                if (firstParentWithChild == null) firstParentWithChild = parent;
                mTocItemsLinearList.addAll(parent.getChildList());
            }
        }

        mPrefs = SessionUtility.getInstance(mContext);

        // Hands this fragment to the host so it can call openCourseItem and the other
        // CourseListener methods.
        mActivity.setListener(this);


        // Three adapter forms: the sample one gets the previewable ids, the others a download
        // flag. The flag is true when the item-download setting applies to this course type, or
        // when the app's package name resource contains a fixed substring; && binds before ||, so
        // that second test alone is enough.
        if (isSample) {
            mAdapter = new CourseTocItemAdapter(mContext, mCourseID, mTocItemsOriginal, this, mSampleSectionIds);
        } else if (isItemDownloadable && Utility.isIndivisualItemDownload(mCourseType) ||
                getResources().getString(R.string.packageName).contains("suraasa")) {
            mAdapter = new CourseTocItemAdapter(mContext, mCourseID, mTocItemsOriginal, this, true);
        } else {
            mAdapter = new CourseTocItemAdapter(mContext, mCourseID, mTocItemsOriginal, this, false);
        }

        mCourseTocRecyclerView.setAdapter(mAdapter);
        // The first parent with children starts expanded, whatever the new-item search found.
        if (firstParentWithChild != null) mAdapter.expandParent(firstParentWithChild);

        // A parent holding a new child is expanded too and scrolled to; a new parent without a new
        // child is only scrolled to.
        if (newActiveParentIndex != -1 && newActivChildIndex != -1) {
            mAdapter.expandParent(newActiveParentIndex);
            mCourseTocRecyclerView.scrollToPosition(newActiveParentIndex);
        } else if (newActiveParentIndex != -1) {
            mCourseTocRecyclerView.scrollToPosition(newActiveParentIndex);
        }

        // Restored after the defaults above, so the saved expansion state wins over them.
        if (savedInstanceState != null) {
            mAdapter.onRestoreInstanceState(savedInstanceState);
        }

        // Local broadcasts report per-item download progress and feed it to the adapter. onDestroy
        // unregisters this receiver.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mDownloadReceiver,
                new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));


        // DownloadManager completions come as system broadcasts on the context, not local ones, so
        // this receiver is registered separately; unRegisterRecivers in onDestroy removes it.
        registerReceiver();



        // Opens the item named by OPEN_ITEM; the type tells the viewer whether it is the last or
        // first entry, and "last" wins when the list holds only this item because that test runs
        // first. mLastClickTime is still 0 here, so the debounce does not block this call.
        if (openItemId != null && openItemId.length() > 0) {
            String type = "";
            if (isLastItem(openItemId)) type = "last";
            else if (isFirstItem(openItemId)) type = "first";
            CourseTocItem itemToOpen = getItemById(openItemId);
            onItemClick(itemToOpen, type);
        }
    }

    @Override
    public void onDestroy() {
        // Both receivers are removed here; the system one through a helper that swallows the error
        // when it was never registered.
        unRegisterRecivers();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    private void showLockedItemMessage() {
        String msg = mApp.getSpString(R.string.locked_item_msg, "locked_item_msg");
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    private void showNoPreviewMessage() {
        String msg = mApp.getSpString(R.string.no_preview_msg, "no_preview_msg");
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the id of the entry before itemId, scanning the flat list from the end down to index
     * 1. Empty string for an empty list, the first entry or an unknown id. Unlike getNextItemId it
     * does not skip labels: for L, a, b the entry before a is L.
     */
    private String getPrevItemId(String itemId) {
        String nextITemId = "";
        if (mTocItemsLinearList.size() < 1) return nextITemId;

        if (mTocItemsLinearList.get(0).getId().equals(itemId)) return nextITemId;

        for (int i = mTocItemsLinearList.size() - 1; i > 0; i--) {
            CourseTocItem item = mTocItemsLinearList.get(i);
            if (item.getId().equals(itemId)) return mTocItemsLinearList.get(i - 1).getId();
        }
        return nextITemId;
    }

    /**
     * First item with a matching id in the flat list, or null when none matches.
     */
    private CourseTocItem getItemById(String itemId) {
        for (CourseTocItem item : mTocItemsLinearList) {
            if (item.getId().equals(itemId)) return item;
        }
        return null;
    }

    /**
     * Returns the id of the first non-label entry after itemId. For a, L, b the next of a is b;
     * for the last entry or an unknown id it returns an empty string.
     */
    private String getNextItemId(String itemId) {
        if (mTocItemsLinearList.size() < 1) return "";

        boolean collectNext = false;
        for (CourseTocItem item : mTocItemsLinearList) {

            if (collectNext) {
                if (item.getType().equals("label")) continue;
                return item.getId();
            }

            if (item.getId().equals(itemId)) collectNext = true;


        }
        return "";
    }

    /**
     * True only when itemId matches the final flat entry; an empty list gives false. isFirstItem
     * does the same for index 0.
     */
    private boolean isLastItem(String itemId) {
        int lastItemIndex = mTocItemsLinearList.size() - 1;
        if (lastItemIndex >= 0) {
            return mTocItemsLinearList.get(lastItemIndex).getId().equals(itemId);
        } else return false;
    }

    private boolean isFirstItem(String itemId) {
        if (mTocItemsLinearList.size() > 0) return mTocItemsLinearList.get(0).getId().equals(itemId);
        else return false;
    }

    /**
     * Called by the host to step through the course. "next" marks the current item completed and
     * enabled on the shared tree objects and, when unlockNextItem is set, enables the next one so
     * the controlled-flow gate in onItemClick lets it open. Any other direction opens the previous
     * entry and changes no flags. The chosen item goes through onItemClick, so the one second
     * debounce still applies.
     */
    @Override
    public void openCourseItem(String currentItemId, String direction, boolean unlockNextItem) {
        if (mTocItemsOriginal == null) return;

        CourseTocItem nextItem = null;
        String type = "";
        if (direction.equals("next")) {
            String nextItemId = getNextItemId(currentItemId);
            // "last" goes to the viewer when the item being opened is the final entry of the flat
            // list.
            if (isLastItem(nextItemId)) type = "last";

            // Walks parents and their children in the same order as the flat list; when both ids
            // are present the current item comes before the next one, so it is marked before the
            // search reaches the next item.
            outerloop:
            for (CourseTocParent parent : mTocItemsOriginal) {
                CourseTocItem item = parent.getItem();

                if (item.getId().equals(currentItemId)) {
                    item.setCompleted(true);
                    item.setEnabled(true);
                }
                if (item.getId().equals(nextItemId)) {
                    nextItem = item;
                    if (unlockNextItem) nextItem.setEnabled(true);
                    break outerloop;
                }

                if (parent.getChildList().size() > 0) {
                    for (CourseTocItem child : parent.getChildList()) {

                        if (child.getId().equals(currentItemId)) {
                            child.setCompleted(true);
                            child.setEnabled(true);
                        }
                        if (child.getId().equals(nextItemId)) {
                            nextItem = child;
                            if (unlockNextItem) nextItem.setEnabled(true);
                            break;
                        }
                    }
                }
            }
        } else {
            // Nothing opens before the first entry.
            if (isFirstItem(currentItemId)) return;
            String prevItemId = getPrevItemId(currentItemId);
            // "first" goes to the viewer when the item being opened is the first entry.
            if (isFirstItem(prevItemId)) type = "first";
            outerloop:
            for (CourseTocParent parent : mTocItemsOriginal) {
                CourseTocItem item = parent.getItem();
                if (item.getId().equals(prevItemId)) {
                    nextItem = item;
                    break outerloop;
                }

                if (parent.getChildList().size() > 0) {
                    for (CourseTocItem child : parent.getChildList()) {
                        if (child.getId().equals(prevItemId)) {
                            nextItem = child;
                            break;
                        }
                    }
                }
            }
        }

        // With no match, for example when the current item was the last so the next id is empty,
        // nothing opens.
        if (nextItem != null) {
            onItemClick(nextItem, type);
        }
    }

    /**
     * Single entry point for opening an item; index is forwarded as the INDEX extra and also
     * carries "first" or "last" from openCourseItem. Checks run in order: debounce, label, sample
     * preview, controlled-flow lock and content scheduling, then dispatch by type.
     */
    @Override
    public void onItemClick(final CourseTocItem item, final String index) {

        // Debounce: taps at 5000 ms and 5600 ms open only the first, and one at 6100 ms opens. The
        // time is recorded before the label and lock checks, so a tap on a label or a locked item
        // also starts the one second window.
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = now;


        /**
         * Check for label
         */
        if (item.getType().equalsIgnoreCase("label")) return;

        /**
         * Check for Sample section
         */
        if (isSample && !mSampleSectionIds.contains(item.getId())) {
            showNoPreviewMessage();
            return;
        }

        /**
         * Check for locked item
         */
        if (isControlledFlow && !item.isEnabled()) {
            showLockedItemMessage();
            return;
        }

        /**
         * Check for content scheduling and item locked for a particular date
         */
        if (mActivity.isContentScheduling() && item.isLocked()) {
            mActivity.showContentSchedulingToast(item);
            return;
        }

        /**
         * Logic to start Appropriate player for each type
         */
        if (item.getType().equals("pdf")) {
            // Downloadable PDFs in a non-sample course must be on the device: one that is
            // downloading is ignored, one that is downloaded (or any PDF in a downloaded course)
            // opens, and any other starts a download.
            if (!isSample && isItemDownloadable) {
                if (item.getDonloadStatus().equalsIgnoreCase("DOWNLOADING")) {
                    //Already downloading
                    return;
                } else if (isDownloaded || item.getDonloadStatus().equalsIgnoreCase("DOWNLOADED")) {
                    // Already downloaded
                    openPdf(item, index);
                } else {
                    // Download first; the pdf is opened after the download
                    mAdapter.setOpenPdfAfterDownload();
                    mAdapter.handleDownloadItemClick(item);
                    return;
                }
            } else {
                openPdf(item, index);
            }
        } else if (item.getType().equals("certificate")) {
            // Certificates are course-level, so no item id is passed; the status request decides
            // whether one can be downloaded.
            getCertificateStatus();
        } else if (item.getType().equals("liveclass")) {
            // Live classes and their recordings share one loader; the boolean picks the recording
            // endpoint and handling.
            startLiveVideo(item.getId(), item.getTitle(), false);
        } else if (item.getType().equals("liveclassrecording")) {
            startLiveVideo(item.getId(), item.getTitle(), true);
        } else if (item.getType().equals("video") || item.getType().equals("audio")) {
            // Video and audio both go through startCourseVideo, which tells them apart from the
            // type in the server metadata.
            startCourseVideo(item.getId(), item.getDonloadStatus(), item.getVideoType(), item.getTitle(), item.getVideoSeekPosition(), item.isCompleted());
        } else if (item.getType().equals("assessment") || item.getType().equals("livetest")) {

            // Sample users cannot open tests.
            if (isSample) {
                showNoPreviewMessage();
                return;
            }

            if (isControlledFlow && item.isCompleted()) {
                // Controlled flow item is already attempted successfully. Start assessment Analytics Activity;
                startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), index, item.isCompleted(), item.getType());
            } else {
                // Check for attempted test

                if (Utility.isInternetConnected(mContext)) {
                    // Online, attempts are checked first; offline, only downloaded or sdcard-type
                    // courses go on to the instructions, and the rest get the no-internet toast.
                    checkForAttemptedTest(item, index);
                } else {
                    if (isDownloaded || mCourseType.equalsIgnoreCase("sdcard")) {
                        loadAssessmentInstruction(item, index);
                    } else {
                        Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (item.getType().equalsIgnoreCase("startdiscussion") || item.getType().equalsIgnoreCase("replydiscussion")) {
            if (isSample) {
                showNoPreviewMessage();
                return;
            }

            // Discussions need a connection; offline in a downloaded course shows the no-internet
            // toast, offline otherwise does nothing.
            if (Utility.isInternetConnected(mContext)) {
                Intent intent = new Intent(mContext, CourseItemDiscussionActivity.class);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("ITEM", item);
                intent.putExtra("INDEX", index);
                startActivity(intent);
            } else if (isDownloaded) {
                Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            }
        } else if (item.getType().equals("scorm")) {
            // Example: course c1 and item s2 give BASE_URL followed by
            // courses/c1/scorms/s2/render/index.html.
            String scormUrl = ApiClient.BASE_URL + "courses" + "/" +
                    mCourseID + "/" + "scorms" + "/" + item.getId() + "/render/index.html";
            Intent intent = new Intent(mContext, ScormActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("URL", scormUrl);
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
            intent.putExtra("IS_COMPLETED", item.isCompleted());
            startActivity(intent);
        } else if (item.getType().equalsIgnoreCase("article") ||
                item.getType().equalsIgnoreCase("link") ||
                item.getType().equalsIgnoreCase("activity") ||
                item.getType().equalsIgnoreCase("form")) {
            // Article, link, activity and form items all open in WebviewActivity. Downloaded
            // courses send an empty URL; otherwise the articles URL carries the session token,
            // user id and org id as query parameters.
            Intent intent = new Intent(mContext, WebviewActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            if (isDownloaded) {
                intent.putExtra("URL", "");
            } else {
                if (item.getType().equalsIgnoreCase("scorm")) {
                    String scormUrl = ApiClient.BASE_URL + "courses" + "/" +
                            mCourseID + "/" + "scorms" + "/" + item.getId() + "/render/index.html";
                    intent.putExtra("URL", scormUrl);
                } else {
                    String url = ApiClient.BASE_URL + "courses" + "/" +
                            mCourseID + "/" + "articles" + "/" + item.getId()
                            + "/get?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId();
                    intent.putExtra("URL", url);
                }

            }
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("ITEM_TYPE", item.getType());
            if (item.getType().equalsIgnoreCase("activity")) {
                // Only activity items carry ACTIVITY_DATA.
                intent.putExtra("ACTIVITY_DATA", item.getActivityDataJson());
            }
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
            intent.putExtra("IS_COMPLETED", item.isCompleted());
            startActivity(intent);
        } else if (item.getType().equals("assignment")) {
            Intent intent = new Intent(mContext, CourseAssignmentActivity.class);
            intent.putExtra("TITLE", item.getTitle());
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("ITEM_TYPE", item.getType());
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("INDEX", index);
            intent.putExtra("IS_SAMPLE", isSample);
            startActivity(intent);
        } else if (item.getType().equals("file")) {
            // File items open a separate downloader screen with just the title, ids and sample
            // flag.
            Intent intent = new Intent(mContext, CourseFileDownloaderActivity.class);
            intent.putExtra("ITEM_TITLE", item.getTitle());
            intent.putExtra("ITEM_ID", item.getId());
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("IS_SAMPLE", isSample);
            startActivity(intent);
        } else {
            // Any type not matched above ends here.
            Toast.makeText(mContext, mApp.getSpString(R.string.item_not_supported_msg, "item_not_supported_msg"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Host callbacks: showProgressContainer sets the label and shows the card,
     * hideProgressContainer hides it.
     */
    @Override
    public void showProgressContainer(String msg) {
        mProgressDialogText.setText(msg);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressContainer() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Reports whether itemId names a PDF, matching ids without regard to case across parents and
     * their children. The scan stops after the first parent in which a match is found; an unknown
     * id returns false.
     */
    @Override
    public boolean isItemPdf(String itemId) {
        boolean found = false, isPdf = false;
        for (CourseTocParent item : mTocItemsOriginal) {
            if (item.getItem().getId().equalsIgnoreCase(itemId)) {
                found = true;
                if (item.getItem().getType().equalsIgnoreCase("pdf")) isPdf = true;
            }
            if (item.getChildList().size() > 0) {
                for (CourseTocItem childItem : item.getChildList()) {
                    if (childItem.getId().equalsIgnoreCase(itemId)) {
                        found = true;
                        if (childItem.getType().equalsIgnoreCase("pdf")) isPdf = true;
                        break;
                    }
                }
            }
            if (found) break;
        }
        return isPdf;
    }

    @Override
    public boolean isItemWiseDiscussionEnabled() {
        return allowDiscussions;
    }

    /**
     * Opens the quality picker for a download. The saved default quality, when there is one, goes
     * in as QUALITY so the sheet can preselect it. The tag matters: onResume looks the sheet up by
     * it to hand it this fragment as listener again.
     */
    @Override
    public void showDownloadQualityBottomSheet(String itemId, String itemTitle, String itemType, String data) {
        DownloadQualityBottomSheet bottomSheet = new DownloadQualityBottomSheet();
        Bundle bundle = new Bundle();
        bundle.putString("ITEM_ID", itemId);
        bundle.putString("ITEM_TITLE", itemTitle);
        bundle.putString("ITEM_TYPE", itemType);

        bundle.putString("QUERY_DATA", data);

        if (!mPrefs.getDefaultDownloadQuality().isEmpty()) {
            bundle.putString("QUALITY", mPrefs.getDefaultDownloadQuality());
        }
        bottomSheet.setArguments(bundle);

        bottomSheet.setListener(this);
        // getFragmentManager returns null once the fragment is detached, and the sheet is then not
        // shown.
        if (getFragmentManager() != null) {
            bottomSheet.show(getFragmentManager(), "DownloadQualityBottomSheet");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sheet restored by the fragment manager is found by tag and given this fragment again
        // through setListener, so startDownload reaches this instance.
        DownloadQualityBottomSheet bottomSheet = (DownloadQualityBottomSheet) getFragmentManager()
                .findFragmentByTag("DownloadQualityBottomSheet");
        if (bottomSheet != null) {
            bottomSheet.setListener(this);
        }
    }

    /**
     * Explains the need first, then asks for storage and phone-state permissions through the
     * activity with request code 1, so the result goes to the activity's callback. Cancel only
     * closes the dialog, and nothing in this fragment retries a download after a grant.
     */
    @Override
    public void requestPermission() {
        final String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE};
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mApp.getSpString(R.string.permission_alert, "permission_alert"))
                .setCancelable(false).setPositiveButton(mApp.getSpString(R.string.grant_permission, "grant_permission"), (dialog, which) -> {
            dialog.dismiss();

            ActivityCompat.requestPermissions(mActivity, permissions, 1);
        }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /* Start LiveVideo player activity */

    private void startLiveVideo(final String itemId, final String title, boolean isRecording) {
        // Fetches a live class or recording and starts the matching player. doInBackground returns
        // "true", "false", "no_internet" or the auth-mismatch text, and fills the fields below,
        // which onPostExecute and the intent helpers read.
        new AsyncTask<Void, Void, String>() {
            String itemTitle, chatToken;
            long timeToLive = 0;
            boolean isLive = false, isStreamEnded = false, isZoomLive = false,
                    isZoomNative = false, isYoutubeLive = false, showRecording = false, showRecordingInNativePlayer = false;
            String preLiveMessage, postLiveMessage, streamUrl, recordingId, liveClassId, startDate,
                    zoomMeetingId, zoomPassword, zoomKey, zoomSecret;


            @Override
            protected String doInBackground(Void... params) {
                if (Utility.isInternetConnected(mContext)) {
                    Map<String, String> headers = new HashMap<String, String>();
                    // The chatToken header goes with both requests; the response's top-level
                    // chatToken is passed on to the YouTube live players.
                    headers.put("chatToken", "true");
                    try {
                        ServiceResponse response;
                        // Recordings and live classes use different endpoints; only the live class
                        // one is under v1.
                        if (isRecording) {
                            response = ApiClient.doGetRequest("courses/" + mCourseID +
                                    "/liveclassrecordings/" + itemId + "/get", headers, true);
                        } else {
                            response = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/liveclasses/" + itemId
                                    + "/get", headers, true);
                        }

                        // Checked before the status code, so a session mismatch sends the user to
                        // login instead of a generic error.
                        if (response.getResponse().equals("Auth token do not match")) return "Auth token do not match";

                        if (response.getStatusCode() == 200) {
                            JSONObject object = new JSONObject(response.getResponse());
                            JSONObject resource = object.getJSONObject("galridex:resource");

                            itemTitle = resource.optString("galridex:title", "");
                            chatToken = object.optString("chatToken", "");

                            // A recording is always treated as ended and shown through its
                            // recording page. Example: course c1, live class l2 and recording r3
                            // give readerapi/courses/c1/liveclasses/l2/recordings/r3/index.html on
                            // the org domain, followed by the session token, user id, org id and
                            // mobile=mobile.
                            if (isRecording) {
                                recordingId = itemId;
                                liveClassId = resource.optString("galridex:liveclassId", "");
                                showRecording = true;
                                isStreamEnded = true;
                                preLiveMessage = "";
                                postLiveMessage = "";
                                String orgDomain = mPrefs.getOrgDomainName();
                                String domain = "https://" + orgDomain + "/readerapi/";
                                streamUrl = domain + "courses" + "/"
                                        + mCourseID + "/" + "liveclasses" + "/" + liveClassId + "/" + "recordings" + "/" +
                                        recordingId + "/index.html" + "?" + "authToken" + "=" + mApp.getSessionId() +
                                        "&" + "userId" + "=" + mApp.getUserId_2() + "&" + "orgId" + "=" + mApp.getOrgId()
                                        + "&" + "mobile=mobile";
                            } else {
                                // Missing fields default to not ended, no recording, 0 seconds to
                                // live and empty messages; startDate comes from startTime (0 when
                                // missing) formatted as day, month name, year and time.
                                isStreamEnded = resource.optBoolean("galridex:streamEnded", false);
                                recordingId = resource.optString("galridex:recordingId", "");
                                timeToLive = object.optLong("secondsTillLive", 0);
                                preLiveMessage = resource.optString("galridex:preClassMessage", "");
                                postLiveMessage = resource.optString("galridex:postClassMessage", "");
                                startDate = Utility.getDateFromTimeInMillies(resource.optLong("galridex:startTime", 0), "dd MMMM yyyy HH:mm");
                                isLive = resource.optBoolean("galridex:isLive", false);

                                // galridex:recordingVersion 1 recordings play in the native player,
                                // keyed by the recording id. These fields are set here, but the
                                // type branch below may still replace streamUrl.
                                if (isStreamEnded && resource.optBoolean("galridex:showRecording", true) && !recordingId.isEmpty()) {

                                    if (resource.has("galridex:recordingVersion") && resource.getInt("galridex:recordingVersion") == 1) {
                                        showRecordingInNativePlayer = true;
                                        // liveClassId is reused to carry the recording id, because
                                        // startLiveClassActivity sends liveClassId as
                                        // RECORDING_ID.
                                        liveClassId = resource.optString("galridex:recordingId", "");
                                    }
                                }

                                // Three stream types are recognised by name; any other type uses
                                // the response's url field and, for an ended class with a
                                // recording, swaps it for the recording page built with the live
                                // class item id.
                                if (resource.optString("galridex:type", "").equalsIgnoreCase("youtubelive")) {
                                    isYoutubeLive = true;
                                    streamUrl = resource.optString("galridex:link", "");
                                } else if (resource.optString("galridex:type", "").equalsIgnoreCase("zoom")) {
                                    isZoomLive = true;
                                    streamUrl = resource.optString("galridex:zoomJoinUrl", "");
                                    zoomMeetingId = resource.optString("galridex:zoomMeetingId", "");
                                    zoomPassword = resource.optString("galridex:zoomPassword", "");
                                } else if (resource.optString("galridex:type", "").equalsIgnoreCase("spayeezoom")) {
                                    // The third type takes the SDK key and secret from the top
                                    // level of the response; they go to the Zoom screen as KEY and
                                    // SECRET along with the meeting id and password.
                                    isZoomNative = true;
                                    zoomKey = object.optString("sdkkey", "");
                                    zoomSecret = object.optString("sdksecret", "");
                                    zoomMeetingId = resource.optString("galridex:zoomMeetingId", "");
                                    zoomPassword = resource.optString("galridex:zoomPassword", "");
                                } else {
                                    streamUrl = object.optString("url", "");
                                    if (isStreamEnded && resource.optBoolean("galridex:showRecording", true) && !recordingId.isEmpty()) {
                                        showRecording = true;
                                        String orgDomain = mPrefs.getOrgDomainName();
                                        String domain = "https://" + orgDomain + "/readerapi/";
                                        streamUrl = domain + "courses" + "/"
                                                + mCourseID + "/" + "liveclasses" + "/" + itemId + "/" + "recordings" + "/" +
                                                recordingId + "/index.html" + "?" + "authToken" + "=" + mApp.getSessionId() +
                                                "&" + "userId" + "=" + mApp.getUserId_2() + "&" + "orgId" + "=" + mApp.getOrgId()
                                                + "&" + "mobile=mobile";
                                    }

                                }
                            }
                        } else {
                            // Any status other than 200 is reported as "false", and so is any
                            // exception while requesting or parsing.
                            return "false";
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else { // Offline mode
                    // Offline, only recordings saved earlier can play. The saved JSON is keyed by
                    // course and item id joined with a dash, for example c1-i9, and the entry must
                    // carry recording_id; anything else reports no internet.
                    String jsonString = mPrefs.getLiveClassDownloadJson();
                    if (jsonString.isEmpty()) return "no_internet";
                    try {
                        JSONObject object = new JSONObject(jsonString);
                        String key = mCourseID + "-" + itemId;
                        if (object.has(key)) {
                            JSONObject classObject = object.getJSONObject(key);
                            if (classObject.has("recording_id")) {
                                showRecordingInNativePlayer = true;
                                isStreamEnded = true;
                                streamUrl = "";
                                liveClassId = classObject.getString("recording_id");
                            } else return "no_internet";
                        } else return "no_internet";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "no_internet";
                    }
                }
                return "true";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The task may finish after the fragment has left; without this check mContext and
                // startActivity would be used on a detached fragment.
                if (!isAdded() || getActivity() == null) return;
                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    getActivity().finish();
                } else if (result.equals("false"))
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                else if (result.equals("no_internet"))
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                else if (result.equals("true")) {
                    // Order of choice: YouTube live first, then a native recording, then Zoom,
                    // otherwise the live class screen. A Zoom class with a version 1 recording
                    // therefore opens the recording.
                    if (isYoutubeLive) // start youtube live activity
                        watchYoutubeVideo(preLiveMessage, streamUrl, itemId, chatToken, itemTitle, timeToLive, startDate);
                    else {
                        if (showRecordingInNativePlayer) {
                            startLiveClassActivity(); // Start live class activity
                        } else if (isZoomLive || isZoomNative) // Start zoom meeting activity
                            startZoomMeeting();
                        else // Start live class activity
                            startLiveClassActivity();
                    }
                }
            }

            // ITEM_TITLE uses the title passed into startLiveVideo, not the server title kept in
            // itemTitle.
            void startZoomMeeting() {
                Intent intent = new Intent(mContext, ZoomLiveClassActivity.class);
                intent.putExtra("URL", streamUrl);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_TITLE", title);
                intent.putExtra("TIME_TO_LIVE", timeToLive);
                intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
                intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
                intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
                intent.putExtra("START_DATE", startDate);
                intent.putExtra("ZOOM_MEETING_ID", zoomMeetingId);
                intent.putExtra("ZOOM_PASSWORD", zoomPassword);
                intent.putExtra("IS_ZOOM_NATIVE", isZoomNative);
                intent.putExtra("IS_LIVE", isLive);
                intent.putExtra("KEY", zoomKey);
                intent.putExtra("SECRET", zoomSecret);
                intent.putExtra("ITEM_ID", itemId);
                startActivity(intent);
            }

            // SHOW_RECORDING marks the recording page in streamUrl, SHOW_RECORDING2 the native
            // recording whose id travels as RECORDING_ID.
            void startLiveClassActivity() {
                Intent intent = new Intent(mContext, LiveClassActivity.class);
                intent.putExtra("URL", streamUrl);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_TITLE", title);
                intent.putExtra("TIME_TO_LIVE", timeToLive);
                intent.putExtra("IS_LIVE", isLive);
                intent.putExtra("SHOW_RECORDING", showRecording);
                intent.putExtra("SHOW_RECORDING2", showRecordingInNativePlayer);
                intent.putExtra("RECORDING_ID", liveClassId);
                intent.putExtra("IS_STREAM_ENDED", isStreamEnded);
                intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
                intent.putExtra("POST_LIVE_MESSAGE", postLiveMessage);
                intent.putExtra("START_DATE", startDate);
                intent.putExtra("ITEM_ID", itemId);
                startActivity(intent);
            }
        }.execute(null, null, null);
    }

    /**
     * Fallback player for a YouTube live class when direct stream extraction fails or yields
     * nothing; it gets the video id parsed from the link and opens with live chat on.
     */
    void startYouTubePlayerActivity(String url, String itemId, String chatToken, String itemTitle) {
        String videoId = Utility.youtubeUrlToVideoId(url);
        Intent intent = new Intent(mContext, YtLiveActivity.class);
        intent.putExtra("COURSE_ID", mCourseID);
        intent.putExtra("COURSE_TYPE", mCourseType);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("ITEM_TITLE", itemTitle);
        intent.putExtra("VIDEO_ID", videoId);
        intent.putExtra("IS_VIMEO", false);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_COMPLETED", false);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("ITEM_DESCRIPTION", "");
        intent.putExtra("ALLOW_WATER_MARK", showWatermark);
        intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
        intent.putExtra("CHAT_TOKEN", chatToken);
        intent.putExtra("IS_LIVE_CHAT", true);
        intent.putExtra("IS_LIVE", true);
        startActivity(intent);
    }

    /**
     * Tries to play a YouTube live stream in the app's own player. The videoId parameter receives
     * the item id and is sent as ITEM_ID, while the YouTube id is parsed from url. Every failure
     * path falls back to startYouTubePlayerActivity.
     */
    private void watchYoutubeVideo(String preLiveMessage, String url, String videoId, String chatToken,
                                   String itemTitle, long timeToLive, String startDate) {

        mProgressBar2.setVisibility(View.VISIBLE);
        // The callbacks run later, so they check that the fragment still has an activity before
        // starting anything.
        GalridexStreamExtractor streamExtractor = new GalridexStreamExtractor(new GalridexStreamExtractor.ExtractorListner() {
            @Override
            public void onExtractionGoesWrong(ExtractorException exc) {
                exc.printStackTrace();
                mProgressBar2.setVisibility(View.GONE);
                if (getActivity() == null) return;

                startYouTubePlayerActivity(url, videoId, chatToken, itemTitle);
            }

            @Override
            public void onExtractionDone(List<SPMedia> audioStreams, List<SPMedia> videoStreams, List<SPSubtitles> subtitles, SPMeta meta) {
                mProgressBar2.setVisibility(View.GONE);

                if (mContext == null || getActivity() == null) return;

                if (videoStreams.isEmpty()) {
                    startYouTubePlayerActivity(url, videoId, chatToken, itemTitle);
                    return;
                }

                Uri uri = null;
                String key = "1080p";
                JSONObject videoFilesJson = new JSONObject();

                try {
                    // Streams are sorted into quality keys by height; heights other than 144, 240,
                    // 360, 480, 720 and 1080 are dropped.
                    for (SPMedia videoStream : videoStreams) {
                        if (videoStream.getHeight() == 144) {
                            videoFilesJson.put("144p", videoStream.getUrl());
                        } else if (videoStream.getHeight() == 240) {
                            videoFilesJson.put("240p", videoStream.getUrl());
                        } else if (videoStream.getHeight() == 360) {
                            videoFilesJson.put("360p", videoStream.getUrl());
                        } else if (videoStream.getHeight() == 480) {
                            videoFilesJson.put("480p", videoStream.getUrl());
                        } else if (videoStream.getHeight() == 720) {
                            videoFilesJson.put("720p", videoStream.getUrl());
                        } else if (videoStream.getHeight() == 1080) {
                            videoFilesJson.put("1080p", videoStream.getUrl());
                        }
                    }

                    // The lowest available quality plays first. Example: streams of height 360 and
                    // 720 give key 360p with the 360 URL, and the whole map goes along as
                    // VIDEO_FILES.
                    if (videoFilesJson.has("144p")) {
                        key = "144p";
                        uri = Uri.parse(videoFilesJson.getString("144p"));
                    } else if (videoFilesJson.has("240p")) {
                        key = "240p";
                        uri = Uri.parse(videoFilesJson.getString("240p"));
                    } else if (videoFilesJson.has("360p")) {
                        key = "360p";
                        uri = Uri.parse(videoFilesJson.getString("360p"));
                    } else if (videoFilesJson.has("480p")) {
                        key = "480p";
                        uri = Uri.parse(videoFilesJson.getString("480p"));
                    } else if (videoFilesJson.has("720p")) {
                        key = "720p";
                        uri = Uri.parse(videoFilesJson.getString("720p"));
                    } else if (videoFilesJson.has("1080p")) {
                        key = "1080p";
                        uri = Uri.parse(videoFilesJson.getString("1080p"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // uri stays null when no height matched or parsing failed, which also falls back
                // to the YouTube player.
                if (uri != null) {
                    Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                    intent.setData(uri);

                    intent.putExtra("IS_ITEM_DOWNLOADED", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                    intent.putExtra("IS_DOWNLOADED", isDownloaded);
                    intent.putExtra("IS_COMPLETED", false);
                    intent.putExtra("ITEM_TITLE", itemTitle);
                    intent.putExtra("COURSE_ID", mCourseID);
                    intent.putExtra("COURSE_TYPE", mCourseType);
                    intent.putExtra("SEEK_TO", 0);
                    intent.putExtra("IS_SAMPLE", isSample);
                    intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                    intent.putExtra("ITEM_DESCRIPTION", "");
                    intent.putExtra("ALLOW_WATER_MARK", showWatermark);

                    intent.putExtra("VIDEO_FILES", videoFilesJson.toString());
                    intent.putExtra("KEY", key);
                    intent.putExtra("PRE_LIVE_MESSAGE", preLiveMessage);
                    intent.putExtra("CHAT_TOKEN", chatToken);
                    intent.putExtra("IS_LIVE_CHAT", true);
                    intent.putExtra("IS_LIVE", true);
                    intent.putExtra("TIME_TO_LIVE", timeToLive);
                    intent.putExtra("START_DATE", startDate);
                    intent.putExtra("ITEM_ID", videoId);

                    intent.setAction("com.google.android.exoplayer.demo.action.VIEW");
                    startActivity(intent);
                } else {
                    startYouTubePlayerActivity(url, videoId, chatToken, itemTitle);
                }
            }
        }).useDefaultLogin();
        // Extraction takes the id parsed from the link, not the link itself.
        streamExtractor.Extract(Utility.youtubeUrlToVideoId(url));
    }
    /* End LiveVideo player activity */

    /*
     * Start Video player activity
     */
    private void startCourseVideo(final String itemId, final String downloadStatus,
                                  final String videoType, String itemTitle, final long seekTO, final boolean completed) {

        // Resolves how to play a video or audio item and starts the right player. doInBackground
        // returns a status ("false", "no_internet", "underProcess", "not_completed",
        // "not_availabe" or the auth-mismatch text) or a playback kind ("upload", "audio",
        // "sproutvideo", "vimeo", "link" or a YouTube link itself); onPostExecute dispatches on
        // it, and the helpers read the fields filled in here.
        new AsyncTask<Void, Void, String>() {
            String videoUrl = "", sproutVideoJson = "";
            String videoDescription = "", startDate, endDate;
            boolean vimeoHlsFlag = false, isLink = false;
            JSONArray captions = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressBar2.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Downloaded uploaded videos only check availability and then play from local
                // files; every other downloaded type falls through to the online fetch below.
                if (isDownloaded || downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
                    if (videoType != null && videoType.equals("upload")) {
                        // upload and downloaded
                        if (Utility.isInternetConnected(mContext)) {
                            try {
                                HashMap<String, String> queryMap = new HashMap<String, String>();
                                ServiceResponse response = ApiClient.doGetRequest("courses/" + mCourseID
                                        + "/videos/" + itemId + "/get", queryMap, true);
                                if (response.getStatusCode() == 200) {
                                    JSONObject object = new JSONObject(response.getResponse());
                                    JSONObject resourceObject = object.getJSONObject("galridex:resource");
                                    // The fresh metadata replaces itemId.json in the folder built
                                    // from the base path, user id and course id.
                                    FileUtils.writeStringToFile(new File(DownloadUtils.getBasePath(mContext) + "/" +
                                            mApp.getUserId_2() + "/" + mCourseID, itemId + ".json"), resourceObject.toString());
                                    // startDate and endDate filled here feed the availability
                                    // dialog in onPostExecute.
                                    if (resourceObject.has("galridex:availability")) {
                                        String availability = resourceObject.getString("galridex:availability");
                                        if (availability.equalsIgnoreCase("timebased")) {
                                            boolean isAvailable = resourceObject.optBoolean("galridex:isAvailable", true);
                                            // galridex:isAvailable is missing for most items and
                                            // then defaults to true. Only an explicit false blocks
                                            // playback.
                                            if (!isAvailable) {
                                                startDate = Utility.getDate(resourceObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                                endDate = Utility.getDate(resourceObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                                return "not_availabe";
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Availability check is skipped on failure
                            }
                        } else {
                            // Offline, availability comes from the metadata the decrypt manager
                            // holds for this item.
                            if (mDecryptManager == null) initDecryptManager();
                            try {
                                JSONObject object = new JSONObject(mDecryptManager.getVideoMetaJsonById(itemId));
                                if (object.has("galridex:availability")) {
                                    String availability = object.getString("galridex:availability");
                                    if (availability.equalsIgnoreCase("timebased")) {
                                        boolean isAvailable = object.optBoolean("galridex:isAvailable", true);
                                        if (!isAvailable) {
                                            startDate = Utility.getDate(object.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                            endDate = Utility.getDate(object.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                            return "not_availabe";
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                // Availability check is skipped on failure
                            }
                        }

                        // Reached whether or not the check could run, so a metadata error never
                        // blocks a downloaded upload.
                        return "upload";
                    }
                }

                if (Utility.isInternetConnected(mContext)) {

                    // Placeholder response; both request failures below return "false" before it
                    // is read.
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    HashMap<String, String> queryMap = new HashMap<String, String>();
                    try {
                        if (isSample) {
                            response = ApiClient.doGetRequest("preview/courses/" + mCourseID + "/videos/" + itemId + "/get", queryMap);
                        } else {

                            response = ApiClient.doGetRequest("courses/" + mCourseID
                                    + "/videos/" + itemId + "/get", queryMap, true);
                        }
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                        return "false";
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        return "false";
                    }
                    if (response.getResponse().equals("Auth token do not match"))
                        return "Auth token do not match";
                    if (response.getStatusCode() == 200) {
                        JSONObject object;
                        String type = "";

                        try {
                            object = new JSONObject(response.getResponse());
                            JSONObject resourceObject = object.getJSONObject("galridex:resource");
                            if (resourceObject.has("galridex:availability")) {
                                String availability = resourceObject.getString("galridex:availability");

                                if (availability.equalsIgnoreCase("timebased")) {
                                    boolean isAvailable = resourceObject.optBoolean("galridex:isAvailable", true);
                                    if (!isAvailable) {
                                        startDate = Utility.getDate(resourceObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                        endDate = Utility.getDate(resourceObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                        return "not_availabe";
                                    }
                                }
                            }
                            // Stored on the fragment, so later player launches from this fragment
                            // carry the last video's value.
                            showWatermark = resourceObject.optBoolean("galridex:allowWatermark", true);

                            // underProcess true stops playback; completed defaults to true, so
                            // only an explicit false reports not_completed.
                            if (resourceObject.optBoolean("galridex:underProcess", false)) {
                                return "underProcess";
                            } else if (!resourceObject.optBoolean("galridex:completed", true)) {
                                return "not_completed";
                            } else {
                                videoDescription = resourceObject.optString("galridex:description", "");
                                type = resourceObject.getString("galridex:type");
                                // Captions are only read for uploaded videos and reach the player
                                // as a JSON string.
                                if (type.equalsIgnoreCase("upload") && resourceObject.has("captions")) {
                                    captions = resourceObject.getJSONArray("captions");
                                }

                                // An upload with an online link keeps that link in videoUrl, and
                                // onPostExecute plays it only when it looks like a YouTube link.
                                if (type.equalsIgnoreCase("upload") && resourceObject.has("galridex:uploadVideoOnlineLink")) {
                                    videoUrl = resourceObject.getString("galridex:uploadVideoOnlineLink");
                                } else if (type.equalsIgnoreCase("sproutvideo")) {
                                    if (resourceObject.has("galridex:videoFiles")) {
                                        CourseDecryptManager decryptManager = new CourseDecryptManager();
                                        // When galridex:videoFiles is present, it is decoded into a
                                        // JSON map of quality to URL, which is played natively.
                                        // Otherwise the plain link goes to an iframe.
                                        sproutVideoJson = decryptManager.getVimeoTocken(resourceObject.getString("galridex:videoFiles"));
                                    } else videoUrl = resourceObject.getString("galridex:sproutvideoLink");
                                } else if (type.equals("audio")) {
                                    return "audio";
                                } else if (type.equals("vimeo")) {
                                    // With an HLS URL the value is decoded with getVimeoTocken and
                                    // played natively. Otherwise only the id is kept from the
                                    // link: a link ending in 123456/ loses the slash and becomes
                                    // 123456, which goes to the iframe player.
                                    if (resourceObject.has("galridex:hlsUrl")) {
                                        CourseDecryptManager decryptManager = new CourseDecryptManager();
                                        videoUrl = decryptManager.getVimeoTocken(resourceObject.getString("galridex:hlsUrl"));
                                        vimeoHlsFlag = true;
                                    } else if (resourceObject.has("galridex:vimeoLink")) {
                                        videoUrl = resourceObject.getString("galridex:vimeoLink");
                                        if (videoUrl.charAt(videoUrl.length() - 1) == '/') {
                                            videoUrl = videoUrl.substring(0, videoUrl.length() - 1);
                                        }
                                        videoUrl = videoUrl.substring(videoUrl.lastIndexOf('/') + 1);
                                        vimeoHlsFlag = false;
                                    }
                                } else if (type.equals("youtube")) {
                                    // YouTube items return the link itself as the result;
                                    // onPostExecute recognises it by the youtube or youtu
                                    // substring.
                                    object = new JSONObject(response.getResponse());
                                    String url = object.getJSONObject("galridex:resource").getString("galridex:youtubeLink");
                                    return url;
                                } else if (type.equals("link")) {
                                    object = new JSONObject(response.getResponse());
                                    videoUrl = object.getJSONObject("galridex:resource").getString("galridex:link");
                                    return "link";
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // For types without an early return this is the type string, for example
                        // "upload", "sproutvideo" or "vimeo". A JSONException before type is read
                        // leaves it empty, and onPostExecute then only hides the spinner.
                        return type;
                    } else {
                        return "false";
                    }
                } else {
                    return "no_internet";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Checked before anything touches views or starts activities once the fragment has
                // left.
                if (!isAdded() || getActivity() == null) return;

                mProgressBar2.setVisibility(View.GONE);
                if (result.equals("Auth token do not match")) {
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    getActivity().finish();
                } else if (result.equals("false"))
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                else if (result.equals("no_internet"))
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                else if (result.equals("underProcess"))
                    Toast.makeText(mContext, mApp.getSpString(R.string.video_in_process_error, "video_in_process_error"), Toast.LENGTH_LONG).show();
                else if (result.equals("not_completed"))
                    Toast.makeText(mContext, mApp.getSpString(R.string.video_processing_failed_error, "video_processing_failed_error"), Toast.LENGTH_LONG).show();
                else if (result.equals("not_availabe")) {
                    // The spinner was already hidden above; this also hides the card in case it is
                    // showing.
                    mProgressBar.setVisibility(View.GONE);
                    String msg = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(msg).setCancelable(true).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss());
                    builder.show();
                } else if (result.equals("audio")) {
                    // Streamed audio uses the HLS index: sample previews use the preview path
                    // without credentials, others add the session token, user id, org id and
                    // mobile=mobile as query parameters. Downloaded audio plays the local index
                    // from the decrypt manager.
                    if (!isDownloaded && !downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
                        if (videoUrl.isEmpty()) {
                            Uri uri;
                            if (isSample) {
                                uri = Uri.parse(ApiClient.BASE_URL + "v1/preview/courses/" + mCourseID
                                        + "/videos/" + itemId + "/" + "index.m3u8");
                            } else {
                                uri = Uri.parse(ApiClient.BASE_URL + "v1/courses/" + mCourseID + "/videos/" + itemId
                                        + "/" + "index.m3u8" + "?" + "authToken" + "="
                                        + mApp.getSessionId() + "&" + "userId" + "=" + mApp.getUserId_2() + "&" + "orgId"
                                        + "=" + mApp.getOrgId() + "&" + "mobile=mobile");
                            }
                            startVideoPlayer(uri, false, isItemDownloadable, true);
                        }
                    } else {
                        if (mDecryptManager == null) initDecryptManager();
                        startVideoPlayer(mDecryptManager.getAudioIndexFilePath(itemId), downloadStatus.equalsIgnoreCase("DOWNLOADED"), isItemDownloadable, true);

                    }
                } else if (result.equals("sproutvideo")) {
                    // Decoded files play at 360p when present, else at the first key the JSON
                    // iterator yields, and a parse error does nothing; without decoded files a
                    // non-empty link goes to the iframe player.
                    if (!sproutVideoJson.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(sproutVideoJson);
                            if (jsonObject.has("360p")) {
                                startVideoPlayer("360p", Uri.parse(jsonObject.getString("360p")), false, false, sproutVideoJson);
                            } else {
                                Iterator<String> keys = jsonObject.keys();
                                String key = keys.next();
                                startVideoPlayer(key, Uri.parse(jsonObject.getString(key)), false, false, sproutVideoJson);
                            }
                        } catch (JSONException e) {
                        }
                    } else {
                        if (!videoUrl.isEmpty()) {
                            playSproutVideoInIframe(videoUrl);
                        }
                    }
                } else if (result.equals("vimeo")) {
                    // vimeoHlsFlag is set only with a decoded HLS URL; otherwise videoUrl holds
                    // just the id.
                    if (vimeoHlsFlag) {
                        Uri uri = Uri.parse(videoUrl);
                        startVideoPlayer(uri, false, false, false);
                    } else playVimeoVideoInIframe(videoUrl);
                } else if (result.equals("link")) {
                    // isLink must be set before startVideoPlayer, which copies it into IS_LINK.
                    isLink = true;
                    Uri uri = Uri.parse(videoUrl);
                    startVideoPlayer(uri, false, false, false);
                } else if (result.equals("upload")) {
                    // Same URL rules as audio, with IS_AUDIO false; IS_ITEM_DOWNLOADED reflects
                    // only the item's own status, not the whole-course flag.
                    if (!isDownloaded && !downloadStatus.equalsIgnoreCase("DOWNLOADED")) {
                        if (videoUrl.isEmpty()) {
                            Uri uri;
                            if (isSample) {
                                uri = Uri.parse(ApiClient.BASE_URL + "v1/preview/courses/" + mCourseID
                                        + "/videos/" + itemId + "/" + "index.m3u8");
                            } else {
                                uri = Uri.parse(ApiClient.BASE_URL + "v1/courses/" + mCourseID + "/videos/" + itemId
                                        + "/" + "index.m3u8" + "?" + "authToken" + "="
                                        + mApp.getSessionId() + "&" + "userId" + "=" + mApp.getUserId_2() + "&" + "orgId"
                                        + "=" + mApp.getOrgId() + "&" + "mobile=mobile");
                            }
                            startVideoPlayer(uri, false, isItemDownloadable, false);
                        } else {
                            if (videoUrl.contains("youtube") || videoUrl.contains("youtu"))
                                playYoutubeVideo(videoUrl);
                        }

                    } else {
                        if (mDecryptManager == null) initDecryptManager();
                        startVideoPlayer(mDecryptManager.getVideoIndexFilePath(itemId), downloadStatus.equalsIgnoreCase("DOWNLOADED"), isItemDownloadable, false);
                    }
                } else if (result.contains("youtube") || result.contains("youtu")) {
                    playYoutubeVideo(result);
                }
            }

            // The isDownloaded parameter shadows the field: IS_ITEM_DOWNLOADED gets the parameter
            // and IS_DOWNLOADED the course flag through CourseTocFragment.this. A null uri only
            // shows an error toast.
            void startVideoPlayer(Uri uri, boolean isDownloaded, boolean allowDownload, boolean isAudio) {
                if (uri == null) {
                    Toast.makeText(mActivity, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
                intent.setData(uri);
                intent.putExtra("IS_ITEM_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", allowDownload);
                intent.putExtra("IS_DOWNLOADED", CourseTocFragment.this.isDownloaded);
                intent.putExtra("IS_COMPLETED", completed);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("SEEK_TO", seekTO);
                intent.putExtra("ITEM_TITLE", itemTitle);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("IS_AUDIO", isAudio);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                intent.putExtra("ITEM_DESCRIPTION", videoDescription);
                intent.putExtra("ALLOW_WATER_MARK", showWatermark);
                intent.putExtra("IS_LINK", isLink);
                if (captions != null) intent.putExtra("CAPTIONS", captions.toString());

                intent.putExtra("ITEM_ID", itemId).setAction(
                        "com.google.android.exoplayer.demo.action.VIEW");
                startActivity(intent);
            }

            // Variant for quality maps: KEY names the quality being played and VIDEO_FILES carries
            // the whole map as JSON; it sends no IS_AUDIO, IS_LINK or CAPTIONS.
            void startVideoPlayer(String key, Uri uri, boolean isDownloaded, boolean allowDownload, String videoFiles) {
                Intent intent = new Intent(mContext, VideoPlayerActivity2.class);
                intent.setData(uri);
                intent.putExtra("IS_ITEM_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_ITEM_DOWNLOADABLE", allowDownload);
                intent.putExtra("IS_DOWNLOADED", CourseTocFragment.this.isDownloaded);
                intent.putExtra("IS_COMPLETED", completed);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("SEEK_TO", seekTO);
                intent.putExtra("ITEM_TITLE", itemTitle);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                intent.putExtra("ITEM_DESCRIPTION", videoDescription);
                intent.putExtra("ALLOW_WATER_MARK", showWatermark);
                intent.putExtra("VIDEO_FILES", videoFiles);
                intent.putExtra("KEY", key);

                intent.putExtra("ITEM_ID", itemId).setAction(
                        "com.google.android.exoplayer.demo.action.VIEW");
                startActivity(intent);
            }

            // The iframe screens get only ids and flags, not the description or watermark.
            void playVimeoVideoInIframe(String vimeoId) {
                Intent intent = new Intent(mContext, SecondaryWebViewActivity.class);
                intent.putExtra("IS_VIMEO", true);
                intent.putExtra("VIMEO_ID", vimeoId);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_ID", itemId);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED", completed);
                startActivity(intent);
            }

            void playSproutVideoInIframe(String url) {
                Intent intent = new Intent(mContext, SecondaryWebViewActivity.class);
                intent.putExtra("IS_SPROUT", true);
                intent.putExtra("URL", url);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_ID", itemId);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED", completed);
                startActivity(intent);
            }

            // Last fallback for on-demand YouTube videos when both extractors fail; its one call
            // site passes false for IS_VIMEO.
            void startYouTubePlayerActivity(String videoId, boolean vimeoFlag) {
                Intent intent = new Intent(mContext, YouTubePlayerActivity.class);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("ITEM_ID", itemId);
                intent.putExtra("VIDEO_ID", videoId);
                intent.putExtra("IS_VIMEO", vimeoFlag);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_COMPLETED", completed);
                intent.putExtra("IS_SAMPLE", isSample);
                intent.putExtra("ITEM_DESCRIPTION", videoDescription);
                intent.putExtra("ALLOW_WATER_MARK", showWatermark);
                intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
                startActivity(intent);
            }

            // First extractor for on-demand YouTube videos. It keeps only itag 18 as 360p and itag
            // 22 as 720p, prefers 360p, and hands every other outcome (an error, no video streams,
            // neither itag, an exception) to playYoutubeVideo2.
            void playYoutubeVideo(String url) {
                mProgressBar2.setVisibility(View.VISIBLE);
                GalridexStreamExtractor streamExtractor = new GalridexStreamExtractor(new GalridexStreamExtractor.ExtractorListner() {
                    @Override
                    public void onExtractionGoesWrong(ExtractorException exc) {
                        exc.printStackTrace();
                        // The spinner is left up here because playYoutubeVideo2 shows it again and
                        // hides it when it finishes.
                        if (mContext == null || getActivity() == null) return;
                        playYoutubeVideo2(url);
                    }

                    @Override
                    public void onExtractionDone(List<SPMedia> audioStreams, List<SPMedia> videoStreams, List<SPSubtitles> subtitles, SPMeta meta) {

                        mProgressBar2.setVisibility(View.GONE);
                        if (mContext == null || getActivity() == null) return;

                        if (videoStreams.isEmpty()) {
                            playYoutubeVideo2(url);
                            return;
                        }

                        try {
                            JSONObject videoFilesJson = new JSONObject();

                            for (SPMedia videoStream : videoStreams) {
                                if (videoStream.getUrl() != null) {
                                    if (videoStream.getItag() == 18)
                                        videoFilesJson.put("360p", videoStream.getUrl());
                                    else if (videoStream.getItag() == 22)
                                        videoFilesJson.put("720p", videoStream.getUrl());
                                }
                            }

                            if (videoFilesJson.length() > 0) {
                                Uri uri;
                                if (videoFilesJson.has("360p")) {
                                    uri = Uri.parse(videoFilesJson.getString("360p"));
                                    String videoFiles = videoFilesJson.toString();
                                    startVideoPlayer("360p", uri, false, false, videoFiles);
                                } else if (videoFilesJson.has("720p")) {
                                    uri = Uri.parse(videoFilesJson.getString("720p"));
                                    String videoFiles = videoFilesJson.toString();
                                    startVideoPlayer("720p", uri, false, false, videoFiles);
                                }
                            } else {
                                playYoutubeVideo2(url);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            playYoutubeVideo2(url);
                        }

                    }
                }).useDefaultLogin();
                streamExtractor.Extract(Utility.youtubeUrlToVideoId(url));
            }

            // Second extractor, keyed by itag in a SparseArray with the same 18 and 22 mapping.
            // When neither is present or the result is null, the video opens in the YouTube player
            // with the id parsed from the link.
            void playYoutubeVideo2(String url) {
                mProgressBar2.setVisibility(View.VISIBLE);
                GalridexExtractor youTubeExtractor = new GalridexExtractor(mContext) {
                    @Override
                    public void onExtractionComplete(SparseArray<SpFile> ytFiles, VideoMeta videoMeta) {
                        mProgressBar2.setVisibility(View.GONE);
                        boolean idPlayed = false;
                        if (ytFiles != null) {
                            try {
                                JSONObject videoFilesJson = new JSONObject();
                                if (ytFiles.get(18) != null)
                                    videoFilesJson.put("360p", ytFiles.get(18).getUrl());
                                if (ytFiles.get(22) != null)
                                    videoFilesJson.put("720p", ytFiles.get(22).getUrl());

                                if (videoFilesJson.length() > 0) {
                                    Uri uri;
                                    if (videoFilesJson.has("360p")) {
                                        uri = Uri.parse(videoFilesJson.getString("360p"));
                                        String videoFiles = videoFilesJson.toString();
                                        startVideoPlayer("360p", uri, false, false, videoFiles);
                                        idPlayed = true;
                                    } else if (videoFilesJson.has("720p")) {
                                        uri = Uri.parse(videoFilesJson.getString("720p"));
                                        String videoFiles = videoFilesJson.toString();
                                        startVideoPlayer("720p", uri, false, false, videoFiles);
                                        idPlayed = true;
                                    }
                                }

                            } catch (JSONException e) {
                            }
                        }
                        if (!idPlayed) {
                            String vId = Utility.youtubeUrlToVideoId(url);
                            startYouTubePlayerActivity(vId, false);
                        }
                    }
                };
                youTubeExtractor.extract(url, true, true);
            }
        }.execute(null, null, null);
    }
    /* End Video player activity */

    private void startCourseAssessmentAnalyticsActivity(String itemId, String itemTitle, String index, boolean completed, String type) {
        // Needs a connection; the isAdded check matters because this also runs from task callbacks
        // and dialog buttons, possibly after the fragment has left. IS_LIVE_TEST is true only for
        // livetest items.
        if (Utility.isInternetConnected(mContext)) {
            if (isAdded() && getActivity() != null) {
                Intent intent = new Intent(mContext, CourseAssessmentAnalyticsActivity.class);
                intent.putExtra("ASSESSMENT_id", itemId);
                intent.putExtra("ASSESSMENT_TITLE", itemTitle);
                intent.putExtra("IS_COURSE_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("COURSE_TYPE", mCourseType);
                intent.putExtra("INDEX", index);
                intent.putExtra("IS_COMPLETED", completed);
                intent.putExtra("ASSESSMENT_TYPE", type);
                intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
                intent.putExtra("IS_LIVE_TEST", type.equals("livetest"));
                startActivity(intent);
            }
        } else {
            Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds the decrypt manager from mCoursePath. A content URI is opened as a document tree and
     * the course folder found by name: first an exact match on the course id, then the first entry
     * whose name contains it, so for id 123 a folder abc_123 is used. An empty file path is
     * replaced by base path, user id and course id, and kept in mCoursePath.
     */
    private void initDecryptManager() {
        if (mCoursePath.startsWith("content")) {
            Uri coursePathUri = Uri.parse(mCoursePath);
            DocumentFile courseDirectoryUri = DocumentFile.fromTreeUri(mContext, coursePathUri);
            DocumentFile courseDirectory = courseDirectoryUri.findFile(mCourseID);
            if (courseDirectory == null) {
                // Directory name is different from course id;
                DocumentFile[] files = courseDirectoryUri.listFiles();
                if (files != null) {
                    for (DocumentFile file : files) {
                        if (file.getName().contains(mCourseID)) {
                            courseDirectory = courseDirectoryUri.findFile(file.getName());
                            break;
                        }
                    }
                }
            }
            mDecryptManager = CourseDecryptManager.getInstance(mContext, mCourseID, courseDirectory);
        } else {
            if (mCoursePath.isEmpty()) {
                String basePath = mPrefs.getDownloadedBooksBasePath("");
                mCoursePath = basePath + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
            }
            mDecryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
        }
    }

    /**
     * Cancelling the old task leaves only the latest to reach onPostExecute. The thread pool
     * executor lets it run beside tasks started with execute(), which share one serial executor.
     */
    private void checkForAttemptedTest(CourseTocItem item, String itemIndex) {
        if (mTestLoader != null) mTestLoader.cancel(true);
        mTestLoader = new CheckForAttemptedTestTask(item, itemIndex);
        mTestLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadAssessmentInstruction(CourseTocItem item, String itemIndex) {
        if (mLoadAssessmentInstructionTask != null) mLoadAssessmentInstructionTask.cancel(true);
        mLoadAssessmentInstructionTask = new LoadAssessmentInstructionTask(item, itemIndex);
        mLoadAssessmentInstructionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The item is reset to no download and 0 progress before the alert.
     */
    @Override
    public void showLowMemoryAlert(String itemId) {
        mAdapter.refreshUi(itemId, "NONE", 0);
        Utility.alertdialog(mContext, mApp.getSpString(R.string.low_memory_title, "low_memory_title"),
                mApp.getSpString(R.string.low_memory_alert, "low_memory_alert"));
    }

    @Override
    public void resetUI(String itemId) {
        mAdapter.refreshUi(itemId, "NONE", 0);
    }

    /**
     * Called by the quality sheet. The chosen quality becomes the saved default only when
     * setDefault is true; an IllegalStateException from the downloader shows the storage error.
     */
    @Override
    public void startDownload(String itemId, String itemTitle, String itemType, String quality, boolean setDefault) {
        if (setDefault) mPrefs.setDefaultDownloadQuality(quality);
        try {
            mAdapter.initDownloader(itemId, itemTitle, itemType, "", quality);
        } catch (IllegalStateException e1) {
            Toast.makeText(mContext, mApp.getSpString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads assessment settings and the user's attempt count, then opens the test, the analytics
     * screen or an attempts dialog. totalAttempts -1 means no limit is known; attemptedCount stays
     * 0 unless the server reports attempts.
     */
    private class CheckForAttemptedTestTask extends AsyncTask<Void, Void, Boolean> {
        String title, instructions;
        CourseTocItem item;
        String itemIndex;
        int totalAttempts = -1, attemptedCount = 0;
        boolean showDefaultInstructions = false;

        private CheckForAttemptedTestTask(CourseTocItem item, String index) {
            this.item = item;
            this.itemIndex = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar2.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> queryMap = new HashMap<>();

            // The meta request runs only for normal courses or controlled flow; a failure is
            // logged and leaves the defaults.
            if (Utility.isNormalCourse(mCourseType) || isControlledFlow) {
                try {
                    response = ApiClient.doGetRequest("assessments/" + item.getId() + "/meta", queryMap, true);
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    // Settings live in the resource object of the first element of data.
                    jsonObject = jsonObject.getJSONArray("data").getJSONObject(0)
                            .getJSONObject("galridex:resource");
                    title = jsonObject.getString("galridex:title");
                    instructions = jsonObject.optString("galridex:instruction", "");
                    showDefaultInstructions = jsonObject.optBoolean("galridex:showInstructions", true);

                    if (jsonObject.has("galridex:allowedAttempts")) {
                        String attempts = jsonObject.getString("galridex:allowedAttempts");
                        // An empty allowedAttempts string keeps -1, which turns off the attempts
                        // dialogs below.
                        if (!attempts.isEmpty()) totalAttempts = Integer.parseInt(attempts);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Status 200 means attempted, with the count in attempts; 500 is read as not
            // attempted; any other status reports failure.
            String url = "courses/" + mCourseID + "/assessments/" + item.getId() + "/isAttempted";

            try {
                response = ApiClient.doGetRequest(url, queryMap, true);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                // Already attempted
                // Get score details
                try {
                    JSONObject object = new JSONObject(response.getResponse());
                    if (object.has("attempts")) {
                        attemptedCount = object.getInt("attempts");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (response.getStatusCode() == 500) {
                // Error
                // Assessment Attempt Not Found
                // Not attempted
                attemptedCount = 0;
                return true;
            } else return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Also skips when the activity is finishing, since the dialogs below need a live
            // window.
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;

            mProgressBar2.setVisibility(View.GONE);

            // In controlled flow a successful check opens the test only with no attempts and
            // otherwise the analytics; a failed check falls through to the rules below.
            if (isControlledFlow && success) {
                if (attemptedCount == 0) loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                else startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());

            } else {
                // Live tests never show a dialog: any earlier attempt leads to the analytics.
                if (item.getType().equals("livetest")) {
                    if (attemptedCount > 0) {
                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                    } else {
                        loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                    }
                } else {
                    // Worked cases with 3 allowed attempts: 0 used gives remaining 3, equal to the
                    // total, so the dialog offers cancel or start; 1 used gives 2, offering start
                    // or the report; 3 used gives 0 and shows the limit message with only the
                    // report. More attempts than allowed also land in the last case.
                    if (Utility.isNormalCourse(mCourseType) && totalAttempts > 0) {
                        int remainingAttempts = totalAttempts - attemptedCount;
                        if (totalAttempts == remainingAttempts) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            final String message = mApp.getSpString(R.string.remaining_attempts_alert, "remaining_attempts_alert", remainingAttempts);
                            builder.setTitle(title)
                                    .setMessage(message).setCancelable(true)
                                    .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss())
                                    .setPositiveButton(mApp.getSpString(R.string.starttest, "starttest"),
                                            (dialog, which) -> {
                                                dialog.dismiss();
                                                loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                                            });
                            builder.show();
                        } else if (remainingAttempts > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            final String message = mApp.getSpString(R.string.remaining_attempts_alert, "remaining_attempts_alert", remainingAttempts);
                            // In this dialog start sits on the negative button and the report on
                            // the positive one.
                            builder.setTitle(title)
                                    .setMessage(message).setCancelable(true)
                                    .setNegativeButton(mApp.getSpString(R.string.starttest, "starttest"),
                                            (dialog, which) -> {
                                                dialog.dismiss();
                                                loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                                            })
                                    .setPositiveButton(mApp.getSpString(R.string.view_report, "view_report"), (dialog, which) -> {
                                        dialog.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                                    });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            final String message = mApp.getSpString(R.string.test_max_attempt_limit, "test_max_attempt_limit");
                            builder.setTitle(title)
                                    .setMessage(message).setCancelable(true)
                                    .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss())
                                    .setPositiveButton(mApp.getSpString(R.string.view_report, "view_report"),
                                            (dialog, which) -> {
                                                dialog.dismiss();
                                                startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                                            });
                            builder.show();
                        }

                    } else {
                        // Without a known limit, an earlier attempt brings up a dialog with an
                        // empty message offering start or the report; otherwise the test starts
                        // directly.
                        if (attemptedCount > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            final String message = "";
                            builder.setTitle(title)
                                    .setMessage(message).setCancelable(true)
                                    .setNegativeButton(mApp.getSpString(R.string.starttest, "starttest"),
                                            (dialog, which) -> {
                                                dialog.dismiss();
                                                loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                                            })
                                    .setPositiveButton(mApp.getSpString(R.string.view_report, "view_report"), (dialog, which) -> {
                                        dialog.dismiss();
                                        startCourseAssessmentAnalyticsActivity(item.getId(), item.getTitle(), itemIndex, item.isCompleted(), item.getType());
                                    });
                            builder.show();
                        } else {
                            loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
                        }
                    }
                }
            }

        }
    }

    /**
     * Used without a connection for downloaded or sdcard courses: it loads only title and
     * instructions, makes no attempt check, and returns "false" on any exception.
     */
    private class LoadAssessmentInstructionTask extends AsyncTask<Void, Void, String> {
        String title, instructions;
        CourseTocItem item;
        String itemIndex;
        boolean showDefaultInstructions = false;

        private LoadAssessmentInstructionTask(CourseTocItem item, String index) {
            this.item = item;
            this.itemIndex = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar2.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse response;
            HashMap<String, String> queryMap = new HashMap<>();

            try {
                response = ApiClient.doGetRequest("assessments/" + item.getId() + "/meta", queryMap, true);
                JSONObject jsonObject = new JSONObject(response.getResponse());
                JSONObject object = jsonObject.getJSONArray("data").getJSONObject(0).getJSONObject("galridex:resource");
                title = object.getString("galridex:title");
                instructions = object.optString("galridex:instruction", "");
                showDefaultInstructions = object.optBoolean("galridex:showInstructions", true);
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!isAdded() || getActivity() == null) return;

            mProgressBar2.setVisibility(View.GONE);

            if (result.equals("true")) {
                loadTest(item.getTitle(), item.getId(), itemIndex, item.isCompleted(), instructions, showDefaultInstructions);
            } else {
                Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Decides whether to show the instruction screen. With default instructions off and custom
     * instruction HTML whose body text is empty, the test starts at once through
     * LoadAssessmentTask; for example <p> </p> gives empty text. Otherwise
     * AssessmentInstructionActivity opens unless the activity is finishing.
     */
    private void loadTest(String title, String itemId, String index, boolean completed, String instruction, boolean showDefaultInstruction) {

        if (!showDefaultInstruction) {
            String instructionText = Jsoup.parse(instruction).select("body").text();
            if (instruction.isEmpty() || instructionText.isEmpty()) {
                // No instructions to show, start the test directly
                new LoadAssessmentTask(mContext, title, itemId, mCourseID, mCourseType, false, bookmarkSupport, isDownloaded, isControlledFlow, index)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
        }

        // mContext is the host activity, so the cast holds.
        if (!((Activity) mContext).isFinishing()) {

            Intent intent = new Intent(mContext, AssessmentInstructionActivity.class);
            intent.putExtra("TITLE", title);
            intent.putExtra("ITEM_ID", itemId);
            intent.putExtra("COURSE_ID", mCourseID);
            intent.putExtra("COURSE_TYPE", mCourseType);
            intent.putExtra("IS_DOWNLOADED", isDownloaded);
            intent.putExtra("SOLUTION_MODE", false);
            intent.putExtra("IS_CONTROLLED_FLOW", isControlledFlow);
            intent.putExtra("INDEX", index);
            intent.putExtra("ASSESSMENT_INSTRUCTION", instruction);
            intent.putExtra("SHOW_DEFAULT_INSTRUCTIONS", showDefaultInstruction);
            intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);
            startActivity(intent);
        } else {
            Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves a PDF and opens, downloads or refuses it. doInBackground returns "true" with
     * filePath ready, "download" with url set, "re-download", "not_availabe", "no_internet" or
     * "false", and also fills pass, allowDownload and allowWaterMark for
     * startCoursePdfPlayerActivity. postFix names the local file and changes to _open_book.pdf
     * when downloads are allowed.
     */
    private void openPdf(CourseTocItem item, String index) {
        new AsyncTask<Void, Void, String>() {
            String url = null, startDate, endDate, postFix = ".pdf";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The card stays up through a download and is hidden by the completion receiver on
                // success or failure.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // Not yet on the device, so metadata is fetched online; the sample request goes to
                // the preview path without the auth flag.
                if (!isDownloaded && !item.getDonloadStatus().equalsIgnoreCase("DOWNLOADED")) {
                    if (Utility.isInternetConnected(mContext)) {

                        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                        HashMap<String, String> queryMap = new HashMap<String, String>();
                        try {
                            if (isSample) {
                                response = ApiClient.doGetRequest("v1/preview/courses/" + mCourseID + "/pdfs/" + item.getId() + "/get", queryMap, false);
                            } else {
                                response = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/pdfs/" + item.getId() + "/get", queryMap, true);

                            }
                        } catch (IllegalStateException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (response.getResponse().equals("Auth token do not match"))
                            return "Auth token do not match";
                        if (response.getStatusCode() == 200) {
                            JSONObject object;
                            try {
                                object = new JSONObject(response.getResponse());

                                if (object.has("availability")) {
                                    String availability = object.getString("availability");

                                    if (availability.equalsIgnoreCase("timebased")) {
                                        boolean isAvailable = object.optBoolean("isAvailable", true);
                                        if (!isAvailable) {
                                            startDate = Utility.getDate(object.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                            endDate = Utility.getDate(object.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                            return "not_availabe";
                                        }
                                    }
                                }
                                // allowDownload is never taken from a sample response. A "p" value
                                // is decoded with the decrypt manager's getVimeoTocken into pass,
                                // which the viewer receives as PASS. A JSONException here still
                                // goes on to the local file checks.
                                url = object.getString("url");
                                if (!isSample && object.has("allowDownload"))
                                    allowDownload = object.getBoolean("allowDownload");
                                if (object.has("allowWatermark"))
                                    allowWaterMark = object.getBoolean("allowWatermark");
                                if (object.has("p")) {
                                    if (mDecryptManager == null) initDecryptManager();
                                    pass = mDecryptManager.getVimeoTocken(object.getString("p"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }

                            // Looks for an earlier copy under the saved base path for this course
                            // type. Example for user u1 and item p7: first base/u1/p7.pdf, then,
                            // when downloads are allowed, base/u1/p7_open_book.pdf; if neither
                            // exists the download link is fetched. When downloads are not allowed
                            // and the first file is missing, the viewing url itself is downloaded.
                            if (!mPrefs.getDownloadedBooksBasePath(mCourseType).isEmpty()) {
                                File file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" +
                                        mApp.getUserId_2() + "/" + item.getId() + postFix);

                                if (!file.exists()) {

                                    if (allowDownload) {
                                        postFix = "_open_book.pdf";
                                        file = new File(mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + mApp.getUserId_2() + "/" + item.getId() + postFix);

                                        if (!file.exists()) {
                                            url = getBookUrl();
                                            return "download";
                                        } else {
                                            filePath = file.getAbsolutePath();
                                        }
                                    } else {
                                        // Not downloaded yet
                                        return "download";
                                    }
                                } else {
                                    filePath = file.getAbsolutePath();
                                }
                                return "true";
                            } else {
                                // No base path saved yet, so nothing can be on disk; the first
                                // successful download sets it in the completion receiver.
                                if (allowDownload) {
                                    url = getBookUrl();
                                    if (url.isEmpty()) return "false";
                                    else return "download";
                                } else {
                                    // Not downloaded yet
                                    return "download";
                                }
                            }
                        } else {
                            return "false";
                        }
                    } else {
                        return "no_internet";
                    }
                } else {
                    // Downloaded
                    boolean updated = false;
                    try {
                        if (Utility.isInternetConnected(mContext)) {

                            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                            HashMap<String, String> queryMap = new HashMap<String, String>();
                            response = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/pdfs/" + item.getId() + "/get", queryMap, true);
                            if (response.getStatusCode() == 200) {
                                updated = true;

                                JSONObject object = new JSONObject(response.getResponse());
                                if (object.has("availability")) {
                                    String availability = object.getString("availability");

                                    if (availability.equalsIgnoreCase("timebased")) {
                                        boolean isAvailable = object.optBoolean("isAvailable", true);
                                        if (!isAvailable) {
                                            startDate = Utility.getDate(object.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                            endDate = Utility.getDate(object.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                            return "not_availabe";
                                        }
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        // Do nothing here
                    }

                    // Offline, a time-based item is open only strictly between startTime and
                    // endTime: with 1000 and 2000, a current time of 2500 reports not_availabe.
                    if (mDecryptManager == null) initDecryptManager();
                    try {
                        JSONObject object = new JSONObject(mDecryptManager.getJsonById(item.getId()));
                        if (!updated) {
                            if (object.has("availability")) {
                                String availability = object.getString("availability");

                                if (availability.equalsIgnoreCase("timebased")) {
                                    long time = System.currentTimeMillis();
                                    boolean isValid = time > object.getLong("startTime") && time < object.getLong("endTime");
                                    if (!isValid) {
                                        startDate = Utility.getDate(object.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                                        endDate = Utility.getDate(object.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                                        return "not_availabe";
                                    }
                                }

                            }
                        }
                        // Newer metadata stores the password as top-level "p". Older metadata
                        // keeps it under galridex:resource as galridex:password.
                        if (object.has("p")) {
                            // The stored "p" is used as it is, unlike the online value, which is
                            // decoded first.
                            pass = object.getString("p");
                        } else {
                            JSONObject resource = object.getJSONObject("galridex:resource");
                            pass = resource.getString("galridex:password");
                        }


                        if (object.has("allowDownload"))
                            allowDownload = object.getBoolean("allowDownload");
                        if (object.has("allowWatermark"))
                            allowWaterMark = object.getBoolean("allowWatermark");
                        // Content URIs cannot be checked with File, so they are accepted as they
                        // are; a plain path whose file is missing leads to re-download.
                        filePath = mDecryptManager.getPdfFilePathById(item.getId());
                        File file = new File(filePath);
                        if (filePath.startsWith("content") || file.exists()) return "true";
                        return "re-download";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "false";
                    }
                }
            }

            // Runs on the background thread. Returns the link from the download endpoint, or an
            // empty string for a failed request, a non-200 status or a JSON error.
            private String getBookUrl() {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> queryMap = new HashMap<String, String>();

                try {
                    response = ApiClient.doGetRequest("courses/" + mCourseID + "/pdfs/" + item.getId() + "/download", queryMap);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (response.getStatusCode() == 200) {
                    try {
                        return new JSONObject(response.getResponse()).getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    }
                } else {
                    return "";
                }
            }


            @Override
            protected void onPostExecute(String result) {
                if (!isAdded() || getActivity() == null) return;

                // currentItem and currentIndex must be set before the download starts, because the
                // completion receiver opens them; without storage permission the request dialog is
                // shown instead.
                if (result.equals("download")) {
                    currentItem = item;
                    currentIndex = index;
                    final String[] storage = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    if (Utility.hasPermissions(mContext, storage)) {
                        try {
                            downloadFile(url, item.getTitle(), item.getId(), postFix);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, mApp.getSpString(R.string.storage_error, "storage_error"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        requestPermission();
                    }
                } else if (result.equals("not_availabe")) {
                    mProgressBar.setVisibility(View.GONE);
                    String msg = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage(msg).setCancelable(true).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss());
                    builder.show();
                } else if (result.equals("true")) {
                    mProgressBar.setVisibility(View.GONE);
                    startCoursePdfPlayerActivity(item, index);
                } else if (result.equals("offline")) {
                    mProgressBar.setVisibility(View.GONE);
                } else if (result.equals("re-download")) {
                    mProgressBar.setVisibility(View.GONE);
                    // The status is reset to NONE before the item goes to the adapter's download
                    // click handler.
                    Toast.makeText(mContext, "Downloaded file is missing. We are downloading it again.", Toast.LENGTH_SHORT).show();
                    item.setDonloadStatus("NONE");
                    mAdapter.handleDownloadItemClick(item);
                } else if (result.equals("no_internet")) {
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);


    }

    /**
     * Queues the PDF with the system DownloadManager into the app's external files folder
     * .Download/<user id>/<item id><postFix>. setDestinationInExternalFilesDir throws
     * IllegalStateException when external storage is unavailable, which openPdf turns into the
     * storage error toast. Only the latest download id is kept, so a completion for an earlier one
     * is ignored.
     */
    private void downloadFile(String url, String title, String itemId, String postFix) throws IllegalStateException {
        if (url == null || url.isEmpty()) return;

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("").setTitle(title);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("application/pdf");
        request.setDestinationInExternalFilesDir(mContext, ".Download/" + mApp.getUserId_2(), itemId + postFix);
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadReferenceId = mDownloadManager.enqueue(request);
    }

    /**
     * Handles DownloadManager completion broadcasts, processing only the id stored by
     * downloadFile. A successful download sets the base path when none is saved yet and opens the
     * PDF recorded in currentItem; a failed one shows an error.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mDownloadCompleteReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                long broadCastId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (downloadReferenceId == -1) return;

                if (downloadReferenceId == broadCastId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(broadCastId);
                    Cursor cursor = mDownloadManager.query(query);
                    cursor.moveToFirst();
                    // A query with no rows means the download record is gone; the id is removed
                    // from the manager and nothing opens.
                    if (cursor.getCount() == 0) {
                        mDownloadManager.remove(downloadReferenceId);
                        return;
                    }
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    int fileNameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String fileUriString = cursor.getString(fileNameIndex);
                    String saveFilePath = null;
                    // The local URI's path is preferred, with the local filename column as the
                    // fallback below API 24; without either, filePath is set to null and nothing
                    // else happens.
                    if (fileUriString != null) {
                        Uri mDownloadFileUri = Uri.parse(fileUriString);
                        saveFilePath = mDownloadFileUri.getPath();
                    } else if (Build.VERSION.SDK_INT < 24) {
                        saveFilePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    filePath = saveFilePath;
                    if (saveFilePath == null) return;
                    switch (status) {
                        case DownloadManager.STATUS_PAUSED:
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // Base path derivation: for .../.Download/u1/p7_open_book.pdf the file
                            // name is cut to give .../.Download/u1, and when the user is logged in
                            // the user folder is cut too, giving .../.Download; openPdf then finds
                            // the file under base path, user id and item id.
                            if (mPrefs.getDownloadedBooksBasePath(mCourseType).isEmpty()) {

                                String basePath = saveFilePath.substring(0, saveFilePath.lastIndexOf('/'));
                                if (mPrefs.isLoggedIn())
                                    basePath = basePath.substring(0, basePath.lastIndexOf('/'));

                                mPrefs.setDownloadedBooksBasePath(basePath, mCourseType);
                            }

                            mProgressBar.setVisibility(View.GONE);
                            // Opens the item saved by openPdf, with filePath set just above from
                            // the download.
                            startCoursePdfPlayerActivity(currentItem, currentIndex);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            mProgressBar.setVisibility(View.GONE);
                            Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    cursor.close();
                }
            }
        };
        // Registered on the host context; the id check in onReceive keeps it to this fragment's
        // download.
        mContext.registerReceiver(mDownloadCompleteReciever, filter);
    }

    /**
     * Unregistering a receiver that was never registered throws; the catch covers the early return
     * in onActivityCreated.
     */
    public void unRegisterRecivers() {
        try {
            mContext.unregisterReceiver(mDownloadCompleteReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the PDF state left by openPdf or the download receiver: pass, filePath, allowDownload
     * and allowWaterMark.
     */
    private void startCoursePdfPlayerActivity(CourseTocItem item, String index) {
        Intent intent = new Intent(mContext, CoursePdfPlayerActivity.class);
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("ITEM_ID", item.getId());
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
        intent.putExtra("ALLOW_WATER_MARK", allowWaterMark);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        intent.putExtra("PASS", pass);
        intent.putExtra("PATH", filePath);
        intent.putExtra("COURSE_ID", mCourseID);
        intent.putExtra("COURSE_TYPE", mCourseType);
        intent.putExtra("INDEX", index);
        intent.putExtra("IS_SAMPLE", isSample);
        intent.putExtra("ALLOW_DISCUSSION", allowDiscussions);
        intent.putExtra("IS_COMPLETED", item.isCompleted());

        intent.putExtra("BOOKMARK_SUPPORT", bookmarkSupport);

        if (mGoToPage > 0) intent.putExtra("GO_TO_PAGE", mGoToPage);
        startActivity(intent);
    }

    /**
     * Same cancel-then-start pattern as the assessment tasks, so only the latest status check
     * acts.
     */
    private void getCertificateStatus() {
        if (mGetCertificateStatusTask != null) mGetCertificateStatusTask.cancel(true);
        mGetCertificateStatusTask = new GetCertificateStatusTask();
        mGetCertificateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks whether a certificate is ready. "true" is returned only when the JSON's response field
     * is the string true; flag then says whether to download, and msg, empty when missing, is
     * shown otherwise.
     */
    private class GetCertificateStatusTask extends AsyncTask<Void, Void, String> {
        boolean flag = false;
        String msg;

        @Override
        protected String doInBackground(Void... params) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> queryMap = new HashMap<String, String>();
            try {
                response = ApiClient.doGetRequest("v1/courses/" + mCourseID + "/certificate/details", queryMap, true);
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getResponse());
                    if (object.getString("response").equals("true")) {
                        msg = object.optString("message", "");
                        flag = object.optBoolean("certificateDetails", false);
                        return "true";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!isAdded() || getActivity() == null) return;

            if (result.equals("true")) {
                if (flag) {
                    Toast.makeText(mContext, "Downloading certificate", Toast.LENGTH_SHORT).show();
                    // The local mApp shadows the field but is the same singleton.
                    ApplicationLevel mApp = ApplicationLevel.getInstance();
                    String url = ApiClient.BASE_URL + "courses/" + mCourseID + "/certificate?mobile=mobile&" +
                            "authToken" + "=" + mApp.getSessionId() + "&userId" + "=" + mApp.getUserId_2() + "&orgId"
                            + "=" + mApp.getOrgId();
                    // The certificate is downloaded here and opens in an external viewer as a
                    // file, so the session token in the URL stays in the app.
                    new OpenCertificateTask(url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Saves the certificate under the app's files and opens it through the FileProvider. */
    private class OpenCertificateTask extends AsyncTask<Void, Void, File> {
        /**
         * url carries the session token; type is the Content-Type the server sent and becomes the
         * MIME type of the view intent, and may be null.
         */
        private final String url;
        private String type;

        OpenCertificateTask(String url) {
            this.url = url;
        }

        @Override
        protected File doInBackground(Void... voids) {
            // Saved as certificates/<course id> under the app's private files, with no extension,
            // replacing any earlier copy; FileUtils creates the parent folder.
            File file = new File(mContext.getFilesDir(), "certificates" + File.separator + mCourseID);
            try {
                URLConnection connection = new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    FileUtils.copyInputStreamToFile(in, file);
                }
                // Read after the body has been copied; the headers are already in by then.
                type = connection.getContentType();
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            if (!isAdded() || getActivity() == null) return;
            if (file == null) {
                Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong2, "somethingwentwrong2"), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus .provider, which must match a FileProvider
            // whose paths cover this folder; the read grant lets the viewer open the file.
            intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, mApp.getSpString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Receives the PUBLISH_DOWNLOAD_PROGRESS local broadcasts registered in onActivityCreated; as
     * a field initializer it exists before that registration. Broadcasts for other courses are
     * dropped, progress defaults to 0, and status and item id go to the adapter as they are.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter == null) return;
            String courseId = intent.getStringExtra("COURSE_ID");
            String itemId = intent.getStringExtra("ITEM_ID");
            if (!mCourseID.equals(courseId)) return;
            int progress = intent.getIntExtra("PROGRESS", 0);
            String status = intent.getStringExtra("STATUS");
            mAdapter.refreshUi(itemId, status, progress);
        }
    };

}
