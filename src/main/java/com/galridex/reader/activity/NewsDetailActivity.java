/*
 * Shows a single blog item, either passed whole in the intent or fetched by id on a background
 * task, then fills the title, meta line, HTML body, optional cover and read-more button from that
 * one item. mItem is the shared state: showItem, the options menu and the favourite toggle all
 * read it, and LoadBlogTask writes it off the main thread before onPostExecute calls showItem. The
 * favourite flag is read from the local store each time the item is shown and flipped in memory on
 * each toggle, which then redraws the menu through invalidateOptionsMenu.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.fragments.BlogsListFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One blog item: given whole in ITEM (from the blog lists), or loaded by its id (blog_id, from a
 * notification). The favourite action keeps the item in the local store, where the favourites
 * page reads it, offline too.
 */
public class NewsDetailActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private RSSItem mItem;
    /**
     * When false and this activity is the last in the stack, back starts the home screen before
     * closing.
     */
    private boolean isFromBlog;
    /**
     * Mirrors whether the item's id is in the local store; set in showItem and flipped by the
     * favourite action.
     */
    private boolean isFavourite;
    private ProgressBar mProgressBar;
    private View mContentView;
    /**
     * Kept only so onDestroy can cancel a fetch that is still running.
     */
    private LoadBlogTask mLoadBlogTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.BLOGS_TAB, "BLOGS_TAB"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mProgressBar = findViewById(R.id.news_progress_bar);
        mContentView = findViewById(R.id.news_content);

        Intent intent = getIntent();
        isFromBlog = intent.getBooleanExtra("IS_FROM_BLOG", false);
        // ITEM takes precedence: when it is present, blog_id is never read and no network call is
        // made.
        if (intent.hasExtra("ITEM")) {
            mItem = (RSSItem) intent.getSerializableExtra("ITEM");
            showItem();
        } else {
            mLoadBlogTask = new LoadBlogTask();
            // The id may be null; doInBackground then sends an empty blogId.
            mLoadBlogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getStringExtra("blog_id"));
        }
    }

    private void showItem() {
        // Runs on both paths, so it switches the spinner off and the content on whether or not a
        // fetch ran.
        mProgressBar.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.news_title)).setText(mItem.getTitle());
        String author = mItem.getAuthor();
        ((TextView) findViewById(R.id.news_meta)).setText(author == null || author.isEmpty()
                ? mItem.getPubdate() : author + " | " + mItem.getPubdate());
        TextView description = findViewById(R.id.news_description);
        // A null description becomes an empty string before Html.fromHtml, so the view is cleared
        // rather than failing.
        description.setText(Html.fromHtml(mItem.getDescription() == null ? "" : mItem.getDescription()));
        // LinkMovementMethod makes the links inside the HTML body clickable.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView cover = findViewById(R.id.news_cover);
        if (mItem.isCover()) {
            cover.setVisibility(View.VISIBLE);
            GlideApp.with(this).load("https://" + getString(R.string.org_domain_name) + "/blog/" + mItem.getId() + "/cover").into(cover);
        } else {
            cover.setVisibility(View.GONE);
        }

        // A non-empty deep link wins; otherwise the plain link is used, which may itself be null
        // or empty.
        final String link = mItem.getDeepLink() != null && !mItem.getDeepLink().isEmpty() ? mItem.getDeepLink() : mItem.getLink();
        Button linkButton = findViewById(R.id.news_link_button);
        linkButton.setText(mApp.getSpString(R.string.read_more, "read_more"));
        // Hidden when neither link exists, so the click handler is never reached with an empty
        // link.
        linkButton.setVisibility(link == null || link.isEmpty() ? View.GONE : View.VISIBLE);
        linkButton.setOnClickListener(v -> Utility.handleAppLinks(NewsDetailActivity.this, link));

        // Re-read from the local store each time the item is shown; invalidateOptionsMenu then
        // reruns onPrepareOptionsMenu so the icon and title match.
        isFavourite = GalridexNewsDbHelper.isNewsInDb(this, mItem.getId());
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_detail_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem favourite = menu.findItem(R.id.action_favourite);
        // While no item is loaded (fetch running or failed) the action stays hidden, which keeps
        // onOptionsItemSelected from using a null mItem.
        favourite.setVisible(mItem != null);
        favourite.setIcon(isFavourite ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_outline);
        favourite.setTitle(isFavourite ? mApp.getSpString(R.string.remove_from_favourites, "remove_from_favourites")
                : mApp.getSpString(R.string.add_to_favourites, "add_to_favourites"));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_favourite) {
            // Removal goes by id and saving stores the whole item; isFavourite flips after either
            // branch without reading back from the store.
            if (isFavourite) {
                GalridexNewsDbHelper.deleteNewsFromDb(this, mItem.getId());
                Toast.makeText(this, mApp.getSpString(R.string.removed_from_favourites, "removed_from_favourites"), Toast.LENGTH_SHORT).show();
            } else {
                GalridexNewsDbHelper.saveNewsToDb(this, mItem);
                Toast.makeText(this, mApp.getSpString(R.string.added_to_favourites, "added_to_favourites"), Toast.LENGTH_SHORT).show();
            }
            isFavourite = !isFavourite;
            // Raised on both add and remove so the blog list side sees that the favourites
            // changed.
            BlogsListFragment.refreshfavList = true;
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification as the only screen: back goes to the blog on the home screen.
        if (!isFromBlog && Utility.isLastActivityInStack(this)) {
            // Starting the home screen before super.onBackPressed finishes this one keeps the app
            // from closing when this was its only screen.
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", HomeScreenActivity.BLOGS_TAB);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mLoadBlogTask != null) {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not run
            // onPostExecute, so showItem is never called on a destroyed activity.
            mLoadBlogTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Loads the item from the blog list, filtered by its id ("blogId").
     */
    private class LoadBlogTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The task answers with string codes that onPostExecute switches on: "true",
            // "no_internet", "no_data", the auth-mismatch text, and "false" for anything else.
            if (!Utility.isInternetConnected(NewsDetailActivity.this)) {
                return "no_internet";
            }
            // Pre-set so the checks below still run on a non-null response when the request
            // throws.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("blogId", params[0] == null ? "" : params[0]);
            try {
                response = ApiClient.doGetRequest("blogslist/get", queryParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checked before the status, so a token mismatch leads to login whatever status came
            // with it.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                // Expects {"blogs": {"data": [...]}}; only the first element is used and any
                // others are ignored.
                JSONArray items = new JSONObject(response.getResponse()).getJSONObject("blogs").getJSONArray("data");
                if (items.length() == 0) {
                    return "no_data";
                }
                // Written on the worker thread; showItem reads it only after onPostExecute hands
                // back "true".
                mItem = RSSItem.fromJson(items.getJSONObject(0));
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Hidden for every outcome; only "true" shows the content, other results leave it
            // hidden and show a toast.
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    showItem();
                    break;
                case "Auth token do not match":
                    // A token mismatch opens login and closes this screen, so back does not return
                    // to an empty page.
                    Utility.startLoginActivity(NewsDetailActivity.this);
                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(NewsDetailActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_data":
                    Toast.makeText(NewsDetailActivity.this, mApp.getSpString(R.string.no_data_message, "no_data_message"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(NewsDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
