/*
 * Buys one item directly: it shows the item and its price, checks the buyer's name, email and
 * phone, and saves a pending order on the server. It then opens the payment screen for the
 * organisation's gateway. onCreate reads the amount and gateway into fields once, and the pay
 * button checks the input and makes a new order ID. SavePreTransactionDetailOnServer then takes
 * the form values, posts the order and, only on status 200, starts the gateway screen with that
 * order ID, amount and contact details. gatewayActivity maps a gateway name to its screen, both to
 * block unsupported gateways and to build that intent.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checkout of one item without the cart: takes the buyer's name, email and phone, records the
 * pre-transaction of the order and opens the organisation's payment gateway. Guests reach it only
 * with Instamojo, whose single-checkout callback opens SingleClickPostPaymentActivity.
 */
public class SingleClickCheckoutActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    /**
     * Arrives serialized as the ITEM extra; its subtotal must parse as a number or the screen
     * closes.
     */
    private ShoppingCartOrderEntity mItem;
    private EditText mFirstNameEditText, mEmailEditText, mPhoneEditText;
    private Button mPaymentButton;
    private ProgressBar mProgressBar;
    private String mPaymentGateway;
    private String mOrderId;
    /**
     * Parsed once from the subtotal, e.g. "499.00" gives 499.0, and sent both as TXNAMOUNT and
     * TOTAL_PAYABLE_AMOUNT.
     */
    private double mAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_click_checkout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.checkout_confirm_detail, "checkout_confirm_detail"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mItem = (ShoppingCartOrderEntity) getIntent().getSerializableExtra("ITEM");
        mPaymentGateway = mPrefs.getPaymentGateway();
        try {
            // A null item or subtotal, or a non-numeric subtotal, ends the screen before any view
            // is filled.
            mAmount = Double.parseDouble(mItem.getSubTotal());
        } catch (NumberFormatException | NullPointerException e) {
            Toast.makeText(this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String currencySymbol = mPrefs.getCurrencySymbol();
        // Uses the resource symbol when the session has none.
        if (currencySymbol.isEmpty()) {
            currencySymbol = getString(R.string.currency_symbol);
        }

        ((TextView) findViewById(R.id.single_checkout_item_name)).setText(mItem.getItemName());
        ((TextView) findViewById(R.id.single_checkout_item_price)).setText(currencySymbol + mItem.getSubTotal());
        mFirstNameEditText = (EditText) findViewById(R.id.first_name);
        mEmailEditText = (EditText) findViewById(R.id.billing_email);
        mPhoneEditText = (EditText) findViewById(R.id.phone_number);
        mProgressBar = (ProgressBar) findViewById(R.id.billing_progress);
        mPaymentButton = (Button) findViewById(R.id.payment_button);

        mFirstNameEditText.setHint(mApp.getSpString(R.string.name, "name"));
        mEmailEditText.setHint(mApp.getSpString(R.string.email, "email"));
        mPhoneEditText.setHint(mApp.getSpString(R.string.mobile, "mobile"));
        mPaymentButton.setText(mApp.getSpString(R.string.checkout_proceed_payment, "checkout_proceed_payment"));
        // Only signed-in users get the fields prefilled; guests type all three.
        if (mPrefs.isLoggedIn()) {
            mFirstNameEditText.setText(mPrefs.getUserInfoByStringKey("fname"));
            mEmailEditText.setText(mPrefs.getUseremailWithoutAlias());
            mPhoneEditText.setText(mPrefs.getUserInfoByStringKey("phone"));
        }

        mPaymentButton.setOnClickListener(v -> {
            // Checks run in order, and the first field that fails gets the error and focus; an
            // empty name stops here even if the email is also wrong.
            if (mFirstNameEditText.getText().toString().trim().isEmpty()) {
                mFirstNameEditText.setError(mApp.getSpString(R.string.valid_name_alert, "valid_name_alert"));
                mFirstNameEditText.requestFocus();
            } else if (!Utility.isValidEmail(mEmailEditText.getText().toString())) {
                mEmailEditText.setError(mApp.getSpString(R.string.valid_email_id_alert, "valid_email_id_alert"));
                mEmailEditText.requestFocus();
            } else if (mPhoneEditText.getText().toString().trim().isEmpty()) {
                mPhoneEditText.setError(mApp.getSpString(R.string.valid_phone_number_alert, "valid_phone_number_alert"));
                mPhoneEditText.requestFocus();
            } else if (gatewayActivity(mPaymentGateway) == null) {
                Utility.alertdialog(this, mApp.getSpString(R.string.error, "error"),
                        mApp.getSpString(R.string.payment_gateway_support_alert, "payment_gateway_support_alert"));
            } else {
                // Each successful press makes a fresh order ID, so a retry after a failed save
                // sends a different one.
                mOrderId = Utility.createOrderID();
                new SavePreTransactionDetailOnServer().execute();
            }
        });
    }

    /**
     * The payment screen for a gateway name, as the billing screen picks it; null when none.
     */
    private static Class<?> gatewayActivity(String paymentGateway) {
        // A null name gives null. Names are lowercased in the root locale, so case does not
        // matter. Two names map to the same screen, and an unknown name gives null.
        if (paymentGateway == null) return null;
        switch (paymentGateway.toLowerCase(Locale.ROOT)) {
            case "instamojo": return InstamojoPayActivity.class;
            case "payumoney": case "payubiz": return PayuActivity.class;
            case "payuza": return PayuZaActivity.class;
            case "razorpay": return RazorPayActivity.class;
            case "paytm": return PaytmActivity.class;
            case "paypal": return PayPalActivity.class;
            case "traknpay": return TrackAndPayActivity.class;
            case "paystack": return PayStackActivity.class;
            case "stripe": return StripeActivity.class;
            case "esewa": return EsevaActivity.class;
            case "fedapay": return FedaPayActivity.class;
            case "sslcommerz": return SslCommerzActivity.class;
            case "ccavenue": return CcAvenueActivity.class;
            default: return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the order as initiated and unpaid; the gateway opens only when the server accepts it.
     */
    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, Boolean> {

        /**
         * These initialisers run when the task is constructed in the click listener on the UI
         * thread, so doInBackground works on copies and never reads the views.
         */
        private final String mName = mFirstNameEditText.getText().toString().trim();
        private final String mEmail = mEmailEditText.getText().toString().trim();
        private final String mPhone = mPhoneEditText.getText().toString().trim();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            // The button stays disabled until onPostExecute, so repeated taps cannot post the same
            // order twice.
            mPaymentButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                JSONObject transactionObject = new JSONObject();
                transactionObject.put("userEmail", mEmail);
                transactionObject.put("userPhone", mPhone);
                transactionObject.put("userName", mName);
                transactionObject.put("ORDERID", mOrderId);
                // The order holds exactly one item: the item's own JSON string, parsed and wrapped
                // in a one-element array.
                transactionObject.put("items", new JSONArray().put(new JSONObject(mItem.getItemJsonObject())));
                transactionObject.put("TXNAMOUNT", mAmount);
                transactionObject.put("paymentGateway", mPaymentGateway);
                transactionObject.put("TXNDATE", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ROOT).format(new Date()));
                transactionObject.put("orgId", mApp.getOrgId());
                // userId is sent only for a signed-in user; a guest order carries just the typed
                // name, email and phone.
                if (mPrefs.isLoggedIn()) {
                    transactionObject.put("userId", mApp.getUserId_2());
                }
                // The order is recorded as not yet processed and is marked as a single-click
                // checkout.
                transactionObject.put("isOrderProcessed", false);
                transactionObject.put("currencyCode", mPrefs.getCurrencyCode());
                transactionObject.put("singleClickCheckout", true);

                Map<String, String> params = new HashMap<>();
                params.put("transaction", transactionObject.toString());
                ServiceResponse response = ApiClient.doPostRequest("/pretransactions", params);
                // Any status other than 200 gives false; a null response throws inside the try and
                // also ends as false.
                return response.getStatusCode() == 200;
            } catch (Exception e) {
                // Any exception, including bad item JSON, makes the save count as failed.
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            mProgressBar.setVisibility(View.GONE);
            // Re-enabled in both outcomes, so after a failure the user can simply tap again.
            mPaymentButton.setEnabled(true);
            if (!saved) {
                Toast.makeText(SingleClickCheckoutActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                return;
            }
            // gatewayActivity is not null here, because the click listener already checked it and
            // mPaymentGateway does not change after onCreate.
            Intent intent = new Intent(SingleClickCheckoutActivity.this, gatewayActivity(mPaymentGateway));
            intent.putExtra("ORDER_ID", mOrderId);
            intent.putExtra("EMAIL_ID", mEmail);
            intent.putExtra("NAME", mName);
            intent.putExtra("PHONE_NUMBER", mPhone);
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            // Item IDs go as a one-element JSON array string, matching the single item in the
            // saved order.
            intent.putExtra("ITEM_IDS", new JSONArray().put(mItem.getItemId()).toString());
            intent.putExtra("PRODUCT_INFO", mItem.getItemName());
            startActivity(intent);
        }
    }
}
