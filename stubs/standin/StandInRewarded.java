// Stand-in for a real ad network's rewarded ad (an ad service, which is not rebuilt here).
package standin;

import android.content.Context;

/**
 * As the interstitial, and the reward, its id, is paid before onClose.
 */
public class StandInRewarded extends StandInInterstitial {

    public StandInRewarded(Context context, String id, long timeout, long expire) {
        super(context, id, timeout, expire);
    }

    @Override
    void watched() {
        events.listener.onRewarded(id);
    }
}
