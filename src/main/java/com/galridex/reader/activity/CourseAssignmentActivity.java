/*
 * Shows one course assignment and lets the learner download its instruction file or earlier
 * submissions, and submit a file, a note, or both. onCreate wires the views and starts
 * LoadAssignmentTask, which fetches the assignment JSON into mAe; setUpUi then picks which cards
 * to show from whether a report exists and what its status is. Submitting runs UploadFileToServer
 * for a picked file and UpdateAssignmentNote for the note text, chaining the note after a
 * successful upload when isNote is set; both paths end by hiding the page and reloading the
 * assignment. Downloads ask the server for a URL through GetItemUrlFromServer and hand it to the
 * system DownloadManager. The tasks share the activity fields uri, fileName, fileSize, mAe and
 * isNote, so whatever those hold when a task runs is what it sends or reads.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssignmentHistoryAdapter;
import com.galridex.reader.entities.AssignmentEntity;
import com.galridex.reader.entities.AssignmentHistoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own history click listener, so a tapped history row goes through the same openFile
 * path as the instruction download button.
 */
public class CourseAssignmentActivity extends AppCompatActivity implements AssignmentHistoryAdapter.OnItemClickListener {

    /**
     * Matched in onActivityResult to recognise the result coming back from the file chooser.
     */
    private static final int REQUEST_CHOOSER = 1234;
    private ApplicationLevel mApp;
    private TextView mInstructionLabel, mUploadLabel, mHistoryLabel, mUploadProgressTextView, mFileSizeWarningTextView;
    private CardView mInstructionCard, mUploadCard, mHistoryCard;
    private RecyclerView mHistoryRecyclerView;
    private Button mDownloadButton, mSelectFileButton, mSubmitButton;
    private ProgressBar mDownloadProgressBar, mProgressBar;
    /**
     * Kept so loadAssignment can cancel a running fetch before starting another.
     */
    private LoadAssignmentTask mLoadAssignmentTask;
    private String mItemId = "", mCourseId = "";
    private GetItemUrlFromServer mDownloadFileTask;
    private WebView mInstructionWebView;
    private AssignmentEntity mAe;
    /**
     * Display name of the picked file, taken from the content provider; sent as the multipart
     * filename and cleared to null when the pick is removed.
     */
    private String fileName;
    /**
     * Content URI of the picked file; null means no file is selected, which the submit button uses
     * to decide between note-only and upload.
     */
    private Uri uri;
    /**
     * Byte size from the provider's SIZE column, or -1 after the pick is removed; it feeds both
     * the multipart length headers and the progress divisor.
     */
    private long fileSize;
    /**
     * Copied from fileSize when an upload starts; each progress percentage is computed against
     * this value.
     */
    private long totalSize;
    private UploadFileToServer mUploadFileToServer;
    private EditText mAssignmentNote;
    private UpdateAssignmentNote mUpdateAssignmentNote;
    private NestedScrollView mParentView;
    /**
     * True from the start of an upload until its onPostExecute; while set, the remove-file icon
     * ignores taps so the picked file cannot be cleared mid-upload.
     */
    private boolean isUploading = false;
    private LinearLayout mUploadInnerContainer;
    private TextView mFilenameTextView,mConfirmationMessageTextView;
    /**
     * Set by the submit button; when true, a successful file upload is followed by saving the note
     * with addToLast set to true.
     */
    private boolean isNote = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and hides the window content in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        mApp = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_course_assignment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mInstructionLabel = (TextView) findViewById(R.id.assignment_instruction_label);
        mUploadLabel = (TextView) findViewById(R.id.assignment_upload_label);
        mHistoryLabel = (TextView) findViewById(R.id.assignment_history_label);
        mUploadProgressTextView = (TextView) findViewById(R.id.assignment_upload_progress_text_view);

        mInstructionCard = (CardView) findViewById(R.id.assignment_instruction_card);
        mUploadCard = (CardView) findViewById(R.id.assignment_upload_card);
        mHistoryCard = (CardView) findViewById(R.id.assignment_history_card);

        mHistoryRecyclerView = (RecyclerView) findViewById(R.id.assignment_history_recycler_view);

        mDownloadButton = (Button) findViewById(R.id.instruction_download_button);
        mSelectFileButton = (Button) findViewById(R.id.upload_button);
        mSubmitButton = (Button) findViewById(R.id.submit_assignment_button);

