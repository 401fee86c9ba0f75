package com.galridex.reader.activity;

/**
 * Stand-in for the FedaPay payment gateway (a billing service): takes its extras and answers unpaid,
 * see PaymentGatewayActivity.
 */
public class FedaPayActivity extends PaymentGatewayActivity {
}
