// Stand-in for the Facebook SDK's deferred app links, which this host can't reach: the fetch answers
// "no link" (null) on a background thread, unless a test gave it a link with setDeferredLink.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static Uri deferredLink;
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public static void setDeferredLink(Uri link) {
        deferredLink = link;
    }

    /** The link's target. */
    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Uri link = deferredLink;
        // Ignores context and asks no server, unlike the Facebook SDK, which fetches the deferred
        // link from Facebook.
        new Thread(() -> handler.onDeferredAppLinkDataFetched(link == null ? null : new AppLinkData(link))).start();
    }
}
