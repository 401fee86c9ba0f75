/*
 * Shows the result screen after a checkout: it fills labels from the launching intent's extras,
 * empties the shopping cart, and sets one button whose label, chosen from organization settings,
 * later decides where a click goes. The checkout values read in onCreate are kept in fields so the
 * click handler can forward them to a payment-gateway screen. After wiring the UI, onCreate logs a
 * purchase of the payable amount to the Facebook events logger and a screen event to Firebase
 * Analytics.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.math.BigDecimal;
import java.util.Currency;

public class PostPaymentActivity extends AppCompatActivity {

    private ApplicationLevel mApp;

    /**
     * Promo and amount values arrive as intent extras in onCreate and are read again only when the
     * click handler forwards them; these defaults apply until onCreate runs.
     */
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private Double mOfferDiscount = 0.0;
    private Double mAmount = 0.0;
    private String paymentGateway = "";
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_payment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The green toolbar and, from Lollipop on, the darker green status bar mark this as the
        // success screen; setStatusBarColor exists only from API 21, hence the version check.
        toolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.green_button_dark));

        }

        mApp = ApplicationLevel.getInstance();
        TextView mPaymentStatus = (TextView) findViewById(R.id.pos_payment_status);
        TextView mOrderId = (TextView) findViewById(R.id.orderIdText);
        TextView paymentSupportRemark = (TextView) findViewById(R.id.payment_remark);
        TextView mSubTotal = (TextView) findViewById(R.id.subTotalText);
        Button transactionSummary = findViewById(R.id.go_to_library_btn);
        TextView textSubTotal = (TextView) findViewById(R.id.subTotalLabel);
        TextView textOrderId = (TextView) findViewById(R.id.orderIdLabel);

        // Every visible string here goes through getSpString with a resource id paired with its
        // key name.
        textSubTotal.setText(mApp.getSpString(R.string.amount, "amount"));
        textOrderId.setText(mApp.getSpString(R.string.checkout_order_id, "checkout_order_id"));

        Intent i = getIntent();

        String mPaymentMessage = i.getStringExtra("MESSAGE");
        String mOrderIdString = i.getStringExtra("ORDER_ID");
        mPromoCode = i.getStringExtra("PROMO_CODE");
        mPromoCodeId = i.getStringExtra("PROMO_CODE_ID");
        mOfferDiscount = i.getDoubleExtra("PROMO_DISCOUNT", 0);
        // Both doubles default to 0 when the extra is absent, so a missing total makes the
        // purchase below be logged as zero.
        mAmount = i.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0);
        paymentGateway = i.getStringExtra("PAYMENT_GATEWAY");
        String mSubTotalString = i.getStringExtra("SUB_TOTAL");
        String mEmailId = i.getStringExtra("EMAIL_ID");
        String mName = i.getStringExtra("NAME");
        String mContact = i.getStringExtra("PHONE_NUMBER");

        String supportEmail = "";
        SessionUtility mSessionUtility = SessionUtility.getInstance(PostPaymentActivity.this);

        mCurrencySymbol = mSessionUtility.getCurrencySymbol();

        // An empty session currency symbol falls back to the app's resource symbol; the result is
        // later forwarded as CURRENCY_SYMBOL.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = this.getResources().getString(R.string.currency_symbol);
        }

        supportEmail = mSessionUtility.getOrganizationInfoByString("supportEmailBCC");
        // When the organization has no support address configured, a fixed fallback address is
        // shown in the support remark instead.
        if (supportEmail.isEmpty()) {
            supportEmail = "care@support.example";
        }

        paymentSupportRemark.setText(mApp.getSpString(R.string.post_payment_support_msg, "post_payment_support_msg", supportEmail));

        // Any one of the three settings is enough to treat purchases as courses, so the button
        // reads "go to my courses" rather than "go to library".
        boolean hasLibrary = mSessionUtility.isCoursePlatform() || mSessionUtility.getBooleanFromOrgByTag("storeCourses") || mSessionUtility.getBooleanFromOrgByTag("library-courses");

        if (hasLibrary) {
            transactionSummary.setText(mApp.getSpString(R.string.go_to_my_courses, "go_to_my_courses"));
        } else {
            transactionSummary.setText(mApp.getSpString(R.string.gotolibrary, "gotolibrary"));
        }

        // The purchase is complete by the time this screen opens, so the cart held by the
        // fragment's shared instance is emptied right away.
        ShoppingCartFragment.getInstance().clearCart();

        mPaymentStatus.setText(mPaymentMessage);
        mOrderId.setText(mOrderIdString);
        mSubTotal.setText(mSubTotalString);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.payment_successful, "payment_successful"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The click lambda below captures these copies; locals captured by a lambda must be
        // effectively final.
        final String finalMEmailId = mEmailId;
        final String finalName = mName;
        final String finalMContact = mContact;

        transactionSummary.setOnClickListener(v -> {
            Intent forwardIntent;

            // The branch is picked by comparing the button's current text with the same localized
            // strings set above, so it follows the hasLibrary choice; changing either label must
            // keep both places in step.
            if (transactionSummary.getText().equals(mApp.getSpString(R.string.gotolibrary, "gotolibrary"))) {
                forwardIntent = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                // CLEAR_TOP returns to an existing home screen and drops the screens above it,
                // such as the checkout flow, and this screen finishes as well so Back does not
                // return here.
                forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                forwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The home screen opens on the tab given by GO_TO_TAB; the library case asks
                // Utility for the default tab, while the courses case names its tab directly.
                forwardIntent.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(PostPaymentActivity.this));
                finish();
                startActivity(forwardIntent);
            } else if (transactionSummary.getText().equals(mApp.getSpString(R.string.go_to_my_courses, "go_to_my_courses"))) {
                forwardIntent = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                forwardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                forwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                forwardIntent.putExtra("GO_TO_TAB", "My Courses");
                finish();
                startActivity(forwardIntent);
            } else {
                forwardIntent = null;

                // The gateway name maps to its payment screen; a name matching none leaves
                // forwardIntent null, and the click then does nothing.
                if (paymentGateway.equals("payumoney")) {
                    forwardIntent = new Intent(this, PayuActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                    forwardIntent = new Intent(this, PayuZaActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                    forwardIntent = new Intent(this, RazorPayActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                    forwardIntent = new Intent(this, PaytmActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                    forwardIntent = new Intent(this, InstamojoPayActivity.class);
                } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                    forwardIntent = new Intent(this, PayPalActivity.class);
                }

                if (forwardIntent != null) {
                    forwardIntent.putExtra("paymentGateway", paymentGateway);
                }

                if (null != forwardIntent) {
                    // The gateway screen receives the buyer details and amounts this screen was
                    // given, plus the currency symbol resolved above.
                    forwardIntent.putExtra("EMAIL_ID", finalMEmailId);
                    forwardIntent.putExtra("NAME", finalName);
                    forwardIntent.putExtra("PHONE_NUMBER", finalMContact);
                    forwardIntent.putExtra("PROMO_CODE", mPromoCode);
                    forwardIntent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    forwardIntent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    forwardIntent.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    forwardIntent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    startActivity(forwardIntent);
                    finish();
                }
            }
        });

        // facebook tracking
        AppEventsLogger logger = AppEventsLogger.newLogger(this);

        // The session currency code must be a valid ISO 4217 code, since Currency.getInstance
        // throws IllegalArgumentException for anything else.
        String currency = SessionUtility.getInstance(PostPaymentActivity.this).getCurrencyCode();

        Bundle params = new Bundle();

        int mItems = i.getIntExtra("CURRENCY_SYMBOL", 1);

        params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, mItems);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
        // ITEM_IDS is read straight from the launching intent; if it is absent, the content id
        // parameter is null.
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, i.getStringExtra("ITEM_IDS"));
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        // BigDecimal.valueOf uses the double's string form, so a total of 499.0 is logged as 499.0
        // rather than as a long binary expansion.
        logger.logPurchase(BigDecimal.valueOf(mAmount), Currency.getInstance(currency), params);


        //firebase tackers ---
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle firebaseParams = new Bundle();
        // Firebase gets a LEVEL_START event tagged with this screen's name each time onCreate
        // runs, including after the activity is recreated.
        firebaseParams.putString(FirebaseAnalytics.Param.ITEM_NAME, "Post payment Screen");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, firebaseParams);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the system Back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added here, so the toolbar shows only the title and the up arrow.
        return true;
    }
}
