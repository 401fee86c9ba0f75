/*
 * Renders store cards for courses and course packages. Each card shows a title, a publisher or
 * course-count line, a price button, optional ratings, a thumbnail and optional user and
 * discussion counts. Price text comes from the discount, price, MRP and pre-tax price strings, and
 * the button routes to a sample preview, the detail page, the cart, a recurring payment or
 * one-click checkout. The OnItemClickListener is both the click target and the source of
 * pagination: when the last row is bound, it supplies the skip count used to decide whether to
 * request more. New pages come back through upDateEntries, which appends and redraws.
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
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.StoreCourseDetailActivity;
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

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stored by reference, so upDateEntries appends to the caller's list object unless the adapter
     * started with null.
     */
    private ArrayList<BookEntity> courseList;
    private Context mContext;
    private final OnItemClickListener listener;
    private ApplicationLevel mApp;
    private GlideRequests mGlideRequests;
    private Drawable mPackageDrawable;
    /**
     * Built with a US locale so the discount string parses the same on every device, for example
     * "12.5" as 12.5.
     */
    private NumberFormat nf;
    /**
     * In description-page mode the button only offers a preview for sample courses, and the price
     * and discount views are left untouched.
     */
    private boolean isFromDescriptionPage;

    /**
     * Static, so it is shared by every CourseAdapter instance; bind skips pagination while it is
     * true, and loadMoreData sets it.
     */
    public static boolean isLoading = false;
    /**
     * Read once from the organisation settings under the tag "courseRatings"; a row can show
     * ratings only if this is true.
     */
    private boolean isCourseRatingsAllowed;
    private String mCurrencySymbol;

    public CourseAdapter(Context mContext, ArrayList<BookEntity> list, String currencySymbol, boolean isFromDescriptionPage, OnItemClickListener listener) {
        this.mContext = mContext;
        this.courseList = list;
        this.listener = listener;
        this.mCurrencySymbol = currencySymbol;
        this.isFromDescriptionPage = isFromDescriptionPage;
        mApp = ApplicationLevel.getInstance();
        isCourseRatingsAllowed = SessionUtility.getInstance(this.mContext).getBooleanFromOrgByTag("courseRatings");
        // Loaded once and reused as the left icon on every package row.
        mPackageDrawable = this.mContext.getResources().getDrawable(R.drawable.ic_package_gray);
        mGlideRequests = GlideApp.with(this.mContext);
        nf = NumberFormat.getInstance(Locale.US);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // The resource string is compared case-insensitively with "true"; any other value picks
        // the plain store card, and both layouts must hold every id that VideoViewHolder looks up.
        if (mContext.getString(R.string.show_ebooks_card_in_course_platform).equalsIgnoreCase("true")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item_ebookview, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_course_list_item, parent, false);
        }

        return new VideoViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates VideoViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((VideoViewHolder) holder).bind(courseList.get(position), position, listener);
    }

    /**
     * The id is the position, so a row's id changes when items before it change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        if (courseList != null)
            return courseList.size();
        else
            return -1;
    }


    /**
     * Caches one card's views; bind sets text, visibility and listeners again on each bind because
     * holders are recycled between courses.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private  TextView mrp;
        private  TextView discountTv;
        private  TextView publisher;
        private  RatingBar mRatingBar;
        private  TextView mRatingLabel;
        private  LinearLayout mRatingContainer;
        private  ImageView mThumbnail;
        private  TextView mTitle;
        private  TextView mPackageTagTextView;
        private  Button priceBtn;
        private LinearLayout mCountsContainer;
        private TextView mUserCount;
        private TextView mDiscussionCount;

        public VideoViewHolder(View view) {
            super(view);
            mrp = (TextView) view.findViewById(R.id.item_mrp);
            publisher = (TextView) view.findViewById(R.id.course_item_publisher);
            discountTv = (TextView) view.findViewById(R.id.item_discount);
            priceBtn = (Button) view.findViewById(R.id.buy_course_button);
            mTitle = (TextView) view.findViewById(R.id.course_item_title);
            mPackageTagTextView = (TextView) view.findViewById(R.id.package_label);
            mUserCount = (TextView) view.findViewById(R.id.user_count);
            mDiscussionCount = (TextView) view.findViewById(R.id.discussion_count);
            mCountsContainer = (LinearLayout) view.findViewById(R.id.user_count_container);
            mRatingContainer = (LinearLayout) view.findViewById(R.id.ratings_container);
            mThumbnail = (ImageView) view.findViewById(R.id.course_item_thumnail);
            mRatingBar = (RatingBar) view.findViewById(R.id.avg_rating_bar);
            mRatingLabel = (TextView) view.findViewById(R.id.rating_label);

        }

        public void bind(BookEntity courseEntity, int position, final OnItemClickListener listener) {

            // closeToEnd is true only for the last index; with 12 items, that is position 11.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }

            mTitle.setText(courseEntity.getTitle());

            //Packages show their course count instead of the publisher
            double discount = 0;
            // Package rows swap the publisher for a course count with an icon, and show the ribbon
            // unless the entity hides it.
            if (courseEntity.getCourseType().equalsIgnoreCase("package")) {
                if (courseEntity.isHidePackageRibbon())
                    mPackageTagTextView.setVisibility(View.GONE);
                else
                    mPackageTagTextView.setVisibility(View.VISIBLE);
                publisher.setText(mApp.getSpString(R.string.course_count, "course_count", courseEntity.getCourseCountInPackage()));
                publisher.setCompoundDrawablesWithIntrinsicBounds(mPackageDrawable, null, null, null);
                // Non-package rows clear the icon and padding so that a recycled package card does
                // not keep them.
                publisher.setCompoundDrawablePadding(5);
            } else {
                mPackageTagTextView.setVisibility(View.GONE);
                publisher.setText(courseEntity.getPublisher());
                publisher.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                publisher.setCompoundDrawablePadding(0);
            }

            // The discount string is parsed with a US-locale NumberFormat; if parsing fails
            // it stays 0 and the row is priced as undiscounted.
            try {
                // NumberFormat.parse reads the leading number and ignores the rest, so "25%"
                // yields 25.
                discount = nf.parse(courseEntity.getDiscount()).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (isFromDescriptionPage) {
                if (courseEntity.isSample()) {
                    priceBtn.setText(mApp.getSpString(R.string.preview, "preview"));
                    priceBtn.setVisibility(View.VISIBLE);
                } else {
                    priceBtn.setVisibility(View.GONE);
                }
            } else {
                // With a pre-tax price present, the button shows that amount and no percentage
                // text; otherwise it shows price or MRP, with a percent-off label when discounted.
                if (courseEntity.getPriceWithoutTax() != null) {
                    // These are exact string comparisons, so only the literal "0" in price or MRP
                    // takes the zero-price branch.
                    if (!courseEntity.getPrice().equals("0") && !courseEntity.getMrp().equals("0")) {
                        // A positive discount shows the MRP struck through beside the pre-tax
                        // price.
                        if (discount > 0) {
                            mrp.setText(mCurrencySymbol + courseEntity.getMrp());
                            mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            discountTv.setText("");
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, courseEntity.getPriceWithoutTax()));
                        } else {
                            mrp.setText("");
                            discountTv.setText("");
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, courseEntity.getPriceWithoutTax()));
                        }
                    } else {
                        mrp.setText("");
                        mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        discountTv.setText("");
                        priceBtn.setText(mApp.getSpString(R.string.add, "add"));
                    }
                } else {
                    if (!courseEntity.getPrice().equals("0") && !courseEntity.getMrp().equals("0")) {
                        if (discount > 0) {
                            mrp.setText(mCurrencySymbol + courseEntity.getMrp());
                            mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            // Math.round rounds half up, so a discount of 12.5 displays as "(13%
                            // off)".
                            String discountString = "(" + Math.round(discount) + "% off)";
                            discountTv.setText(discountString);
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, courseEntity.getPrice()));
                        } else {
                            // With no discount, the MRP is both the plain label and the button
                            // amount, and the strike flag is cleared.
                            mrp.setText(mCurrencySymbol + courseEntity.getMrp());
                            mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            discountTv.setText("");
                            priceBtn.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, courseEntity.getMrp()));
                        }
                    } else {
                        mrp.setText("");
                        mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                        discountTv.setText("");
                        priceBtn.setText("Free");
                    }
                }
            }

            // Ratings need all three: the organisation setting, the course allowing reviews, and
            // at least one rating.
            if (isCourseRatingsAllowed && courseEntity.isAllowReview() && courseEntity.getTotalRatings() > 0) {
                String ratingString = mApp.getSpString(R.string.rating_lable, "rating_lable", courseEntity.getRating(), courseEntity.getTotalRatings());
                mRatingLabel.setText(ratingString);
                // The rating arrives as a string, so "4.5" becomes 4.5 stars.
                mRatingBar.setRating(Float.parseFloat(courseEntity.getRating()));
                mRatingContainer.setVisibility(View.VISIBLE);
            } else {
                mRatingContainer.setVisibility(View.GONE);
            }

            // Glide cross-fades the thumbnail in, and shows bg_course_cover if the load fails.
            mGlideRequests.load(courseEntity.getThumbnailUrl())
                    .error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mThumbnail);

            // The counts block appears only for a positive user count; the discussion count is
            // shown only together with it.
            if (courseEntity.getUserCount() > 0) {
                mUserCount.setText(String.valueOf(courseEntity.getUserCount()));
                mDiscussionCount.setText(String.valueOf(courseEntity.getDiscussionCount()));
                mCountsContainer.setVisibility(View.VISIBLE);
            } else {
                mCountsContainer.setVisibility(View.GONE);
            }

            // The thumbnail and the whole row both report the course to listener.onItemClick.
            mThumbnail.setOnClickListener(view1 -> listener.onItemClick(courseEntity));

            priceBtn.setOnClickListener(view2 -> {
                // A sample on the description page opens the table of contents in sample mode,
                // passing its sample sections and TOC items as extras.
                if (isFromDescriptionPage && courseEntity.isSample()) {
                    Intent intent = new Intent(mContext, CourseTocActivity2.class);
                    intent.putExtra("IS_DOWNLOADED", false);
                    intent.putExtra("TITLE", courseEntity.getTitle());
                    intent.putExtra("COURSE_ID", courseEntity.getBookId());
                    intent.putExtra("COURSE_TYPE", courseEntity.getCourseType());
                    intent.putExtra("IS_SAMPLE", true);
                    intent.putExtra("SAMPLE_SECTIONS", courseEntity.getSampleSectionJsonArray());
                    intent.putExtra("COURSE_TOC_ITEMS", courseEntity.getCourseTocItemsJsonArray());
                    mContext.startActivity(intent);
                } else {

                    // Product variants open the detail page with the variant message rather than
                    // buying directly.
                    if (courseEntity.isProductVariant()) {
                        Intent intent = new Intent(mContext, StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", courseEntity.getWebUrlId());
                        intent.putExtra("SHOW_PRODUCT_VARIANT_MESSAGE", true);
                        mContext.startActivity(intent);
                    }else {
                        if (!courseEntity.isSingleClickCheckout())
                        {
                            // The || short-circuits, so variants are read only when subscriptions
                            // are allowed. Then the first validity variant of the first product
                            // variant decides: "RECURRING" starts a recurring payment, and
                            // anything else adds the course to the cart.
                            if (!courseEntity.isAllowSubscription() || !courseEntity.getProductVariants().get(0).getValidityVariants().get(0).getSubscriptionType().equals("RECURRING")) {
                                ShoppingCartUtil.addProductToCart(courseEntity, mContext, true);
                            } else {
                                ShoppingCartUtil.startRecurringPayment(mContext, courseEntity);
                            }
                        }
                        else
                        {
                            // Single-click checkout is used only for paid rows; a price or MRP of
                            // "0" goes to the cart instead.
                            if (!courseEntity.getPrice().equals("0") && !courseEntity.getMrp().equals("0")) {
                                SingleClickCheckoutUtil.startCheckOut(courseEntity, mContext, true);
                            } else {
                                ShoppingCartUtil.addProductToCart(courseEntity, mContext, true);
                            }
                        }
                    }
                }
            });

            itemView.setOnClickListener(view -> listener.onItemClick(courseEntity));

        }
    }

    /**
     * Appends rather than replaces, then redraws every row with notifyDataSetChanged.
     */
    public void upDateEntries(ArrayList<BookEntity> data) {
        if (courseList != null) {
            courseList.addAll(data);
        } else {
            courseList = new ArrayList<>();
            courseList.addAll(data);
        }

        notifyDataSetChanged();
    }

    /**
     * True only for the last index of the backing list.
     */
    private boolean closeToEnd(int position){
        return courseList.size() - 1 == position;
    }

    private void loadMoreData() {
        // Requests a page only when the list holds at least skip count plus 12 entries: with a
        // skip count of 24, a list of 30 stops here while 36 triggers a request.
        if (courseList.size() < listener.getSkipCount() + 12) {
            return;
        }
        // The shared flag is raised before the request, so further binds of the last row do not
        // ask again.
        isLoading = true;
        listener.loadMoreData(true);
    }

    /**
     * Combines row clicks with the pagination callbacks that bind relies on.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
        int getSkipCount();
        void loadMoreData(boolean isPaginationBtnCLick);
    }
}
