/*
 * Drives the app under Robolectric as a home screen would. It resolves the package's launch intent
 * and sets up that activity, then runs the main looper until the start-up chain starts another
 * activity. It builds that activity from the captured intent and prints the URL its WebView last
 * loaded. The static helpers are shared with other tests. awaitStartedActivity only makes sense
 * after launch, because it is what lets the start-up work posted by launch run.
 */
package quest.forgempire.app36.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host's part. It launches the app as the home screen does, lets the start-up chain run
 * to the web screen and prints the URL that the web screen loads. Run it with: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        launch();
        // The web screen is built here from the captured intent, because Robolectric only records
        // startActivity calls and never opens the activity itself.
        Activity webScreen = Robolectric.buildActivity(LauncherActivity.class, awaitStartedActivity()).setup().get();
        System.out.println("Web screen loads " + shadowOf(AppHost.<WebView>contentView(webScreen)).getLastLoadedUrl());
    }

    /** Starts the activity of the package's launch intent, as the home screen does. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the manifest's launcher entry. If there is no such entry, the
        // launch intent is null and this line throws NullPointerException.
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup();
    }

    /** Runs the main looper until an activity is started, and hands back its intent. */
    static Intent awaitStartedActivity() throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, because parts of the
        // chain finish on background threads that post back later; one idle could return before
        // they answer.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // handed out only once.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity was started");
    }

    /** The view that the activity put on its screen. */
    @SuppressWarnings("unchecked")
    static <T extends View> T contentView(Activity activity) {
        // The first child of android.R.id.content is the view given to setContentView; because of
        // erasure, a wrong T fails with ClassCastException at the caller, not here.
        return (T) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
