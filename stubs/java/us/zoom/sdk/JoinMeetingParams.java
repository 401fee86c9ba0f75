package us.zoom.sdk;

/**
 * Stand-in for the Zoom meeting SDK's JoinMeetingParams (the SDK is not served): the meeting to
 * join and the name to join with.
 */
public class JoinMeetingParams {

    public String meetingNo;
    public String password;
    public String displayName;
}
