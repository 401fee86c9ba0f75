/*
 * Reads the install referrer sent with the broadcast intent, URL-decodes it, splits it into
 * key/value pairs and stores the first utm_source value it finds in the shared session
 * preferences.
 */
package com.galridex.reader.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galridex.reader.utility.SessionUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CustomInstallListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");

        if (referrer != null) {
            try {
                // The whole string is decoded once before splitting, so utm_source%3Dads%26x%3D1
                // becomes utm_source=ads&x=1. A malformed escape throws IllegalArgumentException,
                // which is caught below, and then nothing is stored.
                referrer = URLDecoder.decode(referrer, "UTF-8");

                String[] referrers = referrer.split("&");

                for (String referrerParamString : referrers) {

                    if (TextUtils.isEmpty(referrerParamString)) {
                        continue;
                    }
                    String separator = "=";
                    // A pair with no = but with a - uses - as the separator, so utm_source-ads
                    // gives the key utm_source and the value ads.
                    if (!referrerParamString.contains("=") && referrerParamString.contains("-")) {
                        separator = "-";
                    }

                    String[] referrerParam = referrerParamString.split(separator);

                    if (referrerParam.length > 1 && URLDecoder.decode(referrerParam[0], "UTF-8").equals("utm_source")) {
                        String source = URLDecoder.decode(referrerParam[1], "UTF-8");
                        SessionUtility.getInstance(context).setPrefValueByKey("utm_source", source);
                        // Stops at the first match, so any later utm_source pair is ignored.
                        return;
                    }
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
