/*
 * Shows store items in a RecyclerView list, one row per BookEntity, and picks each row's layout
 * from the parent fragment's mType. Each bind fills in the title, publisher or package info, the
 * price, discount and rating text, and the thumbnail, and wires click handlers. The price button
 * leads to the cart, checkout, recurring payment or the course detail screen, while row and
 * thumbnail taps go to the OnItemClickListener. Binding the last row may start the parent's
 * LoadStoreItemListTask, guarded by the static isLoading flag. upDateEntries then appends the new
 * page to the same mItems list and redraws.
 */
package com.galridex.reader.adapters;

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
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class StoreEndLevelItemGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row positions index this list directly. upDateEntries appends to this same list object, so
     * the caller's list grows with it.
     */
    private ArrayList<BookEntity> mItems;
    private Context mContext;
    private StoreEndLevelItemsFragment mItemParent;
    private ApplicationLevel mApp;
    private Drawable mPackageDrawable;
    /**
     * Parses discount strings that may end in a percent sign; NumberFormat.parse reads the leading
     * number and ignores the rest, so "25%" gives 25.
     */
    private NumberFormat nf;
    private boolean isCourseRatingsAllowed;
    private final OnItemClickListener listener;
    /**
     * Static, so the flag is shared by every instance of this adapter. bind only asks for more
     * data while it is false.
     */
    public static boolean isLoading = false;
    private GlideRequests mGlideRequests;
    /**
     * Goes in front of the MRP text and into the buy-button label. When the session returns an
     * empty value, the string resource is used instead.
     */
    private String mCurrencySymbol = "";

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }


    /**
     * Reads the ratings flag and the currency symbol from the session only once, so later session
     * changes do not reach an existing adapter.
     */
    public StoreEndLevelItemGridViewAdapter2(
            Context context,
            ArrayList<BookEntity> mItems,
            StoreEndLevelItemsFragment itemParent,
            OnItemClickListener listener) {
        this.mItems = mItems;
        this.mContext = context;
        mGlideRequests = GlideApp.with(context);
        this.mItemParent = itemParent;
        this.listener = listener;
        mApp = ApplicationLevel.getInstance();
        // One Drawable instance is reused as the left icon of the publisher text in every package
        // row.
        mPackageDrawable = this.mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        SessionUtility sessionUtility = SessionUtility.getInstance(mContext);
        isCourseRatingsAllowed = sessionUtility.getBooleanFromOrgByTag("courseRatings");
        // Locale.US makes "." the decimal separator whatever the device locale is, so "12.5"
        // parses as 12.5.
        nf = NumberFormat.getInstance(Locale.US);
        mCurrencySymbol = sessionUtility.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty())
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);

    }

    /**
     * Caches the view lookups of one row. Only the overflow icon is null-checked in bind; most
     * other views are used directly, so each layout inflated in onCreateViewHolder must contain
     * them.
     */
    private class StoreViewHolder extends RecyclerView.ViewHolder  {

        private TextView mrp;
        private TextView publisher;
        private TextView discountTv;
        private Button priceBtn;
        private TextView mThumbnailTitle;
        private TextView mTitle;
        private TextView mThumbnailPublisherLabel;
        private ImageView mThumbnail;
        private ImageView mOverflowMenuIcon;
        private TextView mPackageTagTextView;
        private LinearLayout mCountsContainer;
        private LinearLayout mRatingContainer;
        private TextView mRatingLabel;
        private RatingBar mRatingBar;

        public StoreViewHolder(View view){
            super(view);
            mrp = (TextView) view.findViewById(R.id.mrp_store_item);
            publisher = (TextView) view.findViewById(R.id.store_item_publisher);
            discountTv = (TextView) view.findViewById(R.id.discount_store_item);
            priceBtn = view.findViewById(R.id.price_store_item);
            mThumbnailTitle = (TextView) view.findViewById(R.id.thumbnail_title);
            mPackageTagTextView = (TextView) view.findViewById(R.id.package_label);
            mTitle = (TextView) view.findViewById(R.id.store_item_title);
            mThumbnailPublisherLabel = (TextView) view.findViewById(R.id.thumbnail_publisher);
            mThumbnail = (ImageView) view.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = (ImageView) view.findViewById(R.id.store_item_overflow_menu);
            mCountsContainer = (LinearLayout) view.findViewById(R.id.user_count_container);
            mRatingContainer = (LinearLayout) view.findViewById(R.id.ratings_container);
            mRatingBar = (RatingBar) view.findViewById(R.id.avg_rating_bar);
            mRatingLabel = (TextView) view.findViewById(R.id.rating_label);

        }

        /**
         * Fills every field on each call, setting visibility, drawables and padding on both sides
         * of each branch, because a recycled holder keeps the state of the item it showed before.
         */
        public void bind(final BookEntity item, int position, final OnItemClickListener listener) {

            // With 24 items, only the bind of position 23 reaches loadMoreData, and only while no
            // load is flagged.
            if (closeToEnd(position) && !isLoading){
                loadMoreData();
            }

            if(mOverflowMenuIcon != null){
                // The click handler reads the index from the tag, so it acts on the position that
                // was bound last.
                mOverflowMenuIcon.setTag(Integer.valueOf(position));
                mOverflowMenuIcon.setOnClickListener(v -> {
                    int index = (Integer) v.getTag();
                    ShoppingCartUtil.overflowMenuItemClicked(mItems.get(index), mContext, false,v, mCurrencySymbol);
                });
            }

            mTitle.setText(item.getTitle());

            if (mItemParent.mType.equalsIgnoreCase("courses")) {
                if (item.getCourseType().equalsIgnoreCase("package")) {
                    if(item.isHidePackageRibbon()){
                        mPackageTagTextView.setVisibility(View.GONE);
                    }
                    else{
                        mPackageTagTextView.setVisibility(View.VISIBLE);
                    }

                    // Package courses show their course count with the package icon, and the
                    // non-package branch clears the icon and padding again.
                    publisher.setText(mApp.getSpString(R.string.course_count, "course_count",item.getCourseCountInPackage()));
                    publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                    publisher.setCompoundDrawablePadding(5);
                } else {
                    mPackageTagTextView.setVisibility(View.GONE);
                    publisher.setText(item.getPublisher());
                    publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    publisher.setCompoundDrawablePadding(0);
                }
            } else {
                publisher.setText(item.getPublisher());
                mPackageTagTextView.setVisibility(View.GONE);
            }
            // Stays 0 when parsing throws, for example when the string starts with a non-digit, so
            // that item shows no discount.
            double discount = 0;
            try {
                String discountStrWithPercentSign = item.getDiscount();
                discount = nf.parse(discountStrWithPercentSign).doubleValue();

            } catch (ParseException e) {
                e.printStackTrace();
            }
            // When a tax-free price exists, a zero price reads "add", the button shows the
            // tax-free price, and the discount text stays empty. Otherwise a zero price reads
            // "free" and a discount shows as a percentage.
            if(item.getPriceWithoutTax() != null) {
                // Only the exact string "0" counts as zero here, so "0.00" falls through to the
                // discount or buy branches.
                if(item.getPrice().equals("0") || item.getMrp().equals("0")){
                    // If either price or MRP is 0, make button "add" and remove mrp and discount %.
                    mrp.setText("");
                    mrp.setPaintFlags( mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discountTv.setText("");
                    priceBtn.setText(mApp.getSpString(R.string.add, "add"));
                }
                else if(discount > 0){
                    // With symbol "$" and MRP "500", this shows a struck-through "$500" next to
                    // the buy button.
                    mrp.setText(mCurrencySymbol + item.getMrp());
                    mrp.setPaintFlags( mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    discountTv.setText("");
                    priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol,item.getPriceWithoutTax()));
                }
                else{
                    mrp.setText("");
                    discountTv.setText("");
                    priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol,item.getPriceWithoutTax()));
                }
            }
            else {
                if(item.getPrice().equals("0") || item.getMrp().equals("0")){
                    // If either price or MRP is 0, show free and remove mrp and discount %.
                    mrp.setText("");
                    mrp.setPaintFlags( mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discountTv.setText("");
                    priceBtn.setText(mApp.getSpString(R.string.free, "free"));
                }
                else if(discount > 0){
                    mrp.setText(mCurrencySymbol + item.getMrp());
                    mrp.setPaintFlags( mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // Math.round rounds halves up, so a discount of 12.5 shows "(13% off)".
                    discountTv.setText("(" + Math.round(discount) + "% off)");
                    priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol,item.getPrice()));
                }
                else {
                    mrp.setText("");
                    mrp.setPaintFlags( mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    discountTv.setText("");
                    // With no discount, the MRP itself is the price on the button.
                    priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol,item.getMrp()));
                }

            }

            // Show rating only when ratings are allowed and present.
            if(isCourseRatingsAllowed && item.isAllowReview() && item.getTotalRatings() > 0) {
                mRatingLabel.setText(mApp.getSpString(R.string.rating_lable,"rating_lable", item.getRating(), item.getTotalRatings()));
                mRatingBar.setRating(Float.parseFloat(item.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            } else
                mRatingContainer.setVisibility(View.GONE);

            // Glide shows bg_course_cover if the thumbnail fails to load, with a cross-fade when
            // the image arrives.
            mGlideRequests.load(item.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mThumbnail);

            // Course rows with users show the user and discussion counts. Other rows reuse these
            // two labels for the title, and for the question count when it is non-empty or the
            // publisher otherwise.
            if (mItemParent.mType.equalsIgnoreCase("courses") && item.getUserCount() > 0 ) {
                mThumbnailTitle.setText(String.valueOf(item.getUserCount()));
                mThumbnailPublisherLabel.setText(String.valueOf(item.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mThumbnailTitle.setText(item.getTitle());
                if(item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0)
                    mThumbnailPublisherLabel.setText(mApp.getSpString(R.string.questionscount,"questionscount", item.getTotalQuestionCount()));
                else
                    mThumbnailPublisherLabel.setText(item.getPublisher());
            }

            priceBtn.setTag(Integer.valueOf(position));
            // For courses the order is: variant products open the detail screen, single-click
            // products check out (or go straight to the cart when free), subscription products
            // with a recurring first plan start a recurring payment, and the rest go to the cart.
            priceBtn.setOnClickListener(v -> {
                int index = (Integer) v.getTag();
                if (mItemParent.mType.equalsIgnoreCase("courses")) {
                    BookEntity selectedItem = mItems.get(index);
                    /****** Check if product has product variants **/
                    if(selectedItem.isProductVariant()){
                        // Variant products are not added from the list; the detail screen opens by
                        // web URL with a flag to show the variant message.
                        Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", selectedItem.getWebUrlId());
                        intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mContext.startActivity(intent);
                    } else {
                        if (selectedItem.isSingleClickCheckout()) {
                            // Perform single click checkout.
                            if(selectedItem.getPrice().equals("0") || selectedItem.getMrp().equals("0")){
                                // Price or MRP is 0, directly add to the cart.
                                ShoppingCartUtil.addProductToCart(selectedItem, mContext, true);
                            } else {
                                SingleClickCheckoutUtil.startCheckOut(selectedItem, mContext, true);
                            }
                        } else {
                            /**** Check if allows subscription and has recurring then perform recurring payment ****/
                            if (selectedItem.isAllowSubscription() &&
                                    selectedItem.getProductVariants().get(0).getValidityVariants().get(0).getSubscriptionType().equals("RECURRING")) {
                                ShoppingCartUtil.startRecurringPayment(mContext, selectedItem);
                            } else
                                ShoppingCartUtil.addProductToCart(selectedItem, mContext, true);
                        }
                    }
                } else {
                    // For items that are not courses, the item is added to the cart and the host
                    // activity's options menu is rebuilt.
                    ShoppingCartUtil.addProductToCart(mItems.get(index), mContext, false);
                    // Force the invalidation of the options menu.
                    mItemParent.getActivity().invalidateOptionsMenu();
                }
            });

            // These handlers use the item captured at bind time, not the position tag.
            mThumbnail.setOnClickListener(v -> listener.onItemClick(item));

            itemView.setOnClickListener(v -> listener.onItemClick(item));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (mItemParent.mType.equals("videos")) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else if (mItemParent.mType.equals("courses")) {

            if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true"))
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.store_end_level_course_list_item_ebookview, parent, false);
            else
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.store_end_level_course_list_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_end_level_list_view_item, parent, false);
        }
        return new StoreViewHolder(view);
    }

    /**
     * Every holder comes from onCreateViewHolder, which only builds StoreViewHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        ((StoreViewHolder)holder).bind(mItems.get(position), position, listener);
    }

    @Override
    public int getItemCount() {
        return this.mItems.size();
    }

    /**
     * True only for the last index. An empty list gives -1, which matches no position.
     */
    private boolean closeToEnd(int itemPosition) {
        return (mItems.size() - 1) == itemPosition;
    }

    /**
     * Adds the new entries after the existing ones and redraws the whole list without per-item
     * change notices.
     */
    public void upDateEntries(ArrayList<BookEntity> bookEntities) {

        if(mItems == null) {
            mItems = new ArrayList<>();
        }
        mItems.addAll(bookEntities);
        notifyDataSetChanged();
    }

    /**
     * Returns early when the list is shorter than getSkip() + 12. With getSkip() at 12, a list of
     * 20 returns while a list of 24 goes on to load.
     */
    private void loadMoreData(){
        if(mItems.size() < (mItemParent.getSkip() + 12))
            return;

        // Set before the task starts so that binds of the last row made in the meantime do not
        // start another load.
        isLoading = true;
        // Any running task is cancelled first. Both branches then start a fresh task instance
        // created through the fragment.
        if (mItemParent.mLoadStoreItemListTask != null) {
            mItemParent.mLoadStoreItemListTask.cancel(true);
            mItemParent.new LoadStoreItemListTask().execute();
        } else {
            mItemParent.new LoadStoreItemListTask().execute();
        }
    }

    /**
     * The ID equals the position, so an item's ID changes whenever items before it shift.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }
}
