package com.galridex.reader.activity;

/**
 * Stand-in for the eSewa payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class EsevaActivity extends PaymentGatewayActivity {
}
