/*
 * Configures the OneSignal push SDK once per process start: verbose logcat output with no
 * on-screen log alerts, notifications shown even while the app is in front, and unsubscription
 * when the user turns notifications off.
 */
package quest.forgempire.app36.twa;

import com.onesignal.OneSignal;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        OneSignal.Builder builder = OneSignal.startInit(this);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();
    }
}
