package us.zoom.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Zoom meeting SDK's MeetingService (the SDK is not served). Joining connects to
 * no meeting (the password is not checked): it shows the meeting screen, which is the app's
 * MeetingActivity named by its string resource zm_config_conf_activity, as with the SDK, or
 * MeetingActivity itself.
 */
public final class MeetingService {

    MeetingService() {
    }

    public int joinMeetingWithParams(Context context, JoinMeetingParams params) {
        String meetingNo = params.meetingNo == null ? "" : params.meetingNo.replace(" ", "");
        if (!meetingNo.matches("\\d+")) {
            return MeetingError.MEETING_ERROR_INCORRECT_MEETING_NUMBER;
        }
        int activityNameId = context.getResources().getIdentifier("zm_config_conf_activity", "string", context.getPackageName());
        Intent intent = new Intent().setClassName(context,
                activityNameId != 0 ? context.getString(activityNameId) : MeetingActivity.class.getName());
        intent.putExtra(MeetingActivity.EXTRA_MEETING_NO, meetingNo);
        intent.putExtra(MeetingActivity.EXTRA_DISPLAY_NAME, params.displayName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return MeetingError.MEETING_ERROR_SUCCESS;
    }
}