        mAssignmentNote = (EditText) findViewById(R.id.assignment_note);

        mProgressBar = (ProgressBar) findViewById(R.id.assignment_progress_bar);
        mDownloadProgressBar = (ProgressBar) findViewById(R.id.assignment_upload_progress);

        mInstructionWebView = (WebView) findViewById(R.id.instructor_web_view);

        mParentView = (NestedScrollView) findViewById(R.id.main_container);

        mFileSizeWarningTextView = (TextView) findViewById(R.id.size_warning_text);
        mUploadInnerContainer = (LinearLayout) findViewById(R.id.upload_inner_container);
        ImageView cancelUpload = (ImageView) findViewById(R.id.tag_icon);
        mFilenameTextView = (TextView) findViewById(R.id.tag_text);
        mConfirmationMessageTextView=(TextView)findViewById(R.id.confirmation_message);

        // Each label is fetched with a resource id plus a key name, so ApplicationLevel can supply
        // the text for either.
        mAssignmentNote.setHint(mApp.getSpString(R.string.write_note_hint, "write_note_hint"));
        mUploadLabel.setText(mApp.getSpString(R.string.assignment_upload, "assignment_upload"));
        mHistoryLabel.setText(mApp.getSpString(R.string.assignment_history, "assignment_history"));
        mInstructionLabel.setText(mApp.getSpString(R.string.assignment_instructions, "assignment_instructions"));
        mSelectFileButton.setText(mApp.getSpString(R.string.select_file, "select_file"));
        mSubmitButton.setText(mApp.getSpString(R.string.submit_assignment, "submit_assignment"));


        Intent intent = getIntent();
        String assignmentName = intent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(assignmentName);
        // Both ids are built into every server path used below, so the caller must pass these
        // extras.
        mItemId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");

        cancelUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returning early keeps uri and fileSize stable while UploadFileToServer is still
                // reading them.
                if (isUploading)
                    return;
                mFilenameTextView.setText("");
                findViewById(R.id.removable_tag).setVisibility(View.GONE);
                mSelectFileButton.setVisibility(View.VISIBLE);
                // Resetting uri makes the next submit treat the note as the only content.
                uri = null;
                fileName = null;
                fileSize = -1;
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Four cases: nothing entered shows an alert; only a file uploads it with isNote
                // false; only a note saves it with addToLast false; both upload the file first and
                // then save the note with addToLast true.
                if (mAssignmentNote.getText().toString().isEmpty() && uri == null) {
                    Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.submit_assignment_alert, "submit_assignment_alert"), Toast.LENGTH_LONG).show();
                } else if (mAssignmentNote.getText().toString().isEmpty()) {
                    isNote = false;
                    uploadFileTask();
                } else if (uri == null) {
                    isNote = true;
                    uploadAssignmentNotes(false);
                } else {
                    isNote = true;
                    uploadFileTask();
                }
            }
        });

        // Starts the first fetch; the page stays hidden until setUpUi makes mParentView visible.
        loadAssignment();

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the path and name parsed into mAe by LoadAssignmentTask.
                openFile(mAe.getFilePath(), mAe.getFileName());
            }
        });

        mSelectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFile();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Makes the toolbar Up arrow behave like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadAssignment() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
        // task's result reaches setUpUi.
        if (mLoadAssignmentTask != null) {
            mLoadAssignmentTask.cancel(true);
            mLoadAssignmentTask = null;
        }
        mLoadAssignmentTask = new LoadAssignmentTask();
        // The empty string argument is not read by doInBackground.
        mLoadAssignmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    @Override
    public void onItemClick(String filePath, String name) {
        openFile(filePath, name);
    }

    private void setUpUi() {
        if (mAe == null) return;
        String currentUrl = getString(R.string.org_domain_name);
        String html = mAe.getInstructionsHtml();
        if (!html.isEmpty()) {
            if (!currentUrl.contains("http"))
                currentUrl = "https://" + currentUrl;
            mInstructionWebView.loadDataWithBaseURL(currentUrl, html, "text/html", "UTF-8", null);
        }

        String fileName = mAe.getFileName();
        if (!fileName.isEmpty())
            mDownloadButton.setText("" + fileName + "(" + mAe.getFileSize() + ")");

        // With neither an instruction file nor HTML, the whole instructions section is hidden.
        if (fileName.isEmpty() && html.isEmpty()) {
            mInstructionLabel.setVisibility(View.GONE);
            mInstructionCard.setVisibility(View.GONE);
        }


        // A report means something was submitted before: "rejected" reopens the upload form,
        // "reviewed" hides it entirely, and "under review" shows the confirmation text and history
        // but no note field, file picker or submit button. Any other status leaves these views as
        // they already are.
        if (mAe.isReport()) {
            switch (mAe.getStatus()) {
                case "rejected":
                    initUploadContainer();
                    break;
                case "reviewed":
                    mUploadCard.setVisibility(View.GONE);
                    mUploadLabel.setVisibility(View.GONE);
                    mSubmitButton.setVisibility(View.GONE);
                    break;
                case "under review":
                    mConfirmationMessageTextView.setText(Html.fromHtml(mAe.getConfirmationHtml()));
                    mConfirmationMessageTextView.setVisibility(View.VISIBLE);
                    mAssignmentNote.setVisibility(View.GONE);
                    mFileSizeWarningTextView.setVisibility(View.INVISIBLE);
                    mUploadCard.setVisibility(View.VISIBLE);
                    mUploadLabel.setVisibility(View.VISIBLE);
                    mUploadInnerContainer.setVisibility(View.GONE);
                    mHistoryCard.setVisibility(View.VISIBLE);
                    mHistoryLabel.setVisibility(View.VISIBLE);
                    mSubmitButton.setVisibility(View.GONE);
                    break;
            }

            // The column count comes from an integer resource, so it can differ per screen
            // configuration.
            mHistoryRecyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
            mHistoryRecyclerView.setAdapter(new AssignmentHistoryAdapter(this, mAe.getHistoryList(), this));

        } else {
            // Without a report nothing has been submitted yet, so the form is shown and the empty
            // history section is hidden.
            initUploadContainer();
            mHistoryCard.setVisibility(View.GONE);
            mHistoryLabel.setVisibility(View.GONE);
        }
        // The page is hidden during a reload after a submit and shown again only once the new data
        // is applied.
        mParentView.setVisibility(View.VISIBLE);
    }

    /**
     * Puts the upload card into its input state; the progress views are INVISIBLE rather than GONE
     * so they keep their space in the layout.
     */
    private void initUploadContainer() {
        mFileSizeWarningTextView.setText(mApp.getSpString(R.string.assignment_upload_hint, "assignment_upload_hint"));
        mFileSizeWarningTextView.setVisibility(View.VISIBLE);
        mAssignmentNote.setVisibility(View.VISIBLE);
        mConfirmationMessageTextView.setVisibility(View.GONE);
        mUploadCard.setVisibility(View.VISIBLE);
        mUploadLabel.setVisibility(View.VISIBLE);
        mUploadInnerContainer.setVisibility(View.VISIBLE);
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        mUploadProgressTextView.setVisibility(View.INVISIBLE);
        mSubmitButton.setVisibility(View.VISIBLE);
    }

    private void openFile(String filePath, String name) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Both permissions must already be granted; otherwise a dialog explains why and, on OK,
        // asks for them with request code 1.
        if (Utility.hasPermissions(this, permissions)) {
            // Cancelling the earlier task ensures one URL lookup at a time.
            if (mDownloadFileTask != null) {
                mDownloadFileTask.cancel(true);
                mDownloadFileTask = null;

            }
            mDownloadFileTask = new GetItemUrlFromServer();
            mDownloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath, name);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(mApp.getSpString(R.string.permission_alert, "permission_alert"))
                    .setCancelable(false)
                    .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ActivityCompat.requestPermissions(CourseAssignmentActivity.this, permissions, 1);
                        }
                    })
                    .setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void onDownLoadStart(String url, String mTitle) {
        // The URL is trimmed because it comes straight from a response body.
        Uri uri = Uri.parse(url.trim());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("").setTitle(mTitle);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The title doubles as the file name in the public Downloads folder, and the notification
        // stays visible during and after the download.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mTitle);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        manager.enqueue(request);
        Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.starting_download, "starting_download"), Toast.LENGTH_SHORT).show();
    }

    private void chooseFile() {
        // The chooser's result comes back to onActivityResult under REQUEST_CHOOSER.
        Intent chooserIntent = Intent.createChooser(Utility.createGetContentIntent(), "Select a file");
        startActivityForResult(chooserIntent, REQUEST_CHOOSER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only the chooser's result is handled here; a cancelled pick leaves the earlier selection
        // as it was.
        if (requestCode == REQUEST_CHOOSER) {
            if (resultCode == RESULT_OK) {
                // Name and size come from the provider's cursor; any exception in the lookup shows
                // a toast, and the picker button stays visible.
                try {
                    uri = data.getData();
                    final Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
                    int nameIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    // The cursor for a single URI has one row, so moving to the first row reaches
                    // the file's columns.
                    returnCursor.moveToFirst();
                    fileSize = returnCursor.getLong(sizeIndex);
                    fileName = returnCursor.getString(nameIndex);
                    mFilenameTextView.setText(fileName);
                    mSelectFileButton.setVisibility(View.GONE);
                    findViewById(R.id.removable_tag).setVisibility(View.VISIBLE);
                    returnCursor.close();
                } catch (Exception e) {
                    Toast.makeText(this, mApp.getSpString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void uploadFileTask() {
        // A running upload is cancelled before a new one starts, so at most one submission is in
        // flight.
        if (mUploadFileToServer != null) {
            mUploadFileToServer.cancel(true);
            mUploadFileToServer = null;
        }
        mUploadFileToServer = new UploadFileToServer();
        mUploadFileToServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * isUpload is sent as the addToLast flag: true when the note follows a file upload, false for
     * a note on its own.
     */
    private void uploadAssignmentNotes(boolean isUpload) {
        if (mUpdateAssignmentNote != null) {
            mUpdateAssignmentNote.cancel(true);
            mUpdateAssignmentNote = null;
        }
        mUpdateAssignmentNote = new UpdateAssignmentNote(isUpload);
        mUpdateAssignmentNote.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAssignmentNote.getText().toString());
    }

    /**
     * Reports its outcome as a string: "true", "false", "not_availabe" or "Auth token do not
     * match"; onPostExecute treats the auth string like any other failure and shows the generic
     * toast.
     */
    private class LoadAssignmentTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in the background only when the assignment is out of its time window, then read
         * by onPostExecute for the alert.
         */
        String startDate, endDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (!Utility.isInternetConnected(CourseAssignmentActivity.this)) return "false";
            // The default empty body and null status code let the checks below run even when the
            // request throws.
            ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> mParamsMap = new HashMap<String, String>();
            try {
                mServiceResponse = ApiClient.doGetRequest("courses/" + mCourseId + "/assignments/" + mItemId + "/get", mParamsMap, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Checked before the status code so the token mismatch gets its own result string.
            if (mServiceResponse.getResponse().equals("Auth token do not match"))
                return "Auth token do not match";
            if (mServiceResponse.getStatusCode() != 200)
                return "false";
            try {
                //check availability
                JSONObject assignmentObject = new JSONObject(mServiceResponse.getResponse()).getJSONObject("galridex:resource");
                // The item counts as unavailable only when its availability type is "timebased"
                // and the availability flag is explicitly false; a missing flag defaults to
                // available.
                if (assignmentObject.has("galridex:availability")) {
                    if (assignmentObject.getString("galridex:availability")
                            .equalsIgnoreCase("timebased") && !assignmentObject.optBoolean("galridex:isAvailable", true)) {
                        // Start and end times are formatted as day/month/year with a 12-hour clock
                        // for the alert text.
                        startDate = Utility.getDate(assignmentObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                        endDate = Utility.getDate(assignmentObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                        return "not_availabe";
                    } else {
                        // parseResponse parses the body a second time and assigns mAe from this
                        // background thread.
                        parseResponse(mServiceResponse.getResponse());
                    }
                } else {
                    parseResponse(mServiceResponse.getResponse());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            // "true" builds the page; "not_availabe" shows the time window, and its OK button
            // closes the activity.
            if (s.equals("true")) {
                setUpUi();
            } else if (s.equals("not_availabe")) {
                mProgressBar.setVisibility(View.GONE);
                String message = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);

                new AlertDialog.Builder(CourseAssignmentActivity.this)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), ((dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }))
                        .show();

            } else {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Missing resource fields default to empty strings or zero bytes. When a report is present
         * it marks mAe, stores its status and builds one history entry per element of its data
         * array; a missing data array or an entry without a date object with a time throws
         * JSONException, which doInBackground turns into "false".
         */
        private void parseResponse(String response) throws JSONException {
            JSONObject rootObject = new JSONObject(response);
            JSONObject mainObject = rootObject.getJSONObject("galridex:resource");
            mAe = new AssignmentEntity();
            mAe.setTitle(mainObject.optString("galridex:title", ""));
            mAe.setConfirmationHtml(mainObject.optString("galridex:confirmation", ""));
            mAe.setFileName(mainObject.optString("galridex:fileName", ""));
            mAe.setFilePath(mainObject.optString("galridex:filePath", ""));
            // The byte count is turned into a display string here, so mAe never holds the raw
            // number.
            mAe.setFileSize(Utility.getHumanReadableByteCount(mainObject.optLong("galridex:fileSize", 0)));
            mAe.setInstructionsHtml(mainObject.optString("galridex:instructions", ""));

            if (rootObject.has("report")) {
                JSONObject reportObject = rootObject.getJSONObject("report");
                mAe.setReport(true);
                mAe.setStatus(reportObject.optString("status", ""));
                JSONArray array = reportObject.getJSONArray("data");
                ArrayList<AssignmentHistoryEntity> list = new ArrayList<AssignmentHistoryEntity>();
                AssignmentHistoryEntity he;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject ob = array.getJSONObject(i);
                    he = new AssignmentHistoryEntity();
                    he.setDate(Utility.getDate(ob.getJSONObject("date").getLong("time"), "dd/MM/yyyy hh:mm aaa"));
                    he.setFileName(ob.optString("fileName", ""));
                    he.setFilePath(ob.optString("filePath", ""));
                    he.setFileSize(Utility.getHumanReadableByteCount(ob.optLong("fileSize", 0)));
                    he.setMessage(ob.optString("message", ""));
                    he.setStatus(ob.optString("status", ""));
                    he.setNotes(ob.optString("notes", ""));
                    list.add(he);
                }
                mAe.setHistoryList(list);
            }
        }
    }

    /**
     * Takes the stored file path and a title; the path is sent as the url parameter and the
     * response body is used as the direct download URL.
     */
    private class GetItemUrlFromServer extends AsyncTask<String, Void, String> {

        String title;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> mParamsMap = new HashMap<String, String>();
            // Kept in a field because onPostExecute needs it to name the download.
            title = strings[1];
            mParamsMap.put("url", strings[0]);
            String path = "/assignments/" + mItemId + "/template/get";
            try {
                mServiceResponse = ApiClient.doGetRequest(path, mParamsMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A token mismatch is passed on so onPostExecute can send the user back to login.
            if (mServiceResponse.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            if (mServiceResponse.getStatusCode() != 200)
                return "false";
            return mServiceResponse.getResponse();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            // A token mismatch sends the user to login and closes this screen.
            if (s.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CourseAssignmentActivity.this);
                finish();
            } else if (!s.equals("false")) {
                onDownLoadStart(s, title);
            } else {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the picked file as a hand-built multipart/form-data POST, with a fixed length, and
     * reports progress as a percentage.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            isUploading = true;
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mUploadProgressTextView.setVisibility(View.VISIBLE);
            // Copied here on the UI thread before doInBackground starts reading it.
            totalSize = fileSize;
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mDownloadProgressBar.setIndeterminate(false);
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mDownloadProgressBar.setProgress(progress[0]);
            mUploadProgressTextView.setText(progress[0] + "%");
            mUploadProgressTextView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpsURLConnection conn = null;
            String path = "/courses/" + mCourseId + "/assignments/" + mItemId + "/file/mobile/upload";
            // Organisation, user, session token and app version travel as query parameters on the
            // upload URL.
            String getUrl = ApiClient.BASE_URL + path + "?orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile" + "&version=" + mApp.getAppVersion();
            // This is a static setting and applies to every HttpURLConnection created afterwards
            // in the process.
            HttpsURLConnection.setFollowRedirects(false);
            try {
                conn = (HttpsURLConnection) new URL(getUrl).openConnection();
                conn.setRequestMethod("POST");
                String attachmentName = "fileToUpload";
                String crlf = "\r\n";
                String twoHyphens = "--";
                String boundary = "---------------------------boundary";
                String endString = crlf + twoHyphens + boundary + twoHyphens + crlf;
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                conn.setDoOutput(true);

                // A "metadata" part with an empty value comes first: its header line, the blank
                // separator line, then an empty body line.
                String metaStart = twoHyphens + boundary + crlf
                        + "Content-Disposition: form-data; name=\"metadata\"" + crlf + crlf + crlf;
                String start = twoHyphens + boundary + crlf +
                        "Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + fileName + "\"" + crlf +
                        "Content-Type: application/octet-stream" + crlf +
                        "Content-Transfer-Encoding: binary" + crlf;
                // A per-part length header giving the file size plus the trailer length.
                String lengthString = "Content-length: " + ((fileSize) + (endString.length())) + crlf;
                start = start + lengthString + crlf;
                start = metaStart + start;

                // Must equal exactly the bytes written: the header string, the file bytes and the
                // trailer. For a 10,000-byte file this is 10,000 plus start.length() plus
                // endString.length(); fixed-length streaming throws if the count written differs.
                long contentLength = (fileSize) + (start.length()) + endString.length();
                conn.setRequestProperty("Content-length", "" + contentLength);
                conn.setFixedLengthStreamingMode((int) contentLength);
                // Accepts a host only when it appears in BASE_URL and also passes the default
                // hostname verifier.
                conn.setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession ssl) {
                        return ApiClient.BASE_URL.contains(hostname)
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, ssl);
                    }
                });

                conn.connect();
                DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                // writeBytes writes one byte per char, so start.length() matches the bytes sent
                // even when the file name has non-ASCII characters.
                output.writeBytes(start);
                output.flush();

                byte[] dataBuffer = new byte[1024];
                int bytesRead = 0;
                int totalBytesRead = 0;

                InputStream inputStream = getContentResolver().openInputStream(uri);
                InputStream is = new BufferedInputStream(inputStream);

                // Copies in 1 KB chunks, flushing each so progress follows the bytes actually
                // written.
                while ((bytesRead = is.read(dataBuffer)) != -1) {
                    output.write(dataBuffer, 0, bytesRead);
                    output.flush();
                    totalBytesRead = totalBytesRead + bytesRead;
                    // The product uses long arithmetic to avoid int overflow; for example 512,000
                    // of 1,024,000 bytes gives 51,200,000 / 1,024,000 = 50.
                    publishProgress((int) (totalBytesRead * 100L / (totalSize)));
                }

                // The closing boundary ends the multipart body and completes the declared length.
                output.writeBytes(endString);
                output.flush();

                output.close();

                // getInputStream throws for error status codes, which lands in the catch and
                // yields "false"; the body itself is read but not used.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    sb.append(line);
                }
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // Progress views are cleared and isUploading reset before the result is handled, so
            // the remove-file icon works again even after a failure.
            mDownloadProgressBar.setVisibility(View.GONE);
            mUploadProgressTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            isUploading = false;
            if (result.equals("true")) {
                // With a note pending, the note save runs next and does the reload itself;
                // otherwise the page is hidden and reloaded here.
                if (isNote) {
                    uploadAssignmentNotes(true);
                } else {
                    mParentView.setVisibility(View.GONE);
                    loadAssignment();
                }

            } else {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Saves the note text to the server; the constructor flag becomes the addToLast parameter.
     */
    private class UpdateAssignmentNote extends AsyncTask<String, Void, String> {

        boolean isUpload;

        public UpdateAssignmentNote(boolean isUpload) {
            this.isUpload = isUpload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // A missing connection gets its own result so the user sees the no-internet message
            // rather than the generic one.
            if (!Utility.isInternetConnected(CourseAssignmentActivity.this))
                return "no_internet";
            ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> mParamsMap = new HashMap<String, String>();
            mParamsMap.put("notes", strings[0]);
            if (isUpload) {
                mParamsMap.put("addToLast", "true");
            } else {
                mParamsMap.put("addToLast", "false");
            }
            try {
                mServiceResponse = ApiClient.doPostRequest("courses/" + mCourseId + "/assignments/" + mItemId + "/notes/save", mParamsMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The auth string is not handled separately in onPostExecute and ends in the generic
            // error toast.
            if (mServiceResponse.getResponse().equals("Auth token do not match"))
                return "Auth token do not match";
            if (mServiceResponse.getStatusCode() != 200)
                return "false";
            return "true";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);

            // Success hides the page and reloads so setUpUi shows the new status and history.
            if (s.equals("true")) {
                mParentView.setVisibility(View.GONE);
                loadAssignment();
            } else if (s.equals("no_internet")) {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
