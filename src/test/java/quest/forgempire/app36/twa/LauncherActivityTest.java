/*
 * Exercises LauncherActivity, the web screen, through the clients that Robolectric's WebView
 * shadow captured. It covers which URL is loaded with the campaign params appended and how the did
 * cookie is picked up on page start. It also covers how the file chooser asks for permissions,
 * offers camera capture and returns results, and how Back and recreation act on the WebView. Each
 * test first sets SplashActivity's static fields, then opens the activity with an optional data
 * Uri.
 */
package quest.forgempire.app36.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Holds what each file chooser passes to its ValueCallback, in call order; a cancel adds null.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    @Before
    public void setCampaignParams() {
        SplashActivity.campaignParams = "advertising_id=ad&utm_source=fb";
        SplashActivity.userId = "";
    }

    private static ActivityController<LauncherActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // A null url leaves the intent without data, which is the default-URL case.
        return Robolectric.buildActivity(LauncherActivity.class, url == null ? intent : intent.setData(Uri.parse(url))).setup();
    }

    private static String loadedUrl(String intentUrl) {
        return shadowOf(AppHost.<WebView>contentView(open(intentUrl).get())).getLastLoadedUrl();
    }

    @Test
    public void loadsIntentWebUrlElseManifestUrlWithCampaignParams() {
        assertEquals("http://localhost/&advertising_id=ad&utm_source=fb", loadedUrl(null));
        assertEquals("https://site.test/play?x=1&advertising_id=ad&utm_source=fb", loadedUrl("https://site.test/play?x=1"));
        assertEquals("http://localhost/&advertising_id=ad&utm_source=fb", loadedUrl("deeplink://play"));
    }

    @Test
    public void keepsDidCookieOfStartUrlWhenPageStarts() {
        WebView webView = AppHost.contentView(open(null).get());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost/", null); // no cookie yet
        assertEquals("", SplashActivity.userId);
        CookieManager.getInstance().setCookie("http://localhost/", "other=1");
        // Two cookies make the cookie string "other=1; did=u-42", and only the did value is
        // expected to be taken from it.
        CookieManager.getInstance().setCookie("http://localhost/", "did=u-42");

        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost/", null);

        assertEquals("u-42", SplashActivity.userId);
    }

    /** The media scanner that the platform asks before a camera writes to a file: it keeps the file's Uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Whatever method is called, the extras are ignored and the result holds a file Uri built
         * from the arg string under Intent.EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * The other provider methods do nothing. onCreate returns true so the provider counts as
         * started.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private boolean showFileChooser(Activity activity) {
        WebView webView = AppHost.contentView(activity);
        // picked::add stands in for the page's callback. The params ask for several files with
        // both types in one comma-separated array entry and capture off. The return value says
        // whether the chooser kept the callback.
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, picked::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*, video/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
    }

    @Test
    public void fileChooserAsksForMissingPermissionsAndDeclines() {
        LauncherActivity activity = open(null).get();

        // Without the storage and camera permissions the chooser returns false and asks for both
        // in a single request, in this order.
        assertFalse(showFileChooser(activity));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void fileChooserHandsPickedFilesOrCancelToThePage() {
        // Granting both permissions and making image and video capture resolve to a camera app
        // lets the chooser add camera intents. The MediaScanner answers under the MediaStore
        // authority.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        for (String capture : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(capture), ShadowResolveInfo.newResolveInfo("Camera", "camera.app", "camera.app.Capture"));
        }
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        LauncherActivity activity = open(null).get();

        assertTrue(showFileChooser(activity));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps a GET_CONTENT intent and offers image capture, then video capture, as
        // initial intents.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent[] camera = (Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera[0].getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera[1].getAction());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()); // a photo taken with the camera
        // An OK result whose data has no Uri counts as a capture, so the callback gets the
        // EXTRA_OUTPUT Uri of the image capture intent; only paths are compared.
        assertEquals(((Uri) camera[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), picked.get(0)[0].getPath());

        showFileChooser(activity);
        Intent result = new Intent();
        // A pick of several files arrives as ClipData, and every item's Uri is passed on in order
        // as one array.
        result.setClipData(ClipData.newRawUri("a", Uri.parse("content://files/a")));
        result.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/b")));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{Uri.parse("content://files/a"), Uri.parse("content://files/b")}, picked.get(1));

        showFileChooser(activity);
        // A cancel with no data still answers the callback, with null, so the page's request is
        // not left open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(2));
    }

    @Test
    public void backGoesBackInWebViewHistoryAndStateSurvivesRecreation() {
        ActivityController<LauncherActivity> controller = open(null);
        WebView webView = AppHost.contentView(controller.get());
        // Two history entries give the WebView somewhere to go back to. Back must call goBack once
        // rather than finish the activity.
        shadowOf(webView).pushEntryToHistory("http://localhost/first");
        shadowOf(webView).pushEntryToHistory("http://localhost/next");

        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        // Going back left "first" current. The new activity's WebView must show it, so the state
        // saved before recreation has to be restored into it.
        controller.recreate();
        WebView restored = AppHost.contentView(controller.get());
        assertEquals("http://localhost/first", restored.getUrl());
    }
}
