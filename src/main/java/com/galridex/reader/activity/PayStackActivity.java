package com.galridex.reader.activity;

/**
 * Stand-in for the Paystack payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class PayStackActivity extends PaymentGatewayActivity {
}
