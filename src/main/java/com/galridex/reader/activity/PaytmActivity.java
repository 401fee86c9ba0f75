package com.galridex.reader.activity;

/**
 * Stand-in for the Paytm payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class PaytmActivity extends PaymentGatewayActivity {
}
