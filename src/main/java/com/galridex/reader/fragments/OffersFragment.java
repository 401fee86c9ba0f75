/*
 * Builds the refer-and-earn screen from the organisation settings and user info held by
 * SessionUtility: it shows the user's referral code, prepares a share message and renders terms as
 * HTML in a WebView. Both the share message and the terms read the referEarnSettings object, whose
 * newSignup and firstTransaction entries give referrer and referee credit amounts, and both name
 * credits with the organisation's credits alias. The share message is built only when the button
 * is tapped, so it reads the settings at that moment, while the terms page is built once in
 * onActivityCreated.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class OffersFragment extends Fragment {

    private TextView mReferalCodeTextView;
    private WebView mWebView;
    private Button mShareButton;
    private ApplicationLevel mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.refer_n_earn_fragment, container, false);
        mReferalCodeTextView = v.findViewById(R.id.refral_code);
        mWebView = v.findViewById(R.id.webview);
        // This sets the WebView's default text encoding; the HTML below is also loaded with UTF-8
        // given explicitly.
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mShareButton = v.findViewById(R.id.more_options_button);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        if (getActivity() != null) {
            // The title is set only while the fragment is attached to an activity.
            getActivity().setTitle(mApp.getSpString(R.string.referearn, "referearn"));
        }
        SessionUtility utility = SessionUtility.getInstance(getActivity());
        mReferalCodeTextView.setText(utility.getUserInfoByStringKey("referCode"));
        String orgCreditsAlias = utility.getOrgCreditsAlias();
        // The message is assembled from up to three space-separated parts: the heading with the
        // code and app name, an optional credit sentence, and the download link.
        mShareButton.setOnClickListener(view -> {
            String message, deepLink;
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(mApp.getSpString(R.string.referral_message_heading,
                    "referral_message_heading", mReferalCodeTextView.getText(),
                    getString(com.razorpay.R.string.app_name)));
            try {
                int newSignupCredit = 0, firstTransactionCredit = 0;
                // If referEarnSettings is missing, the JSONException is caught below and the
                // message goes out with just the heading and the download link.
                JSONObject referralJsonObj = utility.getOrgResponseJson().getJSONObject("referEarnSettings");
                if (referralJsonObj.has("newSignup")) {
                    String text = referralJsonObj.getJSONObject("newSignup").getString("referee");
                    if (!text.isEmpty()) {
                        // An empty "referee" string means 0 credits; any other text that is not a
                        // number throws NumberFormatException, caught below, which leaves the
                        // credit sentence out.
                        newSignupCredit = Integer.parseInt(text);
                    }
                }
                if (referralJsonObj.has("firstTransaction")) {
                    String text = referralJsonObj.getJSONObject("firstTransaction").getString("referee");
                    if (!text.isEmpty()) {
                        firstTransactionCredit = Integer.parseInt(text);
                    }
                }
                // Only referee credits are used here, and the sentence is picked by which of them
                // are positive. For example, newSignup referee "50" and firstTransaction referee
                // "" give 50 and 0, so only the signup sentence is added; if both are 0, no credit
                // sentence is added.
                if (newSignupCredit > 0 && firstTransactionCredit > 0) {
                    messageBuilder.append(" ");
                    messageBuilder.append(mApp.getSpString(R.string.referral_message,
                            "referral_message", newSignupCredit, orgCreditsAlias, firstTransactionCredit, orgCreditsAlias));
                } else if (newSignupCredit > 0) {
                    messageBuilder.append(" ");
                    messageBuilder.append(mApp.getSpString(R.string.referral_message_signup,
                            "referral_message_signup", newSignupCredit, orgCreditsAlias));
                } else if (firstTransactionCredit > 0) {
                    messageBuilder.append(" ");
                    messageBuilder.append(mApp.getSpString(R.string.referral_message_first_transaction,
                            "referral_message_first_transaction", firstTransactionCredit, orgCreditsAlias));
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            // A non-empty stored deep link is used; otherwise the store listing URL is built from
            // the packageName string resource.
            if (utility.getUserInfoByStringKey("referCodeDeepLink").length() > 0) {
                deepLink = utility.getUserInfoByStringKey("referCodeDeepLink");
            } else {
                deepLink = "https://play.google.com/store/apps/details?id=" + getResources().getString(R.string.packageName);
            }
            messageBuilder.append(" ");
            messageBuilder.append(mApp.getSpString(R.string.app_download_link,
                    "app_download_link", deepLink));
            message = messageBuilder.toString();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // An ACTION_SEND intent with text/plain lets the user pick any app that accepts shared
            // text.
            getActivity().startActivity(intent);
        });
        try {
            // Any missing key read with getJSONObject or getInt in this block, such as
            // maxReferralCount or walletSettings, throws, and the WebView is then left without
            // content because loading happens last in the try.
            JSONObject referralJsonObj = utility.getOrgResponseJson().getJSONObject("referEarnSettings");
            StringBuilder contentBuilder = new StringBuilder("<html><body>");
            contentBuilder.append("<p><b>" + mApp.getSpString(R.string.term_n_condition, "term_n_condition") + "</b></p>" +
                    "<ul ><li style=\"margin-top: 15px;\">" + mApp.getSpString(R.string.refer_a_friend_message,
                    "refer_a_friend_message", referralJsonObj.getInt("maxReferralCount")) + "</li>" +
                    "<li style=\"margin-top: 15px;\">" + mApp.getSpString(R.string.unique_device_label,
                    "unique_device_label") + "</li>");
            if (referralJsonObj.has("newSignup")) {
                JSONObject newSignupJsonObj = referralJsonObj.getJSONObject("newSignup");
                // optInt treats a missing entry as 0, so a list item appears only when at least
                // one of the two amounts is positive.
                if ((newSignupJsonObj.optInt("referrer", 0) > 0) || (newSignupJsonObj.optInt("referee", 0) > 0)) {
                    contentBuilder.append("<li style=\"margin-top: 15px;\">");
                    contentBuilder.append(mApp.getSpString(R.string.new_signup_msg, "new_signup_msg"));
                    // The referrer and referee sentences are appended inside the same list item,
                    // after its label.
                    if ((newSignupJsonObj.optInt("referrer", 0) > 0)) {
                        contentBuilder.append(mApp.getSpString(R.string.referrer_msg,
                                "referrer_msg", newSignupJsonObj.getInt("referrer"), orgCreditsAlias));

                    }
                    if (newSignupJsonObj.optInt("referee", 0) > 0) {
                        contentBuilder.append(mApp.getSpString(R.string.referee_msg,
                                "referee_msg", newSignupJsonObj.getInt("referee"), orgCreditsAlias));
                        contentBuilder.append("</li>");
                    }
                }
            }
            if (referralJsonObj.has("firstTransaction")) {
                JSONObject firstTrnJsonObj = referralJsonObj.getJSONObject("firstTransaction");
                // The firstTransaction item follows the same rule as newSignup: a label when
                // either amount is positive, then a sentence for each positive amount.
                if ((firstTrnJsonObj.optInt("referrer", 0) > 0) || (firstTrnJsonObj.optInt("referee", 0) > 0)) {
                    contentBuilder.append("<li style=\"margin-top: 15px;\">");
                    contentBuilder.append(mApp.getSpString(R.string.rne_first_transaction_label, "rne_first_transaction_label"));
                }
                if ((firstTrnJsonObj.optInt("referrer", 0) > 0)) {
                    contentBuilder.append(mApp.getSpString(R.string.referrer_msg,
                            "referrer_msg", firstTrnJsonObj.getInt("referrer"), orgCreditsAlias));
                }
                if ((firstTrnJsonObj.optInt("referee", 0) > 0)) {
                    contentBuilder.append(mApp.getSpString(R.string.referee_msg,
                            "referee_msg", firstTrnJsonObj.getInt("referee"), orgCreditsAlias));
                    contentBuilder.append("</li>");
                }
            }
            String currencyCode = utility.getCurrencyCode();
            // An empty stored currency code falls back to INR for both the credit lookup and the
            // symbol.
            if (currencyCode.isEmpty()) {
                currencyCode = "INR";
            }
            double creditValue = 1;
            if (utility.getOrgResponseJson().getJSONObject("walletSettings").has("creditValue")) {
                // The credit value is looked up by currency code inside walletSettings.creditValue
                // and stays 1 when the code has no entry or creditValue is absent.
                creditValue = utility.getOrgResponseJson().getJSONObject("walletSettings").getJSONObject("creditValue").optDouble(currencyCode, 1);
            }
            // The double is concatenated as Java prints it, so after the currency symbol the
            // default 1 shows as 1.0 and a stored 0.5 as 0.5.
            contentBuilder.append("<li style=\"margin-top: 15px;\"><b>1 " + utility.getOrgCreditsAlias() + " = " +
                    Utility.getCurrencySymbol(currencyCode) + creditValue + "</b>");
            // ApiClient.BASE_URL is passed as the base URL, so any relative links in the HTML
            // resolve against it.
            mWebView.loadDataWithBaseURL(ApiClient.BASE_URL, contentBuilder.toString(), "text/html", "UTF-8", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
