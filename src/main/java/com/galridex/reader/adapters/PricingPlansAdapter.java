/*
 * Shows product variants as selectable pricing-plan rows, with price text built from each
 * product's first validity variant. The wording depends on its subscription type: "FREE",
 * "RECURRING", or any other type. Selection state lives on the ProductVariant objects themselves,
 * so the caller's list sees every change. The constructor marks the first element as selected.
 * Each tap clears every flag, sets the tapped row's flag and rebinds all rows, so after a tap
 * exactly one row is selected and styled.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ValidityVariant;

import java.util.ArrayList;

public class PricingPlansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so selection flags written here also change the caller's
     * list.
     */
    private ArrayList<ProductVariant> mDataList;
    private Context mContext;
    /**
     * Put directly in front of every price with no space between.
     */
    private String mCurrencySymbol;
    private ApplicationLevel mApp;

    /**
     * Changes the first element of the passed list; an empty list leaves nothing selected and
     * gives zero rows.
     */
    public PricingPlansAdapter(Context context, ArrayList<ProductVariant> dataList, String currencySymbol) {
        this.mDataList = dataList;
        this.mContext = context;
        this.mCurrencySymbol = currencySymbol;
        this.mApp = ApplicationLevel.getInstance();
        // select the first item by default
        if (mDataList.size() > 0) {
            mDataList.get(0).setSelected(true);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pricing_plan_item, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final ItemViewHolder viewHolder = (ItemViewHolder) holder;
        final ProductVariant currentObject = mDataList.get(position);
        // Only index 0 of the validity variants drives the row; the cast expects that list to hold
        // ValidityVariant objects.
        ValidityVariant variant = (ValidityVariant) currentObject.getValidityVariants().get(0);

        viewHolder.mPlanName.setText(currentObject.getProductType());
        viewHolder.mPlanSubText.setText(variant.getLabel());
        // show price details depending on the subscription type
        if (variant.getSubscriptionType().equals("FREE")) {
            // Each branch sets the visibility of both labels explicitly because recycled rows
            // would otherwise keep the labels of their previous plan.
            viewHolder.mPlanDetails.setText(mApp.getSpString(R.string.free, "free"));
            viewHolder.mSetUpFeeLabel.setVisibility(View.GONE);
            viewHolder.mFreeTrialLabel.setVisibility(View.GONE);
        } else if (variant.getSubscriptionType().equals("RECURRING")) {
            String priceWithoutTax = variant.getPriceWithoutTax();
            if (priceWithoutTax != null) {
                // Example: symbol "$", price "10", label "Every Month" give "$10/ Month".
                // Html.fromHtml then renders a line break and a small "excluding taxes" note.
                viewHolder.mPlanDetails.setText(Html.fromHtml(mCurrencySymbol + priceWithoutTax + variant.getLabel()
                        .replace("Every", "/") + "<br/> <small>excluding taxes</small>"));
            } else {
                // Without a tax-free price, the plain price is shown as unstyled text with the
                // same period suffix and no tax note.
                viewHolder.mPlanDetails.setText(mCurrencySymbol + variant.getPrice() + variant.getLabel()
                        .replace("Every", "/"));
            }
            if (variant.isFreeTrial()) {
                // The trial day count is passed as a format argument to the localized string.
                viewHolder.mFreeTrialLabel.setText(mApp.getSpString(R.string.free_trial, "free_trial",
                        variant.getTrialDays()));
                viewHolder.mFreeTrialLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mFreeTrialLabel.setVisibility(View.GONE);
            }
            // The check is a string comparison, so only the exact text "0" hides the setup-fee
            // label.
            if (!variant.getSetupFee().equals("0")) {
                viewHolder.mSetUpFeeLabel.setText(mApp.getSpString(R.string.set_up_fee, "set_up_fee",
                        mCurrencySymbol, variant.getSetupFee()));
                viewHolder.mSetUpFeeLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mSetUpFeeLabel.setVisibility(View.GONE);
            }
        } else {
            // Any type other than FREE or RECURRING shows only the price, with no period suffix,
            // trial or setup fee.
            viewHolder.mSetUpFeeLabel.setVisibility(View.GONE);
            viewHolder.mFreeTrialLabel.setVisibility(View.GONE);
            String priceWithoutTax = variant.getPriceWithoutTax();
            if (priceWithoutTax != null) {
                viewHolder.mPlanDetails.setText(Html.fromHtml(mCurrencySymbol + priceWithoutTax + "<br/> <small>excluding taxes</small>"));
            } else {
                viewHolder.mPlanDetails.setText(mCurrencySymbol + variant.getPrice());
            }
        }

        // Both the border and the radio state are set in each case, so a recycled row never keeps
        // a stale highlight.
        if (currentObject.isSelected()) {
            viewHolder.mParentContainer.setBackground(mContext.getDrawable(R.drawable.bg_bordered_btn));
            viewHolder.mRadioButton.setChecked(true);
        } else {
            viewHolder.mParentContainer.setBackground(null);
            viewHolder.mRadioButton.setChecked(false);
        }

        // The row and its radio button share the same handler. notifyDataSetChanged rebinds every
        // row so the previously selected one loses its border. The position used is the one
        // captured at bind time.
        viewHolder.itemView.setOnClickListener(view -> {
            for (ProductVariant obj: mDataList) {
                obj.setSelected(false);
            }

            mDataList.get(position).setSelected(true);
            notifyDataSetChanged();
        });

        viewHolder.mRadioButton.setOnClickListener(view -> {
            for (ProductVariant obj: mDataList) {
                obj.setSelected(false);
            }

            mDataList.get(position).setSelected(true);
            notifyDataSetChanged();
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids equal the row index, so they change when rows shift.
        return position;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Looks up each child view once per inflated row so binding doesn't search the layout again.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mParentContainer;
        private TextView mPlanName;
        private TextView mPlanSubText;
        private TextView mFreeTrialLabel;
        private TextView mPlanDetails;
        private TextView mSetUpFeeLabel;
        private RadioButton mRadioButton;

        public ItemViewHolder(View view) {
            super(view);
            mParentContainer = view.findViewById(R.id.parent_container);
            mPlanName = view.findViewById(R.id.plan_name_textview);
            mPlanSubText = view.findViewById(R.id.plan_sub_text_textview);
            mPlanDetails = view.findViewById(R.id.plan_details_textview);
            mFreeTrialLabel = view.findViewById(R.id.free_trial_label);
            mSetUpFeeLabel = view.findViewById(R.id.setup_fee_label);
            mRadioButton = view.findViewById(R.id.pricing_plan_radio_button);
        }
    }
}
