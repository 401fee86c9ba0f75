package com.galridex.reader.activity;

/**
 * Stand-in for the Stripe payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class StripeActivity extends PaymentGatewayActivity {
}
