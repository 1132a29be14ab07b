/*
 * Counts successful shows in a static field shared by all instances, which FullScreenAdTest resets
 * before each test; a show that returns false is not counted.
 */
package impl.api.mediation;

import android.app.Activity;
import android.content.Context;

import standin.StandInInterstitial;

/**
 * The stand-in interstitial, counting the times it is shown.
 */
public class CountingInterstitial extends StandInInterstitial {
    static int shows;

    public CountingInterstitial(Context context, String id, long timeout, long expire) {
        super(context, id, timeout, expire);
    }

    @Override
    public boolean show(Activity activity, int slot) {
        boolean shown = super.show(activity, slot);
        if (shown)
            shows++;
        return shown;
    }
}
