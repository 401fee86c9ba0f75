/*
 * Shows one long toast stating the amount left unpaid, formatted with the session's currency
 * symbol, then finishes inside onCreate without setting a layout or a result, so the caller gets
 * RESULT_CANCELED; every gateway subclass inherits this unchanged.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

import java.text.DecimalFormat;

/**
 * Stand-in base for the payment gateway screens, whose gateways are billing services this build
 * does not hold. It takes the checkout extras, takes no payment and answers unpaid: the user is
 * told so and the screen closes without opening the post-payment screen, so the order stays
 * unpaid and nothing is granted.
 */
public class PaymentGatewayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String currencySymbol = SessionUtility.getInstance(this).getCurrencySymbol();
        // An empty session symbol falls back to the currency_symbol resource.
        if (currencySymbol.isEmpty()) {
            currencySymbol = getString(R.string.currency_symbol);
        }
        // A missing extra reads as 0 and prints "0.00"; 12.5 prints "12.50".
        String amount = new DecimalFormat("0.00").format(getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
        Toast.makeText(this, getString(R.string.payment_not_made, currencySymbol, amount), Toast.LENGTH_LONG).show();
        finish();
    }
}
