/*
 * Checks that the trusted web activity service action resolves in this package to
 * DelegationService. It then binds that service as a browser would and expects the AIDL interface
 * to refuse a call from a caller it has not verified.
 */
package quest.forgempire.app36.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    @Test
    public void boundAsTheBrowserBindsItAnswersAndRefusesAnUnverifiedCaller() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
        assertEquals(DelegationService.class.getName(), resolved.serviceInfo.name);

        // onBind is called directly, and in the same process asInterface hands back the local
        // object. The call below therefore runs with no verified browser behind it, and
        // SecurityException is expected.
        IBinder binder = Robolectric.buildService(DelegationService.class, intent).create().get().onBind(intent);
        ITrustedWebActivityService service = ITrustedWebActivityService.Stub.asInterface(binder);

        assertThrows(SecurityException.class, () -> service.areNotificationsEnabled(new Bundle()));
    }
}
