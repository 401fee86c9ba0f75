/*
 * Sends the app's HTTPS requests to the reader API and turns each reply into a ServiceResponse
 * holding the body text and status code, or into a byte array or open stream for downloads. Most
 * methods add the org id, user id, session token, client markers and app version from
 * ApplicationLevel, either as query parameters or as form fields. When a reply body is exactly
 * "Session time out", doLoginTask logs in again through doPostRequest and stores the new token in
 * ApplicationLevel, and the request is sent once more with the refreshed authToken. On most paths
 * a 503 reply opens AppMaintenanceActivity and the method returns null. The static
 * isLoginTaskInProgress flag links doLoginTask with the session-checking doGetRequest, which polls
 * it.
 */
package com.galridex.reader.network;

import android.content.Context;
import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the flags below are shared by every caller and thread in the process.
 */
public class ApiClient {

    /**
     * Read once when the class loads, from the system property or else the built-in default.
     * Relative api names such as "login" are appended directly, so the value needs its trailing
     * slash.
     */
    public static final String BASE_URL = System.getProperty("galridex.api.base", "https://api.example/readerapi/");

    /**
     * Set true at the start of doLoginTask and reset in its finally block; doGetRequest with
     * requireSession polls it while another login runs.
     */
    private static boolean isLoginTaskInProgress = false;
    /**
     * Written on every doPostRequest call to record whether the target was a full URL or a path
     * under BASE_URL.
     */
    private static boolean isAbsoluteUrl = false;

    /**
     * Uploads one chunk of bytes as a multipart "file" part, followed by one text part per params
     * entry. The status picks the stream: input stream on 200, error stream otherwise.
     */
    public static ServiceResponse doPostRequestWithMultiPart(String url, Map<String, String> params,
                                                             byte[] chunkData, String fileName, String mimeType) throws IOException {

        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        // Session and version values travel in the query string here, so params need not carry
        // them, and the log call below shows the URL without them.
        String urlString = BASE_URL + url + "?" + "orgId=" + applicationLevel.getOrgId() + "&userId=" + applicationLevel.getUserId_2() +
                "&authToken=" + applicationLevel.getSessionId() + "&mobile=mobile" + "&version=" + applicationLevel.getAppVersion();

        GalridexLogger.info("URL=======", BASE_URL + url);
        URL urlObj = new URL(urlString);
        // Separator between parts; it must match the boundary declared in the Content-Type header
        // and the closing "--" marker written after the last part.
        String boundaryString = "*****";
        DataOutputStream dos;
        int serverResponseCode = 0;
        String responseFromServer;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(4000);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryString);

            // Opening the output stream commits the request headers, so every setRequestProperty
            // call has to come before this.
            dos = new DataOutputStream(connection.getOutputStream());
            // The file part goes first: boundary line, disposition naming field "file" with the
            // given file name, content type, blank line, raw bytes, then CRLF.
            dos.writeBytes("--" + boundaryString + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
                    + fileName + "\"" + "\r\n");
            dos.writeBytes("Content-Type:" + mimeType + "\r\n");
            dos.writeBytes("\r\n");
            dos.write(chunkData);
            dos.writeBytes("\r\n");

            // Each params entry becomes its own text/plain part. Values are written as UTF-8
            // bytes, but header lines, keys and the file name go through writeBytes, which keeps
            // only the low byte of each char, so they are expected to be ASCII.
            for (String key : params.keySet()) {

                String value = (String) params.get(key);
                dos.writeBytes("--" + boundaryString + "\r\n");
                dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                dos.writeBytes("Content-Type: text/plain" + "\r\n");
                dos.writeBytes("\r\n");
                dos.write(value.getBytes(StandardCharsets.UTF_8));
                dos.writeBytes("\r\n");
            }
            // The boundary with a trailing "--" marks the end of the body; without it the server
            // cannot tell the last part is complete.
            dos.writeBytes("--" + boundaryString + "--" + "\r\n");
            dos.flush();
            dos.close();
            // getResponseCode sends the request and blocks until the status line arrives.
            serverResponseCode = connection.getResponseCode();
            // Any status other than 200 is read from the error stream, so the caller still gets
            // the server's message text together with the code.
            if (serverResponseCode == 200) {
                responseFromServer = IOUtils.toString(new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")));
            } else {
                responseFromServer = IOUtils.toString(new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8")));
            }
            return new ServiceResponse(responseFromServer, serverResponseCode);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }

    /**
     * Posts params as a form body to BASE_URL plus api. It adds no session fields of its own, and
     * touches authToken only when a session timeout forces a retry.
     */
    public static ServiceResponse doPaytmPostRequest(String api, Map<String, String> params) throws IOException {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        StringBuilder postData = new StringBuilder();
        ServiceResponse httpResult;

        HttpsURLConnection connection = null;
        // Null values are skipped, and each pair ends with "&". For example, {a=1, b="x y"} yields
        // "a=1&b=x+y&", in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                postData.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");
            }
        }

