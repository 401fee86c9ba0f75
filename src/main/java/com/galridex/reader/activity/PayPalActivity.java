package com.galridex.reader.activity;

/**
 * Stand-in for the PayPal payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class PayPalActivity extends PaymentGatewayActivity {
}
