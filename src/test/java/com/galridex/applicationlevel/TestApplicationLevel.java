/*
 * Test Application whose onCreate calls FacebookSdk.sdkInitialize on itself and only then runs the
 * inherited ApplicationLevel startup, so that startup always finds the SDK already initialized.
 */
package com.galridex.applicationlevel;

import com.facebook.FacebookSdk;

/**
 * The app's Application as a device runs it: there, facebook-core's FacebookInitProvider initializes the SDK before
 * Application.onCreate; Robolectric creates no content provider before it, so this does the provider's part first.
 */
public class TestApplicationLevel extends ApplicationLevel {

    @Override
    public void onCreate() {
        FacebookSdk.sdkInitialize(this);
        super.onCreate();
    }
}
