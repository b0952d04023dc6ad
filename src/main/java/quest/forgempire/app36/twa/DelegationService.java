/*
 * Subclass that only defers to the androidbrowserhelper delegation service and adds no behavior.
 */
package quest.forgempire.app36.twa;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
