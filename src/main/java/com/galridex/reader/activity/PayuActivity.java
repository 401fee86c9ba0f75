package com.galridex.reader.activity;

/**
 * Stand-in for the PayU payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class PayuActivity extends PaymentGatewayActivity {
}
