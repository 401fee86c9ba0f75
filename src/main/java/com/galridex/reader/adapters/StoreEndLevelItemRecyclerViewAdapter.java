/*
 * Shows a paged list of store products as RecyclerView rows whose layout, price text and click
 * routing depend on a product type string such as "courses", "videos", "eBooks", "packages" or
 * "assessments". onCreateViewHolder picks a row layout from the parent activity's mType and
 * attaches an anonymous click handler to each holder. onBindViewHolder fills the title, publisher
 * or package info, price and discount, ratings, thumbnail and counts. Binding the last row calls
 * loadMoreData, which starts the parent activity's LoadStoreItemListTask, and new results are
 * appended through upDateEntries. The static isLoading flag is shared by every instance, and this
 * class only ever sets it to true.
 */
package com.galridex.reader.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class StoreEndLevelItemRecyclerViewAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private GlideRequests mGlideRequests;
    private ArrayList<BookEntity> mItems;
    /**
     * Compared case-insensitively when binding and routing clicks. Layout choice in
     * onCreateViewHolder reads mItemParent.mType instead, with exact-case matching.
     */
    private String mType;
    private Context mContext;
    /**
     * The same object as mContext, kept with its concrete type so the adapter can read mType and
     * mLoadStoreItemListTask and start the paging task.
     */
    private StoreEndLevelItemListActivity mItemParent;
    private Drawable mPackageDrawable;
    private ApplicationLevel mApp;
    private boolean isCourseRatingsAllowed;
    /**
     * Built with the US locale so discount strings are always parsed with '.' as the decimal
     * separator.
     */
    private NumberFormat nf;
    private String mCurrencySymbol;
    /**
     * Static, so it is shared by every adapter instance. loadMoreData sets it to true before
     * starting a fetch, and while it is true, binding the last row starts no further fetch.
     */
    public static boolean isLoading = false;



    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;
        private TextView mTitle;
        private ImageView mThumbnail;
        private TextView mThumbnailTitle;
        private TextView mThumbnailPublisherLabel;
        private TextView mPackageTagTextView;
        private LinearLayout mCountsContainer;

        private LinearLayout mRatingContainer;
        private RatingBar mRatingBar;
        private TextView mRatingLabel;

        public MyViewHolderClicks mListener;

        public ItemViewHolder(View view, MyViewHolderClicks listener) {
            super(view);
            mListener = listener;
            mrp = view.findViewById(R.id.mrp_store_item);
            publisher = view.findViewById(R.id.store_item_publisher);
            discount = view.findViewById(R.id.discount_store_item);
            priceBtn = view.findViewById(R.id.price_store_item);
            mThumbnailTitle = view.findViewById(R.id.thumbnail_title);
            mTitle = view.findViewById(R.id.store_item_title);
            mPackageTagTextView = view.findViewById(R.id.package_label);
            mThumbnailPublisherLabel = view.findViewById(R.id.thumbnail_publisher);
            mThumbnail = view.findViewById(R.id.img_store_item);
            // Not every row layout has an overflow menu, so this can be null and its listener is
            // only attached when the view exists.
            ImageView overflowMenu = view.findViewById(R.id.store_item_overflow_menu);
            mCountsContainer = view.findViewById(R.id.user_count_container);
            mRatingContainer = view.findViewById(R.id.ratings_container);
            mRatingBar = view.findViewById(R.id.avg_rating_bar);
            mRatingLabel = view.findViewById(R.id.rating_label);

            // The thumbnail, the row itself and the price button all report getAdapterPosition().
            // It can be RecyclerView.NO_POSITION while a change is pending, and the handlers ignore
            // such clicks.
            mThumbnail.setOnClickListener(view13 ->
                    mListener.onItemClicked(getAdapterPosition()));
            priceBtn.setOnClickListener(view12 ->
                    mListener.onBuyButtonClicked(getAdapterPosition()));
            view.setOnClickListener(view1 ->
                    mListener.onItemClicked(getAdapterPosition()));
            if (overflowMenu != null) {
                overflowMenu.setOnClickListener(view14 ->
                        mListener.onOverflowMenuItemClicked(getAdapterPosition(), view14));
            }
        }
    }

    /**
     * The activity serves as inflater context, click context and paging owner. The organisation's
     * "courseRatings" flag is read once here, so changes take effect only for a new adapter.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public StoreEndLevelItemRecyclerViewAdapter(
            StoreEndLevelItemListActivity context,
            ArrayList<BookEntity> items, String type) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mItemParent = context;
        mType = type;

        mGlideRequests = GlideApp.with((Context) context);
        mItems = items;
        mApp = ApplicationLevel.getInstance();
        mPackageDrawable = mContext.getResources().getDrawable(R.drawable.ic_package_gray);

        SessionUtility instance = SessionUtility.getInstance(mContext);
        isCourseRatingsAllowed = instance.getBooleanFromOrgByTag("courseRatings");
        nf = NumberFormat.getInstance(Locale.US);
        mCurrencySymbol = instance.getCurrencySymbol();
        // Expects a non-null symbol from the session. An empty one falls back to the app's
        // currency_symbol string resource.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
        }
    }

    /**
     * Each callback receives getAdapterPosition() from the holder, and each one must handle
     * RecyclerView.NO_POSITION.
     */
    public interface MyViewHolderClicks {
        void onItemClicked(int position);

        void onBuyButtonClicked(int position);

        void onOverflowMenuItemClicked(int position, View anchorView);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;

        // Only the last position counts as close to the end, so scrolling onto the final row
        // starts the next page unless a fetch is already marked as running.
        if(closeToEnd(i) && !isLoading) {
            loadMoreData();
        }
        final BookEntity book = mItems.get(i);

        holder.mTitle.setText(book.getTitle());

        // Package courses get a ribbon, a course count and a package icon. Every other row gets
        // the plain publisher text.
        if (mType.equalsIgnoreCase("courses")) {
            // handle package
            if (book.getCourseType().equalsIgnoreCase("package")) {
                if(book.isHidePackageRibbon())
                {
                    holder.mPackageTagTextView.setVisibility(View.GONE);
                } else {
                    holder.mPackageTagTextView.setVisibility(View.VISIBLE);

                }
                holder.publisher.setText(mApp.getSpString(R.string.course_count, "course_count",book.getCourseCountInPackage()));
                holder.publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                holder.publisher.setCompoundDrawablePadding(5);
            } else {
                holder.mPackageTagTextView.setVisibility(View.GONE);
                holder.publisher.setText(book.getPublisher());
                holder.publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.publisher.setCompoundDrawablePadding(0);
            }

        } else {
            holder.publisher.setText(book.getPublisher());

            holder.mPackageTagTextView.setVisibility(View.GONE);
        }

        // An unparseable discount leaves the value at 0, so the row is drawn as undiscounted. The
        // US-locale NumberFormat reads "12.5" as 12.5 whatever the device locale.
        double discountValue = 0;
        try {
            discountValue = nf.parse(book.getDiscount()).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A non-null pre-tax price selects the pre-tax display: the button shows
        // getPriceWithoutTax, a free item reads "add", and no percentage is shown. Items count as
        // free only when the price or MRP is exactly the string "0".
        if (book.getPriceWithoutTax() != null) {
            if (book.getPrice().equals("0") ||  book.getMrp().equals("0")) {
                //free
                holder.mrp.setText("");
                holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.discount.setText("");
                holder.priceBtn.setText(mApp.getSpString(R.string.add, "add"));

            } else {
                if (discountValue > 0) {
                    holder.mrp.setText(mCurrencySymbol + book.getMrp());
                    holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.discount.setText("");
                    holder.priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, book.getPriceWithoutTax()));
                } else {
                    holder.mrp.setText("");
                    holder.discount.setText("");
                    holder.priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, book.getPriceWithoutTax()));
                }
            }
        } else {
            if (book.getPrice().equals("0") || book.getMrp().equals("0")) {
                //free
                holder.mrp.setText("");
                holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                holder.discount.setText("");
                holder.priceBtn.setText(mApp.getSpString(R.string.free, "free"));
            } else {
                // Example: discount "12.5", MRP "500", price "437" shows a struck-through MRP with
                // the currency symbol, "(13% off)" because Math.round rounds 12.5 up, and a buy
                // label with 437.
                if (discountValue > 0) {
                    holder.mrp.setText(mCurrencySymbol + book.getMrp());
                    holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.discount.setText("(" + Math.round(discountValue) + "% off)");
                    holder.priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, book.getPrice()));
                } else {
                    holder.mrp.setText("");
                    // Clears any strike-through left on the recycled view by an earlier discounted
                    // row, since the MRP text is emptied anyway.
                    holder.mrp.setPaintFlags(holder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.discount.setText("");
                    holder.priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, book.getMrp()));
                }
            }
        }

        // Ratings show only when the organisation allows them, the item allows reviews and it has
        // at least one rating. getRating must then parse as a float, or parseFloat throws.
        if (isCourseRatingsAllowed && book.isAllowReview() && book.getTotalRatings() > 0) {
            holder.mRatingLabel.setText(mApp.getSpString(R.string.rating_lable, "rating_lable", book.getRating(),book.getTotalRatings()));
            holder.mRatingBar.setRating(Float.parseFloat(book.getRating()));
            holder.mRatingContainer.setVisibility(View.VISIBLE);
        } else {
            holder.mRatingContainer.setVisibility(View.GONE);
        }




        // A failed or missing thumbnail shows the bg_course_cover drawable, and successful loads
        // cross-fade in.
        mGlideRequests.load(book.getThumbnailUrl())
                .error(R.drawable.bg_course_cover)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.mThumbnail);


        // Courses with enrolled users show the user and discussion counts on the thumbnail. Any
        // other row shows its title plus a question count when one is present, and the publisher
        // otherwise.
        if (mType.equalsIgnoreCase("courses") && book.getUserCount() > 0) {
            holder.mThumbnailTitle.setText(String.valueOf(book.getUserCount()));
            holder.mThumbnailPublisherLabel.setText(String.valueOf(book.getDiscussionCount()));
            holder.mCountsContainer.setVisibility(View.VISIBLE);
        } else {
            holder.mThumbnailTitle.setText(book.getTitle());
            if(book.getTotalQuestionCount() != null && book.getTotalQuestionCount().length() > 0) {
                holder.mThumbnailPublisherLabel.setText(mApp.getSpString(R.string.questionscount, "questionscount", book.getTotalQuestionCount()));
            } else {
                holder.mThumbnailPublisherLabel.setText(book.getPublisher());
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View itemView;
        if (mItemParent.mType.equals("videos")) {

            itemView = mInflater.inflate(
                    R.layout.store_end_level_video_list_item, parent, false);

        }     else if (mItemParent.mType.equals("courses")) {
            // The course layout is chosen by a string resource compared to "true", so it is fixed
            // per build rather than per item.
            if(mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
                itemView = mInflater.inflate(
                        R.layout.store_end_level_course_list_item_ebookview, parent, false);
            } else {
                itemView = mInflater.inflate(
                        R.layout.store_end_level_course_list_item, parent, false);
            }

        } else {

            itemView = mInflater.inflate(
                    R.layout.store_end_level_list_view_item, parent, false);
        }

        return new ItemViewHolder(itemView,
                new MyViewHolderClicks() {
                    @Override
                    public void onBuyButtonClicked(int position) {
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        final BookEntity book = mItems.get(position);
                        if (mType.equalsIgnoreCase("courses")) {
                            if (book.isProductVariant()) {
                                // start course detail
                                Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                                intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                                intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                                mContext.startActivity(intent);
                            } else if (!book.isSingleClickCheckout()) {
                                // Assumes a subscribable course has at least one product variant
                                // with at least one validity variant, since only the first of each
                                // is checked.
                                if (book.isAllowSubscription() &&  book.getProductVariants().get(0).getValidityVariants().get(0).getSubscriptionType().equals("RECURRING")) {
                                    ShoppingCartUtil.startRecurringPayment(mContext, book);
                                } else {
                                    ShoppingCartUtil.addProductToCart(book, mContext, true);
                                }

                            } else {
                                if(book.getPrice().equals("0") || book.getMrp().equals("0")) {
                                    ShoppingCartUtil.addProductToCart(book, mContext, true);
                                } else {
                                    SingleClickCheckoutUtil.startCheckOut(book, mContext, true);
                                }
                            }
                        } else {
                            ShoppingCartUtil.addProductToCart(book, mContext, false);
                            // Non-course items are added to the cart here, so the activity
                            // rebuilds its options menu to reflect the changed cart.
                            mItemParent.invalidateOptionsMenu();

                        }
                    }

                    @Override
                    public void onItemClicked(int position) {
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        final BookEntity book = mItems.get(position);
                        if (mType.equalsIgnoreCase("courses")) {

                            Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                            intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
                            mContext.startActivity(intent);
                        } else if (mType.equalsIgnoreCase("eBooks")) {
                            Intent intent = new Intent(mContext, StoreBookDetailActivity.class);
                            intent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
                            mContext.startActivity(intent);

                        } else if (mType.equalsIgnoreCase("packages")) {
                            Intent intent = new Intent(mContext, StorePackageDetailActivity.class);
                            intent.putExtra("PACKAGE_URL", book.getWebUrlId());
                            mContext.startActivity(intent);
                        } else if (mType.equalsIgnoreCase("assessments")) {
                            Intent intent = new Intent(mContext, StoreAssessmentDetailActivity.class);
                            // putExtra accepts an object only if it is Parcelable or Serializable,
                            // so BookEntity must stay one of those.
                            intent.putExtra("BOOK_Entity",book);
                            mContext.startActivity(intent);

                        } else if (mType.equalsIgnoreCase("videos")) {
                            Intent intent = new Intent(mContext, StoreVideoDetailActivity.class);

                            intent.putExtra("VIDEO_WEB_URL",book.getWebUrlId());

                            mContext.startActivity(intent);

                        }
                    }

                    @Override
                    public void onOverflowMenuItemClicked(int position, View anchorView) {
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        ShoppingCartUtil.overflowMenuItemClicked(mItems.get(position),
                                mContext, false, anchorView, mCurrencySymbol);
                    }
                });


    }

    /**
     * Example: with 24 items, only position 23 returns true.
     */
    private boolean closeToEnd(int position) {
        return (mItems.size() - 1  == position );
    }

    /**
     * Appends to the existing list rather than replacing it. notifyDataSetChanged rebinds every
     * row, including the last one, which may request the next page again unless isLoading is still
     * set.
     */
    public void upDateEntries(ArrayList<BookEntity> data) {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.addAll(data);
        notifyDataSetChanged();
    }

    private void loadMoreData() {
        if(mItemParent == null) {
            return;
        }
        // fewer items than a full next page means there is nothing more to load
        if(mItems.size() < (StoreEndLevelItemListActivity.skip + 12)) {
            return;
        }
        // Set before the task starts, so rebinding the last row while the fetch runs does not
        // start a second one.
        isLoading = true;
        // Any existing task is cancelled first, then a fresh paging task is started in both
        // branches; the true argument is passed to each.
        if(mItemParent.mLoadStoreItemListTask != null) {
            mItemParent.mLoadStoreItemListTask.cancel(true);
            mItemParent.new LoadStoreItemListTask(true).execute("");

        } else {
            mItemParent.new LoadStoreItemListTask(true).execute("");
        }
    }

}
