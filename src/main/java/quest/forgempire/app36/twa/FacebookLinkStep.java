/*
 * First step of the splash chain: starts an asynchronous Facebook deferred link fetch, and
 * FacebookLinkCallback later stores any result and resumes the chain.
 */
package quest.forgempire.app36.twa;

import com.facebook.applinks.AppLinkData;

import java.util.ListIterator;

class FacebookLinkStep implements SplashActivity.Step {
    final SplashActivity activity;

    FacebookLinkStep(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void advance(ListIterator<SplashActivity.Step> iterator) {
        // Returns at once; the chain only advances when the callback fires, so this method must
        // not call runNextStep itself.
        AppLinkData.fetchDeferredAppLinkData(
                activity,
                new FacebookLinkCallback(this, iterator));
    }
}
