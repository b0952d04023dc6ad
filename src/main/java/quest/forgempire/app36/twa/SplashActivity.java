/*
 * Shows a splash image while a chain of attribution steps gathers campaign query parameters, then
 * adds the advertising ID and starts LauncherActivity, which appends them to the page URL. The
 * steps share one ListIterator: runNextStep takes the next Step and calls advance, and each step's
 * callback calls runNextStep again. The chain ends early as soon as campaignParams is non-empty.
 * The finished flag makes late callbacks harmless. Results pass between activities through the
 * static fields userId and campaignParams.
 */
package quest.forgempire.app36.twa;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set from the "did" cookie by LauncherActivity.captureCookieId; an empty value means it has
     * not been captured yet.
     */
    public static String userId = "";
    /**
     * Query text appended to the start URL, written by FacebookLinkCallback, the AppsFlyer
     * listener and fetchAdIdAndLaunch; any non-empty value ends the step chain.
     */
    public static String campaignParams = "";

    // One step of the start-up chain; each step calls runNextStep when it is done.
    interface Step {
        /**
         * Must lead to exactly one call of runNextStep with the same iterator, possibly later and
         * from a callback.
         */
        void advance(ListIterator<Step> iterator);
    }

    /**
     * Once true, further runNextStep calls return, so a late callback cannot trigger a second
     * launch.
     */
    protected boolean finished = false;
    /**
     * Separates the first onResume, which follows onCreate, from returns to this screen.
     */
    private boolean resumedBefore = false;

    /**
     * Form-encodes a value as UTF-8, e.g. "fb ads" becomes "fb+ads" and "a&b" becomes "a%26b";
     * UTF-8 is always supported by Java.
     */
    private String urlEncode(String component)
    {
        try {
            return URLEncoder.encode(component, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * If Facebook sets campaignParams to "x=1", the next call sees it non-empty and finishes
     * without the AppsFlyer step; if neither step sets anything, the iterator runs out and the
     * chain finishes.
     */
    protected void runNextStep(ListIterator<Step> iterator) {
        if (finished) {
            return;
        }

        if (iterator.hasNext() && campaignParams.length() <= 0) {

            Log.d("LOG_TAG", String.valueOf(iterator.nextIndex()));

            Step step = iterator.next();

            step.advance(iterator);
        } else {
            finished = true;

            fetchAdIdAndLaunch();
        }
    }

    /**
     * Runs on a worker thread because the advertising ID lookup blocks; any failure leaves adId
     * null and the launch still happens.
     */
    protected void fetchAdIdAndLaunch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = null;
                try {

                    adId = com.google.android.gms.ads.identifier.AdvertisingIdClient
                            .getAdvertisingIdInfo(getApplicationContext()).getId();

                } catch (Exception e) {
                    // Logging exception
                    e.printStackTrace();
                }

                // The contains check stops repeat launches from onResume from adding the ID twice;
                // adId "abc" with "x=1" gives "advertising_id=abc&x=1".
                if (adId != null && !campaignParams.contains("advertising_id=")) {
                    campaignParams = "advertising_id=" + adId + "&" + campaignParams;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, LauncherActivity.class);

                        // A newly built intent has no flags, so this branch always sets NEW_TASK
                        // and clears NEW_DOCUMENT.
                        boolean newTaskFlagSet = (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
                        boolean newDocumentFlagSet = (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_DOCUMENT) != 0;
                        if (!newTaskFlagSet || newDocumentFlagSet) {
                            int newFlags = (intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK)
                                    & ~Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
                            intent.setFlags(newFlags);
                        }

                        // The splash stays in the back stack, so returning to it triggers
                        // onResume.
                        startActivity(intent);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView splashScreenView = new ImageView(this);
        splashScreenView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        splashScreenView.setImageBitmap(com.google.androidbrowserhelper.trusted.Utils.convertDrawableToBitmap(this, R.drawable.splash));
        splashScreenView.setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColor));
        splashScreenView.setScaleType(ImageView.ScaleType.CENTER);
        setContentView(splashScreenView);

        // Order matters: the Facebook link is checked first, and AppsFlyer runs only if it
        // produced nothing.
        ArrayList<Step> steps = new ArrayList<>();

        steps.add(new FacebookLinkStep(this));

        steps.add(new Step() {
            @Override
            public void advance(ListIterator<Step> iterator) {
                AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataSuccess(Map<String, Object> map) {
                        // Builds "appsflyer_id=UID&key=value&" with encoded values and raw keys,
                        // e.g. {media_source: "fb ads"} gives
                        // "appsflyer_id=U&media_source=fb+ads&"; the result is never empty, so the
                        // chain finishes.
                        StringBuilder builder = new StringBuilder();
                        builder.append("appsflyer_id=");
                        builder.append(AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
                        builder.append("&");

                        for (String key: map.keySet()) {
                            builder.append(key);
                            builder.append("=");
                            builder.append(urlEncode(String.valueOf(map.get(key))));
                            builder.append("&");

                            Log.d("LOG_TAG", "onConversionDataSuccess attribute: " + key + " = " + map.get(key));
                        }
                        campaignParams = builder.toString();

                        // This is the last step, so runNextStep finds no next step and launches.
                        runNextStep(iterator);
                    }

                    @Override
                    public void onConversionDataFail(String error) {
                        Log.d("LOG_TAG", "onConversionDataFail error: " + error);

                        // Failure leaves campaignParams as it was, and the chain still finishes
                        // and launches.
                        runNextStep(iterator);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> map) {
                        // Same format as the conversion data above, built from the deep link
                        // attributes.
                        StringBuilder builder = new StringBuilder();
                        builder.append("appsflyer_id=");
                        builder.append(AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
                        builder.append("&");

                        for (String key: map.keySet()) {
                            builder.append(key);
                            builder.append("=");
                            builder.append(urlEncode(String.valueOf(map.get(key))));
                            builder.append("&");

                            Log.d("LOG_TAG", "onAppOpenAttribution attribute: " + key + " = " + map.get(key));
                        }
                        campaignParams = builder.toString();

                        runNextStep(iterator);
                    }

                    @Override
                    public void onAttributionFailure(String error) {
                        Log.d("LOG_TAG", "onAttributionFailure error: " + error);

                        runNextStep(iterator);
                    }
                };

                // The listener is registered before start, so its callbacks drive the chain; the
                // step returns without calling runNextStep.
                AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, SplashActivity.this);
                AppsFlyerLib.getInstance().start(SplashActivity.this);
            }
        });

        ListIterator<Step> iterator = steps.listIterator();

        // The chain starts again in each new instance, since finished belongs to the instance.
        runNextStep(iterator);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later returns to the splash launch again with the current parameters, but only after the
        // chain has finished.
        if (finished && resumedBefore) {
            fetchAdIdAndLaunch();
        }
        resumedBefore = true;
    }
}
