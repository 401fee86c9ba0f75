/*
 * Shows one past order from the PurchaseHistoryEntity passed under "Items". Its purchased items
 * are listed through PurchaseTransactionAdapter, with the order id, transaction id, local date and
 * amount above them. Promo rows appear only for a nonzero discount, and a contact button opens an
 * email to support about the order.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseTransactionAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseTransactionActivity extends AppCompatActivity {

    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_transaction);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        RecyclerView recycle = (RecyclerView) findViewById(R.id.recycler_view);
        Button contactUsBut = (Button) findViewById(R.id.contact_us_button);

        mApp = ApplicationLevel.getInstance();
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(mApp.getSpString(R.string.order_summary, "order_summary"));
        }

        // Clicks on the navigation icon are routed to Back, matching the home-as-up setup above.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // The entity comes from PurchaseHistoryActivity.onItemClick under the "Items" key, and
        // every field below is read from it.
        PurchaseHistoryEntity mPurchaseItem = (PurchaseHistoryEntity) getIntent().getSerializableExtra("Items");

        ArrayList<PurchaseItemEntity> mItemsList = mPurchaseItem.getPurchasedItemsList();

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);

        recycle.setLayoutManager(mLayoutManager);

        PurchaseTransactionAdapter mAdapter = new PurchaseTransactionAdapter(this, mItemsList);
        recycle.setAdapter(mAdapter);

        TextView mOrderId = (TextView) findViewById(R.id.order_id_view);
        TextView mTrans = (TextView) findViewById(R.id.transaction_id_view);
        TextView mDate = (TextView) findViewById(R.id.date_view);
        TextView mAmount = (TextView) findViewById(R.id.amount_view);
        TextView mPromoCode = (TextView) findViewById(R.id.promo_code_view);
        TextView mPromoDiscount = (TextView) findViewById(R.id.promo_discount_view);

        mOrderId.setText(mPurchaseItem.getOrderId());
        mTrans.setText(mPurchaseItem.getTransactionId());

        // The stored date is read as UTC in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' and shown in
        // the device's time zone as day-month-year with a 12-hour clock and AM/PM.
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;

        try {
            date = originalFormat.parse(mPurchaseItem.getDate());
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            targetFormat.setTimeZone(TimeZone.getDefault());
            mDate.setText(targetFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        mAmount.setText(mPurchaseItem.getAmount());

        // The null check runs first, so the zero comparison never unboxes a null; a null or zero
        // discount hides both promo rows.
        if (mPurchaseItem.getPromoDiscount() == null ||
                mPurchaseItem.getPromoDiscount() == 0) {
            findViewById(R.id.linear_layout5).setVisibility(View.GONE);
            findViewById(R.id.linear_layout6).setVisibility(View.GONE);
        } else {
            mPromoCode.setText(mPurchaseItem.getPromoCode());
            mPromoDiscount.setText(mPurchaseItem.getPromoDiscount().toString());
        }

        // The email text names the order id of this transaction.
        String mMessage = "Enquiry for Order Id: " + mPurchaseItem.getOrderId();
        String toSupportEmail = SessionUtility.getInstance(this).getOrganizationInfoByString("supportEmailBCC");

        // With no support address configured, a fixed fallback address is used, the same one the
        // post-payment screen shows.
        if (toSupportEmail.length() <= 0) {
            toSupportEmail = "care@support.example";
        }

        String finalToSupportEmail = toSupportEmail;
        contactUsBut.setOnClickListener(v -> {
            String mTitle = "Complete action using";
            Utility.createEmailIntent(PurchaseTransactionActivity.this, finalToSupportEmail, mMessage, "", mTitle);
        });

    }
}
