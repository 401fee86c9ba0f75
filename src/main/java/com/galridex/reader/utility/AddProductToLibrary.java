/*
 * Adds one BookEntity to the current user's library on a background thread, with itemLabel
 * choosing the endpoint, the id parameter, the dialog texts and the home tab. onPreExecute shows a
 * progress dialog the user cannot cancel. In deep-link mode with a logged-in session,
 * doInBackground first repeats the login to refresh the org, user and session ids on the
 * application object, then posts the add request. The steps pass results as the strings "true" and
 * "false", and onPostExecute either offers to open the library or shows a toast.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProductToLibrary extends AsyncTask<Void, Void, String> {

    /**
     * Created lazily in onPreExecute and set back to null in onPostExecute, so each run builds a
     * fresh dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * itemLabel without its first three characters, for example "addCourse" becomes "Course".
     */
    private String itemType = "";

    private boolean deepLinkFlag;
    private ApplicationLevel mApp;
    /**
     * Held weakly so the task does not keep the caller alive, which means each get() may return
     * null once the context is collected.
     */
    private WeakReference<Context> contextRef;
    private SessionUtility session;
    /**
     * Must not be null and must have at least three characters, because onPreExecute calls
     * substring(3) on it; it also forms the request path.
     */
    public String itemLabel;

    private BookEntity mItem;

    public AddProductToLibrary(Context context, boolean deepLinkFlag, BookEntity item, String itemLabel) {
        contextRef = new WeakReference<>(context);

        this.deepLinkFlag = deepLinkFlag;
        mApp = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(context);
        this.mItem = item;
        this.itemLabel = itemLabel;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // "addBook" gives "Book" and "addPackage" gives "Package"; a label shorter than three
        // characters throws StringIndexOutOfBoundsException here.
        itemType = itemLabel.substring(3);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        // Only a course uses the localized course label; every other type inserts the raw suffix
        // text, such as "Assessment".
        if (itemType.equalsIgnoreCase("course")) {
            progressDialog.setMessage(mApp.getSpString(R.string.adding_item_to_library, "adding_item_to_library", contextRef.get().getString(R.string.course_label)));
        } else {
            progressDialog.setMessage(mApp.getSpString(R.string.adding_item_to_library, "adding_item_to_library", itemType));
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... params) {

        // app in deep link mode, simply do the login in background and then add the item
        if (deepLinkFlag && session.isLoggedIn()) {
            try {
                // The returned "true" or "false" is ignored, so a failed or malformed login still
                // goes on to the add request with whatever user id mApp holds.
                doLoginInBackground();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return addItemToUserLibrary();

    }

    /**
     * Returns "true" only when the login reply's _id matches the stored organisation id and the
     * follow-up user fetch also returns status 200; every other path returns "false", some after
     * the ids on mApp have already been updated.
     */
    private String doLoginInBackground() throws JSONException {

        Utility.offLineMode = false;

        mApp.setOrgId(session.getOrgId());
        boolean sso = false;
        HashMap<String, String> user_details = session.getUserDetails();

        // Starting from a sentinel response keeps response non-null if doPostRequest throws, so
        // the status check below still runs.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        Map<String, String> pageParams = new HashMap<String, String>();

        String logincreden = "";

        mApp.setOrgId(user_details.get("organisation_id"));

        mApp.setUserId(user_details.get("user_id"));

        // With SSO the saved token goes in the email field with an empty password and group
        // "SSOTOKEN"; an empty token returns "false" before any request is sent.
        if (session.getBooleanFromOrgByTag("ssoEnabled", false)) {

            sso = true;

            logincreden = session.getSsoToken();

            if (logincreden.isEmpty()) {
                return "false";
            }

            pageParams.put("email", logincreden);
            pageParams.put("password", "");
            pageParams.put("group", "SSOTOKEN");
        } else {
            logincreden = user_details.get("email");

            pageParams.put("email", logincreden);
            pageParams.put("password", user_details.get("password"));

        }

        pageParams.put("app", "android");
        pageParams.put("deviceId", Utility.getDeviceId(mApp.getApplicationContext()));
        pageParams.put("model", mApp.getDeviceName());
        pageParams.put("osversion", mApp.getOsVersion());

        // institute login pubId, if one is set
        if (session.getInstituteLoginPubId().length() > 0) {
            pageParams.put("pubId", session.getInstituteLoginPubId());
        }

        try {
            response = ApiClient.doPostRequest("login", pageParams);

        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }

        if (response.getStatusCode() == 200) {

            // A malformed body or a missing key throws JSONException, which propagates to
            // doInBackground and is printed there.
            JSONObject jobj = new JSONObject(response.getResponse());

            // The login is accepted only for the organisation already stored in the session's user
            // details.
            if (jobj.getString("_id").equals(user_details.get("organisation_id"))) {

                mApp.setOrgId(jobj.getString("_id"));

                mApp.setUserId(jobj.getString("userId"));

                mApp.setSessionId(jobj.getString("authToken"));

                // The user profile is fetched again only for SSO, or when the stored profile email
                // differs from the email kept with the credentials.
                if (sso || !session.getUserInfoByStringKey("email").equalsIgnoreCase(user_details.get("email"))) {

                    pageParams.clear();

                    response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                    if (sso) {
                        // With SSO the email the server returned is used, because the credential
                        // sent was the token and not an email.
                        pageParams.put("email", jobj.getString("userEmail"));
                    } else {
                        pageParams.put("email", user_details.get("email"));
                    }

                    try {
                        response = ApiClient.doGetRequest("/user/get", pageParams);

                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }

                    if (response.getStatusCode() == 200) {

                        JSONObject obj = new JSONObject(response.getResponse());

                        session.saveUserInPrefs(obj.toString());

                        return "true";
                    }

                }

                return "false";

            } else {
                return "false";
            }
        } else {
            return "false";
        }
    }

    @Override
    protected void onPostExecute(String str) {

        try {
            // The dismiss is guarded because dismissing a dialog whose window has gone throws
            // IllegalArgumentException; finally clears the field either way.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {

        } finally {
            progressDialog = null;
        }
        if (str.equals("true")) {
            Context context = contextRef.get();
            // Showing a dialog on a collected, finishing or destroyed activity would fail, so a
            // success is then dropped without any UI.
            if (context == null || (context instanceof Activity
                    && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()))) {
                return;
            }
            String msg = "";
            // "addVideo" uses the word "Book", "addBook" leaves msg empty, and any other label,
            // including "addPackage", uses "Package".
            switch (itemLabel) {
                case "addVideo":
                    msg = mApp.getSpString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", "Book");
                    break;
                case "addCourse":
                    msg = mApp.getSpString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", contextRef.get().getString(R.string.course_label));
                    break;
                case "addBook":
                    break;
                case "addAssessment":
                    msg = mApp.getSpString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", "Assessment");
                    break;
                default:
                    msg = mApp.getSpString(R.string.adding_item_to_library_msg, "adding_item_to_library_msg", "Package");
                    break;
            }
            new AlertDialog.Builder(contextRef.get())
                    .setTitle(mApp.getSpString(R.string.success, "success"))
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(mApp.getSpString(R.string.gotolibrary, "gotolibrary"), (dialog, which) -> {
                        ((Activity) contextRef.get()).finish();
                        dialog.dismiss();
                        // The positive button finishes the current screen (the cast assumes the
                        // context is an Activity) and restarts HomeScreenActivity in a new task,
                        // because CLEAR_TASK together with NEW_TASK clears the old one.
                        Intent i = new Intent(contextRef.get(), HomeScreenActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        switch (itemLabel) {
                            case "addVideo":
                                i.putExtra("GO_TO_TAB", "My Videos");
                                break;
                            case "addCourse":
                                i.putExtra("GO_TO_TAB", "My Courses");
                                break;
                            case "addAssessment":
                                i.putExtra("GO_TO_TAB", "My Assessments");
                                break;
                            default:
                                // "addBook", "addPackage" and any unknown label all land on the
                                // eBooks tab.
                                i.putExtra("GO_TO_TAB", "My eBooks");
                                i.putExtra("GO_TO_SUB_TAB", "All eBooks");
                                break;
                        }
                        contextRef.get().startActivity(i);
                    }).setNegativeButton(mApp.getSpString(R.string.later, "later"), (dialog, which) -> {
                dialog.dismiss();
            }).show();
        } else {
            // On failure a toast is shown only if the context is still reachable.
            Context context = contextRef.get();
            if (context != null)
                Toast.makeText(context, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends userId plus one id key named after the label, for example "addCourse" posts courseId
     * to "/bs/users/addCourse". Returns "true" only for status 200, so a thrown request leaves the
     * sentinel status and gives "false".
     */
    private String addItemToUserLibrary() {

        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        Map<String, String> pageParams = new HashMap<String, String>();

        pageParams.put("userId", mApp.getUserId_2());

        switch (itemLabel) {
            case "addVideo":
                pageParams.put("videoId", mItem.getBookId());
                break;
            case "addCourse":
                pageParams.put("courseId", mItem.getBookId());
                // The country is sent only when the session requires it and holds a non-null code.
                if (session.isCountryCodeRequired() && session.getCountryCode() != null) {
                    pageParams.put("country", session.getCountryCode());
                }
                // For a variant, pid and vid are read from the item's stored JSON; if "vid" is
                // missing, pid is still kept, and the request is sent either way.
                if (mItem.isProductVariant()) {
                    try {
                        JSONObject productJsonObject = new JSONObject(mItem.getBookJsonObject());
                        pageParams.put("pid", productJsonObject.getString("pid"));
                        pageParams.put("vid", productJsonObject.getString("vid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Affiliate codes are attached only to course purchases.
                String affiliateInfo = session.getAffiliateJson();
                if (!affiliateInfo.isEmpty()) {
                    try {
                        JSONObject affiliateData = new JSONObject(affiliateInfo);
                        if (affiliateData.has("type") && affiliateData.getString("type").equalsIgnoreCase("lifelong")) {
                            // this is lifelong coupon so use it irrespective of any time check
                            pageParams.put("affiliateCode", affiliateData.getString("affCode"));
                        } else {// not a lifelong coupon code check the expiry of the coupon
                            // Elapsed milliseconds are divided by 3600000 into whole hours and
                            // compared to 24 times days (default 1). A timestamp 30 hours old with
                            // days 1 fails (30 < 24 is false) and resets the stored JSON, while
                            // days 2 passes (30 < 48) and sends the code.
                            int numberOfDays = affiliateData.optInt("days", 1);
                            if ((((System.currentTimeMillis() - affiliateData.getLong("timeStamp")) / 3600000) < (24 * numberOfDays))) {//coupon can still be used
                                pageParams.put("affiliateCode", affiliateData.getString("affCode"));
                            } else {
                                // reset the JSON object
                                session.resetAffiliateJson();
                            }
                        }
                    } catch (JSONException e) {
                        // A missing "timeStamp" or "affCode" lands here, so no code is sent and
                        // the stored JSON is not reset.
                        e.printStackTrace();
                    }
                }

                break;
            case "addBook":
                pageParams.put("bookId", mItem.getBookId());
                break;
            case "addPackage":
                pageParams.put("packageId", mItem.getBookId());
                break;
            case "addAssessment":
                pageParams.put("assessmentId", mItem.getBookId());
                break;
            // An unknown label sends only userId.
            default:
                break;
        }

        try {

            response = ApiClient.doPostRequest("/bs/users/" + itemLabel, pageParams);

        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }

        if (response.getStatusCode() == 200) {
            return "true";
        } else {
            return "false";
        }
    }
}
