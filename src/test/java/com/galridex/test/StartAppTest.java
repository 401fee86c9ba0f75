/*
 * Launches the app the way a launcher would and follows the activities it opens by itself,
 * checking where a new user and a signed-in user end up.
 */
package com.galridex.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): launches the manifest's launcher activity against the stand-in server, follows the
 * screens that the app opens itself, and prints the one it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void newUserLandsOnTheLoginScreen() throws Exception {
        assertEquals(LoginScreenActivity.class, start().getClass());
    }

    @Test
    public void savedSessionLandsOnTheHomeScreen() throws Exception {
        // The saved session from Jobs.signIn is what turns the start toward the home screen
        // instead of login.
        Jobs.signIn();
        assertEquals(HomeScreenActivity.class, start().getClass());
    }

    private static Activity start() throws Exception {
        Jobs.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity the package manager resolves for MAIN and LAUNCHER in this package is
        // the entry point.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = null;
        // Follows at most five hops: each started activity is built with the intent that started
        // it, and the loop ends once nothing with a component is started.
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 5; hop++) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            Activity current = activity;
            // Waits until the activity finishes or starts another, then settles so that a late
            // start is still caught.
            Jobs.waitFor(() -> current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null);
            Jobs.settle(300);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Reached " + activity.getClass().getName() + ": " + Jobs.texts(activity.getWindow().getDecorView()));
        return activity;
    }
}
