/*
 * Fetches the user's question bookmarks from the server and shows them as one generated HTML page
 * in a WebView. When the activity is created, raw script and style resources are read into tag
 * strings. LoadBookmarks then fills the shared mBookmarksList on a background thread and builds
 * the page from those strings and the list on the main thread. Script in the page can call back
 * through BookMarkJSHandler, which starts a LoadAssessmentTask for an assessment id. onDestroy
 * cancels both tasks.
 */
package com.galridex.reader.fragments;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.QuestionBookMarkEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookmarkedQuestions extends Fragment{

    private WebView mWebView;

    private ArrayList<QuestionBookMarkEntity> mBookmarksList;

    private LoadBookmarks mLoadBookmarks;
    private ProgressBar mProgressBar;
    /**
     * These four hold complete style or script tags, not bare file contents. They start empty, so
     * if a resource read fails, page assembly still works with blank pieces.
     */
    private String assessmentCss;
    private String assessmentJs;
    private String jquery;
    private String mathJaxJsSource;
    private LoadAssessmentTask mLoadAssessmentTask;
    private ApplicationLevel mApp;

    public MyBookmarkedQuestions()  {
        mBookmarksList = new ArrayList<>();
        assessmentCss = "";
        assessmentJs = "";
        jquery = "";
        mathJaxJsSource = "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This runs again whenever the fragment's view is recreated, so mWebView and mProgressBar
        // always refer to the current layout. onActivityCreated and LoadBookmarks depend on both
        // being set.
        View v = inflater.inflate(R.layout.webview_fragment, container,
                false);

        mWebView = v.findViewById(R.id.webview);
        mProgressBar = v.findViewById(R.id.webview_progress_bar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        if(getActivity() != null) {
            getActivity().setTitle(mApp.getSpString(R.string.mybookmarks, "mybookmarks"));
        }

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);

        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);


        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // This exposes BookMarkJSHandler to page script as the global JsInterface object. It is
        // registered before the page is loaded in onPostExecute, so that page can see it.
        mWebView.addJavascriptInterface(new BookMarkJSHandler(), "JsInterface");

        // Inline the raw script and style resources so they can be embedded in the page
        Resources res = getResources();
        InputStream in_s;
        byte[] b;
        // Each resource is read with one read call into a buffer sized by available(), then
        // wrapped in its tag. One failed read skips all later reads, and those fields keep their
        // earlier values.
        try {
            in_s = res.openRawResource(R.raw.question_bookmark);

            b = new byte[in_s.available()];
            in_s.read(b);
            assessmentJs = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            in_s.close();

            in_s = res.openRawResource(R.raw.jquery_min);

            b = new byte[in_s.available()];
            in_s.read(b);
            jquery = "\n\n<script type=\"text/javascript\">\n\n" + new String(b) + "\n</script>\n\n";
            in_s.close();

            in_s = res.openRawResource(R.raw.mathjax);

            b = new byte[in_s.available()];
            in_s.read(b);
            mathJaxJsSource = "\n<script type=\"text/javascript\">\n" + new String(b) + "\n</script>\n";
            in_s.close();




            in_s = res.openRawResource(R.raw.bookmark);

            b = new byte[in_s.available()];
            in_s.read(b);
            assessmentCss = "<style type=\"text/css\">\n\n" + new String(b) + "\n\n</style>";
            in_s.close();



        } catch (Exception e) {
            e.printStackTrace();
        }

        // The web view is recreated with the fragment's view, so reload the list each time
        mBookmarksList.clear();
        // The list was just cleared, so this check always passes. Every call therefore starts a
        // fresh load after cancelling any earlier one.
        if(mBookmarksList.size() == 0) {
            if (mLoadBookmarks != null)
                mLoadBookmarks.cancel(true);

            mLoadBookmarks = new LoadBookmarks();
            mLoadBookmarks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts a running background step. A cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so neither task's result callback reaches the
        // destroyed view.
        if (mLoadAssessmentTask != null)
            mLoadAssessmentTask.cancel(true);
        if (mLoadBookmarks != null)
            mLoadBookmarks.cancel(true);
        super.onDestroy();
    }

    private class LoadBookmarks extends AsyncTask<Void,Void,String>
    {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // This returns one of three strings that onPostExecute compares: true, false or
            // no_internet. A missing activity counts as false.
            if (getActivity() == null)
                return "false";
            if(Utility.isInternetConnected(getActivity())) {
                Map<String, String> urlParams = new HashMap<>();
                urlParams.put("type", "question");
                // Only the first 300 bookmarks are requested, starting from offset 0.
                urlParams.put("limit", "300");
                urlParams.put("skip", "0");
                try {
                    ServiceResponse serviceResponse = ApiClient.doGetRequest("bookmark/get", urlParams);

                    // Any status other than 200 falls through to the false return below.
                    if (serviceResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {

                        JSONObject json = new JSONObject(serviceResponse.getResponse());

                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            QuestionBookMarkEntity entity = new QuestionBookMarkEntity();
                            entity.setCourseId(object.getString("courseId"));
                            // createdDate is an object whose $date string is converted by
                            // Utility.stringToGalridexDate. If any entry lacks a key, a
                            // JSONException is thrown and the whole load reports false, even
                            // though earlier entries were already added to the list.
                            JSONObject object1 = object.getJSONObject("createdDate");
                            entity.setCreatedDate(Utility.stringToGalridexDate(object1.getString("$date")));
                            entity.setId(object.getString("_id"));
                            entity.setQuestionId(object.getString("itemId"));
                            entity.setQuestionText(object.getString("textSummary"));
                            entity.setQuizId(object.getString("assessmentId"));
                            entity.setQuizTitle(object.getString("quizeTitle"));

                            mBookmarksList.add(entity);

                        }
                        return "true";
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                return "false";
            } else {
                return "no_internet";
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress bar is hidden for every result, including errors.
            mProgressBar.setVisibility(View.GONE);

            if(s.equals("true")) {
                // If the response succeeds but its data array is empty, the page shows plain text
                // instead.
                if (mBookmarksList.size() > 0) {
                    // The format call yields /font/RobleAltBook.otf. This root-relative URL
                    // resolves against the base URL passed to loadDataWithBaseURL. The font
                    // applies to every direct body child except elements with class header.
                    String customFont = "<style type=\"text/css\">" + "@font-face{ font-family:unicode; src: url('" + String.format("/font/%s.otf", "RobleAltBook") + "')} body > :not(.header){font-family:unicode;font-size:16px;line-height: 1.5rem;}" + "</style>";
                    // jQuery is placed before the bookmark script, so jQuery is already defined
                    // when that script runs at load time. The MathJax configuration script loads
                    // from the app's assets.
                    String htmlPre = "<html> <head>\n" +
                            "\n" +
                            "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/ " +
                            "http-equiv=\"Content-type\" " +
                            "value=\"text/html; charset=utf-8\">\n" +
                            "\n" + assessmentCss + "\n\n" + customFont + "\n\n" + jquery + "\n\n" + assessmentJs + "\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n" +
                            "\n" +
                            "\n" +
                            "\n" +
                            "</head>" +
                            "<body>";
                    StringBuilder buffer = new StringBuilder();
                    for (QuestionBookMarkEntity entity : mBookmarksList) {
                        // The id and quiz id go into single-quoted data attributes. Encoding turns
                        // a quote in a value such as a'b into a&#39;b, so the value cannot end the
                        // attribute early.
                        buffer.append("<div class=\"question_text\" data-id='" + htmlEncode(entity.getId()) + "' data-quizid='" + htmlEncode(entity.getQuizId()) + "'>\n");
                        buffer.append(htmlEncode(entity.getQuizTitle()));
                        buffer.append("<div class=\"date\">" + entity.getCreatedDate() + "</div>");
                        buffer.append("<div class=\"question\">" + entity.getQuestionText() + "</div>");
                        buffer.append("\n" + "</div> ");
                    }
                    // The inlined MathJax source is placed after all question blocks, just before
                    // the body closes.
                    String htmlPost = mathJaxJsSource + "</body>\n" +
                            "\n" +
                            "</html>";

                    // The base URL is what makes the font path and any relative links in the
                    // question text resolve against the server.
                    mWebView.loadDataWithBaseURL(ApiClient.BASE_URL, htmlPre + buffer.toString() + htmlPost, "text/html", "UTF-8", null);
                } else {
                    mWebView.loadDataWithBaseURL(ApiClient.BASE_URL, "No data Found", "text/html", "UTF-8", null);
                }
            } else if(s.equals("no_internet")) {
                Toast.makeText(getContext(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Null becomes an empty string, so a missing id or title produces an empty attribute or text
     * instead of a NullPointerException.
     */
    private static String htmlEncode(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    private class BookMarkJSHandler {
        public BookMarkJSHandler() {
        }

        @JavascriptInterface
        public void loadBookMark(String assessmentId) {
            // WebView calls this on its own thread, not the main thread. Any earlier assessment
            // load is cancelled first, so only the task from the most recent call keeps running.
            if (mLoadAssessmentTask != null)
                mLoadAssessmentTask.cancel(true);
            mLoadAssessmentTask = new LoadAssessmentTask(getActivity(), assessmentId);
            mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
