package us.zoom.sdk;

/**
 * Stand-in for the Zoom meeting SDK's MeetingError (the SDK is not served): results of joining.
 */
public final class MeetingError {

    public static final int MEETING_ERROR_SUCCESS = 0;
    public static final int MEETING_ERROR_INCORRECT_MEETING_NUMBER = 1;

    private MeetingError() {
    }
}
