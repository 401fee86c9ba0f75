/*
 * Fetches one store item's description from a type-specific endpoint and shows it as HTML in a
 * WebView, with a progress bar while the request runs. onActivityCreated reads the item's web URL
 * and type from the arguments, then either redisplays a description saved in the instance state or
 * starts getItemDataFromServer. The task parses the first element of the response's data array
 * into mBook. Its onPostExecute copies the description into mBookDescription, which
 * onSaveInstanceState stores for the next recreation.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreItemDescriptionFragment extends Fragment {
    private WebView mDescriptionView;
    private String itemWebUrl = "", itemType = "";
    private BookEntity mBook;
    private String mBookDescription = "";
    private ProgressBar mProgressBar;
    private String mCountryCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so mBook and mBookDescription, across configuration changes;
        // onCreateView still rebuilds the WebView.
        this.setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Holds whatever the last successful fetch produced, or an empty string before that.
        outState.putString("DESCRIPTION", mBookDescription);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_book_description_fragment, container, false);
        mDescriptionView = (WebView) view.findViewById(R.id.bookstore_book_description_textview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.description_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SessionUtility prefs = SessionUtility.getInstance(getActivity());
        // When the session does not require a country code, mCountryCode stays null and no country
        // parameter is sent.
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        Bundle args = this.getArguments();
        if (args != null) {
            itemWebUrl = args.getString("ITEM_WEB_URL");
            itemType = args.getString("ITEM_TYPE");
        }
        String savedDescription = savedInstanceState != null ? savedInstanceState.getString("DESCRIPTION") : null;
        // An empty or missing saved description triggers a new fetch instead of showing blank
        // HTML.
        if (savedDescription != null && savedDescription.length() > 0) {
            mBookDescription = savedDescription;
            // A null base URL loads the HTML with no origin for relative links.
            mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
        } else
            new getItemDataFromServer().execute(itemWebUrl);
    }

    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String uri = "";
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> reqParams = new HashMap<>();
            if (mCountryCode != null) {
                reqParams.put("country", mCountryCode);
            }
            // Any other type, courses included, leaves uri empty, so the request path is only the
            // encoded id.
            if (itemType.equalsIgnoreCase("eBooks")) {
                uri = "books/description/";
            } else if (itemType.equalsIgnoreCase("assessments")) {
                uri = "assessments/description/";
            } else if (itemType.equalsIgnoreCase("packages")) {
                uri = "packages/description/";
            }else if(itemType.equalsIgnoreCase("videos")){
                uri = "videos/description/";
            }

            try {
                // The id is URL-encoded so it forms one path segment. An encoding failure is an
                // IOException and ends in the "false" result.
                response = ApiClient.doGetRequest(uri + URLEncoder.encode(params[0], "UTF-8"), reqParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    // Only the first element of the data array is used; an empty array throws and
                    // leads to the "false" result.
                    JSONObject data = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
                    mBook = Utility.parseProductResponse(data, itemType, mCountryCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The result is a string flag; onPostExecute reads mBook only when it is "true".
                return "true";
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            // Any failure, including a non-200 status, shows the localized no-data message instead
            // of an error.
            if (s.equals("true")) {
                mBookDescription = mBook.getDescription();
                // An empty JSON object string is treated the same as a missing description.
                if (mBookDescription == null || mBookDescription.length() <= 0 || mBookDescription.equals("{}")) {
                    mDescriptionView.loadDataWithBaseURL(null, ApplicationLevel.getInstance().getSpString(R.string.no_data_found, "no_data_found"), "text/html", "UTF-8", null);
                } else
                    mDescriptionView.loadDataWithBaseURL(null, mBookDescription, "text/html", "UTF-8", null);
            } else
                mDescriptionView.loadDataWithBaseURL(null, ApplicationLevel.getInstance().getSpString(R.string.no_data_found, "no_data_found"), "text/html", "UTF-8", null);
        }
    }
}
