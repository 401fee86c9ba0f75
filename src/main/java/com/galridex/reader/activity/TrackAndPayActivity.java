package com.galridex.reader.activity;

/**
 * Stand-in for the Traknpay payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class TrackAndPayActivity extends PaymentGatewayActivity {
}
