/*
 * Hosts the web app in a full-screen WebView whose start URL is the intent's http(s) link or the
 * manifest default, followed by "&" and the campaign parameters gathered by SplashActivity. Every
 * page start checks the start URL's cookies for a "did" value and stores it in
 * SplashActivity.userId. File inputs on the page open a chooser that combines a document picker
 * with optional photo and video capture. onShowFileChooser keeps the WebView callback and a camera
 * file path, and onActivityResult turns the returned data into URIs for that callback. WebView
 * history is kept across recreation through the saved instance state.
 */
package quest.forgempire.app36.twa;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.androidbrowserhelper.trusted.LauncherActivityMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LauncherActivity extends AppCompatActivity {
    private WebView webView;
    private LauncherActivityMetadata twaHelper;
    /**
     * Single-URI upload callback read only by the pre-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending chooser callback from onShowFileChooser; onActivityResult answers it once and then
     * sets it back to null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * "file:" URI of the file a camera app was told to write, used as the result when the chooser
     * returns no data.
     */
    private String cameraImagePath = null;
    /**
     * When true, the document picker is allowed to return several items, which come back as
     * ClipData.
     */
    private boolean allowMultiple = true;
    /**
     * MIME type for the document picker; it is always this value, not the page's accept list.
     */
    private static String acceptType = "*/*";

    /**
     * Creates a uniquely named JPEG in the app's external Pictures directory for the camera to
     * fill; createTempFile adds random digits between prefix and suffix, so two calls in the same
     * second still get different names.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Same as createImageFile, but creates a .3gp file for video capture in the same directory.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String videoFileName = "file_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(videoFileName, ".3gp", storageDir);
    }

    /**
     * Builds the WebView once, loads the start URL only on a fresh start, and attaches the view;
     * twaHelper must already be set because getStartUrl reads it.
     */
    protected void initWebView(Bundle savedInstanceState) {
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A new activity instance always starts with a null field, so the view and its clients are
        // set up once per instance.
        if (webView == null) {
            webView = new WebView(this);
            webView.setLayoutParams(layoutParams);
            webView.setBackgroundColor(Color.BLACK);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            // Removes every "wv" in the user agent, e.g. "(Linux; Android 10; wv)" becomes
            // "(Linux; Android 10; )", so the WebView marker no longer appears.
            String modifiedUserAgent = webView.getSettings().getUserAgentString().replaceAll("wv", "");
            webView.getSettings().setUserAgentString(modifiedUserAgent);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Ignores the page URL and checks the start URL's cookies; captureCookieId
                    // does nothing once userId is non-empty.
                    captureCookieId(getStartUrl().toString());
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {

                    // If a permission is missing, a request is shown and false is returned, so no
                    // chooser opens; nothing reopens it after the grant, so the page must trigger
                    // the input again.
                    if (!checkAndRequestPermissions())
                        return false;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

                    // Kept so onActivityResult can return the picked URIs to the page.
                    filePathCallback = filePath;

                    String[] acceptTypes = fileChooserParams.getAcceptTypes();

                    boolean allowCameraPhoto = false;
                    boolean allowCameraVideo = false;
                    typeCheck:
                    for (String type: acceptTypes) {
                        for (String t: type.split(", ?+")) {
                            switch (t) {
                                case "*/*":
                                    allowCameraPhoto = true;
                                    allowCameraVideo = true;
                                    break typeCheck;
                                case "image/*":
                                    allowCameraPhoto = true;
                                    break;
                                case "video/*":
                                    allowCameraVideo = true;
                                    break;
                            }
                        }
                    }
                    if (fileChooserParams.getAcceptTypes().length == 0) {
                        allowCameraPhoto = true;
                        allowCameraVideo = true;
                    }

                    // photo
                    Intent captureIntent = null;

                    if (allowCameraPhoto) {
                        captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // Ensure that there's a camera activity to handle the intent
                        if (captureIntent.resolveActivity(getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                                captureIntent.putExtra("PhotoPath", cameraImagePath);
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                            }

                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // Remembered so a camera that returns no data can still be
                                // answered with this file's URI.
                                cameraImagePath = "file:" + photoFile.getAbsolutePath();
                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(photoFile));
                            } else {
                                cameraImagePath = null;
                                captureIntent = null;
                            }
                        }
                    }

                    Intent captureVideo = null;
                    if (allowCameraVideo) {
                        captureVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (captureVideo.resolveActivity(getPackageManager()) != null) {
                            // Create the File where the video should go
                            File videoFile = null;
                            try {
                                videoFile = createVideoFile();
                            } catch (IOException ex) {
                                // Error occurred while creating the File

                            }

                            // Continue only if the File was successfully created
                            if (videoFile == null) {
                                // When a photo intent exists, the photo path stays the fallback;
                                // the video path only takes its place when photo capture is
                                // absent.
                                if (captureIntent == null) cameraImagePath = null;
                                captureVideo = null;
                            } else {
                                if (captureIntent == null) cameraImagePath = "file:" + videoFile.getAbsolutePath();
                                captureVideo.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(videoFile));

                            }
                        }
                    }

                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType(acceptType);
                    // Lets the picker return several files, which arrive as ClipData in
                    // onActivityResult.
                    if (allowMultiple) {
                        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // Capture intents are listed in photo-then-video order next to the document
                    // picker; an empty array shows only the picker.
                    Intent[] intentArray;
                    if (captureIntent != null && captureVideo != null) {
                        intentArray = new Intent[]{captureIntent, captureVideo};
                    } else if (captureIntent != null) {
                        intentArray = new Intent[]{captureIntent};
                    } else if (captureVideo != null) {
                        intentArray = new Intent[]{captureVideo};
                    } else {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // Request code 1 is checked only by the pre-Lollipop branch of
                    // onActivityResult.
                    startActivityForResult(chooserIntent, 1);

                    return true;
                }
            });

            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.setScrollContainer(true);

            // Lollipop and later get third-party cookies, mixed content and a hardware layer;
            // older versions use a software layer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        // After recreation the page is not reloaded, because onRestoreInstanceState, which runs
        // after onCreate, restores the WebView's history instead.
        if (savedInstanceState == null) {
            webView.loadUrl(getStartUrl().toString());
        }
        // Adds the view on top of the activity's content rather than replacing it.
        addContentView(webView, layoutParams);
    }

    /**
     * Returns true below Android M or when both storage and camera are granted; otherwise it
     * requests both with code 1 and returns false.
     */
    public boolean checkAndRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA}, 1);
            return false;
        }
        return true;
    }

    /**
     * Gets the URL to load in the WebView. A URL from the Intent is preferred, and the Manifest
     * value is used as a fallback. The collected campaign parameters are appended to it.
     */
    protected Uri getStartUrl() {
        // Intent data is used only when its scheme is http or https, in any case; other schemes
        // fall back to the manifest URL.
        Uri uri = getIntent().getData();
        if (uri != null && isWebUri(uri)) {
            Log.d("TWALauncherActivity", "Using URL from Intent (" + uri + ").");
        } else {
            String url;
            if (twaHelper.defaultUrl != null) {
                Log.d("TWALauncherActivity", "Using URL from Manifest (" + twaHelper.defaultUrl + ").");
                url = twaHelper.defaultUrl;
            } else {
                url = "https://www.example.com/";
            }
            uri = Uri.parse(url);
        }

        return Uri.parse(uri.toString() + "&" + SplashActivity.campaignParams);
    }

    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    // Stores the value of the "did" cookie once it is available.
    protected boolean captureCookieId(String url) {
        // Runs only until a value is stored, so later page starts skip the cookie lookup; it
        // returns true only on the call that stores it.
        if (SplashActivity.userId.length() == 0) {
            String cookies = CookieManager.getInstance().getCookie(getStartUrl().toString());
            // Captures the value up to ';' or whitespace: "a=1; did=abc123; b=2" yields "abc123".
            // A null cookie string is matched as empty and finds nothing.
            Pattern p = Pattern.compile("did=([^;\\s]+)");
            Matcher m = p.matcher(cookies == null ? "" : cookies);
            if (m.find()) {
                SplashActivity.userId = m.group(1);
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With no chooser pending, for example after a result for a different request, there
            // is nothing to answer.
            if (filePathCallback == null) {
                return;
            }
            // A cancel is reported as null so the page's file input can be used again.
            if (resultCode == RESULT_CANCELED) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
                return;
            }

            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                String dataString = null;

                ClipData clipData = null;
                try {
                    // Camera results can come back with a null intent; the exception is swallowed,
                    // both values stay null, and the saved camera path is used instead.
                    clipData = intent.getClipData();
                    dataString = intent.getDataString();
                } catch (Exception ignored) {
                }

                // The camera wrote to the EXTRA_OUTPUT file and returned no data, so the path
                // stored in onShowFileChooser is the result.
                if (clipData == null && dataString == null && cameraImagePath != null) {
                    results = new Uri[]{Uri.parse(cameraImagePath)};
                } else if (clipData != null) {
                    // Multiple selection returns every item's URI in order.
                    results = new Uri[clipData.getItemCount()];

                    for (int i = 0; i < clipData.getItemCount(); ++i) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else {
                    // Handles a single data URI or a thumbnail bitmap in the "data" extra, which
                    // is saved to MediaStore and answered with the returned content URI; if there
                    // is no bitmap, the exception leaves dataString as the intent's data.
                    try {
                        Bundle bundle = intent.getExtras();

                        Bitmap bitmap = (Bitmap) bundle.get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        dataString = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, null, null);
                    } catch (Exception e) {

                    }
                    results = dataString == null ? null : new Uri[]{Uri.parse(dataString)};

                }
            }

            // Result codes other than OK and CANCELED, or OK with nothing usable, send null.
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        } else {
            if (requestCode != 1) return;
            if (uploadMessage == null) return;

            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only moves through WebView history; on the first page it does nothing, because
        // super is not called.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsed before initWebView because getStartUrl reads twaHelper.defaultUrl.
        twaHelper = LauncherActivityMetadata.parse(this);
        initWebView(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (webView != null) {
            // Restores the back/forward list saved in onSaveInstanceState into the WebView built
            // in onCreate.
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }
}
