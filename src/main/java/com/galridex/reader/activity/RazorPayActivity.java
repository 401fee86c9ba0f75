package com.galridex.reader.activity;

/**
 * Stand-in for the Razorpay payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class RazorPayActivity extends PaymentGatewayActivity {
}
