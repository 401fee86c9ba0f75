/*
 * Lists the signed-in user's affiliate links or codes and lets each one be copied or shared.
 * onActivityCreated reads the arguments, builds the adapter over mItems and asks for the page at
 * offset 0. The adapter calls back through loadMoreData for the next page and reads the current
 * offset with getSkipCount. Each LoadAffiliateItemsTask fetches one page of up to 12 items and
 * appends it to mItems, or moves the offset back on failure. The adapter's static isLoading flag
 * is cleared when a page finishes and when the view is destroyed.
 */
package com.galridex.reader.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AffiliateLinksAdapter;
import com.galridex.reader.entities.AffiliateLinksEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's affiliate links (IS_LINK true) or affiliate codes (IS_LINK false), fetched in pages of
 * 12. With IS_SEARCH the list holds only the links matching SEARCH_QUERY.
 */
public class AffiliateLinksFragment extends Fragment implements AffiliateLinksAdapter.AffiliateListener {

    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mNoDataTextView;
    private AffiliateLinksAdapter mAdapter;
    private ArrayList<AffiliateLinksEntity> mItems = new ArrayList<>();
    private ApplicationLevel mApp;
    /**
     * Without arguments the fragment shows links.
     */
    private boolean isLink = true;
    /**
     * An empty query sends no "searchQuery" parameter, so the full list is fetched.
     */
    private String mSearchQuery = "";
    /**
     * Offset of the last page asked for.
     */
    private int mSkip = 0;
    /**
     * The latest page request, cancelled in onDestroyView.
     */
    private LoadAffiliateItemsTask mLoadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.affiliate_links_fragment, container, false);
        mRecyclerView = view.findViewById(R.id.affiliate_items_list);
        mProgressBar = view.findViewById(R.id.affiliate_progress_bar);
        mNoDataTextView = view.findViewById(R.id.no_data_text);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        Bundle args = getArguments();
        boolean isSearch = false;
        if (args != null) {
            isLink = args.getBoolean("IS_LINK", true);
            isSearch = args.getBoolean("IS_SEARCH", false);
            if (isSearch) mSearchQuery = args.getString("SEARCH_QUERY", "");
        }
        // Search results leave the host activity's title unchanged.
        if (!isSearch && getActivity() != null) {
            getActivity().setTitle(isLink ? mApp.getSpString(R.string.affiliatelinks, "affiliatelinks") : mApp.getSpString(R.string.affiliatecodes, "affiliatecodes"));
        }
        // mItems outlives the view, so it is emptied before the new adapter and the first page.
        mItems.clear();
        mAdapter = new AffiliateLinksAdapter(getActivity(), mItems, this, isLink);
        mRecyclerView.setAdapter(mAdapter);
        loadPage(0);
    }

    @Override
    public void onDestroyView() {
        if (mLoadTask != null) mLoadTask.cancel(true);
        // A cancelled AsyncTask never reaches onPostExecute, so the shared flag is reset here or
        // it would stay set.
        AffiliateLinksAdapter.isLoading = false;
        super.onDestroyView();
    }

    private void loadPage(int skip) {
        // The offset is recorded when a page is requested, not when it arrives.
        mSkip = skip;
        mLoadTask = new LoadAffiliateItemsTask(skip);
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void loadMoreData(boolean loading) {
        // The loading argument is not used. From offset 12 the next request asks for skip 24; if
        // that page fails, onPostExecute moves mSkip back to 12, so the next call asks for 24
        // again.
        loadPage(mSkip + 12);
    }

    @Override
    public int getSkipCount() {
        // The adapter reads the offset of the last requested page from here.
        return mSkip;
    }

    @Override
    public void copyItem(String link) {
        // requireContext throws IllegalStateException if the fragment is no longer attached.
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
        Toast.makeText(getActivity(), mApp.getSpString(R.string.copied_to_clipboard, "copied_to_clipboard"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void shareItem(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        // A chooser lets the user pick the sharing app each time.
        startActivity(Intent.createChooser(intent, mApp.getSpString(R.string.share_via, "share_via")));
    }

    /**
     * Fetches one page: {"data": [{"title", "link" or "code", "thumbnail"}]}. A null result means
     * the request failed.
     */
    private class LoadAffiliateItemsTask extends AsyncTask<Void, Void, ArrayList<AffiliateLinksEntity>> {
        private final int skip;

        LoadAffiliateItemsTask(int skip) {
            this.skip = skip;
        }

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<AffiliateLinksEntity> doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // The limit of 12 matches the step of 12 in loadMoreData and in the failure rollback.
            params.put("skip", String.valueOf(skip));
            params.put("limit", "12");
            if (!mSearchQuery.isEmpty()) params.put("searchQuery", mSearchQuery);
            try {
                ServiceResponse response = ApiClient.doGetRequest(isLink ? "affiliates/links" : "affiliates/codes", params, true);
                if (response == null || response.getStatusCode() != 200) return null;
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                ArrayList<AffiliateLinksEntity> items = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    // optString gives "" for a missing key; the second field is read from "link"
                    // or "code" depending on the mode.
                    items.add(new AffiliateLinksEntity(item.optString("title"), item.optString(isLink ? "link" : "code"), item.optString("thumbnail")));
                }
                return items;
            } catch (IOException | IllegalStateException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AffiliateLinksEntity> items) {
            // Cleared before the isAdded check so the adapter is never left blocked, even when the
            // result is dropped.
            AffiliateLinksAdapter.isLoading = false;
            if (!isAdded()) return;
            mProgressBar.setVisibility(View.GONE);
            // A failed first page (skip 0) keeps the offset at 0.
            if (items == null) {
                // A failed next page moves the offset back so that page is requested again.
                if (skip > 0) mSkip = skip - 12;
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                // Pages are appended, so mItems holds every loaded page in request order.
                mItems.addAll(items);
                mAdapter.upDateEntries();
            }
            if (mItems.isEmpty()) {
                // An empty list says "no data" when online and "no internet" when offline.
                mNoDataTextView.setText(Utility.isInternetConnected(getActivity()) ? mApp.getSpString(R.string.no_data_found, "no_data_found") : mApp.getSpString(R.string.nointernet, "nointernet"));
                mNoDataTextView.setVisibility(View.VISIBLE);
            } else {
                mNoDataTextView.setVisibility(View.GONE);
            }
        }
    }
}
