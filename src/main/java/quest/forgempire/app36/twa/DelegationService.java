package quest.forgempire.app36.twa;

public class DelegationService extends quest.forgempire.app36.twa.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
