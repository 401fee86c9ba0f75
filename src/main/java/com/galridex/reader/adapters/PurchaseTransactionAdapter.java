/*
 * Binds purchased line items into cards. Each card gets a cover image whose URL is chosen by item
 * type, a type label, an MRP and discount pair shown only for discounted items, and a price
 * prefixed by the currency symbol. The symbol comes from the session when it is non-empty and
 * otherwise from a string resource. Covers load through Glide with a cross-fade, using a request
 * manager tied to the context given to the constructor.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PurchaseTransactionAdapter extends RecyclerView.Adapter {

    private ArrayList<PurchaseItemEntity> purchaseItemRecords;
    private GlideRequests mGlideRequests;
    /**
     * The pattern forces two decimals but no leading digit: 12.5 formats as "12.50" and 0.5 as
     * ".50".
     */
    private DecimalFormat numberFormat = new DecimalFormat("#.00");
    private String mCurrencySymbol;

    public PurchaseTransactionAdapter(Context context, ArrayList<PurchaseItemEntity> purchaseItemRecords) {
        this.purchaseItemRecords= purchaseItemRecords;
        // The session value is read once here; later changes to the session symbol are not seen by
        // this adapter.
        this.mCurrencySymbol = SessionUtility.getInstance(context).getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = context.getResources().getString(R.string.currency_symbol);
        }
        // Glide requests are bound to the passed context, so image loads follow its lifecycle.
        this.mGlideRequests = GlideApp.with(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.purchase_item_card, parent, false);
        return new PurchaseTransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((PurchaseTransactionViewHolder) holder).bind(purchaseItemRecords.get(position));
    }

    @Override
    public int getItemCount() {
        return purchaseItemRecords.size();
    }

    public class PurchaseTransactionViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title;
        TextView type;
        TextView mrp;
        TextView discount;
        TextView price;
        ImageView itemImage;
        TextView thumbnailTitle;

        PurchaseTransactionViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.title_view);
            type = itemView.findViewById(R.id.type_view);
            mrp = itemView.findViewById(R.id.mrp_view);
            discount = itemView.findViewById(R.id.discount_view);
            price = itemView.findViewById(R.id.price_view);
            itemImage = itemView.findViewById(R.id.item_image);
            thumbnailTitle = itemView.findViewById(R.id.thumbnail_title);
        }

        public void bind(final PurchaseItemEntity purchaseItemEntity) {
            thumbnailTitle.setText(purchaseItemEntity.getTitle());
            // Books are keyed by getEid, while assessments and packages are keyed by getId. Any
            // other type leaves the URL as the empty string set here.
            String itemUrl = "";
            // Type names are matched case-insensitively, so "Book" and "BOOK" take this branch
            // too.
            if (purchaseItemEntity.getType().equalsIgnoreCase("book")) {
                itemUrl = ApiClient.BASE_URL + "books/" + purchaseItemEntity.getEid() + "/cover";
            }else if(purchaseItemEntity.getType().equalsIgnoreCase("assessment")){
                itemUrl= ApiClient.BASE_URL + "assessments/" + purchaseItemEntity.getId() + "/cover";
            }else if(purchaseItemEntity.getType().equalsIgnoreCase("package")){
                itemUrl= ApiClient.BASE_URL + "packages/" + purchaseItemEntity.getId() + "/cover";
            }

            mGlideRequests.load(itemUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(itemImage);
            title.setText(purchaseItemEntity.getTitle());
            if(purchaseItemEntity.getType().equalsIgnoreCase("book")){
                // The original casing is kept after the prefix: "book" shows "Ebook" and "Book"
                // shows "EBook".
                type.setText("E" + purchaseItemEntity.getType());
            }else{
                type.setText(purchaseItemEntity.getType());
            }

            // MRP and discount text are written only when a discount exists and is nonzero;
            // otherwise both views are left as they are.
            if(purchaseItemEntity.getDiscount() != null && purchaseItemEntity.getDiscount().doubleValue() != 0.0){
                mrp.setText("MRP : " + purchaseItemEntity.getMrp());
                discount.setText("Discount : " + numberFormat.format(purchaseItemEntity.getDiscount()));
            }
            // A space separates symbol and price: "$" and 499 give "$ 499".
            price.setText(mCurrencySymbol + " " +  purchaseItemEntity.getPrice());
        }
    }
}
