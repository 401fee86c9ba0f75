package com.galridex.reader.activity;

/**
 * Stand-in for the SSLCommerz payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class SslCommerzActivity extends PaymentGatewayActivity {
}
