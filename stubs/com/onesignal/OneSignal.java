// Stand-in for the OneSignal push notification SDK, which this host can't reach:
// it registers the device nowhere, and init only logs what the app gave it.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    public enum LOG_LEVEL { NONE, VERBOSE }

    public enum OSInFocusDisplayOption { Notification }

    private static LOG_LEVEL logCatLevel = LOG_LEVEL.NONE;
    private static LOG_LEVEL visualLevel = LOG_LEVEL.NONE;

    public static void setLogLevel(LOG_LEVEL logCat, LOG_LEVEL visual) {
        logCatLevel = logCat;
        visualLevel = visual;
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private OSInFocusDisplayOption displayOption;
        private boolean unsubscribeWhenNotificationsAreDisabled;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            displayOption = option;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean value) {
            unsubscribeWhenNotificationsAreDisabled = value;
            return this;
        }

        /**
         * Only logs, unlike the OneSignal SDK, whose init registers the device for push with
         * OneSignal's service.
         */
        public void init() {
            Log.i("OneSignal", "init for " + context.getPackageName() + ": inFocusDisplaying=" + displayOption
                    + ", unsubscribeWhenNotificationsAreDisabled=" + unsubscribeWhenNotificationsAreDisabled
                    + ", log levels " + logCatLevel + "/" + visualLevel);
        }
    }
}
