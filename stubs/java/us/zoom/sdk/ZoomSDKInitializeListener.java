package us.zoom.sdk;

/**
 * Stand-in for the Zoom meeting SDK's ZoomSDKInitializeListener (the SDK is not served).
 */
public interface ZoomSDKInitializeListener {

    /**
     * errorCode is one of ZoomError.
     */
    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);
}
