/*
 * Lets the user write and post a discussion, optionally with an image, tagged users and hash tags.
 * onCreate fills the author label, avatar and, when a group list is passed in, a popup for picking
 * the target circle; typing after an '@' starts LoadAutoSuggestData, which fills the shared items
 * list behind the dropdown. Picking a suggestion appends that user's id to taggedUsers. The Post
 * menu item checks the text, collects hash tags, turns the text into HTML with links and runs
 * StartDiscussionTask. That task sends the post and, for downloaded course items, pushes and
 * re-fetches the course report before onPostExecute sets refresh flags and closes the screen.
 * Starting either background task cancels the one already running, so at most one of each runs at
 * a time.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AutoSuggestEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartDiscussionActivity extends AppCompatActivity {

    /**
     * Shared application object that supplies localized strings through getSpString, using a
     * resource id and a key.
     */
    private ApplicationLevel  mApp;
    /**
     * Created lazily by StartDiscussionTask.onPreExecute and set back to null on dismissal, so
     * each post builds a fresh dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Shows the picked image. StartDiscussionTask later reads the bitmap back from this view to
     * upload it.
     */
    private ImageView mFeedImageView;
    /**
     * Content type of the picked image, set in onActivityResult. A non-null value is what makes
     * StartDiscussionTask send the image as a multipart upload.
     */
    private String mimeType;

    private TextView profileName, privacyLevelTxt;
    private MultiAutoCompleteTextView postEditText;

    /**
     * Localized placeholder name. The author label shows it when no first name is stored, and
     * posting is refused while the label still equals it.
     */
    private String displayName;
    /**
     * Groups passed in under "groups_data". Entry 0 is never offered; entries from index 1 on fill
     * the circle popup, whose item ids are indexes into this list.
     */
    private ArrayList<GroupEntity> mGroupList;
    private PopupMenu menu;
    private StartDiscussionTask mStartDiscussionTask;

    private ArrayAdapter mAdapter;
    private LoadAutoSuggestData mLoadAutoSuggestData;
    /**
     * Hash tags of the text being posted, rebuilt by parseHtmlForHashTags just before each send
     * and read by the background task.
     */
    JSONArray hashTags;

    /**
     * Target circle, taken from the intent for course posts, otherwise from the active or chosen
     * group.
     */
    private String circleId = "";
    private SessionUtility prefs;
    /**
     * Set when the name label opens the profile screen, so onResume re-reads the stored name on
     * return.
     */
    private boolean isRefresh = false;
    private String courseId;
    private boolean isFromCourse = false;
    private boolean isCoursePlatform = false;
    private String itemId;
    private boolean isCourseDownloaded = false;
    private String userRole = "student";
    /**
     * Backing list of mAdapter, also refilled by LoadAutoSuggestData on a worker thread.
     */
    private List<AutoSuggestEntity> items = new ArrayList<>();

    /**
     * Starts with a placeholder status code, so the status check in LoadAutoSuggestData has a
     * value even if the first request throws.
     */
    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
    /**
     * Ids of users picked from the suggestion dropdown, appended in pick order, sent as
     * "tagged-users".
     */
    JSONArray taggedUsers = new JSONArray();
    /**
     * Query parameters, cleared and refilled by every suggestion request.
     */
    Map<String, String> inputMap = new HashMap<>();

    @Override
    public void onResume() {
        super.onResume();

        // Runs only after returning from the profile screen. The label logic from onCreate is
        // repeated, so a name saved there replaces the placeholder and the label stops being a
        // link.
        if (isRefresh) {


            String user = prefs.getUserInfoByStringKey("fname").isEmpty() ? displayName :
                    prefs.getUserInfoByStringKey("fname");
            // A stored name equal to the placeholder (ignoring case) keeps the label as an
            // underlined blue link to the profile screen.
            if(user.equalsIgnoreCase(displayName)) {
                SpannableString spanString = new SpannableString(displayName);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                profileName.setText(spanString);
                profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
                profileName.setOnClickListener(v -> {
                    isRefresh = true;
                    Intent profileIntent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
                    profileIntent.putExtra("IS_ZOOM", true);
                    startActivity(profileIntent);
                });
            } else {
                profileName.setText(user);
                profileName.setClickable(false);
                profileName.setTextColor(getResources().getColor(R.color.text_color_normal));
                // Any role other than "student" gets a verified badge drawn at the end of the
                // name.
                if(!userRole.equalsIgnoreCase("student"))
                    profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account
                            , 0);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_discussion);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        mApp = ApplicationLevel.getInstance();


        ImageView profilePic    = findViewById(R.id.profile_pic);
        profileName             = findViewById(R.id.profile_name);
        privacyLevelTxt         = findViewById(R.id.privacy_level_txt);
        postEditText            = findViewById(R.id.add_post_edit_text);
        Button addImageButton    = findViewById(R.id.add_image_button);
        mFeedImageView          =  findViewById(R.id.feed_image);

        addImageButton.setText(mApp.getSpString(R.string.add_an_image, "add_an_image"));
        postEditText.setHint(mApp.getSpString(R.string.write_something, "write_something"));
        displayName = mApp.getSpString(R.string.enter_your_name, "enter_your_name");
        // The adapter wraps items directly, so the dropdown reflects whatever that list holds when
        // it is refreshed.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, items);
        postEditText.setAdapter(mAdapter);

        prefs = SessionUtility.getInstance(this);

        Intent parentIntent = getIntent();

        // Course callers supply the circle, course and item ids. The privacy label is hidden
        // because the circle is fixed by the caller.
        if(parentIntent.hasExtra("IS_FROM_COURSE")){
            isFromCourse = parentIntent.getBooleanExtra("IS_FROM_COURSE",false);
            isCourseDownloaded = parentIntent.getBooleanExtra("IS_COURSE_DOWNLOADED",false);
            circleId = parentIntent.getStringExtra("CIRCLE_ID");
            courseId = parentIntent.getStringExtra("COURSE_ID");
            itemId = parentIntent.getStringExtra("ITEM_ID");
            privacyLevelTxt.setVisibility(View.GONE);
        }

        // The title depends on isFromCourse, so the extras above must be read first.
        if(getSupportActionBar() != null){
            if (isFromCourse){
                getSupportActionBar().setTitle(mApp.getSpString(R.string.ask_your_doubts, "ask_your_doubts"));
            } else {
                getSupportActionBar().setTitle(mApp.getSpString(R.string.start_a_discussion, "start_a_discussion"));
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // Course-platform callers have no groups to choose from. Otherwise the list is read from
        // the intent and stays null if the extra is absent, which skips the popup setup below.
        if(parentIntent.hasExtra("IS_COURSE")){
            isCoursePlatform = parentIntent.getBooleanExtra("IS_COURSE",false);
            privacyLevelTxt.setVisibility(View.GONE);
        }else {
            mGroupList = (ArrayList<GroupEntity>) parentIntent.getSerializableExtra("groups_data");
        }

        // An empty stored first name falls back to the placeholder, which the check below then
        // treats as "no name set".
        String user = prefs.getUserInfoByStringKey("fname").isEmpty() ? displayName :
                prefs.getUserInfoByStringKey("fname");
        userRole = prefs.getUserInfoByStringKey("role");

        if(user.equalsIgnoreCase(displayName)) {
            SpannableString spanString = new SpannableString(displayName);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            profileName.setText(spanString);
            profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
            profileName.setOnClickListener(v -> {
                isRefresh = true;
                Intent profileIntent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
                profileIntent.putExtra("IS_ZOOM", true);
                startActivity(profileIntent);
            });
        } else {
            profileName.setText(user);
            profileName.setClickable(false);
            if(!userRole.equalsIgnoreCase("student"))
                profileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account
                        , 0);
        }

        // Loads the avatar URL from the intent, cropped to a circle, with the default avatar
        // drawable on error.
        GlideApp.with(this)
                .load(parentIntent.getStringExtra("profile_url"))
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profilePic);

        addImageButton.setOnClickListener(v -> pickFromGallery());



        if(!isCoursePlatform) {
            // At least two groups are needed because index 0 is skipped. Entry 1 is the default
            // until a later active group overrides it. Example: for [A, B, C] with C active, the
            // popup lists B and C, and the label and circleId start as C; if B and C are both
            // active, the last one wins.
            if (mGroupList != null && mGroupList.size() > 1) {
                privacyLevelTxt.setText(mGroupList.get(1).getGroupName());
                circleId = mGroupList.get(1).getGroupId();
                menu = new PopupMenu(this, privacyLevelTxt);
                // Item id i is the list index and is read back in the click listener; order i + 1
                // keeps the popup in list order.
                for (byte i = 1; i < mGroupList.size(); i++) {
                    GroupEntity groupEntity = mGroupList.get(i);
                    menu.getMenu().add(Menu.FIRST, i, i + 1, groupEntity.getGroupName());
                    if (groupEntity.isActive()) {
                        privacyLevelTxt.setText(groupEntity.getGroupName());
                        circleId = groupEntity.getGroupId();
                    }
                }



                privacyLevelTxt.setOnClickListener(v -> menu.show());

                menu.setOnMenuItemClickListener(item -> {
                    privacyLevelTxt.setText(item.getTitle());
                    // Maps the clicked item back to its group through the item id set above.
                    // Returning false leaves the event open to other handlers.
                    circleId = mGroupList.get(item.getItemId()).getGroupId();
                    return false;
                });

            }
        }

        postEditText.setOnItemClickListener((parent, view, position, id) -> {
            // The selected adapter entry is the AutoSuggestEntity built by LoadAutoSuggestData.
            // Each pick adds its id again, even for a user picked before.
            AutoSuggestEntity entity = (AutoSuggestEntity) mAdapter.getItem(position);
            taggedUsers.put(entity.getId());
        });


        postEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Scans back from the end of the text, not from the cursor, to the nearest '@',
                // then forward to the next space. Example: for "hi @jo" the start is 4 and the end
                // is 6, so "jo" is looked up. "@j" gives a one-letter token and no request, and
                // text without '@' gives an empty token.
                int start = findTokenStart(s.toString(), s.length(), '@');
                CharSequence sequence = s.subSequence(start, findTokenEnd(s.toString(), start));
                if(!TextUtils.isEmpty(sequence) && sequence.length() > 1) {
                    items.clear();
                    loadAutoSuggestData(sequence.toString());
                }
            }
        });
        // Tells the widget which span around the cursor is being completed and how a chosen
        // suggestion is closed off. Only '@' starts a token here.
        postEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;

                /*
                 * Start by assuming the token extends all the way back to the top of the text.
                 * In the below example, the search string will start at:
                 *
                 *
                 *
                 *
                 * @John
                 *      ^  (cursor is here)
                 *
                 * We'll stop as soon as we see a @ symbol.
                 */
                while (i > 0 && text.charAt(i - 1) != '@') {
                    --i;
                }

                /*
                 * If the character before the place where we stopped is a @ symbol, then use that.
                 * This check makes sure that a user didn't just erase the token beginning, but
                 * still has the @ there.  In the below example, the search string will start at:
                 *
                 *
                 *
                 *
                 *    (Everything up to cursor is erased)
                 *
                 *      ^  (cursor is here)
                 */
                if (i < 1 || text.charAt(i - 1) != '@') {
                    // With no '@' before the cursor the token is empty at the cursor, so there is
                    // nothing to complete.
                    return cursor;
                }
                return i;
            }

            // Returns the first space at or after the cursor, or the text length. Example: "@jo x"
            // from cursor 1 ends at 3.
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();

                /*
                 * Start by assuming the token only spans what was originally an empty string.
                 * In the below example, the search string will start the search at:
                 *
                 *
                 *
                 *
                 * @
                 *  ^  (i = 2, (cursor))
                 *
                 * We'll stop as soon as we see a ' ' (space), in this case, the end of the
                 * string
                 */
                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }

                }

                return len;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                int i = text.length();

                // get rid of trailing spaces
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                // If there's already a space, leave it alone.
                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    //We want to add in a space!

                    /*
                     * If there is metadata, then we probably have a spannable, so we need to to add a
                     * space but maintain the spans that may be attached to the string.
                     */
                    if (text instanceof Spanned) {
                        // Spanned input keeps its spans through copySpansFrom. The added space
                        // carries none and nothing is bolded.
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                        return sp;
                    } else {
                        //Make a new string with the space at the end;
                        SpannableString sp = new SpannableString(text + " ");
                        // Plain text is bolded over its full length plus the space. Example: "Ann"
                        // becomes "Ann " with bold on 0..4.
                        sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return sp;
                    }
                }
            }
        });

    }


    public int findTokenStart(CharSequence text, int cursor, char prefix) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != prefix) {
            --i;
        }
        if (i < 1 || text.charAt(i - 1) != prefix) {
            return cursor;
        }
        return i;
    }

    /**
     * Returns the index of the first space at or after cursor, or the text length. Together with
     * findTokenStart it gives the range of text to look up.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.start_discussion_menu, menu);
        MenuItem item = menu.findItem(R.id.send_post);
        // The Post item's title is replaced with the localized string after inflation.
        item.setTitle(ApplicationLevel.getInstance().getSpString(R.string.post, "post"));
        return true;
    }

    private void pickFromGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            if(requestCode == 1){
                Uri imageUri = data.getData();
                if(imageUri != null) {
                    // The resolver may return null for some URIs. The image is then still shown
                    // but is not uploaded, because the task keys the upload on mimeType.
                    mimeType = getContentResolver().getType(imageUri);
                    // Loaded as a bitmap with no disk or memory cache and scaled to fit the view.
                    // That view's bitmap is what gets uploaded later.
                    GlideApp.with(StartDiscussionActivity.this)
                            .asBitmap()
                            .load(imageUri)
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(mFeedImageView);
                    mFeedImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void parseHtmlForHashTags(String html){
        // Runs on the plain post text. A tag is '#' with no word character before it, then two or
        // more lowercase letters or digits, not followed by listed symbols or by more word
        // characters. Example: "great #java2 day" yields ["java2"]; "x#tag", "#a" and "#Java"
        // yield nothing.
        Pattern MY_PATTERN =  Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");

        Matcher mat = MY_PATTERN.matcher(html);
        // A new array on each call, so tags from an earlier attempt never carry over.
        hashTags = new JSONArray();
        while (mat.find()) {
            String tagValue =   mat.group().trim().replace("#", "");
            hashTags.put(tagValue);
        }

    }

    /**
     * This runs on output that Html.toHtml has already produced, so the inserted anchor tags are
     * not escaped. The replacement is quoted, so '$' and '\' in a URL are kept literally.
     */
    public String transformURLIntoLinks(String html) {
        Pattern MY_PATTERN2 = Pattern.compile("(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?.[a-zA-Z0-9-]+(\\:|.)([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?");
        Matcher mat = MY_PATTERN2.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (mat.find()) {
            String processedURL = Objects.requireNonNull(mat.group(0)).trim();
            // Single quotes are turned into &#39; only inside href, so they cannot close the
            // single-quoted attribute. The visible link text keeps them.
            mat.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + processedURL.replace("'", "&#39;") + "'>" + processedURL + "</a>"));
        }

        mat.appendTail(sb);
        return sb.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.send_post:
                // The minimum length comes from the organization settings and defaults to 1. Only
                // plain spaces are removed before counting. Example: with a limit of 5, "hi  yo"
                // counts 4 and shows the minimum-length toast.
                int minCharLimitDiscussion = prefs.getOrgResponseJson().optInt("minCharLimitDiscussion", 1);
                SpannableString spannableString =  new SpannableString(postEditText.getText());
                if (spannableString.length() > 0) {
                    // Posting is refused while the author label still shows the placeholder,
                    // meaning no name has been set.
                    if(!profileName.getText().toString().equalsIgnoreCase(displayName)) {
                        if(spannableString.toString().replace(" ","").length()>=minCharLimitDiscussion) {
                            // Tags must be parsed before the task starts, because doInBackground
                            // reads hashTags. The links are added after Html.toHtml, so its
                            // escaping doesn't touch the anchor tags.
                            parseHtmlForHashTags(spannableString.toString());
                            startDiscussionTask(transformURLIntoLinks(Html.toHtml(spannableString)));
                        } else{
                            Toast.makeText(StartDiscussionActivity.this, mApp.getSpString(R.string.post_min_length_msg,
                                    "post_min_length_msg", minCharLimitDiscussion), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(StartDiscussionActivity.this, mApp.getSpString(R.string.discussion_display_name_alert
                        , "discussion_display_name_alert"),Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, mApp.getSpString(R.string.please_write_something, "please_write_something") ,Toast.LENGTH_SHORT).show();
                }

                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }


    @Override
    public void onDestroy() {

        // cancel(true) may interrupt a post still running. A cancelled task does not call
        // onPostExecute, so its dialog and finish handling are skipped.
        if (mStartDiscussionTask != null) {
            mStartDiscussionTask.cancel(true);
        }

        super.onDestroy();
    }

    public void startDiscussionTask(String htmlPost) {
        // Cancels an earlier post before starting a new one, so a repeated tap leaves one running
        // task.
        if (mStartDiscussionTask != null) {
            mStartDiscussionTask.cancel(true);
        }
        mStartDiscussionTask = new StartDiscussionTask();
        // The thread pool executor keeps this task from queueing behind other AsyncTasks on the
        // default serial executor.
        mStartDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{htmlPost});
    }

    /**
     * Sends the post on a worker thread. Its result is one of "true", "false", "no_internet" or
     * the auth-mismatch message, and onPostExecute switches on that string.
     */
    public class StartDiscussionTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable by back press or outside touch, so the screen stays blocked until
            // onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(StartDiscussionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.sharing, "sharing"));
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }


        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(StartDiscussionActivity.this)) {

                Map<String, String> inputs = new HashMap<>();
                JSONObject activityData = new JSONObject();
                try {
                    activityData.put("activity-type", "discussion");
                    activityData.put("privacy-level", "circle-level");

                    String packageName = getString(R.string.packageName);

                    // The circle is tagged only for course posts, and only when the app's
                    // package-name resource contains a fixed substring. Otherwise "tagged-circles"
                    // is an empty string.
                    if (isFromCourse && packageName.contains("suraasa")) {
                        activityData.put("tagged-circles", new JSONArray().put(circleId));
                    } else {
                        activityData.put("tagged-circles", "");
                    }

                    if (hashTags != null && hashTags.length() > 0) {
                        // The trending-feed refresh flag is set whenever the post carries tags.
                        TrendingFeedFragment.sRefreshFlag = true;
                        activityData.put("hash-tags", hashTags);
                    }
                    if (taggedUsers != null && taggedUsers.length() > 0) {
                        activityData.put("tagged-users", taggedUsers);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                inputs.put("postHtml", params[0]);
                inputs.put("activityData", activityData.toString());

                // Course posts also carry the course and item ids given by the caller.
                if(isFromCourse){
                    inputs.put("courseId", courseId);
                    inputs.put("courseItemId", itemId);
                }

                ServiceResponse resp;
                byte[] imageBytes = null;
                if (mimeType != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Re-encodes the displayed, already scaled bitmap as JPEG at quality 80. The
                    // upload is this bitmap, not the original file, while mimeType still describes
                    // the picked file.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) mFeedImageView.getDrawable();
                    Bitmap bmp = bitmapDrawable.getBitmap();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    imageBytes = baos.toByteArray();
                }

                try {
                    if (mimeType != null && imageBytes != null) {
                        // The file name is built from the current time in milliseconds.
                        resp = ApiClient.doPostRequestWithMultiPart("v1/activities", inputs, imageBytes, String.format("post_%d.png", new Date().getTime()), mimeType);
                    } else {
                        resp = ApiClient.doPostRequest("v1/activities", inputs);
                    }

                    if (resp.getStatusCode() == 200) {
                        //Update report api
                        if(isFromCourse && isCourseDownloaded){
                            JSONObject courseReportResponse = prefs.getCourseReportJsonObjByCourseId(courseId);
                            JSONObject objData = new JSONObject();
                            // A missing key in the stored report throws here. The catch below
                            // takes it, and the task returns "false".
                            objData.put("totalTime", courseReportResponse.getLong("totalTime"));
                            objData.put("progress",courseReportResponse.getInt("progress"));
                            objData.put("completed", courseReportResponse.getBoolean("completed"));
                            objData.put("courseItems", courseReportResponse.getJSONArray("courseItems"));

                            Map<String, String> inputMap = new HashMap<>();
                            inputMap.put("data", objData.toString());
                            // This update's response is not checked; only the fetch that follows
                            // decides the result.
                            ApiClient.doPostRequest("courses/"+courseId+"/"+"report/update", inputMap);

                            //Get report api and save it.
                            Map<String, String> inputMap2 = new HashMap<>();
                            ServiceResponse response = ApiClient.doGetRequest("courses/" + courseId + "/" + "report/get", inputMap2);
                            if (response.getStatusCode() == 200) {
                                JSONObject obj = new JSONObject();
                                obj.put("course_id",courseId);
                                obj.put("report",new JSONObject(response.getResponse()));
                                prefs.saveCourseReportJsonArray(courseId,obj);
                                return "true";
                            }
                            return "false";

                        }else{
                            return "true";
                        }
                    } else {
                        // An exact match on this server message is what sends the user to the
                        // login screen in onPostExecute.
                        if (resp.getResponse().equals("Auth token do not match")) {
                            return "Auth token do not match";
                        }
                        return "false";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                return "no_internet";
            }
            // Reached when any exception is caught above.
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed and dropped before the result is handled, so the next post
            // creates a new one.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            hideSoftKeyboard();

            switch (s) {
                case "true":
                    // Raises static flags that the discussion feeds and the course contents screen
                    // read to reload. For a downloaded course the item is also enabled in local
                    // storage.
                    DiscussionFragment.mRefreshFeed = true;
                    DiscussionFragment.mRefreshMyFeed = true;
                    if(isFromCourse){
                        CourseTocActivity2.sRefreshItemAfterDiscussion = true;
                        if(isCourseDownloaded){
                            prefs.enableCourseItem(courseId, itemId);
                        }
                    }

                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(StartDiscussionActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2")
                            , Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    // Sends the user to the login screen and closes this one.
                    cancel(true);
                    Utility.startLoginActivity(StartDiscussionActivity.this);
                    finish();
                    break;
                default:
                    // Covers "false" and any other string.
                    Toast.makeText(StartDiscussionActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void hideSoftKeyboard() {
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    @Override
    public void onBackPressed() {
        hideSoftKeyboard();
        super.onBackPressed();
    }

    private void loadAutoSuggestData(String name) {
        // Each new token cancels the previous lookup. A cancelled task never reaches
        // onPostExecute, so its results don't open the dropdown.
        if (mLoadAutoSuggestData != null) {
            mLoadAutoSuggestData.cancel(true);
        }

        mLoadAutoSuggestData = new LoadAutoSuggestData();
        mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{name});
    }

    private class LoadAutoSuggestData extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // The shared map is cleared first, so each request carries only the current name,
            // lowercased.
            inputMap.clear();
            inputMap.put("name", params[0].toLowerCase());
            // Course-platform screens query a separate suggestion endpoint.
            String endPoint = isCoursePlatform ? "activities/users/suggestions/v1" : "activities/users/suggestions";
            try {
                // If the request throws, response keeps its earlier value, and the status check
                // below reads that.
                response = ApiClient.doGetRequest(endPoint, inputMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // A non-200 status still returns true, leaving items as they were.
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    JSONArray data = jsonObject.getJSONArray("data");
                    // Rebuilt from "data": each entry needs "fname" and "_id", with the id
                    // trimmed. A missing field or bad JSON returns false, and no dropdown is
                    // shown.
                    items.clear();
                    for (int i = 0; i < data.length(); i++) {
                        AutoSuggestEntity item = new AutoSuggestEntity();
                        item.setFname(data.getJSONObject(i).getString("fname"));
                        item.setId(data.getJSONObject(i).getString("_id").trim());
                        items.add(item);
                    }
                } catch (Exception ex) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isOk) {
            super.onPostExecute(isOk);
            // Runs on the main thread. It refreshes the adapter from items and opens the dropdown
            // under the text field.
            if (isOk && mAdapter != null) {
                mAdapter.clear();
                mAdapter.addAll(items);
                mAdapter.notifyDataSetChanged();
                postEditText.showDropDown();
            }
        }
    }
}
