/*
 * Checks the app's start-up chain. The Application logs its push set-up, the splash shows its
 * image, and SplashActivity turns the advertising id, a deferred link or attribution data into
 * SplashActivity.campaignParams before starting LauncherActivity. Each test seeds AppLinkData and
 * AppsFlyerLib through their set methods, launches through AppHost and waits for the started
 * activity. Waiting is also what lets their callbacks run.
 */
package quest.forgempire.app36.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String advertisingId;

    @Before
    public void resetServices() {
        SplashActivity.campaignParams = "";
        AppLinkData.setDeferredLink(null);
        AppsFlyerLib.getInstance().setConversionData(null);
        AppsFlyerLib.getInstance().setAppOpenAttribution(null);
        advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }

    @Test
    public void appStartSetsUpPushNotifications() {
        assertTrue(context instanceof Application);
        // Only the first OneSignal log line is read, so init must be the first thing to log under
        // that tag. Its levels text means setLogLevel(VERBOSE, NONE) ran before init, since the
        // levels printed are the ones held at init time.
        String message = ShadowLog.getLogsForTag("OneSignal").get(0).msg;
        assertTrue(message, message.contains("inFocusDisplaying=Notification, unsubscribeWhenNotificationsAreDisabled=true, log levels VERBOSE/NONE"));
    }

    @Test
    public void splashShowsItsImageCentredOnBackgroundColor() throws Exception {
        ImageView splash = AppHost.contentView(AppHost.launch().get());
        assertEquals(ImageView.ScaleType.CENTER, splash.getScaleType());
        assertNotNull(((BitmapDrawable) splash.getDrawable()).getBitmap());
        assertEquals(ContextCompat.getColor(context, R.color.backgroundColor),
                ((ColorDrawable) splash.getBackground()).getColor());
        AppHost.awaitStartedActivity(); // lets the chain's threads end before the next test
    }

    @Test
    public void attributionBecomesCampaignParamsAfterAdvertisingIdAndWebScreenOpensAsNewTask() throws Exception {
        // A LinkedHashMap keeps insertion order, which the expected string relies on: media_source
        // comes before campaign.
        Map<String, Object> conversionData = new LinkedHashMap<>();
        conversionData.put("media_source", "ads net");
        conversionData.put("campaign", "a&b");
        AppsFlyerLib.getInstance().setConversionData(conversionData);

        ActivityController<?> splash = AppHost.launch();
        Intent webScreen = AppHost.awaitStartedActivity();

        assertEquals(LauncherActivity.class.getName(), webScreen.getComponent().getClassName());
        assertTrue((webScreen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Every pair is form-encoded and followed by '&'. "ads net" becomes ads+net and "a&b"
        // becomes a%26b, so an '&' inside a value cannot split a parameter. appsflyer_id is the
        // value getAppsFlyerUID keeps in preferences.
        assertEquals("advertising_id=" + advertisingId + "&appsflyer_id="
                + AppsFlyerLib.getInstance().getAppsFlyerUID(context) + "&media_source=ads+net&campaign=a%26b&",
                SplashActivity.campaignParams);

        // The test expects another start after pause and resume, so the splash hands off again
        // each time it returns to the front.
        splash.pause().resume();
        assertNotNull(AppHost.awaitStartedActivity());
    }

    @Test
    public void appOpenAttributionBecomesCampaignParams() throws Exception {
        // With app-open attribution set, start reports only that map, so campaign is the sole
        // attribution pair, and its space is encoded as +.
        AppsFlyerLib.getInstance().setAppOpenAttribution(Map.of("campaign", "spring sale"));

        AppHost.launch();
        AppHost.awaitStartedActivity();

        assertEquals("advertising_id=" + advertisingId + "&appsflyer_id="
                + AppsFlyerLib.getInstance().getAppsFlyerUID(context) + "&campaign=spring+sale&", SplashActivity.campaignParams);
    }

    @Test
    public void deferredLinkQueryBecomesCampaignParamsAndSkipsAttribution() throws Exception {
        AppLinkData.setDeferredLink(Uri.parse("deeplink://open?utm_source=fb&utm_campaign=winter"));
        // Conversion data is set as well to show that the link wins. The expected string has
        // neither appsflyer_id nor media_source, and the link's query is appended unchanged after
        // advertising_id with no trailing '&'.
        AppsFlyerLib.getInstance().setConversionData(Map.of("media_source", "ads"));

        AppHost.launch();
        AppHost.awaitStartedActivity();

        assertEquals("advertising_id=" + advertisingId + "&utm_source=fb&utm_campaign=winter",
                SplashActivity.campaignParams);
    }

    @Test
    public void deferredLinkWithoutQueryAndFailedAttributionLeaveOnlyAdvertisingId() throws Exception {
        // A link without a query adds nothing. With no conversion data, start reports
        // onConversionDataFail, so only advertising_id and its '&' remain.
        AppLinkData.setDeferredLink(Uri.parse("deeplink://open"));

        AppHost.launch();
        AppHost.awaitStartedActivity();

        assertEquals("advertising_id=" + advertisingId + "&", SplashActivity.campaignParams);
    }
}
