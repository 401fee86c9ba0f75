/*
 * Loads a course file item's details, shows its name and size, and lets the user download the file
 * or open the copy already on the device. onCreate starts LoadFileTask, which asks the server for
 * the file's name, size and url and sets mFile, the local target path. Its result decides whether
 * the single action button reads open or download. A click runs DownloadFileTask when mFile is not
 * yet a regular file; otherwise openFile hands the file to another app through a FileProvider uri.
 * Only the latest task is kept in mTask, and onDestroy cancels it.
 */
package com.galridex.reader.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.Utility;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Shows a course item of type "file" and downloads it to the device, then opens it in an app
 * that handles its type. The item's /get answer gives "fileName", "fileSize" and "url". Files go
 * to <download base>/<userId>/files/<courseId>/<itemId>/, outside the course folders.
 */
public class CourseFileDownloaderActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    /**
     * Both ids go into the server path and into the local folder path, so the same item always
     * maps to the same file.
     */
    private String mCourseId, mItemId;
    private boolean isSample;
    /**
     * mFileUrl and mFile stay null until LoadFileTask succeeds, and downloading and opening both
     * read them, so they depend on that load.
     */
    private String mFileUrl;
    private File mFile;

    private TextView mFileNameView, mFileSizeView, mMessageView;
    private Button mActionButton;
    private ProgressBar mProgressBar;
    /**
     * Holds only the most recently started task, so onDestroy can cancel it; an earlier task is no
     * longer tracked once a new one starts.
     */
    private AsyncTask<Void, ?, ?> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_file_downloader);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApp = ApplicationLevel.getInstance();
        Intent intent = getIntent();
        mCourseId = intent.getStringExtra("COURSE_ID");
        mItemId = intent.getStringExtra("ITEM_ID");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        setTitle(intent.getStringExtra("ITEM_TITLE"));

        mFileNameView = findViewById(R.id.file_name);
        mFileSizeView = findViewById(R.id.file_size);
        mMessageView = findViewById(R.id.file_message);
        mActionButton = findViewById(R.id.file_action_button);
        mProgressBar = findViewById(R.id.file_progress_bar);
        // The disk is checked at click time, so a file deleted outside the app leads to a fresh
        // download instead of a failed open.
        mActionButton.setOnClickListener(v -> {
            if (mFile != null && mFile.isFile()) {
                openFile();
            } else {
                startTask(new DownloadFileTask());
            }
        });
        startTask(new LoadFileTask());
    }

    @Override
    protected void onDestroy() {
        // cancel(true) makes AsyncTask skip onPostExecute, so no view of a destroyed screen is
        // touched, and makes isCancelled() true inside the download loop.
        if (mTask != null) mTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startTask(AsyncTask<Void, ?, ?> task) {
        mTask = task;
        // The thread-pool executor runs the task alongside other AsyncTasks instead of queueing it
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showMessage(String message) {
        mMessageView.setText(message);
        mMessageView.setVisibility(View.VISIBLE);
    }

    private void updateActionButton() {
        // isFile() is false for a missing path and for a directory, so only a finished download
        // counts; the .part file has another name and never matches.
        boolean downloaded = mFile.isFile();
        mActionButton.setText(downloaded ? mApp.getSpString(R.string.open_label, "open_label")
                : mApp.getSpString(R.string.download_label, "download_label"));
        // && binds tighter than ||, so the button shows when the file is already here or when
        // there is a non-empty url to fetch it from; with neither, it is hidden.
        mActionButton.setVisibility(downloaded || mFileUrl != null && !mFileUrl.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openFile() {
        // The authority is the package name plus ".provider" and must match the provider declared
        // for the app; the content uri lets another app read a file in this app's storage.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", mFile);
        String mimeType = URLConnection.guessContentTypeFromName(mFile.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // Without this read grant the receiving app could not open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, mApp.getSpString(R.string.open_file_error, "open_file_error"), Toast.LENGTH_SHORT).show();
        }
    }

    /** Gets the file's name, size and url. The result is "true", "no_internet" or "false". */
    private class LoadFileTask extends AsyncTask<Void, Void, String> {
        String fileName;
        long fileSize;

        @Override
        protected void onPreExecute() {
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Checked first so that being offline gets its own message instead of the generic
            // failure.
            if (!Utility.isInternetConnected(CourseFileDownloaderActivity.this)) return "no_internet";
            try {
                // Sample items are fetched under "preview/courses/"; for example, course c1 and
                // item f2 give "courses/c1/files/f2/get".
                String api = (isSample ? "preview/courses/" : "courses/") + mCourseId + "/files/" + mItemId + "/get";
                ServiceResponse response = ApiClient.doGetRequest(api, new HashMap<>(), !isSample);
                // Any answer other than 200 counts as a failure, and its body is not read.
                if (response.getStatusCode() != 200) return "false";
                JSONObject object = new JSONObject(response.getResponse());
                // Only the last path segment of the given name is kept, so "a/b/report.pdf"
                // becomes "report.pdf" and the file lands directly in the item folder.
                fileName = new File(object.getString("fileName")).getName();
                // A missing size reads as 0, and 0 leaves the size view unset in onPostExecute.
                fileSize = object.optLong("fileSize", 0);
                // getString throws JSONException when "url" is absent, so the whole load then
                // reports "false".
                mFileUrl = object.getString("url");
                // The target is <base>/<userId>/files/<courseId>/<itemId>/<fileName>; its folders
                // are created only when downloading.
                mFile = new File(DownloadUtils.getBasePath(CourseFileDownloaderActivity.this) + File.separator
                        + mApp.getUserId_2() + File.separator + "files" + File.separator + mCourseId
                        + File.separator + mItemId, fileName);
                return "true";
            } catch (IOException | JSONException | IllegalStateException e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                mFileNameView.setText(fileName);
                if (fileSize > 0) mFileSizeView.setText(DownloadUtils.formatSize(fileSize));
                updateActionButton();
            } else if (result.equals("no_internet")) {
                showMessage(mApp.getSpString(R.string.nointernet, "nointernet"));
            } else {
                showMessage(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
            }
        }
    }

    /** Downloads to a ".part" file first, so a broken download never counts as done. */
    private class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Disabling the button stops a second download from starting on the same .part file
            // while this one runs.
            mActionButton.setEnabled(false);
            mMessageView.setVisibility(View.GONE);
            // Determinate mode shows percentages, unlike the spinner that LoadFileTask uses.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Bytes go to <target>.part, so mFile exists only once the whole body has been written
            // and renamed.
            File partFile = new File(mFile.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                // Creates the chain of item folders, because FileOutputStream does not create
                // parent folders.
                FileUtils.forceMkdirParent(mFile);
                connection = (HttpURLConnection) new URL(mFileUrl).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                // This is -1 when the server sends no length; then no progress is published and
                // the bar stays at 0.
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Checked once per 8 KB chunk; returning here still runs the finally
                        // block, which deletes the partial file.
                        if (isCancelled()) return false;
                        out.write(buffer, 0, read);
                        done += read;
                        // Long arithmetic keeps done*100 from overflowing int on large files; for
                        // example, 4096 of 16384 bytes gives 409600/16384 = 25.
                        if (total > 0) publishProgress((int) (done * 100 / total));
                    }
                }
                // The task's result is the rename's result, so a failed rename reports failure and
                // leaves no file at the target.
                return partFile.renameTo(mFile);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) connection.disconnect();
                // After a successful rename the .part path no longer exists, so this only removes
                // what a failed or cancelled download left behind.
                partFile.delete();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            mProgressBar.setVisibility(View.GONE);
            mActionButton.setEnabled(true);
            // Rebuilds the button from the disk, so a success turns it into open and a failure
            // keeps it as download.
            updateActionButton();
            Toast.makeText(CourseFileDownloaderActivity.this, success
                    ? mApp.getSpString(R.string.download_complete, "download_complete")
                    : mApp.getSpString(R.string.download_failed, "download_failed"), Toast.LENGTH_SHORT).show();
        }
    }
}
