package com.galridex.reader.activity;

/**
 * Stand-in for the CCAvenue payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class CcAvenueActivity extends PaymentGatewayActivity {
}
