// Stand-in for a real ad network's interstitial (an ad service, which is not rebuilt here).
package standin;

import android.app.Activity;
import android.content.Context;

/**
 * Shown, it reports onShown and onImpression, then onClose, as if watched and closed. A shown ad
 * is used up.
 */
public class StandInInterstitial extends StandInAd {

    public StandInInterstitial(Context context, String id, long timeout, long expire) {
        super(context, id, timeout, expire);
    }

    @Override
    public boolean show(Activity activity, int slot) {
        if (!isLoaded())
            return false;
        loadedAt = -1;
        handler.post(() -> {
            events.listener.onShown();
            events.listener.onImpression();
            watched();
            events.listener.onClose();
        });
        return true;
    }

    void watched() {
    }
}
