/*
 * Shows one discussion post with its author, pinned state, optional image, hashtag-linked text,
 * age and comment count, and lets the user delete or report it. onCreate either takes a
 * DiscussionEntity passed in the intent and calls setUpUi at once, or starts LoadPostTask, which
 * fetches the post by id, parses it into the item field and calls setUpUi on success. The overflow
 * menu starts DeleteDiscussionTask or ReportDiscussionTask. All three tasks share one
 * ProgressDialog and report back through one of four result strings handled in onPostExecute.
 * Tapping the answer button or the comment count opens CommentDetailActivity with the post and any
 * course extras.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The item field is the post that every UI step reads; it is set either from the intent or by
 * parseFeedResponse, and setUpUi must not run before it is set.
 */
public class PostDetailActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private ImageView mProfileImageView;
    private ImageView otherOptionsIcon;
    private ImageView pinIcon;
    /**
     * Compared case-insensitively with the post's owner id to decide whether Delete is offered; it
     * stays empty until onCreate reads it from ApplicationLevel.
     */
    private String userId = "";
    private TextView mProfileNameTextView;
    private TextView mQuestionTextView;
    private TextView mAnswerTextView;
    private TextView mTimeStamp;
    private TextView mCommentCount;
    private LoadPostTask mLoadPostTask;
    private DeleteDiscussionTask mDeleteDiscussionTask;
    private ReportDiscussionTask mReportDiscussionTask;
    /**
     * Course context, read in onCreate only when COURSE_ID is present, and passed on unchanged to
     * CommentDetailActivity.
     */
    private String mCourseId;
    private String mItemId;
    private boolean isSample = false;
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;
    private ConstraintLayout mLayout;
    /**
     * Reused by each setUpUi call; clone refills it from the layout before every change.
     */
    private ConstraintSet set = new ConstraintSet();
    private GlideRequests mGlideRequests;
    private ImageView mFeedItemImageView;
    private SessionUtility mPrefs;
    private DiscussionEntity item;
    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mLayout = findViewById(R.id.linearLayout);
        mProfileImageView = findViewById(R.id.profile_pic);
        mFeedItemImageView = findViewById(R.id.feed_image);
        otherOptionsIcon = findViewById(R.id.drop_down_icon);
        pinIcon = findViewById(R.id.pin_icon);
        mProfileNameTextView = findViewById(R.id.profile_name);
        mTimeStamp = findViewById(R.id.timestamp);
        mQuestionTextView = findViewById(R.id.txt_question);
        mAnswerTextView = findViewById(R.id.btn_answer);
        mCommentCount = findViewById(R.id.txt_comments_count);
        mApp = ApplicationLevel.getInstance();
        userId = mApp.getUserId_2();
        mGlideRequests = GlideApp.with(this);
        mPrefs = SessionUtility.getInstance(this);
        // A passed entity needs no network call; otherwise the post is fetched by the post_id
        // extra and the screen stays empty until LoadPostTask succeeds.
        Intent data = getIntent();
        if (data.hasExtra("comments_data")) {
            item = (DiscussionEntity) data.getSerializableExtra("comments_data");
            // COURSE_ID acts as the course flag: ITEM_ID and IS_COURSE_DOWNLOADED are read only
            // with it, and isFromCourse decides whether startCommentsActivity forwards them.
            if (data.hasExtra("COURSE_ID")) {
                mCourseId = data.getStringExtra("COURSE_ID");
                mItemId = data.getStringExtra("ITEM_ID");
                isCourseDownloaded = data.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                isFromCourse = true;
            }
            // IS_SAMPLE is read independently of COURSE_ID, but startCommentsActivity forwards it
            // only in course context.
            if (data.hasExtra("IS_SAMPLE")) {
                isSample = data.getBooleanExtra("IS_SAMPLE", false);
            }
            setUpUi();
        } else {
            LoadPostTask(data.getStringExtra("post_id"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // AsyncTask skips onPostExecute for a cancelled task, so no task touches views, starts
        // login or finishes this activity after it is gone. The dialog is dismissed because one
        // still attached to a destroyed activity leaks its window.
        if (mLoadPostTask != null)
            mLoadPostTask.cancel(true);
        if (mDeleteDiscussionTask != null)
            mDeleteDiscussionTask.cancel(true);
        if (mReportDiscussionTask != null)
            mReportDiscussionTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        super.onDestroy();
    }


    /* Sets up the UI*/
    private void setUpUi() {

        // The popup is rebuilt on every tap, so its localized titles and the owner check always
        // use the current item and user id.
        otherOptionsIcon.setOnClickListener(v -> {
                    PopupMenu popup = new PopupMenu(PostDetailActivity.this, v);
                    popup.getMenuInflater().inflate(R.menu.discussion_overflow_menu, popup.getMenu());
                    popup.getMenu().findItem(R.id.report_post).setTitle(mApp.getSpString(R.string.reportabuse,"reportabuse"));
                    MenuItem deleteItem = popup.getMenu().findItem(R.id.delete_post);
                    deleteItem.setTitle(mApp.getSpString(R.string.delete_post,"delete_post"));
                    // Delete is hidden unless the post's owner id matches the current user id,
                    // ignoring case; Report stays visible to everyone, and login is checked only
                    // when it is picked.
                    if (!item.getOwnerId().equalsIgnoreCase(userId)) {
                        deleteItem.setVisible(false);
                    }
                    // The lambda parameter named item is the MenuItem and hides the field, which
                    // is why the post is reached through PostDetailActivity.this.item.
                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == R.id.delete_post) {
                            deletePostInBackground(PostDetailActivity.this.item.getFeedId());
                        } else if (item.getItemId() == R.id.report_post) {
                            if (mPrefs.isLoggedIn()) {
                                reportPostInBackground(PostDetailActivity.this.item.getFeedId());
                            } else {
                                Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.default_login_alert,"default_login_alert"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        return false;
                    });
                    popup.show();
                }
        );

        // GONE removes the pin icon's space as well as hiding it.
        if (item.isPinned()) {
            pinIcon.setVisibility(View.VISIBLE);
        } else {
            pinIcon.setVisibility(View.GONE);
        }

        //Set Profile Image
        mGlideRequests
                .load(item.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mProfileImageView);

        // An image 1080 wide and 720 high gives the ratio string 1080:720, so the image view keeps
        // that shape before the picture loads. Clone copies the layout's current constraints
        // first, so applyTo changes only the ratio.
        if (item.getImgUrl() != null) {
            String ratio = String.format("%d:%d", item.getImgWidth(),
                    item.getImgHeight());
            set.clone(mLayout);
            set.setDimensionRatio(mFeedItemImageView.getId(), ratio);
            set.applyTo(mLayout);

            mGlideRequests
                    .load(item.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mFeedItemImageView);
            mFeedItemImageView.setVisibility(View.VISIBLE);
        } else {
            mFeedItemImageView.setVisibility(View.GONE);
        }

        mProfileNameTextView.setText(item.getName());

        // Any non-student role shows a badge to the right of the name; clearing the drawable
        // otherwise keeps the view correct whatever it showed before.
        if (item.isAdmin()) {
            mProfileNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            mProfileNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // LinkMovementMethod makes the anchors in the rendered HTML respond to taps, including the
        // hashtag links built by parseHtmlForHashTags.
        mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));

        // When the post was loaded here, this already holds the text produced by
        // Utility.getTimeDifferenceFromDate, not a raw date.
        mTimeStamp.setText(item.getCreatedDate());

        // A null or empty comment list hides the count, and INVISIBLE keeps its space in the
        // layout. With 3 comments, the view_comment string is formatted with 3.
        if (item.getComments() != null && item.getComments().size() > 0) {
            mCommentCount.setText(mApp.getSpString(R.string.view_comment,"view_comment",item.getComments().size()));
            mCommentCount.setVisibility(View.VISIBLE);
        } else {
            mCommentCount.setVisibility(View.INVISIBLE);
        }

        // The count and the answer button both open the same comments screen for this post.
        mCommentCount.setOnClickListener(v -> startCommentsActivity(item));

        mAnswerTextView.setOnClickListener(v -> startCommentsActivity(item));
    }

    /* Starts CommentDetailActivity with all the data related to comments*/
    private void startCommentsActivity(DiscussionEntity item) {
        // The whole entity, comments included, goes as a Serializable extra under comments_data,
        // the same key this activity reads in onCreate.
        Intent intent = new Intent(PostDetailActivity.this, CommentDetailActivity.class);
        intent.putExtra("comments_data", item);
        if (isFromCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", mCourseId);
            intent.putExtra("ITEM_ID", mItemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        startActivity(intent);
    }

    /* Start the feed task to load the specific post based on passed id*/
    public void LoadPostTask(String id) {
        // A running load is cancelled first, so only the newest request can reach setUpUi.
        if (mLoadPostTask != null)
            mLoadPostTask.cancel(true);
        mLoadPostTask = new LoadPostTask();
        mLoadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /* Parses the response of feed api and sets it the item object*/
    private void parseFeedResponse(String response) throws JSONException {
        // One UTC parser with Locale.US serves the post and all its comments, so parsing does not
        // depend on the device's zone or language.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject jObject = new JSONObject(response);
        // A missing data array, or a missing required key such as _id, post-html-text, ownerId,
        // owner-info or createdDate, throws JSONException to the caller. Each element replaces
        // item, so with several elements the last one is what remains.
        JSONArray jsonArray = jObject.getJSONArray("data");
        for (int i = 0; i < jsonArray.length(); i++) {
            item = new DiscussionEntity();
            JSONObject obj = jsonArray.getJSONObject(i);
            item.setFeedId(obj.getString("_id"));

            item.setPinned(obj.optBoolean("isPinned", false));

            item.setPostHtml(parseHtmlForHashTags(obj.getString("post-html-text")));

            item.setOwnerId(obj.getString("ownerId"));

            // For owner abc and current user u1 this gives BASE_URL followed by
            // profile/abc/thumb?userId=u1.
            item.setProfileImageUrl(ApiClient.BASE_URL + "profile/" + obj.getString("ownerId") + "/thumb?userId=" + mApp.getUserId_2());
            item.setName(obj.getJSONObject("owner-info").optString("fname", "User"));
            // A missing role defaults to student; any other role, in any case, marks the author as
            // admin.
            String role = obj.getJSONObject("owner-info").optString("role", "student");
            if (role.equalsIgnoreCase("student")) {
                item.setIsAdmin(false);
            } else {
                item.setIsAdmin(true);
            }
            item.setCreatedDate(Utility.getTimeDifferenceFromDate(obj.getJSONObject("createdDate").getString("$date"), sf));
            ArrayList<CommentsEntity> mComments = new ArrayList<>();
            // A post without a comments key still gets an empty list rather than null, so setUpUi
            // simply hides the count.
            if (obj.has("comments")) {
                JSONArray commentsJSONArray = obj.getJSONArray("comments");
                for (int j = 0; j < commentsJSONArray.length(); j++) {
                    CommentsEntity comment = new CommentsEntity();
                    JSONObject commentObj = commentsJSONArray.getJSONObject(j);
                    // A commenter without fname gets an empty name, unlike the post author, who
                    // defaults to User; the role rule is the same as for posts.
                    comment.setName(commentObj.getJSONObject("comment-owner-info").optString("fname", ""));

                    String commentAdmin = commentObj.getJSONObject("comment-owner-info").optString("role", "student");
                    if (commentAdmin.equalsIgnoreCase("student")) {
                        comment.setIsAdmin(false);
                    } else {
                        comment.setIsAdmin(true);
                    }
                    comment.setCommentId(commentObj.getString("_id"));

                    comment.setCommentHtml(parseHtmlForHashTags(commentObj.getString("comment-html-text")));
                    comment.setTime(Utility.getTimeDifferenceFromDate(commentObj.getJSONObject("createdDate").getString("$date"), sf));
                    comment.setUserId(commentObj.getString("userId"));
                    // Built like the author's thumbnail URL, but keyed by the commenter's userId.
                    comment.setProfileUrl(ApiClient.BASE_URL + "profile/" + commentObj.getString("userId") + "/thumb?userId=" + mApp.getUserId_2());
                    mComments.add(comment);
                }
            }
            item.setComments(mComments);
        }

    }

    private String parseHtmlForHashTags(String postHtml) {
        /* Parsing HashTags*/
        String formattedText = postHtml.replace("&nbsp;", " ");
        // The \B before # means a # directly after a word character never starts a tag, so abc#tag
        // yields nothing. The body is two or more lowercase letters or digits. The lookahead
        // rejects a tag followed by one of the listed symbols, or by a word character after
        // optional ? . or , characters, so #java. matches but #java.x and #Java do not.
        Pattern pattern = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");
        Matcher matcher = pattern.matcher(formattedText);
        // appendReplacement copies the text between matches into sb, and appendTail adds what
        // follows the last match; with no match the result is just the normalised input.
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String tempHashTagString = matcher.group().replace(" ", "");
            // The link path is the tag without its #, so #java11 points at .../java11/ while the
            // visible text keeps #java11.
            String hashTag = "<a href='sphashtag://com.galridex.reader.activity/" + tempHashTagString.replace("#", "") + "/" + "'>" + tempHashTagString + "</a>";
            // Only the text at the current match position is rewritten.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(hashTag));
        }
        // Without appendTail, everything after the last hashtag would be dropped.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /* Initialise the service request for deleting the post*/
    private void deletePostInBackground(String id) {
        // A delete still in flight is cancelled before a new one starts.
        if (mDeleteDiscussionTask != null)
            mDeleteDiscussionTask.cancel(true);
        mDeleteDiscussionTask = new DeleteDiscussionTask();
        mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /* Initialize the service request for reporting the post*/
    private void reportPostInBackground(String id) {
        // As with delete, only the newest report request is kept running.
        if (mReportDiscussionTask != null)
            mReportDiscussionTask.cancel(true);
        mReportDiscussionTask = new ReportDiscussionTask();
        mReportDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /**
     * Runs on the thread pool with the post id as its only argument. doInBackground writes the
     * item field through parseFeedResponse, and onPostExecute then reads it on the main thread
     * through setUpUi.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only when none exists, so a task starting while another's
            // dialog is still up reuses that dialog and its message.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.loading,"loading"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... id) {
            if (Utility.isInternetConnected(PostDetailActivity.this)) {
                ServiceResponse serviceResponse = null;
                HashMap<String, String> param = new HashMap<>();

                try {
                    // For id p1 this requests /userfeed/p1/get with no parameters.
                    String request = "/userfeed/" + id[0] + "/get";
                    serviceResponse = ApiClient.doGetRequest(request, param);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The auth-mismatch text is checked before the status code, so it leads to login
                // whatever the status is.
                if (serviceResponse.getResponse().equals("Auth token do not match"))
                    return "Auth token do not match";

                int statusCode = serviceResponse.getStatusCode();
                if (statusCode == 200) {
                    try {
                        parseFeedResponse(serviceResponse.getResponse());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A JSONException is only logged; the result then rests solely on whether item
                    // is non-null.
                    if (item != null) {
                        return "true";
                    } else {
                        return "false";
                    }
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed and nulled so the next task builds a fresh dialog with its own message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // No default branch is needed, because doInBackground returns only these four strings.
            switch (result) {
                case "Auth token do not match":
                    cancel(true);
                    // On an auth mismatch the user is sent to login and this screen closes.
                    Utility.startLoginActivity(PostDetailActivity.this);
                    finish();
                    break;
                case "true":
                    setUpUi();
                    break;
                case "false":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Same flow as LoadPostTask, but it posts a delete for the feed id and closes the screen on
     * success.
     */
    public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.deleting_post,"deleting_post"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            if (Utility.isInternetConnected(PostDetailActivity.this)) {
                ServiceResponse serviceResponse = null;
                HashMap<String, String> params = new HashMap<>();
                try {
                    // For id p1 this posts /activities/p1/delete with an empty parameter map; only
                    // status 200 counts as success.
                    String request = "/activities/" + strings[0] + "/delete";
                    serviceResponse = ApiClient.doPostRequest(request, params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                if (serviceResponse.getResponse().equals("Auth token do not match"))
                    return "Auth token do not match";

                int statusCode = serviceResponse.getStatusCode();
                if (statusCode == 200) {
                    return "true";
                } else {
                    return "false";
                }

            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (result) {
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(PostDetailActivity.this);
                    finish();
                    break;
                case "true":
                    // With the post deleted there is nothing left to show, so the screen closes
                    // without a message.
                    finish();
                    break;
                case "false":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Same flow as DeleteDiscussionTask against /feeds/<id>/reportabuse. Login is checked before
     * the task starts, and success keeps the screen open with a confirmation toast.
     */
    public class ReportDiscussionTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.reporting_post,"reporting_post"));
            }
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            if (Utility.isInternetConnected(PostDetailActivity.this)) {
                ServiceResponse serviceResponse = null;
                HashMap<String, String> params = new HashMap<>();
                try {
                    String request = "/feeds/" + strings[0] + "/reportabuse";
                    serviceResponse = ApiClient.doPostRequest(request, params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                if (serviceResponse.getResponse().equals("Auth token do not match"))
                    return "Auth token do not match";

                int statusCode = serviceResponse.getStatusCode();
                if (statusCode == 200) {
                    return "true";
                } else {
                    return "false";
                }

            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Only the auth case closes this screen; every other outcome leaves the post visible
            // and just shows a toast.
            switch (result) {
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(PostDetailActivity.this);
                    finish();
                    break;
                case "true":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.post_reported,"post_reported"), Toast.LENGTH_SHORT).show();
                    break;
                case "false":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
