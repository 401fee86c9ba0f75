/*
 * Shows a store screen of videos as a vertical list: the first row is a strip of category tags,
 * and each later row is a horizontally scrolling, paged list of videos, one row per section read
 * from the saved organization response. VerticalAdapter maps each position to the header or to a
 * section row. Each section row owns a HorizontalAdapter that fetches 12 items at a time on a
 * background task and appends them when its last item is bound. The header's CategoriesAdapter
 * fetches its tags once. Paging state (skip offset, loading flag, item list) sits on each
 * StoreHomeEntity, and onActivityCreated must set the Glide, currency and country fields before
 * any row is bound.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.entities.StoreHomeEntity;
import com.galridex.reader.listeners.StoreOverflowMenuIconClickListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreVideosFragment extends Fragment {
    private Activity mActivity;
    private RecyclerView mStoreHomeScreenRecyclerView;
    private VerticalAdapter mVerticalAdapter;
    private ProgressBar mProgressBar;
    /**
     * Application singleton set in onAttach; the adapters use it for localized strings through
     * getSpString.
     */
    ApplicationLevel mApp;
    private Bundle mArgs;
    private GlideRequests mGlideRequests;
    /**
     * Prefix put before each mrp and price; it stays empty until onActivityCreated reads the
     * currency resource.
     */
    private String mCurrencySymbol = "";
    /**
     * Stays null unless the session says a country code is required; while null, item requests
     * send no country parameter.
     */
    private String mCountryCode;
    private SessionUtility prefs;

    /**
     * Section descriptors filled once from the organization JSON; the vertical adapter holds this
     * same list, so its size decides how many section rows appear.
     */
    private ArrayList<StoreHomeEntity> BS_ITEM_LIST = new ArrayList<>();
    /**
     * Content type sent with every request and passed to category screens; thumbnail clicks open
     * the video detail screen only while it equals "videos", ignoring case.
     */
    private String mType = "videos";
    private int mLevel = 0;

    /**
     * Callback through which a finished page fetch hands back its items; it is called from
     * onPostExecute, so it runs on the main thread.
     */
    private interface TaskDelegate {
        public void onTaskFisnishGettingData(ArrayList<BookEntity> data);
    }

    /**
     * Callback through which the category task hands back its tags on the main thread.
     */
    private interface CategoryDelegate {
        public void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> data);
    }

    /**
     * Row 0 is always the category header and row n (n ≥ 1) shows section n-1, so three sections
     * give four rows.
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        private ArrayList<StoreHomeEntity> mDataList;

        public VerticalAdapter(ArrayList<StoreHomeEntity> list) {
            this.mDataList = list;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions that include the header, so they shift whenever the section list
            // changes.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context mContext = parent.getContext();
            if (viewType == TYPE_HEADER) {
                View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                return new HeaderViewHolder(convertView);
            } else if (viewType == TYPE_ITEM) {
                View convertView = LayoutInflater.from(mContext).inflate(R.layout.store_home_gridview_item, parent, false);
                return new HorizontalListViewHolder(convertView);
            }
            // Only the two view types returned by getItemViewType reach this method.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof HorizontalListViewHolder) {
                // Shifts by one for the header, so position 1 binds section 0.
                final int dataIndex = position - 1;
                HorizontalListViewHolder rowViewHolder = (HorizontalListViewHolder) holder;
                rowViewHolder.title.setText(mDataList.get(dataIndex).getTitle());
                // Rebinding a recycled row hands the new section to its horizontal adapter, which
                // may cancel a fetch still running for the row's previous section.
                rowViewHolder.horizontalAdapter.setData(mDataList.get(dataIndex));
                rowViewHolder.mMoreBtn.setText(mApp.getSpString(R.string.course_view_more, "course_view_more"));
                // The view-more button opens the full item list for this section, forwarding its
                // type, title, query, level, sort and filter label as extras; HOME_ITEMS_JSON is
                // sent empty.
                rowViewHolder.mMoreBtn.setOnClickListener(view -> {
                    Intent i = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
                    i.putExtra("HOME_ITEMS_JSON", "");
                    i.putExtra("ITEMS_TYPE", mDataList.get(dataIndex).getType());
                    i.putExtra("ITEMS_TITLE", mDataList.get(dataIndex).getTitle());
                    i.putExtra("QUERY_DATA", mDataList.get(dataIndex).getQueryData());
                    i.putExtra("ITEM_LEVEL", mDataList.get(dataIndex).getLevel());
                    i.putExtra("SORT_BY", mDataList.get(dataIndex).getSortBy());
                    i.putExtra("SORT_DIR", mDataList.get(dataIndex).getSortDir());
                    i.putExtra("FILTER_LABEL", mDataList.get(dataIndex).getFilterLabel());
                    startActivity(i);
                });
            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder rowViewHolder = (HeaderViewHolder) holder;
                // The tag adapter fetches only while it holds no categories, so rebinding the
                // header does not repeat the request.
                rowViewHolder.tagsAdapter.setData();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position)) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        @Override
        public int getItemCount() {
            // One extra row for the header; with no sections, only the header is shown.
            return mDataList.size() + 1;
        }

        /**
         * Section row with a title, a view-more button, a horizontal item list and a row-level
         * progress bar that the inner adapter hides through hide().
         */
        private class HorizontalListViewHolder extends RecyclerView.ViewHolder implements HideProgressListener {
            private TextView title;
            private RecyclerView horizontalList;
            private HorizontalAdapter horizontalAdapter;
            private ProgressBar secondryProgressBar;
            private Button mMoreBtn;

            public HorizontalListViewHolder(View itemView) {
                super(itemView);
                Context ctx = itemView.getContext();

                title = (TextView) itemView.findViewById(R.id.store_category_title);
                mMoreBtn = (Button) itemView.findViewById(R.id.store_category_view_more_btn);
                secondryProgressBar = (ProgressBar) itemView.findViewById(R.id.secondary_progress_bar);
                horizontalList = (RecyclerView) itemView.findViewById(R.id.item_horizontal_list);
                horizontalList.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
                // Nested scrolling is turned off so the horizontal list does not take part in the
                // outer list's vertical scrolling.
                horizontalList.setNestedScrollingEnabled(false);
                horizontalAdapter = new HorizontalAdapter();
                // Links the inner adapter back to this holder so it can hide the row progress bar.
                horizontalAdapter.setHideDelegate(this);
                horizontalList.setAdapter(horizontalAdapter);
            }

            @Override
            public void hide() {
                secondryProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Header row holding a horizontal strip of category tags.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private RecyclerView tagsViewList;
            private CategoriesAdapter tagsAdapter;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                Context ctx = itemView.getContext();
                tagsViewList = (RecyclerView) itemView.findViewById(R.id.tags_horizontal_list);
                tagsViewList.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
                tagsAdapter = new CategoriesAdapter();
                tagsViewList.setAdapter(tagsAdapter);
            }
        }
    }

    /**
     * Category tag strip in the header; it loads its tags through LoadCategoryDataTask and opens
     * StoreCategoryActivity when a tag is tapped.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {
        private LoadCategoryDataTask mLoadCategories;
        private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<>();

        @Override
        public void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> data) {
            addData(data);
        }

        public void setData() {
            if (mCategoryList.size() == 0) {
                loadCategoryData();
            }
        }

        /**
         * A null list still refreshes the view; items are always appended, never replaced.
         */
        public void addData(ArrayList<StoreCategoryEntity> items) {
            if (items != null) {
                mCategoryList.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_category_tags_view, parent, false);
            return new CategoryViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CategoryViewHolder rowViewHolder = (CategoryViewHolder) holder;
            final StoreCategoryEntity item = mCategoryList.get(position);
            rowViewHolder.tag.setText(item.getTitle());
            // A tag tap passes the tag's level, title, query JSON and breadcrumb, so level-1 tags
            // send an empty query and breadcrumb while level-2 tags send their parent filter.
            rowViewHolder.tag.setOnClickListener(view -> {
                Intent i = new Intent(getActivity(), StoreCategoryActivity.class);
                i.putExtra("ITEM_TYPE", mType);
                i.putExtra("ITEM_LEVEL", item.getLevel());
                i.putExtra("ITEM_TITLE", item.getTitle());
                i.putExtra("QUERY_DATA", item.getQueryData());
                i.putStringArrayListExtra("BREAD_CRUM", item.getBreadCrum());
                getActivity().startActivity(i);
            });
        }

        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public CategoryViewHolder(View v) {
                super(v);
                tag = (TextView) v.findViewById(R.id.store_category_tag_text);
            }
        }

        /**
         * Cancels any task in flight before starting a new one, so only the newest task delivers
         * its result; the thread pool executor lets it run alongside the row page fetches.
         */
        private void loadCategoryData() {
            if (mLoadCategories != null) {
                mLoadCategories.cancel(true);
            }
            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.setDelegate(this);
            mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {
            CategoryDelegate delgate;

            private void setDelegate(CategoryDelegate delgate) {
                this.delgate = delgate;
            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... strings) {
                // Starts from a placeholder response carrying Utility.NULL_STATUS_CODE, so a
                // request that throws leads to an empty list.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> params = new HashMap<String, String>();
                // Empty query object for level 0; it gains the single filter1 value only if the
                // second request is made.
                JSONObject data = new JSONObject();
                // get level One categories for level 0;
                params.put("type", mType);
                params.put("queryData", data.toString());
                params.put("level", "0");

                try {
                    // Asks for level-0 categories; each entry's _id holds a filter1 value and the
                    // entry holds a count.
                    response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                ArrayList<StoreCategoryEntity> mList = new ArrayList<StoreCategoryEntity>();
                if (response.getStatusCode() == 200) {
                    try {
                        JSONArray mData = new JSONArray(response.getResponse());
                        // for second level validation for the case of only 1 filter1 >> courses ,ios apps etc.
                        if (mData.length() == 1) {
                            ArrayList<String> breadCrum = new ArrayList<String>();
                            breadCrum.add(mData.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            data.put("galridex:resource.galridex:filter1", mData.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            params.put("queryData", data.toString());
                            params.put("level", "1");
                            ServiceResponse responseFilter2 = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", params);
                            // Level-2 tags are added only when the second response holds more than
                            // one entry.
                            if (responseFilter2.getStatusCode() == 200) {
                                // mData is replaced here, so the loop below reads the level-1
                                // array rather than the level-0 one once the second request
                                // succeeds.
                                mData = new JSONArray(responseFilter2.getResponse());
                                if (mData.length() > 1) {
                                    for (int i = 0; i < mData.length(); i++) {
                                        String mCat = mData.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        // Skips values that are empty or that hold the text "{}"
                                        // or "null".
                                        if (!mCat.isEmpty() && mCat != null && !mCat.equals("{}") && !mCat.equals("null")) {
                                            StoreCategoryEntity item = new StoreCategoryEntity();
                                            item.setTitle(mCat);
                                            item.setBreadCrum(breadCrum);
                                            // Each level-2 tag carries the query JSON with the
                                            // filter1 value set, for example
                                            // {"galridex:resource.galridex:filter1":"X"} when that
                                            // value is X.
                                            item.setQueryData(data.toString());
                                            item.setLevel(2);
                                            item.setCount(mData.getJSONObject(i).getInt("count"));
                                            mList.add(item);
                                        }
                                    }
                                }
                            }
                        }
                        // Adds the filter1 values of mData as level-1 tags with an empty query and
                        // breadcrumb, placed after any level-2 tags.
                        for (int i = 0; i < mData.length(); i++) {
                            String mCat = mData.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if (!mCat.isEmpty() && mCat != null && !mCat.equals("{}") && !mCat.equals("null")) {
                                StoreCategoryEntity item = new StoreCategoryEntity();
                                item.setTitle(mCat);
                                item.setBreadCrum(new ArrayList<String>());
                                item.setQueryData("");
                                item.setLevel(1);
                                item.setCount(mData.getJSONObject(i).getInt("count"));
                                mList.add(item);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return mList;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> result) {
                // Hands the list back on the main thread, where the adapter appends it and
                // refreshes.
                if (delgate != null) {
                    delgate.onTaskFisnishGettingData(result);
                }
            }
        }

    }

    /**
     * Item strip for one section; it shows the section's item list and fetches further pages of 12
     * as the user scrolls to its end.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {
        /**
         * Row holder whose progress bar is hidden once a bind does not start a fetch.
         */
        HideProgressListener hideDelegate;
        private ArrayList<BookEntity> mStoreEntityList = new ArrayList<>();
        private LoadHorizontalData mLoadHorizontalData;
        /**
         * Section currently shown; its skip offset and loading flag coordinate fetches across
         * rebinds of the holder.
         */
        StoreHomeEntity item;

        void setHideDelegate(HideProgressListener delegate) {
            hideDelegate = delegate;
        }

        @Override
        public void onTaskFisnishGettingData(ArrayList<BookEntity> data) {
            addData(data);
        }

        public void setData(StoreHomeEntity item) {
            // If the holder moves to a different section while a fetch for the old one is pending,
            // that fetch is cancelled, the old section's loading flag is cleared, and its skip is
            // lowered by 12 to undo the step made in onPreExecute, so the old section can ask for
            // the same page again later.
            if (this.item != null && this.item != item && mLoadHorizontalData != null
                    && mLoadHorizontalData.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadHorizontalData.cancel(true);
                mLoadHorizontalData = null;
                this.item.setIsLoading(false);
                this.item.setSkip(this.item.getSkip() - 12);
            }
            // Takes the list returned by getItemList and appends later pages to it; an empty list
            // triggers the first fetch, otherwise the existing items are redrawn.
            mStoreEntityList = item.getItemList();
            this.item = item;
            if (mStoreEntityList.size() == 0)
                loadMoreData();
            else
                notifyDataSetChanged();
        }

        public void addData(ArrayList<BookEntity> items) {
            if (items != null) {
                mStoreEntityList.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_grid_view_item, parent, false);
            return new ItemViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            ItemViewHolder rowViewHolder = (ItemViewHolder) holder;
            // Binding the last item while no fetch runs asks for the next page, and the small
            // spinner shows only if loadMoreData actually started one; any other bind hides the
            // row and item spinners.
            if (closeToEnd(position) && !item.isLoading()) {
                loadMoreData();
                if (item.isLoading()) {
                    rowViewHolder.smallProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                hideDelegate.hide();
                rowViewHolder.smallProgressBar.setVisibility(View.GONE);
            }

            rowViewHolder.mTitle.setText(mStoreEntityList.get(position).getTitle());
            // A price or mrp of "0" shows the free label, with no mrp and no strike-through.
            if (mStoreEntityList.get(position).getPrice().equals("0") || mStoreEntityList.get(position).getMrp().equals("0")) {
                rowViewHolder.mrp.setText("");
                // Each branch sets or clears the strike flag explicitly because a recycled view
                // keeps the flags of the item it showed before.
                rowViewHolder.mrp.setPaintFlags(rowViewHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                rowViewHolder.price.setText(mApp.getSpString(R.string.free, "free"));
            } else {
                // With a positive discount (for example mrp 500, price 400), the mrp is struck
                // through and the price shown; with no discount, only the mrp is shown, unstruck,
                // and the price is blanked.
                if (Double.parseDouble(mStoreEntityList.get(position).getDiscount()) > 0) {
                    rowViewHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    rowViewHolder.mrp.setPaintFlags(rowViewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    rowViewHolder.price.setText(mCurrencySymbol + mStoreEntityList.get(position).getPrice());
                } else {
                    rowViewHolder.mrp.setText(mCurrencySymbol + mStoreEntityList.get(position).getMrp());
                    rowViewHolder.mrp.setPaintFlags(rowViewHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    rowViewHolder.price.setText("");
                }

            }
            mGlideRequests
                    .load(mStoreEntityList.get(position).getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(rowViewHolder.mThumbnail);
            rowViewHolder.mThumbnailTitle.setText(mStoreEntityList.get(position).getTitle());
            // An item with a non-empty question count shows that count in place of the publisher.
            if (mStoreEntityList.get(position).getTotalQuestionCount() != null
                    && mStoreEntityList.get(position).getTotalQuestionCount().length() > 0) {
                rowViewHolder.mPublisher.setText(mApp.getSpString(R.string.questionscount, "questionscount", mStoreEntityList.get(position).getTotalQuestionCount()));
            } else {
                rowViewHolder.mPublisher.setText(mStoreEntityList.get(position).getPublisher());
            }
            // The position tag lets the thumbnail click handler find the item, and the overflow
            // icon gets the entity itself.
            rowViewHolder.mThumbnail.setTag(position);
            rowViewHolder.mOverflowMenuIcon.setTag(mStoreEntityList.get(position));
        }

        @Override
        public int getItemCount() {
            return mStoreEntityList.size();
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView mTitle;
            private TextView mThumbnailTitle;
            private TextView mPublisher;
            private TextView mrp;
            private TextView price;
            private ImageView mThumbnail;
            private ImageView mOverflowMenuIcon;
            private ProgressBar smallProgressBar;


            public ItemViewHolder(View v) {
                super(v);
                mrp = (TextView) v.findViewById(R.id.mrp_store_item);
                price = (TextView) v.findViewById(R.id.price_store_item);
                mThumbnailTitle = (TextView) v.findViewById(R.id.thumbnail_title);
                mTitle = (TextView) v.findViewById(R.id.store_item_title);
                mPublisher = (TextView) v.findViewById(R.id.thumbnail_publisher);
                mThumbnail = (ImageView) v.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = (ImageView) v.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = (ProgressBar) v.findViewById(R.id.small_progress_bar);
                // Each holder gets its own overflow listener, built on the fragment's activity.
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(mActivity));
                mThumbnail.setOnClickListener(v1 -> {

                    // Reads the position stored at bind time, so a click opens the item last bound
                    // to this holder.
                    int tag = (int) v1.getTag();
                    if (mType.equalsIgnoreCase("videos")) {
                        BookEntity newsItem = mStoreEntityList.get(tag);
                        Intent i = new Intent(mActivity, StoreVideoDetailActivity.class);
                        i.putExtra("VIDEO_WEB_URL", newsItem.getWebUrlId());
                        mActivity.startActivity(i);
                    }
                });
            }
        }

        private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {
            TaskDelegate delgate;

            void setDelegate(TaskDelegate delgate) {
                this.delgate = delgate;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Advances skip before the request so doInBackground sends the new offset; a
                // section at skip 12 moves to 24 and asks for items 24 to 35.
                item.setSkip(item.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... strings) {
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("type", mType);

                params.put("limit", "12");
                // Uses the section's skip, already advanced in onPreExecute.
                params.put("skip", item.getSkip() + "");
                params.put("isVerticalFilters", "false");
                params.put("queryData", item.getQueryData());
                params.put("categoryLevel", item.getLevel() + "");
                params.put("sortBy", item.getSortBy());
                params.put("sortDir", item.getSortDir());
                if (mCountryCode != null) {
                    params.put("country", mCountryCode);
                }
                try {
                    response = ApiClient.doGetRequest("/bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                ArrayList<BookEntity> mList = new ArrayList<BookEntity>();
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject mJsonObject = new JSONObject(response.getResponse());
                        // Items sit under sub-home.data, and each one is parsed into a BookEntity
                        // for this content type and country.
                        JSONArray mData = mJsonObject.getJSONObject("sub-home").getJSONArray("data");
                        for (byte i = 0; i < mData.length(); i++) {
                            BookEntity item = Utility.parseProductResponse(mData.getJSONObject(i), mType, mCountryCode);
                            mList.add(item);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return mList;
            }

            @Override
            protected void onPostExecute(ArrayList<BookEntity> result) {
                // The first finished page reveals the outer list and hides the screen-wide
                // spinner.
                mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                if (result == null) {
                    Toast.makeText(mActivity, mApp.getString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
                // Clears the loading flag of the adapter's current section so a later end-of-list
                // bind can fetch again.
                if (item.isLoading()) {
                    item.setIsLoading(false);
                }
                if (delgate != null) {
                    delgate.onTaskFisnishGettingData(result);
                }
            }
        }

        private boolean closeToEnd(int position) {
            // True only for the last index, for example position 11 of 12 items.
            if (mStoreEntityList.size() - 1 == (position))
                return true;
            return false;
        }

        private void loadMoreData() {
            // Fetches only when idle and when the list holds at least skip + 12 items, meaning the
            // last page came back full; with skip 12 and 17 items, 17 < 24, so paging stops.
            if (item.isLoading() || mStoreEntityList.size() < item.getSkip() + 12)
                return;
            // The flag is set before the task starts so repeated binds of the last item do not
            // start a second fetch.
            item.setIsLoading(true);
            if (mLoadHorizontalData != null) {
                mLoadHorizontalData.cancel(true);
            }
            mLoadHorizontalData = new LoadHorizontalData();
            mLoadHorizontalData.setDelegate(this);
            mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept for intents, the overflow listener and toasts.
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.store_fragment, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.store_progress_bar);
        mStoreHomeScreenRecyclerView = (RecyclerView) rootView.findViewById(R.id.store_home_vertical_list);
        mStoreHomeScreenRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(mApp.getSpString(R.string.store, "store"));
        }
        // Ties the Glide requests to the host activity's lifecycle.
        mGlideRequests = GlideApp.with(getActivity());
        mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        prefs = SessionUtility.getInstance(getActivity());
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        mArgs = getArguments();

        // Parse JSON Response
        if (BS_ITEM_LIST.size() == 0) {
            try {
                JSONObject data = prefs.getOrgResponseJson();
                // Each entry of storeVideosCategories becomes one section row; a parse failure
                // ends the loop and keeps the entries added so far.
                JSONArray verticleBanners = data.getJSONArray("storeVideosCategories");
                for (byte i = 0; i < verticleBanners.length(); i++) {
                    BS_ITEM_LIST.add(Utility.parseStoreUrl(verticleBanners.getJSONObject(i), mType));
                }
            } catch (Exception e) {
            }
        }

        // A new adapter is built on each call, but over the same section list.
        mVerticalAdapter = new VerticalAdapter(BS_ITEM_LIST);
        mStoreHomeScreenRecyclerView.setAdapter(mVerticalAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Lets a horizontal adapter hide the progress bar of the row that hosts it.
     */
    private interface HideProgressListener {
        public void hide();
    }
}
