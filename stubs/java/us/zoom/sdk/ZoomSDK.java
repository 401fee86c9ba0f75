package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for the Zoom meeting SDK's ZoomSDK (the SDK is not served). It reaches no meeting
 * service: initialize takes any non-empty app key and secret, as there is nothing to check them
 * against, and answers on the main thread as the SDK does.
 */
public final class ZoomSDK {

    private static ZoomSDK sInstance;

    private final MeetingService mMeetingService = new MeetingService();
    private boolean mInitialized;

    private ZoomSDK() {
    }

    public static synchronized ZoomSDK getInstance() {
        if (sInstance == null) {
            sInstance = new ZoomSDK();
        }
        return sInstance;
    }

    public void initialize(Context context, String appKey, String appSecret, ZoomSDKInitializeListener listener) {
        int errorCode = TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)
                ? ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS : ZoomError.ZOOM_ERROR_SUCCESS;
        mInitialized = mInitialized || errorCode == ZoomError.ZOOM_ERROR_SUCCESS;
        new Handler(Looper.getMainLooper()).post(() -> listener.onZoomSDKInitializeResult(errorCode, 0));
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Null until the SDK is initialized.
     */
    public MeetingService getMeetingService() {
        return mInitialized ? mMeetingService : null;
    }
}
