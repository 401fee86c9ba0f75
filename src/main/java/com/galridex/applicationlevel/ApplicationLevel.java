/*
 * Sets up the process-wide application object and serves as a shared holder of session and device
 * values. At startup it applies the saved locale to the base context and installs MultiDex,
 * configures the default Fetch download manager, and restarts the download service if Fetch has a
 * queued download or the session records pending downloads. It then initializes the Facebook SDK.
 * Other code reads user, organisation and session ids through lazy getters backed by
 * SessionUtility preferences, looks up localized strings with a language-map override, and builds
 * ExoPlayer data source factories that use the user agent computed in onCreate.
 */
package com.galridex.applicationlevel;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.galridex.learn.reader.R;
import com.galridex.reader.player.SpDefaultDataSourceFactory;
import com.galridex.reader.player.GalridexHttpDataSourceFactory;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.SpLocaleHelper;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Status;

import java.util.Map;

public class ApplicationLevel extends MultiDexApplication {

    public static final String TAG = "ApplicationLevel";
    private static ApplicationLevel mInstance;
    public String userId = "";
    public String orgId = "";
    public String sessionId = "";
    public String appVersion = "";
    public String deviceName = "";
    public String osVersion = "";
    protected String userAgent;
    private Map<String, String> mLang;

    private boolean resumeDownloadFlag = false;


    public ApplicationLevel() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the stored language before the superclass sees it, so
        // resources resolve in that locale.
        super.attachBaseContext(SpLocaleHelper.onAttach(base, SpLocaleHelper.getLanguage(base)));
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Setting the static here lets getInstance return the application object the framework
        // created, once onCreate has run.
        mInstance = this;
        // buildHttpDataSourceFactory reads this value, so the factories only carry a user agent
        // when built after onCreate.
        userAgent = Util.getUserAgent(this, "ExoPlayerDemo");

        SessionUtility session = SessionUtility.getInstance(this);


        // At most three downloads run at once; a failing download is retried up to ten times and
        // also retried when the network comes back.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .enableRetryOnNetworkGain(true)
                .setAutoRetryMaxAttempts(10).build();

        // The default configuration must be set before getDefaultInstance is first called for it
        // to take effect.
        Fetch.Impl.setDefaultInstanceConfiguration(fetchConfiguration);
        Fetch.Impl.getDefaultInstance().getDownloads(downloads -> {
            for (Download download : downloads) {
                // One queued download is enough to restart the service, so the scan stops at the
                // first match.
                if (download.getStatus() == Status.QUEUED) {
                    resumeDownloadFlag = true;
                    break;
                }
            }
            if (resumeDownloadFlag || session.isPendingDownloads()) {
                // The pending flag is cleared before the service starts, so a later launch
                // restarts downloads only if the flag is set again.
                session.setIsPendingDownloads(false);
                try {
                    Intent intent = new Intent(ApplicationLevel.this, DownloadService.class);
                    intent.putExtra("RESUME_DOWNLOAD", true);
                    ApplicationLevel.this.startService(intent);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        });
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        AppEventsLogger.activateApp(this);


    }


    public static synchronized ApplicationLevel getInstance() {
        if (mInstance == null) mInstance = new ApplicationLevel();
        return mInstance;
    }

    public boolean useExtensionRenderers() {
        return false;
    }

    /**
     * The language map is loaded once for the current language and kept cached; a key present in
     * it overrides the string resource, otherwise getString(resourceId) is used.
     */
    public String getSpString(int resourceId, String key) {
        if (null == mLang) {
            mLang = SessionUtility.getInstance(ApplicationLevel.this).getLanguageData(SpLocaleHelper.getLanguage(ApplicationLevel.this));
        }

        if (mLang.containsKey(key)) {
            return mLang.get(key);
        } else {
            return getString(resourceId);
        }

    }

    /**
     * A map entry is used as a format pattern, so an entry "%d items" with argument 3 yields "3
     * items"; without an entry the resource is formatted instead.
     */
    public String getSpString(int resourceId, String key, Object... formatArgs) {
        if (null == mLang) {
            mLang = SessionUtility.getInstance(ApplicationLevel.this).getLanguageData(SpLocaleHelper.getLanguage(ApplicationLevel.this));
        }

        if (mLang.containsKey(key)) {
            return String.format(mLang.get(key), formatArgs);
        } else {
            return getString(resourceId, formatArgs);
        }

    }

    /**
     * Only an empty cached value triggers a read of the "user_id" preference; a non-empty value is
     * returned as is.
     */
    public String getUserId_2() {
        if (userId.isEmpty())
            userId = SessionUtility.getInstance(this).getPrefValueByKey("user_id");

        return this.userId;
    }

    /**
     * Writing both the field and the preference keeps this getter and a fresh process consistent.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        SessionUtility.getInstance(this).setPrefValueByKey("user_id", userId);
    }

    public String getOrgId() {
        if (orgId.isEmpty())
            this.orgId = SessionUtility.getInstance(this).getPrefValueByKey("organisation_id");

        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
        SessionUtility.getInstance(this).setPrefValueByKey("organisation_id", orgId);
    }

    public String getSessionId() {
        // The session id is re-read from preferences while it is null or empty.
        if (this.sessionId == null || this.sessionId.equals(""))
            this.sessionId = SessionUtility.getInstance(this).getPrefValueByKey("session_auth_tocken");

        // Callers always get a string, never null, even when the preference holds nothing.
        return sessionId != null ? sessionId : "";
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        SessionUtility.getInstance(this).setPrefValueByKey("session_auth_tocken", sessionId);
    }

    /**
     * Unlike the ids, app version, device name and OS version are computed once from Utility and
     * kept only in memory; their setters do not persist.
     */
    public String getAppVersion() {
        if (appVersion.isEmpty())
            this.appVersion = Utility.getAppVersion(this);
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceName() {
        if (deviceName.isEmpty())
            this.deviceName = Utility.getDeviceName();
        return this.deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOsVersion() {
        if (osVersion.isEmpty())
            this.osVersion = Utility.getOsVersion();

        return this.osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * This variant wraps the HTTP factory that adds the X-Requested-With header in the app's own
     * default data source factory.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {

        return new SpDefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    public DataSource.Factory buildDataSourceFactory() {

        return new DefaultDataSourceFactory(this,
                buildHttpDataSourceFactory());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        GalridexHttpDataSourceFactory galridexHttpDataSourceFactory = new GalridexHttpDataSourceFactory(userAgent, bandwidthMeter);
        // Every request from this factory sends the packageName string resource in the
        // X-Requested-With header.
        galridexHttpDataSourceFactory.getDefaultRequestProperties().set("X-Requested-With", getString(R.string.packageName));
        return galridexHttpDataSourceFactory;
    }

    /**
     * This factory has no bandwidth meter and no added X-Requested-With header.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory() {

        return new GalridexHttpDataSourceFactory(userAgent);
    }
}
