// Stand-in for the AppsFlyer attribution SDK, which this host can't reach. start() answers on the main thread:
// onAppOpenAttribution with the data a test gave setAppOpenAttribution, else onConversionDataFail, or
// onConversionDataSuccess with the conversion data a test gave setConversionData.
// The UID is made once on the device, at random.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener listener;
    private Map<String, Object> conversionData;
    private Map<String, String> appOpenAttribution;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setConversionData(Map<String, Object> data) {
        conversionData = data;
    }

    public void setAppOpenAttribution(Map<String, String> data) {
        appOpenAttribution = data;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return this;
    }

    public void start(Context context) {
        AppsFlyerConversionListener target = listener;
        Map<String, Object> data = conversionData;
        Map<String, String> appOpen = appOpenAttribution;
        // Only replays the maps captured at this call; devKey and context go unused and nothing is
        // requested, unlike the AppsFlyer SDK, which gets attribution from its servers.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appOpen != null) {
                target.onAppOpenAttribution(appOpen);
            } else if (data == null) {
                target.onConversionDataFail("no conversion data");
            } else {
                target.onConversionDataSuccess(data);
            }
        });
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        if (!preferences.contains("uid")) {
            preferences.edit().putString("uid", UUID.randomUUID().toString()).apply();
        }
        return preferences.getString("uid", null);
    }
}
