/*
 * Handles the result of the Facebook deferred app link fetch that FacebookLinkStep starts. If a
 * link arrives, the text after its first '?' becomes the shared SplashActivity.campaignParams.
 * Either way it posts a ResumeRunnable to the UI thread, which continues the splash chain with the
 * iterator saved here.
 */
package quest.forgempire.app36.twa;

import com.facebook.applinks.AppLinkData;

import java.util.ListIterator;

class FacebookLinkCallback implements AppLinkData.CompletionHandler {
    final FacebookLinkStep step;
    final ListIterator iterator;

    FacebookLinkCallback(FacebookLinkStep step, ListIterator iterator) {
        this.step = step;
        this.iterator = iterator;
    }

    @Override
    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
        // A null result means there was no deferred link; the chain still moves on with
        // campaignParams unchanged.
        if (appLinkData != null) {
            // Any exception, such as a null target URI, is only printed, so a bad link never stops
            // the chain.
            try {
                String[] urlChunks = appLinkData.getTargetUri().toString().split("\\?");
                if (urlChunks.length > 1) {
                    urlChunks[1] = urlChunks[1].trim();
                    SplashActivity.campaignParams = urlChunks[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Continue with the next step on the UI thread.
        step.activity.runOnUiThread(new ResumeRunnable(this));
    }
}
