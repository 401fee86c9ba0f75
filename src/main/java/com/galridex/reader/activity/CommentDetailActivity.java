/*
 * Shows one discussion post with its comments and lets a logged-in user add a comment, optionally
 * with one gallery image, hash tags and @-mentions. The post comes either as a serialized entity
 * in the launching intent or is fetched by post id through LoadPostTask, which parses the feed
 * JSON into the item field. Typing a name after '@' starts LoadAutoSuggestData, which fills the
 * dropdown and taggedUserMap; picking a name copies its id into taggedUsers. Posting extracts hash
 * tags and links URLs, then PostCommentTask sends the comment and, on success, appends it locally
 * and sets static refresh fields on DiscussionFragment and CourseTocActivity2. Each task start
 * cancels the previous task of the same kind, and the post and load tasks share one progress
 * dialog.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CommentsAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDetailActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private CommentsAdapter mAdapter;
    /**
     * The post shown here, set from the intent extra or by parseFeedResponse; its feed id builds
     * every add-comment URL and is handed to DiscussionFragment after a post.
     */
    private DiscussionEntity item;
    private Button mAddCommentBtn;
    private MultiAutoCompleteTextView mCommentEditText;
    private ImageView mCommentImageView;
    /**
     * Backs the mention dropdown and wraps the items list, which the second text watcher clears
     * before each lookup.
     */
    private ArrayAdapter mAutoSuggestAdapter;
    private PostCommentTask mPostCommentTask;
    private LoadPostTask mLoadPostTask;
    /**
     * mimeType is non-null only while a picked image is waiting to be sent; it selects the
     * multipart upload and is cleared after a successful post. mCommentHtml is written in the
     * background and read in onPostExecute, and userRole falls back to "student".
     */
    private String mCourseId, mProfileImageUrl, mProfileName, mCommentHtml, mItemId, userRole, mimeType;
    /**
     * isFromCourse is true only when the intent carried COURSE_ID; isCourseDownloaded then decides
     * whether the stored course report is synced after posting.
     */
    private boolean isFromCourse = false, isCourseDownloaded = false;
    /**
     * Created lazily by whichever task's onPreExecute runs first, and set to null when dismissed
     * so the next task builds a new one with its own message.
     */
    private ProgressDialog progressDialog;
    private ApplicationLevel mApp;
    private SessionUtility mPrefs;

    private TextView mNoCommentTextView;
    private List<String> items = new ArrayList<>();
    private LoadAutoSuggestData mLoadAutoSuggestData;
    /**
     * Maps user id to first name; it is filled by suggestion lookups on a background thread and
     * read and pruned by the dropdown click listener.
     */
    Map<String, String> taggedUserMap = new HashMap<>();
    /**
     * hashTags starts null and is rebuilt before each post; taggedUsers collects the ids of picked
     * names and is replaced with an empty array after a successful post.
     */
    JSONArray hashTags, taggedUsers = new JSONArray();
    /**
     * Selects the v1 suggestions endpoint in LoadAutoSuggestData.
     */
    private boolean isCoursePlatform = false;
    /**
     * Taken from IS_SAMPLE; while true, the Post button shows an enrol message instead of posting.
     */
    private boolean isSample = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);
        // setStatusBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.dark_grey));
        }

        mRecyclerView = findViewById(R.id.comment_vertical_list);
        ImageView profilePicImageView = findViewById(R.id.profile_pic_add_comment);
        mAddCommentBtn = findViewById(R.id.add_comment_btn);
        mCommentEditText = findViewById(R.id.add_comment_edit_text);
        mNoCommentTextView = findViewById(R.id.no_comment_view);

        ImageView addImageBtn = findViewById(R.id.add_image_btn);
        mCommentImageView = findViewById(R.id.comment_image);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> onBackPressed());
        addImageBtn.setOnClickListener(v -> pickFromGallery());
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mAddCommentBtn.setText(mApp.getSpString(R.string.post, "post"));
        mNoCommentTextView.setText(mApp.getSpString(R.string.no_comment_msg, "no_comment_msg"));
        mCommentEditText.setHint(mApp.getSpString(R.string.add_comment, "add_comment"));

        if (mPrefs.isCoursePlatform())
            isCoursePlatform = true;
        // Logged-in users take name and role from the session; an empty role, and every guest,
        // counts as "student", which later decides the admin flag on the locally added comment.
        if (mPrefs.isLoggedIn()) {
            mProfileName = mPrefs.getUserInfoByStringKey("fname");
            userRole = mPrefs.getUserInfoByStringKey("role");
            if (userRole.isEmpty()) {
                userRole = "student";
            }
        } else {
            mProfileName = "";
            userRole = "student";
        }
        // The adapter wraps items directly, so clearing items also empties what the dropdown
        // shows.
        mAutoSuggestAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, items);
        mCommentEditText.setAdapter(mAutoSuggestAdapter);

        // The same avatar URL is kept so the locally built comment entity can show it after
        // posting.
        mProfileImageUrl = ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb";
        GlideApp.with(this)
                .load(ApiClient.BASE_URL + "profile/" + mApp.getUserId_2() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profilePicImageView);
        Intent intent = getIntent();

        // Two launch modes: comments_data carries the whole post and the list is shown at once;
        // otherwise only post_id is given and the post is fetched.
        if (intent.hasExtra("comments_data")) {
            item = (DiscussionEntity) intent.getSerializableExtra("comments_data");
            // ITEM_ID and IS_COURSE_DOWNLOADED are read only when COURSE_ID marks this as a course
            // discussion.
            if (intent.hasExtra("COURSE_ID")) {
                mCourseId = intent.getStringExtra("COURSE_ID");
                mItemId = intent.getStringExtra("ITEM_ID");
                isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                isFromCourse = true;
            }
            if(intent.hasExtra("IS_SAMPLE"))
                isSample = intent.getBooleanExtra("IS_SAMPLE",false);
            mAdapter = new CommentsAdapter(this, item);
            mRecyclerView.setAdapter(mAdapter);
            // The empty-state text covers both a null and an empty comment list.
            if(item.getComments() == null || item.getComments().size() == 0){
                mNoCommentTextView.setVisibility(View.VISIBLE);
            }
        } else {
            String postId = intent.getStringExtra("post_id");
            // On this path item and mAdapter stay null until LoadPostTask.onPostExecute attaches
            // the fetched post.
            LoadPostTask(postId);
        }

        // Checks run in order: sample course, login, empty text, minimum length; only when all
        // pass is a post started.
        mAddCommentBtn.setOnClickListener(v -> {
            if (isSample) {
                Toast.makeText(this, mApp.getSpString(R.string.enroll_in_course_alert, "enroll_in_course_alert"), Toast.LENGTH_SHORT).show();
            } else {
                if (mPrefs.isLoggedIn()) {
                    JSONObject orgResponse = mPrefs.getOrgResponseJson();
                    // The minimum comes from the organisation settings, default 1, and is counted
                    // with spaces removed: "a b" counts as 2, so with a limit of 3 it is rejected.
                    int minChar = orgResponse.optInt("minCharLimitDiscussion", 1);
                    SpannableString commentString = new SpannableString(mCommentEditText.getText());
                    if (commentString.length() > 0) {
                        if ((commentString.toString().replace(" ", "").length() >= minChar))
                        {
                            // Html.toHtml keeps span styling, such as the bold put on chosen
                            // names, as HTML tags; tags are read from the plain string while URL
                            // linking runs on the HTML.
                            String htmlData = Html.toHtml(commentString);
                            // hashTags must be set before the task starts, because doInBackground
                            // reads the field for this comment.
                            parseHtmlForHashTagsBeforePost(commentString.toString());
                            postCommentTask(transformURLIntoLinks(htmlData));
                        }
                        else{
                            Toast.makeText(this,mApp.getSpString(R.string.comments_minimum_character_msg,"comments_minimum_character_msg",minChar),Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, mApp.getSpString(R.string.please_write_something, "please_write_something"),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, mApp.getSpString(R.string.post_comment_login_alert, "post_comment_login_alert"),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // Keeps the Post button enabled and coloured blue only while the field holds text.
        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCommentEditText.length() > 0) {
                    mAddCommentBtn.setTextColor(getResources().getColor(R.color.galridex_blue));
                    mAddCommentBtn.setEnabled(true);
                } else {
                    mAddCommentBtn.setEnabled(false);
                    mAddCommentBtn.setTextColor(getResources().getColor(R.color.imgColorGray));
                }
            }
        });

        // Keeps the id of the picked suggestion in taggedUsers and drops the entries before it
        mCommentEditText.setOnItemClickListener((parent, view, position, id) -> {
            String fullname = mAutoSuggestAdapter.getItem(position).toString();
            // HashMap iteration has no defined order, so the removed entries are those met before
            // the match in hash order; names match ignoring case, and the first entry with that
            // name is taken.
            for (Iterator<Map.Entry<String, String>> it = taggedUserMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> map = it.next();
                if (!map.getValue().toString().equalsIgnoreCase(fullname)) {
                    it.remove();
                } else {
                    // The id is added only if its text does not already appear in the array's JSON
                    // string.
                    if (!taggedUsers.toString().contains(map.getKey().toString())) {
                        taggedUsers.put(map.getKey());
                    }
                    break;
                }
            }
        });

        // Looks at the word after the last '@' before the end of the text. For "hi @jo" (length 6)
        // the start is 4 and no space follows, so the end is 6 and "jo" is looked up; text without
        // '@' gives an empty range and no lookup.
        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int startIndex = findTokenStart(s.toString(), s.length(), '@');
                int endIndex = findTokenEnd(s.toString(), startIndex);
                CharSequence userName = s.subSequence(startIndex, endIndex);
                // At least two characters are needed, so "@j" alone fetches nothing.
                if (!TextUtils.isEmpty(userName) && userName.length() > 1) {
                    items.clear();
                    loadAutoSuggestData(userName.toString());
                }
            }
        });

        // Tokens start after '@' and end at the next space
        mCommentEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                // With no '@' before the cursor the token is empty, so no completion applies.
                if (i < 1 || text.charAt(i - 1) != '@') {
                    return cursor;
                }
                return i;
            }

            // A token runs to the first space at or after the cursor, or to the end of the text.
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;

                int len = text.length();

                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }

            // Appends one space after the chosen name so typing can go on.
            public CharSequence terminateToken(CharSequence text) {
                int i = text.length();

                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    // Spanned input keeps its spans, copied onto the new string at the same
                    // offsets; plain input instead gets bold over the name and the added space.
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        SpannableString sp = new SpannableString(text + " ");
                        // For "Asha" the result is "Asha " with bold over all 5 characters;
                        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge unbolded.
                        sp.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return sp;
                    }
                }
            }
        });
    }

    /**
     * Returns the index just after the nearest ch before cursor, or cursor itself when there is
     * none, so callers get an empty range. For "a@b" with cursor 3 it returns 2.
     */
    public int findTokenStart(CharSequence text, int cursor, char ch) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ch) {
            i--;
        }
        if (i < 1 || text.charAt(i - 1) != ch) {
            return cursor;
        }
        return i;
    }

    /**
     * Returns the index of the first space at or after cursor, or the text length when none
     * follows.
     */
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;

        int len = text.length();

        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }

        return len;
    }

    /**
     * Used only by the Post click handler; its output becomes the commentHtml sent to the server
     * and shown in the local entry.
     */
    public String transformURLIntoLinks(String html) {

        // Runs over the HTML produced by Html.toHtml, not the raw text. Each match is wrapped as
        // <a href='url'>url</a>. The tail stops at whitespace or at the next tag.
        String urlPattern = "(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?.[a-zA-Z0-9-]+(\\:|.)([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?";
        Pattern p = Pattern.compile(urlPattern);
        Matcher m = p.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Because the tail stops at '<', a URL at the end of a paragraph does not take in the
            // closing tag that follows it.
            String url = m.group(0);
            // The replacement is quoted, so any '$' or '\' in the URL is kept literally, and a
            // quote in the URL cannot end the href.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + url.replace("'", "&#39;") + "'>" + url + "</a>"));
        }
        // appendReplacement copied everything up to the last match; appendTail adds the remainder.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Running post and load tasks are cancelled and the dialog dismissed so neither outlives the
     * window; LoadAutoSuggestData instead checks isFinishing in its onPostExecute.
     */
    @Override
    public void onDestroy() {
        if (mPostCommentTask != null)
            mPostCommentTask.cancel(true);
        if (mLoadPostTask != null)
            mLoadPostTask.cancel(true);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * A new post cancels any earlier one; the thread pool executor keeps it from queuing behind
     * other AsyncTasks on the default serial executor.
     */
    public void postCommentTask(String commentHtml) {
        if (mPostCommentTask != null)
            mPostCommentTask.cancel(true);
        mPostCommentTask = new PostCommentTask();
        mPostCommentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentHtml);
    }

    /**
     * Same pattern as postCommentTask, for fetching the post by id.
     */
    public void LoadPostTask(String postId) {
        if (mLoadPostTask != null)
            mLoadPostTask.cancel(true);
        mLoadPostTask = new LoadPostTask();
        mLoadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);
    }

    /**
     * Returns "true", "false", "no_internet" or the auth-mismatch text, each handled by one case
     * in onPostExecute.
     */
    public class PostCommentTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in the background from the server reply and read in onPostExecute to build the
         * local entry.
         */
        private String commentId, imgUrl;
        int imgHeight, imgWidth;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is reused if one is still open from the other task.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CommentDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.posting_comment, "posting_comment"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(CommentDetailActivity.this)) {
                Map<String, String> map = new HashMap<>();
                ServiceResponse response = null;
                // Kept in a field so the local entry shows exactly the HTML that was sent.
                mCommentHtml = params[0];
                // commentHtml is always present; hashTags and taggedUsers are added only when
                // non-empty, so "#java" alone gives a hashTags array holding "java".
                JSONObject commentDataObj = new JSONObject();
                try {
                    commentDataObj.put("commentHtml", mCommentHtml);
                    if (hashTags != null && hashTags.length() > 0) {
                        commentDataObj.put("hashTags", hashTags);
                    }
                    if (taggedUsers != null && taggedUsers.length() > 0) {
                        commentDataObj.put("taggedUsers", taggedUsers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The whole object travels as one string form field named commentData.
                map.put("commentData", commentDataObj.toString());
                if (isFromCourse) {
                    map.put("courseId", mCourseId);
                }
                byte[] byteArray = null;
                // The image is re-encoded from the preview's bitmap as JPEG at quality 80; the
                // upload name is "post_" plus the current epoch milliseconds, and the type is the
                // one the content resolver reported.
                if (mimeType != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Bitmap bitmap = ((BitmapDrawable) mCommentImageView.getDrawable()).getBitmap();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    byteArray = stream.toByteArray();
                }
                // With an image the multipart v2 endpoint is used, otherwise the form-post v1
                // endpoint.
                try {
                    if (mimeType != null) {
                        response = ApiClient.doPostRequestWithMultiPart("v2/activities/" + item.getFeedId() + "/addComment", map,
                                byteArray, String.format("post_%d.png", new Date().getTime()), mimeType);
                    } else {
                        response = ApiClient.doPostRequest("activities/" + item.getFeedId() + "/addComment/v1", map);
                    }
                    // On 200 with an image the reply is JSON with the comment id and an images
                    // array, whose first entry gives name, height and width; without an image the
                    // reply body itself is the comment id.
                    if (response.getStatusCode() == 200) {
                        if (mimeType != null) {
                            JSONObject jsonObject = new JSONObject(response.getResponse());
                            commentId = jsonObject.getString("id");
                            JSONObject imageObject = jsonObject.getJSONArray("images").getJSONObject(0);
                            imgUrl = ApiClient.BASE_URL + "activities/" + item.getFeedId() + "/comments/" + commentId + "/images/" + imageObject.getString("name");
                            imgHeight = imageObject.getInt("height");
                            imgWidth = imageObject.getInt("width");
                        } else {
                            commentId = response.getResponse();
                        }
                        // For a downloaded course the stored report is sent to report/update and
                        // then fetched again from report/get and saved wrapped with course_id. A
                        // non-200 fetch returns "false", so onPostExecute shows the generic error
                        // and adds no local entry.
                        if (isFromCourse && isCourseDownloaded) {
                            JSONObject projectReportJsonObj = mPrefs.getCourseReportJsonObjByCourseId(mCourseId);
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("totalTime", projectReportJsonObj.getLong("totalTime"));
                            dataObj.put("progress", projectReportJsonObj.getInt("progress"));
                            dataObj.put("completed", projectReportJsonObj.getBoolean("completed"));
                            dataObj.put("courseItems", projectReportJsonObj.getJSONArray("courseItems"));
                            Map<String, String> reportMap = new HashMap<>();
                            reportMap.put("data", dataObj.toString());
                            ApiClient.doPostRequest("courses/" + mCourseId + "/report/update", reportMap);
                            ServiceResponse reportResponse = ApiClient.doGetRequest("courses/" + mCourseId + "/report/get", new HashMap<String, String>());
                            if (reportResponse.getStatusCode() == 200) {
                                JSONObject responseDataObj = new JSONObject();
                                responseDataObj.put("course_id", mCourseId);
                                responseDataObj.put("report", new JSONObject(reportResponse.getResponse()));
                                mPrefs.saveCourseReportJsonArray(mCourseId, responseDataObj);
                            } else {
                                return "false";
                            }
                        }
                        return "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "false";
                }
                // Only non-200 replies reach this point; the auth-mismatch body sends the user to
                // login and anything else is a generic failure.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {
                    return "false";
                }
            } else {
                // Connectivity is checked before any request is built.
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Dismissed and nulled so the next task creates a fresh dialog with its own message.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The keyboard is hidden whatever the outcome.
            hideSoftKeyboard();
            switch (response) {
                case "true":
                    // The new comment is built from local state rather than reloaded: the time is
                    // the "few seconds ago" text and the admin flag follows userRole.
                    CommentsEntity entity = new CommentsEntity();
                    entity.setUserId(mApp.getUserId_2());
                    entity.setCommentId(commentId);
                    entity.setCommentHtml(mCommentHtml);
                    entity.setProfileUrl(mProfileImageUrl);
                    entity.setTime(mApp.getSpString(R.string.few_seconds_ago, "few_seconds_ago"));
                    entity.setName(mProfileName);
                    if (!userRole.equalsIgnoreCase("student")) {
                        entity.setIsAdmin(true);
                    } else {
                        entity.setIsAdmin(false);
                    }
                    // Clears the preview and pending type so the next post is text-only unless
                    // another image is picked.
                    if (mimeType != null) {
                        mCommentImageView.setImageBitmap(null);
                        mCommentImageView.setVisibility(View.GONE);
                        entity.setImgUrl(imgUrl);
                        entity.setImgHeight(imgHeight);
                        entity.setImgWidth(imgWidth);
                        mimeType = null;
                    }
                    mNoCommentTextView.setVisibility(View.GONE);
                    mAdapter.addComment(entity);
                    mCommentEditText.setText("");
                    // Mentions are cleared for the next comment; hashTags is rebuilt before the
                    // next post anyway.
                    taggedUsers = new JSONArray();
                    // Hands the updated comment list and feed id to DiscussionFragment through its
                    // static fields; course discussions also raise the course screen's flag and,
                    // when downloaded, enable the item.
                    DiscussionFragment.refreshCommentData = mAdapter.getCommentsData();
                    DiscussionFragment.mRefreshFeedId = item.getFeedId();
                    DiscussionFragment.mRefreshMyFeed = true;
                    if (isFromCourse) {
                        CourseTocActivity2.sRefreshItemAfterDiscussion = true;
                        if (isCourseDownloaded)
                            mPrefs.enableCourseItem(mCourseId, mItemId);
                    }
                    break;
                case "no_internet":
                    Toast.makeText(CommentDetailActivity.this,
                            mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    // On auth mismatch the task is cancelled, the login screen is started and this
                    // activity finishes.
                    cancel(true);
                    Utility.startLoginActivity(CommentDetailActivity.this);
                    finish();
                    break;
                default:
                    Toast.makeText(CommentDetailActivity.this,
                            mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Receives the plain comment text. A tag is '#' not preceded by a word character, then two or
     * more lowercase letters or digits, not followed by the listed symbols or by optional ?., and
     * a word character. "#ab." yields "ab"; "#ab.cd" and "#Java" yield nothing.
     */
    private void parseHtmlForHashTagsBeforePost(String htmlData) {
        Pattern pattern = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");
        Matcher matcher = pattern.matcher(htmlData);
        // A new array each call, so tags never carry over from an earlier comment.
        hashTags = new JSONArray();
        while (matcher.find()) {
            String hashTag = matcher.group();
            hashTag = hashTag.trim().replace("#", "");
            hashTags.put(hashTag);
        }
    }

    // Turns every hash tag into a sphashtag:// link
    private String parseHtmlForHashTags(String htmlData) {
        String parsedText = htmlData.replace("&nbsp;", " ");
        Pattern pattern = Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");
        Matcher matcher = pattern.matcher(parsedText);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String hashTag = matcher.group();
            hashTag = hashTag.replace(" ", "");
            String replacementTag = "<a href='sphashtag://com.galridex.reader.activity/" + hashTag.replace("#", "") + "/'>" + hashTag + "</a>";
            // Replaces only the occurrence that was found.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacementTag));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Each element of data overwrites item, so the last one wins; with an empty array item keeps
     * its earlier value, which on the fetch path is null, so LoadPostTask reports failure.
     */
    private void parseFeedResponse(String response) throws JSONException {
        JSONObject responseObj;
        // Server dates use this ISO-style pattern in UTC; the formatter is passed to
        // Utility.getTimeDifferenceFromDate for each post and comment date.
        SimpleDateFormat sdfAmericaFromUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdfAmericaFromUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        responseObj = new JSONObject(response);
        JSONArray dataArray = responseObj.getJSONArray("data");

        for (int i = 0; i < dataArray.length(); i++) {
            item = new DiscussionEntity();
            JSONObject object = dataArray.getJSONObject(i);
            item.setFeedId(object.getString("_id"));
            item.setPinned(object.optBoolean("isPinned", false));
            item.setPostHtml(parseHtmlForHashTags(object.getString("post-html-text")));
            item.setOwnerId(object.getString("ownerId"));
            // Profile image URLs carry the viewer's id as a query parameter.
            item.setProfileImageUrl(ApiClient.BASE_URL + "profile/" + object.getString("ownerId") + "/thumb?userId=" + mApp.getUserId_2());
            // A missing first name shows as "User" for the post but as an empty string for
            // comments.
            item.setName(object.getJSONObject("owner-info").optString("fname", "User"));
            // A missing role counts as "student", so only an explicit other role marks an admin.
            if (object.getJSONObject("owner-info").optString("role", "student").equalsIgnoreCase("student")) {
                item.setIsAdmin(false);
            } else {
                item.setIsAdmin(true);
            }
            JSONObject dateObj = object.getJSONObject("createdDate");
            String discussionTime = Utility.getTimeDifferenceFromDate(dateObj.getString("$date"), sdfAmericaFromUTC);
            item.setCreatedDate(discussionTime);
            ArrayList<CommentsEntity> comments = new ArrayList<>();
            // Without a comments key the list stays empty rather than null, so the empty-state
            // check sees size 0.
            if (object.has("comments")) {
                JSONArray commentsList = object.getJSONArray("comments");
                for (int j = 0; j < commentsList.length(); j++) {
                    CommentsEntity commentsEntity = new CommentsEntity();
                    JSONObject commentObj = commentsList.getJSONObject(j);
                    JSONObject jsonObject = commentObj.getJSONObject("comment-owner-info");
                    commentsEntity.setName(jsonObject.optString("fname", ""));
                    if (commentObj.getJSONObject("comment-owner-info").optString("role", "student").equalsIgnoreCase("student")) {
                        commentsEntity.setIsAdmin(false);
                    } else {
                        commentsEntity.setIsAdmin(true);
                    }
                    commentsEntity.setCommentId(commentObj.getString("_id"));
                    commentsEntity.setCommentHtml(parseHtmlForHashTags(commentObj.getString("comment-html-text")));
                    JSONObject commentDateObj = commentObj.getJSONObject("createdDate");
                    String commentTime = Utility.getTimeDifferenceFromDate(commentDateObj.getString("$date"), sdfAmericaFromUTC);
                    commentsEntity.setTime(commentTime);
                    commentsEntity.setUserId(commentObj.getString("userId"));
                    commentsEntity.setProfileUrl(ApiClient.BASE_URL + "profile/" + commentObj.getString("userId") + "/thumb?userId=" + mApp.getUserId_2());
                    comments.add(commentsEntity);
                }
            }
            item.setComments(comments);
        }
    }

    /**
     * Fetches one post by id; on success it attaches a new adapter for the parsed item.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CommentDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.loading, "loading"));
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(CommentDetailActivity.this)) {
                Map<String, String> map = new HashMap<>();
                ServiceResponse response;
                try {
                    response = ApiClient.doGetRequest("/userfeed/" + params[0] + "/get", map);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The auth-mismatch body is checked before the status code, so it wins whatever
                // the status.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    try {
                        parseFeedResponse(response.getResponse());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A parse error is only logged; the result then rests on whether item was set
                    // at all.
                    return item != null ? "true" : "false";
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (response) {
                case "true":
                    // A new adapter replaces any earlier one, since this path had none from the
                    // intent.
                    mAdapter = new CommentsAdapter(CommentDetailActivity.this, item);
                    mRecyclerView.setAdapter(mAdapter);
                    if(item.getComments() == null || item.getComments().size() == 0){
                        mNoCommentTextView.setVisibility(View.VISIBLE);
                    }
                    break;
                case "no_internet":
                    Toast.makeText(CommentDetailActivity.this,
                            mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(CommentDetailActivity.this);
                    finish();
                    break;
                default:
                    Toast.makeText(CommentDetailActivity.this,
                            mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Request code 1 is the only case onActivityResult handles.
     */
    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The type comes from the content resolver; Glide loads a scaled bitmap with
                    // no disk or memory caching into the preview, which PostCommentTask later
                    // reads back as the image to upload.
                    Uri uri = data.getData();
                    if (uri != null) {
                        mimeType = getContentResolver().getType(uri);
                        GlideApp.with(this)
                                .asBitmap()
                                .load(uri)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(mCommentImageView);
                        mCommentImageView.setVisibility(View.VISIBLE);
                        mCommentEditText.clearFocus();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the decor view's window token so the keyboard hides whichever view holds focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getWindow().getDecorView();
        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Cancelling the earlier lookup means its onPostExecute never runs, because a cancelled
     * AsyncTask gets onCancelled instead, so only the latest query refills the dropdown.
     */
    private void loadAutoSuggestData(String userName) {
        if (mLoadAutoSuggestData != null)
            mLoadAutoSuggestData.cancel(true);
        mLoadAutoSuggestData = new LoadAutoSuggestData();
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userName);
    }

    /**
     * Names are gathered off the main thread into results and copied into the adapter in
     * onPostExecute.
     */
    private class LoadAutoSuggestData extends AsyncTask<String, Void, Boolean> {

        private final List<String> results = new ArrayList<>();

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts with a non-200 status. A network exception then falls to the non-200 branch,
            // which returns true with no names, so the dropdown is emptied.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> requestMap = new HashMap<>();
            requestMap.clear();
            // The query is sent lowercased, e.g. "Jo" as "jo".
            requestMap.put("name", params[0].toLowerCase());
            String urlString;
            if (isCoursePlatform) {
                urlString = "activities/users/suggestions/v1";
            } else {
                urlString = "activities/users/suggestions";
            }

            try {
                response = ApiClient.doGetRequest(urlString, requestMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                JSONArray tempUserArray;
                try {
                    // The reply's data array holds users with fname and _id; each trimmed id maps
                    // to its name in taggedUserMap, which keeps growing across lookups until a
                    // pick prunes it.
                    tempUserArray = new JSONObject(response.getResponse()).getJSONArray("data");
                    results.clear();
                    for (int i = 0; i < tempUserArray.length(); i++) {
                        results.add(tempUserArray.getJSONObject(i).getString("fname"));
                        taggedUserMap.put(tempUserArray.getJSONObject(i).getString("_id").trim(), tempUserArray.getJSONObject(i).getString("fname"));
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            // A lookup finishing after the activity began closing does not touch the views.
            if (CommentDetailActivity.this.isFinishing())
                return;
            if (response && mAutoSuggestAdapter != null) {
                // The adapter is refilled from the fetched names on the main thread, then the
                // dropdown is opened.
                mAutoSuggestAdapter.clear();
                mAutoSuggestAdapter.addAll(results);
                mAutoSuggestAdapter.notifyDataSetChanged();
                mCommentEditText.showDropDown();
            }
        }
    }
}
