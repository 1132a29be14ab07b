// Stand-in for a real ad network's SDK (an ad service, which is not rebuilt here): it loads at once
// and shows a plain ad, so that the mediation's waterfall and events can run.
package standin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.ads.mediation.AdEvents;

import com.squareup.okhttp.Ment;

/**
 * Loads at once on the main looper; an ad older than expire ms is no longer loaded.
 */
abstract class StandInAd implements Ment {
    final String id;
    final long expire;
    final Handler handler = new Handler(Looper.getMainLooper());
    AdEvents events;
    long loadedAt = -1;

    StandInAd(Context context, String id, long timeout, long expire) {
        this.id = id;
        this.expire = expire;
    }

    @Override
    public void load(AdEvents events) {
        this.events = events;
        handler.post(() -> {
            loadedAt = SystemClock.uptimeMillis();
            events.listener.onLoaded();
        });
    }

    @Override
    public boolean isLoaded() {
        return loadedAt >= 0 && SystemClock.uptimeMillis() - loadedAt < expire;
    }

    @Override
    public void hide(Activity activity) {
    }

    @Override
    public int getWidth(Activity activity) {
        return 0;
    }

    @Override
    public int getHeight(Activity activity) {
        return 0;
    }

    @Override
    public void destroy() {
        loadedAt = -1;
        handler.removeCallbacksAndMessages(null);
    }
}
