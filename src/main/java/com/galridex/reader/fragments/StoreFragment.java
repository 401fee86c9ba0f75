/*
 * Shows a store home screen as a vertical list: a header row of category tags, then one row per
 * store section, each row holding a horizontally scrolling product list that is fetched in pages
 * of 12. Section rows are parsed once from the organization JSON cached in the session, using the
 * JSON key chosen by the ITEM_TYPE argument. Category tags and product pages are fetched by
 * AsyncTasks on the thread pool executor and handed back on the main thread through the
 * CategoryDelegate, TaskDelegate and HideProgressListener callbacks. Paging state (loaded items,
 * skip offset, loading flag) lives on each StoreHomeEntity, so it outlives view holder recycling.
 * onAttach must run before onCreateView and onActivityCreated, which read mActivity and mApp.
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
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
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

public class StoreFragment extends Fragment {

    /**
     * Application singleton used for localized strings through getSpString and for the
     * organization id in every API path; assigned in onAttach.
     */
    ApplicationLevel mApp;
    private Activity mActivity;
    private RecyclerView mStoreHomeScreenRecyclerView;
    private ProgressBar mProgressBar;
    private GlideRequests mGlideRequests;
    /**
     * Prefixed to every non-free MRP and price shown in product cards; read from resources in
     * onActivityCreated.
     */
    private String mCurrencySymbol = "";
    /**
     * Filled only when the session says a country code is required; while null, product requests
     * leave out the "country" parameter.
     */
    private String mCountryCode;
    /**
     * Section type taken from the ITEM_TYPE argument; compared against "eBooks", "assessments" and
     * "packages" to pick the JSON key, the request type and the detail screen opened on tap.
     */
    private String mType;
    /**
     * Section rows under the header. They are filled only while empty, so a second pass through
     * onActivityCreated on the same instance reuses the parsed sections and any items already
     * loaded into them.
     */
    private ArrayList<StoreHomeEntity> BS_ITEM_LIST = new ArrayList<>();
    private int mLevel = 0;

    public StoreFragment() {
    }

    /**
     * Keeps the host activity for intents, Glide and toasts, and fetches the application singleton
     * before any view work needs it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.store_fragment, container, false);
        // Hidden by the first product page that finishes loading, in
        // LoadHorizontalData.onPostExecute.
        mProgressBar = (ProgressBar) v.findViewById(R.id.store_progress_bar);

        mStoreHomeScreenRecyclerView = (RecyclerView) v.findViewById(R.id.store_home_vertical_list);
        // Sections stack vertically; each section row then carries its own horizontal list.
        LinearLayoutManager horizontalLayoutManegr = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        mStoreHomeScreenRecyclerView.setLayoutManager(horizontalLayoutManegr);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActivity is checked because it can be null when the fragment is not attached; the
        // title falls back through getSpString with the "store" key.
        if (getActivity() != null)
            getActivity().setTitle(mApp.getSpString(R.string.store, "store"));
        // Glide requests bound to the activity, used by HorizontalAdapter to load each product
        // thumbnail with a cross-fade.
        mGlideRequests = GlideApp.with(mActivity);

        mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        SessionUtility sessionUtility = SessionUtility.getInstance(getActivity());
        // The country code is read only when required, so mCountryCode otherwise keeps its null
        // default.
        if (sessionUtility.isCountryCodeRequired())
            mCountryCode = sessionUtility.getCountryCode();

        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("ITEM_TYPE"))
                mType = extras.getString("ITEM_TYPE");
        }

        // Parsing only when the list is empty keeps repeated calls from adding duplicate section
        // rows.
        if (BS_ITEM_LIST.size() == 0) {
            JSONArray jsonArray = new JSONArray();
            try {
                JSONObject jsonObject = sessionUtility.getOrgResponseJson();
                // The key depends on the type and on whether the packageName resource contains
                // "gate" or "upsc"; for example type "packages" with a package name containing
                // "upsc" reads "upscPackagesCategories". Any other type leaves the empty array, so
                // no rows are added.
                if (mType.equals("eBooks")) {
                    if (getResources().getString(R.string.packageName).contains("gate"))
                        jsonArray = jsonObject.getJSONArray("gateeBooksCategories");
                    else if (getResources().getString(R.string.packageName).contains("upsc"))
                        jsonArray = jsonObject.getJSONArray("upsceBooksCategories");
                    else
                        jsonArray = jsonObject.getJSONArray("storeEbooksCategories");
                } else if (mType.equals("assessments")) {
                    jsonArray = jsonObject.getJSONArray("storeAssessmentsCategories");
                } else if (mType.equals("packages")) {
                    if (getResources().getString(R.string.packageName).contains("gate"))
                        jsonArray = jsonObject.getJSONArray("gatePackagesCategories");
                    else if (getResources().getString(R.string.packageName).contains("upsc"))
                        jsonArray = jsonObject.getJSONArray("upscPackagesCategories");
                    else
                        jsonArray = jsonObject.getJSONArray("storePackagesCategories");
                }

                // For eBooks, entries whose "url" contains "packages" are dropped; every other
                // type adds each entry. Each kept entry becomes a StoreHomeEntity through
                // Utility.parseStoreUrl. Any exception is swallowed, leaving whatever rows were
                // added before it.
                for (byte i = 0; i < jsonArray.length(); i++) {
                    if (mType.equalsIgnoreCase("eBooks") && !jsonArray.getJSONObject(i).getString("url").contains("packages"))
                        BS_ITEM_LIST.add(Utility.parseStoreUrl(jsonArray.getJSONObject(i), mType));
                    else if (!mType.equalsIgnoreCase("eBooks"))
                        BS_ITEM_LIST.add(Utility.parseStoreUrl(jsonArray.getJSONObject(i), mType));
                }
            } catch (Exception e) {
            }
        }

        // The adapter holds the same list instance as BS_ITEM_LIST, not a snapshot.
        VerticalAdapter mVerticleAdapter = new VerticalAdapter(BS_ITEM_LIST);
        mStoreHomeScreenRecyclerView.setAdapter(mVerticleAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Adapter position 0 is the category-tag header and positions 1 to n map to mDataList entries
     * 0 to n-1; getItemViewType only ever yields the header or item type.
     */
    private class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<StoreHomeEntity> mDataList;
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;

        public VerticalAdapter(ArrayList<StoreHomeEntity> mDataList) {
            this.mDataList = mDataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // Stays null for any view type other than header or item, which getItemViewType never
            // returns.
            RecyclerView.ViewHolder viewHolder = null;
            Context context = parent.getContext();

            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_header, parent, false);
                viewHolder = new HeaderViewHolder(v);
            } else if (viewType == TYPE_ITEM) {
                view = LayoutInflater.from(context).inflate(R.layout.store_home_gridview_item, parent, false);
                viewHolder = new VerticalListViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof VerticalListViewHolder) {
                // Removes the header offset; for example adapter position 3 reads section index 2.
                final int position = pos - 1;

                VerticalListViewHolder mViewHolder = (VerticalListViewHolder) holder;
                mViewHolder.title.setText(mDataList.get(position).getTitle());
                // Hands this section to the row's reused horizontal adapter, which cancels and
                // rolls back any pending load for the section it showed before.
                mViewHolder.horizontalAdapter.setData(mDataList.get(position));

                mViewHolder.mMoreBtn.setText(mApp.getSpString(R.string.course_view_more, "course_view_more"));
                // Opens the full list for this section, passing its type, title, query, level,
                // sort and filter label; HOME_ITEMS_JSON is always passed empty.
                mViewHolder.mMoreBtn.setOnClickListener(view -> {
                    Intent intent = new Intent(getActivity(), StoreEndLevelItemListActivity.class);
                    intent.putExtra("HOME_ITEMS_JSON", "");
                    intent.putExtra("ITEMS_TYPE", mDataList.get(position).getType());
                    intent.putExtra("ITEMS_TITLE", mDataList.get(position).getTitle());
                    intent.putExtra("QUERY_DATA", mDataList.get(position).getQueryData());
                    intent.putExtra("ITEM_LEVEL", mDataList.get(position).getLevel());
                    intent.putExtra("SORT_BY", mDataList.get(position).getSortBy());
                    intent.putExtra("SORT_DIR", mDataList.get(position).getSortDir());
                    intent.putExtra("FILTER_LABEL", mDataList.get(position).getFilterLabel());
                    startActivity(intent);
                });
            } else if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).tagsAdapter.setData();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isPositionHeader(position))
                return TYPE_HEADER;
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // One extra slot for the header at position 0.
            return mDataList.size() + 1;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        @Override
        public long getItemId(int position) {
            // Ids equal adapter positions, so an id is not tied to a section.
            return position;
        }

        /**
         * Each header holder creates its own CategoriesAdapter, so the tags are fetched once per
         * header holder when it is first bound.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private RecyclerView tagsViewList;
            private CategoriesAdapter tagsAdapter;

            public HeaderViewHolder(View v) {
                super(v);
                Context context = v.getContext();
                tagsViewList = (RecyclerView) v.findViewById(R.id.tags_horizontal_list);
                LinearLayoutManager horizontalLayoutManegr = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                tagsViewList.setLayoutManager(horizontalLayoutManegr);
                // Disabled so the inner horizontal list does not join the outer vertical list's
                // nested scrolling.
                tagsViewList.setNestedScrollingEnabled(false);
                tagsAdapter = new CategoriesAdapter();
                tagsViewList.setAdapter(tagsAdapter);
            }
        }

        /**
         * Row holder for one section; acts as its adapter's HideProgressListener so product
         * loading can hide the row-level spinner.
         */
        private class VerticalListViewHolder extends RecyclerView.ViewHolder implements HideProgressListener {
            private TextView title;
            private RecyclerView horizontalList;
            private Button mMoreBtn;
            private HorizontalAdapter horizontalAdapter;
            private ProgressBar secondryProgressBar;


            public VerticalListViewHolder(View view) {
                super(view);
                Context context = view.getContext();

                title = (TextView) view.findViewById(R.id.store_category_title);
                mMoreBtn = (Button) view.findViewById(R.id.store_category_view_more_btn);
                secondryProgressBar = (ProgressBar) view.findViewById(R.id.secondary_progress_bar);

                horizontalList = (RecyclerView) view.findViewById(R.id.item_horizontal_list);
                LinearLayoutManager horizontalLayoutManegr = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
                horizontalList.setLayoutManager(horizontalLayoutManegr);
                horizontalList.setNestedScrollingEnabled(false);
                // Created once per holder and reused across sections through setData.
                horizontalAdapter = new HorizontalAdapter();
                horizontalAdapter.setHideDelegate(this);
                horizontalList.setAdapter(horizontalAdapter);
            }

            @Override
            public void hide() {
                secondryProgressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Tag strip adapter that loads categories once through LoadCategoryDataTask and appends the
     * result when the task reports back.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CategoryDelegate {

        private LoadCategoryDataTask mLoadCategories;
        private ArrayList<StoreCategoryEntity> mCategoryList = new ArrayList<>();

        /**
         * Called on the main thread from LoadCategoryDataTask.onPostExecute.
         */
        @Override
        public void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> result) {
            addData(result);
        }

        public void setData() {
            // While a fetch is still running the list is empty, so rebinding the header cancels
            // that fetch and starts a new one.
            if (mCategoryList.size() == 0) {
                loadCategoryData();
            }
        }

        public void addData(ArrayList<StoreCategoryEntity> dataList) {
            // A null result adds nothing but still refreshes the view.
            if (dataList != null) {
                mCategoryList.addAll(dataList);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_category_tags_view, parent, false);
            CategoryViewHolder mViewHolder = new CategoryViewHolder(v);
            return mViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            final StoreCategoryEntity entity = mCategoryList.get(position);
            holder.tag.setText(entity.getTitle());

            // A tapped tag opens the category screen with the fragment's type plus the tag's
            // level, title, query data and breadcrumb.
            holder.tag.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
                intent.putExtra("ITEM_TYPE", mType);
                intent.putExtra("ITEM_LEVEL", entity.getLevel());
                intent.putExtra("ITEM_TITLE", entity.getTitle());
                intent.putExtra("QUERY_DATA", entity.getQueryData());
                intent.putStringArrayListExtra("BREAD_CRUM", entity.getBreadCrum());
                getActivity().startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return mCategoryList.size();
        }

        private void loadCategoryData() {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest
            // task delivers tags.
            if (mLoadCategories != null)
                mLoadCategories.cancel(true);
            mLoadCategories = new LoadCategoryDataTask();
            mLoadCategories.setDelegate(this);
            mLoadCategories.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }

        /**
         * Fetches level 0 categories and, in two cases, a second level-1 request whose filter2
         * values become the tags.
         */
        private class LoadCategoryDataTask extends AsyncTask<String, String, ArrayList<StoreCategoryEntity>> {
            CategoryDelegate delegate;

            private void setDelegate(CategoryDelegate listener) {
                this.delegate = listener;
            }

            @Override
            protected ArrayList<StoreCategoryEntity> doInBackground(String... string) {
                // Starts with NULL_STATUS_CODE so that a request which throws skips parsing and
                // yields an empty list.
                ServiceResponse response = new ServiceResponse("", com.galridex.reader.utility.Utility.NULL_STATUS_CODE);
                Map<String, String> apiSegments;
                apiSegments = new HashMap<>();
                // Sent as "{}" for the level 0 request; filled with a filter1 value before any
                // level-1 request.
                JSONObject queryData = new JSONObject();

                apiSegments.put("type", mType);
                apiSegments.put("queryData", queryData.toString());
                apiSegments.put("level", "0");

                try {
                    response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", apiSegments);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                ArrayList<StoreCategoryEntity> entityList = new ArrayList<>();
                if (response.getStatusCode() == 200) {

                    try {
                        JSONArray jsonArray = new JSONArray(response.getResponse());
                        // A single top-level category is skipped and its sub-categories are shown instead
                        if (jsonArray.length() == 1) {
                            ArrayList<String> breadCrum = new ArrayList<>();
                            // The single category's filter1 value becomes both the only breadcrumb
                            // entry and the level-1 query filter. Example: level 0 returns one
                            // entry with filter1 "Science"; level 1 is then requested with that
                            // filter, and its filter2 values become level 2 tags.
                            String title = jsonArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            breadCrum.add(title);
                            queryData.put("galridex:resource.galridex:filter1", jsonArray.getJSONObject(0).getJSONObject("_id").getString("galridex:resource.galridex:filter1"));
                            apiSegments.put("queryData", queryData.toString());
                            apiSegments.put("level", "1");
                            response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", apiSegments);
                            // If this request fails, jsonArray still holds the one level 0 entry,
                            // and the loop below shows it as a level 1 tag. If it succeeds but is
                            // empty, no tags are made.
                            if (response.getStatusCode() == 200) {
                                jsonArray = new JSONArray(response.getResponse());
                                if (jsonArray.length() >= 1) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String category = jsonArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        // Skips blank values and the literal placeholders "{}" and
                                        // "null".
                                        if (category.isEmpty() || category == null || category.equals("{}") || category.equals("null"))
                                            continue;

                                        StoreCategoryEntity entity = new StoreCategoryEntity();
                                        entity.setTitle(category);
                                        entity.setBreadCrum(breadCrum);
                                        entity.setQueryData(queryData.toString());
                                        // Every level 2 tag shares the same breadcrumb list and
                                        // the same serialized filter1 query.
                                        entity.setLevel(2);
                                        int courseCount = jsonArray.getJSONObject(i).getInt("count");
                                        entity.setCount(courseCount);
                                        entityList.add(entity);
                                    }
                                    return entityList;
                                }
                            }
                        } else if (getResources().getString(R.string.packageName).contains("gate") || getResources().getString(R.string.packageName).contains("upsc")) {
                            String title = "GATE";
                            if (getResources().getString(R.string.packageName).contains("upsc"))
                                title = "UPSC";

                            ArrayList<String> breadCrum = new ArrayList<>();
                            breadCrum.add(title);
                            queryData.put("galridex:resource.galridex:filter1", title);
                            apiSegments.put("queryData", queryData.toString());
                            apiSegments.put("level", "1");

                            response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level/v2", apiSegments);
                            // As in the branch above, a failed request leaves the level 0 array in
                            // jsonArray for the general loop below.
                            if (response.getStatusCode() == 200) {
                                jsonArray = new JSONArray(response.getResponse());
                                if (jsonArray.length() >= 1) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        String category = jsonArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter2");
                                        if (category.isEmpty() || category == null || category.equals("{}") || category.equals("null"))
                                            continue;

                                        StoreCategoryEntity entity = new StoreCategoryEntity();
                                        entity.setTitle(category);
                                        entity.setBreadCrum(breadCrum);
                                        entity.setQueryData(queryData.toString());
                                        entity.setLevel(2);
                                        int courseCount = jsonArray.getJSONObject(i).getInt("count");
                                        entity.setCount(courseCount);
                                        entityList.add(entity);
                                    }
                                    return entityList;
                                }
                            }
                        }

                        // General case: each filter1 value becomes a level 1 tag with an empty
                        // breadcrumb and an empty query.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String category = jsonArray.getJSONObject(i).getJSONObject("_id").getString("galridex:resource.galridex:filter1");
                            if (category.isEmpty() || category == null || category.equals("{}") || category.equals("null"))
                                continue;

                            StoreCategoryEntity entity = new StoreCategoryEntity();
                            entity.setTitle(category);
                            entity.setBreadCrum(new ArrayList<>());
                            entity.setQueryData("");
                            entity.setLevel(1);
                            int courseCount = jsonArray.getJSONObject(i).getInt("count");
                            entity.setCount(courseCount);
                            entityList.add(entity);
                        }
                        return entityList;
                    } catch (Exception e) {
                        // A parse failure drops through and returns whatever tags were built
                        // before it.
                        e.printStackTrace();
                    }
                }
                return entityList;
            }

            @Override
            protected void onPostExecute(ArrayList<StoreCategoryEntity> result) {
                // Runs on the main thread, so the delegate can touch the adapter directly.
                if (delegate != null)
                    delegate.onTaskFisnishGettingData(result);
            }
        }

        private class CategoryViewHolder extends RecyclerView.ViewHolder {
            private final TextView tag;

            public CategoryViewHolder(View v) {
                super(v);
                tag = (TextView) v.findViewById(R.id.store_category_tag_text);
            }
        }

    }


    /**
     * Per-row product adapter. The list it shows is the section entity's own item list, so
     * appended pages stay on the entity when the holder moves to another section.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TaskDelegate {
        private LoadHorizontalData mLoadHorizontalData;
        private ArrayList<BookEntity> mStoreEntityList;
        HideProgressListener hideDelegate;
        StoreHomeEntity item;

        void setHideDelegate(HideProgressListener listener) {
            hideDelegate = listener;
        }

        @Override
        public void onTaskFisnishGettingData(ArrayList<BookEntity> result) {
            if (result != null) {
                mStoreEntityList.addAll(result);
                item.setItemList(mStoreEntityList);
            }
            notifyDataSetChanged();
        }

        public void setData(StoreHomeEntity item) {
            // When the holder is rebound to a different section while a load is running, that load
            // is cancelled and its onPreExecute changes are undone: loading is cleared and skip
            // goes back by 12, for example from 12 to 0.
            if (this.item != null && this.item != item && mLoadHorizontalData != null
                    && mLoadHorizontalData.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadHorizontalData.cancel(true);
                mLoadHorizontalData = null;
                this.item.setIsLoading(false);
                this.item.setSkip(this.item.getSkip() - 12);
            }
            mStoreEntityList = item.getItemList();
            this.item = item;
            // An empty section starts its first fetch; a section with cached items is just
            // redrawn.
            if (mStoreEntityList.size() == 0) {
                loadMoreData();
            } else
                notifyDataSetChanged();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_grid_view_item, parent, false);
            ItemViewHolder viewHolder = new ItemViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;


            // Binding the last item requests the next page. That item's spinner shows only if
            // loadMoreData actually started a task; otherwise the row and item spinners are
            // hidden.
            if (closeToEnd(position) && !item.isLoading()) {
                loadMoreData();
                if (item.isLoading())
                    holder.smallProgressBar.setVisibility(View.VISIBLE);
            } else {
                hideDelegate.hide();
                holder.smallProgressBar.setVisibility(View.GONE);
            }

            // This local BookEntity shadows the adapter's section field for the rest of the
            // method.
            final BookEntity item = mStoreEntityList.get(position);

            holder.mTitle.setText(item.getTitle());

            // A price or MRP of "0" shows the free label. Otherwise a discount above zero shows
            // the struck-through MRP next to the price, and no discount shows the MRP alone with
            // the price blank. Example: MRP "500", price "400", discount "20" gives a struck
            // symbol+500 and symbol+400.
            if (item.getPrice().equals("0") || item.getMrp().equals("0")) {
                holder.mrp.setText("");
                // The strike flag is cleared explicitly because a recycled view may still carry it
                // from another item.
                holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.price.setText(mApp.getSpString(R.string.free, "free"));
            } else {
                if (Double.parseDouble(item.getDiscount()) > 0) {
                    holder.mrp.setText(mCurrencySymbol + item.getMrp());
                    holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.price.setText(mCurrencySymbol + item.getPrice());
                } else {
                    holder.mrp.setText(mCurrencySymbol + item.getMrp());
                    holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.price.setText("");
                }
            }

            mGlideRequests
                    .load(item.getThumbnailUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.mThumbnail);

            holder.mThumbnailTitle.setText(item.getTitle());

            // A non-empty question count replaces the publisher line.
            if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0)
                holder.mPublisher.setText(mApp.getSpString(R.string.questionscount, "questionscount", mStoreEntityList.get(position).getTotalQuestionCount()));
            else
                holder.mPublisher.setText(item.getPublisher());

            // The overflow click listener set in the holder finds the tapped book through this
            // tag.
            holder.mOverflowMenuIcon.setTag(item);

            holder.mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Routes by section type: eBooks and packages open their detail screens with
                    // the web URL id, and assessments passes the whole entity; any other type does
                    // nothing.
                    if (mType.equalsIgnoreCase("eBooks")) {
                        Intent intent = new Intent(mActivity, StoreBookDetailActivity.class);
                        intent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
                        mActivity.startActivity(intent);
                    } else if (mType.equalsIgnoreCase("packages")) {
                        Intent intent = new Intent(mActivity, StorePackageDetailActivity.class);
                        intent.putExtra("PACKAGE_URL", item.getWebUrlId());
                        mActivity.startActivity(intent);
                    } else if (mType.equalsIgnoreCase("assessments")) {
                        Intent intent = new Intent(mActivity, StoreAssessmentDetailActivity.class);
                        intent.putExtra("BOOK_Entity", item);
                        mActivity.startActivity(intent);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mStoreEntityList.size();
        }

        private boolean closeToEnd(int position) {
            // True only for the final position, so paging is triggered by binding the last card.
            return (mStoreEntityList.size() - 1 == position);

        }

        private void loadMoreData() {
            // Loads only when the list holds at least skip + 12 items, meaning the last page came
            // back full. Example: skip 12 and 24 items loads again; 19 items stops paging. An
            // empty section starts loading only if its entity's skip is at most -12.
            if (!item.isLoading() && mStoreEntityList.size() >= (item.getSkip() + 12)) {
                item.setIsLoading(true);
                // Cancelling the previous task means its onPostExecute never runs, so only one
                // page is appended at a time.
                if (mLoadHorizontalData != null)
                    mLoadHorizontalData.cancel(true);
                mLoadHorizontalData = new LoadHorizontalData();
                mLoadHorizontalData.setDelegate(this);
                mLoadHorizontalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }

        private class LoadHorizontalData extends AsyncTask<String, String, ArrayList<BookEntity>> {
            TaskDelegate delegate;

            void setDelegate(TaskDelegate listener) {
                this.delegate = listener;
            }

            /**
             * Runs on the main thread before doInBackground, so the request reads the advanced
             * offset; for example skip -12 becomes 0 for the first page.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                item.setIsLoading(true);
                item.setSkip(item.getSkip() + 12);
            }

            @Override
            protected ArrayList<BookEntity> doInBackground(String... string) {
                // NULL_STATUS_CODE makes a request that throws yield an empty page.
                ServiceResponse response = new ServiceResponse("", com.galridex.reader.utility.Utility.NULL_STATUS_CODE);
                Map<String, String> apiSegments = new HashMap<>();

                apiSegments.put("queryData", item.getQueryData());
                apiSegments.put("type", mType);
                // The page size of 12 here must match the 12 used in loadMoreData, onPreExecute
                // and the rollback in setData.
                apiSegments.put("limit", "12");
                apiSegments.put("skip", item.getSkip() + "");
                apiSegments.put("isVerticalFilters", "false");
                apiSegments.put("categoryLevel", item.getLevel() + "");
                apiSegments.put("sortBy", item.getSortBy());
                apiSegments.put("sortDir", item.getSortDir());
                apiSegments.put("apiVersion", "6");
                // The country is sent only when the session required one.
                if (mCountryCode != null)
                    apiSegments.put("country", mCountryCode);
                try {
                    response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", apiSegments);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                ArrayList<BookEntity> pBookEntityList = new ArrayList<>();

                if (response.getStatusCode() == 200) {
                    try {
                        // The products sit under "sub-home" then "data"; each is parsed with the
                        // section type and country code.
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        jsonObject = jsonObject.getJSONObject("sub-home");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (byte i = 0; i < jsonArray.length(); i++) {
                            pBookEntityList.add(Utility.parseProductResponse(jsonArray.getJSONObject(i), mType, mCountryCode));
                        }
                    } catch (JSONException e) {
                        // A malformed response yields only the products parsed before the failure.
                        e.printStackTrace();
                    }
                }
                return pBookEntityList;
            }

            @Override
            protected void onPostExecute(ArrayList<BookEntity> result) {
                // The first finished page reveals the outer list and hides the screen-wide
                // progress bar and the row spinner.
                mStoreHomeScreenRecyclerView.setVisibility(View.VISIBLE);
                hideDelegate.hide();
                mProgressBar.setVisibility(View.GONE);
                if (result == null)
                    Toast.makeText(mActivity, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                // Clearing the flag lets the next bind of the last item request another page.
                if (item.isLoading())
                    item.setIsLoading(false);
                if (delegate != null)
                    delegate.onTaskFisnishGettingData(result);
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView mTitle;
            private TextView price;
            private TextView mrp;
            private TextView mPublisher;
            private ImageView mThumbnail;
            private TextView mThumbnailTitle;
            private ProgressBar smallProgressBar;
            private ImageView mOverflowMenuIcon;

            public ItemViewHolder(View item) {
                super(item);
                mrp = (TextView) item.findViewById(R.id.mrp_store_item);
                price = (TextView) item.findViewById(R.id.price_store_item);
                mThumbnailTitle = (TextView) item.findViewById(R.id.thumbnail_title);
                mTitle = (TextView) item.findViewById(R.id.store_item_title);
                mPublisher = (TextView) item.findViewById(R.id.thumbnail_publisher);
                mThumbnail = (ImageView) item.findViewById(R.id.img_store_item);
                mOverflowMenuIcon = (ImageView) item.findViewById(R.id.store_item_overflow_menu);
                smallProgressBar = (ProgressBar) item.findViewById(R.id.small_progress_bar);
                // One overflow listener per holder, built with the activity; it reads the book
                // from the icon's tag.
                mOverflowMenuIcon.setOnClickListener(new StoreOverflowMenuIconClickListener(mActivity));
            }

        }

    }

    /**
     * Hands fetched categories back to CategoriesAdapter on the main thread.
     */
    private interface CategoryDelegate {

        void onTaskFisnishGettingData(ArrayList<StoreCategoryEntity> result);
    }

    private interface TaskDelegate {
        /**
         * Hands a fetched product page back to HorizontalAdapter on the main thread.
         */
        void onTaskFisnishGettingData(ArrayList<BookEntity> result);
    }

    /**
     * Lets HorizontalAdapter hide its row's spinner without a reference to the row holder type.
     */
    private interface HideProgressListener {
        void hide();
    }
}