        GalridexLogger.info("URL=======", BASE_URL + api);
        URL url = new URL(BASE_URL + api);
        try {
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            out.write(postData.toString());
            out.flush();
            // On this first request only 200 reads the input stream; every other status, 503
            // included, reads the error stream.
            int statusCode = connection.getResponseCode();
            BufferedReader br;
            if (statusCode == 200) {
                br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } else
                br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            String resultLine = IOUtils.toString(br);

            // This is an exact match on the whole body, so any extra text or whitespace makes the
            // reply count as a normal response.
            if (resultLine.equals("Session time out")) {
                try {

                    // doLoginTask swallows IOException itself and only JSONException reaches here.
                    // Either way the request is re-sent with whatever session id ApplicationLevel
                    // now holds, which is "" if the login failed, because doLoginTask clears it
                    // first.
                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This writes into the caller's map, so the caller sees the new authToken
                // afterwards.
                params.put("authToken", applicationLevel.getSessionId());

                postData = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        postData.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");
                    }
                }
                // A fresh connection is opened on the same URL because an HttpsURLConnection
                // carries only one request. The finally block disconnects whichever connection the
                // variable holds last.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(4000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                out.write(postData.toString());
                out.flush();
                statusCode = connection.getResponseCode();
                if (statusCode == 200) {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                } else if (statusCode == 503) {
                    // Callers receive null here and must check for it before reading the response.
                    startAppMaintenanceActivity();
                    return null;
                } else
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
                resultLine = IOUtils.toString(br);
                httpResult = new ServiceResponse(resultLine, statusCode);

            } else {
                httpResult = new ServiceResponse(resultLine, statusCode);
            }
            return httpResult;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }

    /**
     * Overwrites orgId, userId, authToken, os and version in the caller's map. "mobile" is added
     * only when absent, so a caller can supply its own value. The api may be a path under BASE_URL
     * or a full URL.
     */
    public static ServiceResponse doPostRequest(String api, Map<String, String> params) throws IOException {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        params.put("orgId", applicationLevel.getOrgId());
        params.put("userId", applicationLevel.getUserId_2());
        params.put("authToken", applicationLevel.getSessionId());
        if (!params.containsKey("mobile")) {
            params.put("mobile", "mobile");
        }
        params.put("os", "android");
        params.put("version", applicationLevel.getAppVersion());

        GalridexLogger.info("URL=======", BASE_URL + api);

        StringBuilder urlString = new StringBuilder();
        // Entries with null values are left out of the body; the rest are joined as key=value&
        // with a trailing ampersand.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                if (param.getValue() != null) {
                    urlString.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");

                }
            }
        }
        ServiceResponse httpResult;

        HttpsURLConnection connection = null;
        URL url;
        try {
            String finalUrl;
            if (api.startsWith("http")) {
                isAbsoluteUrl = true;
                finalUrl = api;
            } else {
                isAbsoluteUrl = false;
                finalUrl = BASE_URL + api;
            }

            url = new URL(finalUrl);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
            String encodedParams = urlString.toString();
            out.write(encodedParams);
            out.flush();
            int statusCode = connection.getResponseCode();
            BufferedReader br;
            if (statusCode == 200) {
                br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } else if (statusCode == 503) {
                startAppMaintenanceActivity();
                return null;
            } else
                br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            String resultLine = IOUtils.toString(br);

            // A timed-out session triggers one login and one retry; a second "Session time out" on
            // the retry is returned as an ordinary response.
            if (resultLine.equals("Session time out")) {
                try {

                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only authToken is refreshed in the body; orgId and userId keep the values put
                // before the login, even if doLoginTask stored new ones.
                params.put("authToken", applicationLevel.getSessionId());

                urlString = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        urlString.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");
                    }
                }
                // Reuses url, so an absolute target from the first attempt is kept on the retry.
                connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(4000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8);
                encodedParams = urlString.toString();
                out.write(encodedParams);
                out.flush();
                statusCode = connection.getResponseCode();
                if (statusCode == 200) {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                } else if (statusCode == 503) {
                    startAppMaintenanceActivity();
                    return null;
                } else
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
                resultLine = IOUtils.toString(br);
                httpResult = new ServiceResponse(resultLine, statusCode);

            } else {
                httpResult = new ServiceResponse(resultLine, statusCode);
            }
            return httpResult;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Runs when requireSession is set and either the user id or the session id is empty. If a
     * login is already running it polls every 2000 ms until a session appears or the flag clears;
     * otherwise it runs the login itself. Then it delegates to the two-argument doGetRequest.
     */
    public static ServiceResponse doGetRequest(String api, Map<String, String> params, boolean requireSession) throws IOException {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        if (requireSession
                && (applicationLevel.getUserId_2().equals("") || applicationLevel.getSessionId().equals(""))) {
            if (isLoginTaskInProgress) {
                // Wait for the running login to provide a session
                while (isLoginTaskInProgress && applicationLevel.getSessionId().equals("")) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Clearing the flag after the wait means a later caller that still finds an empty
                // session starts its own login instead of waiting.
                isLoginTaskInProgress = false;
                return doGetRequest(api, params);
            } else {
                try {
                    // When this thread runs the login, the request follows as soon as it returns,
                    // whether the login succeeded or not.
                    doLoginTask();
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }
        return doGetRequest(api, params);
    }

    /**
     * Opens a GET and hands back the live response stream without disconnecting, so the caller
     * owns the stream and must close it. On IOException the stack trace is printed and null is
     * returned.
     */
    public static InputStream doGetInputStream(URL url) {
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
            urlConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            urlConnection.connect();

            in = urlConnection.getInputStream();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is dropped only when no stream was obtained; a returned stream still
            // depends on it.
            if (in == null && urlConnection != null)
                urlConnection.disconnect();
        }
        return in;
    }


    /**
     * Builds a query string from params plus the session fields, always forcing mobile to
     * "mobile", unlike doPostRequest. For example, api "books" with empty params gives BASE_URL +
     * "books?orgId=…&userId=…&…&" in HashMap iteration order.
     */
    public static ServiceResponse doGetRequest(String api, Map<String, String> params) throws IOException {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        params.put("orgId", applicationLevel.getOrgId());
        params.put("userId", applicationLevel.getUserId_2());
        params.put("authToken", applicationLevel.getSessionId());
        params.put("mobile", "mobile");
        params.put("os", "android");
        params.put("version", applicationLevel.getAppVersion());
        StringBuilder url = new StringBuilder(BASE_URL + api);
        url.append("?");
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                url.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");
            }
        }

        // The log shows only base and api, so the query with the auth token does not appear in it.
        GalridexLogger.info("URL=======", BASE_URL + api);

        HttpsURLConnection connection = null;
        ServiceResponse response;
        try {
            URL obj = new URL(url.toString());
            connection = (HttpsURLConnection) obj.openConnection();
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            // getResponseCode sends the GET; the status then decides which stream to read.
            int statusCode = connection.getResponseCode();
            BufferedReader in;
            if (statusCode == 200) {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } else if (statusCode == 503) {
                startAppMaintenanceActivity();
                return null;
            } else
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));

            String resultLine = IOUtils.toString(in);

            // On a timeout both authToken and userId are refreshed from ApplicationLevel, and the
            // whole URL is rebuilt.
            if (resultLine.equals("Session time out")) {
                try {
                    doLoginTask();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                params.put("authToken", applicationLevel.getSessionId());
                params.put("userId", applicationLevel.getUserId_2());
                url = new StringBuilder(BASE_URL + api);
                url.append("?");
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        url.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");
                    }
                }
                obj = new URL(url.toString());
                connection = (HttpsURLConnection) obj.openConnection();
                connection.setConnectTimeout(4000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                statusCode = connection.getResponseCode();

                // The retry always reads getInputStream, so an error status on it reaches the
                // caller as an IOException rather than a ServiceResponse, and a 503 here does not
                // open the maintenance screen.
                resultLine = IOUtils.toString(new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)));
                response = new ServiceResponse(resultLine, statusCode);

            } else
                response = new ServiceResponse(resultLine, statusCode);

        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return response;
    }

    /**
     * Fetches a caller-built URL as given: no session parameters are added and no login retry is
     * made; a 503 still returns null.
     */
    public static ServiceResponse doGetRequestByUrl(String uri) throws IOException {

        GalridexLogger.info("URL=======", uri.toString());

        HttpsURLConnection connection = null;
        try {

            URL obj = new URL(uri);
            connection = (HttpsURLConnection) obj.openConnection();
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            int statusCode = connection.getResponseCode();
            BufferedReader in;
            if (statusCode == 200) {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            } else if (statusCode == 503) {
                startAppMaintenanceActivity();
                return null;
            } else
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            String resultLine = IOUtils.toString(in);
            return new ServiceResponse(resultLine, statusCode);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }

    /**
     * Sends the same query parameters as doGetRequest but returns the raw body bytes, with no 503
     * handling and no session retry.
     */
    public static byte[] doGetByteRequest(String api,
                                          Map<String, String> params) throws IOException {
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        params.put("orgId", applicationLevel.getOrgId());
        params.put("userId", applicationLevel.getUserId_2());
        params.put("authToken", applicationLevel.getSessionId());
        params.put("mobile", "mobile");
        params.put("os", "android");
        params.put("version", applicationLevel.getAppVersion());
        StringBuilder url = new StringBuilder(BASE_URL + api);
        url.append("?");
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append(param.getKey() + "=" + URLEncoder.encode(param.getValue()) + "&");
        }

        GalridexLogger.info("URL=======", BASE_URL + api);
        URL obj = new URL(url.toString());
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) obj.openConnection();
            connection.setConnectTimeout(4000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            // The status only selects which stream is read and is not returned, so an error body
            // comes back as bytes just like a success.
            final int statusCode = connection.getResponseCode();
            byte[] streamByteArray;
            if (statusCode == 200) {
                streamByteArray = IOUtils.toByteArray(connection.getInputStream());

            } else {
                streamByteArray = IOUtils.toByteArray(connection.getErrorStream());
            }
            return streamByteArray;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

    }

    /**
     * Clears the session, then builds login fields from either the SSO token or the stored email
     * and password. It posts them to "login" through doPostRequest and, on a 200 reply, stores the
     * org id, user id and token from the JSON in ApplicationLevel.
     */
    private static void doLoginTask() throws JSONException {
        isLoginTaskInProgress = true;
        // This placeholder stays in place when doPostRequest throws; only a response with status
        // 200 is parsed below.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
        ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        SessionUtility sessionUtility = SessionUtility.getInstance(applicationLevel.getApplicationContext());
        HashMap<String, String> user = sessionUtility.getUserDetails();
        Map<String, String> params = new HashMap<>();
        // Cleared before the request, so doPostRequest sends an empty authToken. A failed login
        // leaves the session empty, and waiters in doGetRequest keep polling until the flag
        // resets.
        applicationLevel.setSessionId("");
        boolean isSsoEnabled = false;

        // For SSO, the token travels in the email field with an empty password and group
        // "SSOTOKEN".
        if (sessionUtility.getBooleanFromOrgByTag("ssoEnabled", false)) {
            isSsoEnabled = true;
            params.put("email", sessionUtility.getSsoToken());
            params.put("password", "");
            params.put("group", "SSOTOKEN");
        } else {
            params.put("email", user.get("email"));
            params.put("password", user.get("password"));
        }
        params.put("app", "android");
        params.put("deviceId", Utility.getDeviceId(applicationLevel.getApplicationContext()));
        params.put("model", applicationLevel.getDeviceName());
        params.put("osversion", applicationLevel.getOsVersion());
        // pubId is sent only when it is non-empty.
        if (sessionUtility.getInstituteLoginPubId().length() > 0) {
            params.put("pubId", sessionUtility.getInstituteLoginPubId());
        }

        try {
            // doPostRequest returns null on a 503, which the null check below handles.
            response = doPostRequest("login", params);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (response != null && response.getStatusCode() == 200) {
                // getString throws JSONException when _id, userId or authToken is missing; it
                // reaches the caller after the finally block runs. Values stored before the
                // missing key remain, so a reply without authToken leaves the new org and user ids
                // set with an empty session.
                JSONObject object = new JSONObject(response.getResponse());

                String email = "";
                if (object.has("userEmail")) {
                    email = object.getString("userEmail");
                }
                applicationLevel.setOrgId(object.getString("_id"));
                applicationLevel.setUserId(object.getString("userId"));
                applicationLevel.setSessionId(object.getString("authToken"));
                // Only SSO logins rewrite the stored login session, with an empty password;
                // password logins keep their saved credentials unchanged.
                if (isSsoEnabled) {
                    sessionUtility.createLoginSession(email, "", object.optString("phone", ""), ""
                            , applicationLevel.getUserId_2(), applicationLevel.getSessionId());
                }
            }
        } finally {
            // Resetting in finally clears the flag even when parsing throws, so threads polling in
            // doGetRequest stop waiting.
            isLoginTaskInProgress = false;
        }
    }

    /**
     * Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK removes
     * the existing activities of that task, leaving only the maintenance screen.
     */
    private static void startAppMaintenanceActivity() {
        Context context = ApplicationLevel.getInstance().getApplicationContext();
        Intent intent = new Intent(context, AppMaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
