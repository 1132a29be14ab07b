/*
 * Starts mediation from a JSON string and asks all three categories for an ad at once, each with
 * its own Printer, so every printed line names its category. The interstitial list gives
 * no.such.Network the highest weight, so the waterfall passes over it to StandInInterstitial,
 * whose own 3000 ms timeout wins over a caller's timeout in AdNetwork.timeoutOf. The empty url
 * leaves FetchConfig nothing to download.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;

import impl.api.mediation.MediationWrapper;
import impl.api.mediation.MediationWrapper.CATEGORY;

/**
 * The app's part of the example: it starts mediation with its bundled config, puts a banner at
 * the bottom, shows an interstitial and a rewarded ad, and prints each event it is told of.
 */
public class ExampleActivity extends Activity {
    static final String CONFIG = "{\"url\": \"\","
            + " \"banner\": true, \"bannerStrategy\": \"WATERFALL\","
            + " \"bannerjson\": {\"items\": [{\"name\": \"standin.StandInBanner\", \"id\": \"banner-1\", \"weight\": 1}]},"
            + " \"inter\": true, \"interStrategy\": \"WATERFALL\","
            + " \"interjson\": {\"items\": [{\"name\": \"no.such.Network\", \"id\": \"x\", \"weight\": 9},"
            + " {\"name\": \"standin.StandInInterstitial\", \"id\": \"inter-1\", \"weight\": 5, \"timeout\": 3000}]},"
            + " \"reward\": true, \"rewardStrategy\": \"WATERFALL\","
            + " \"rewardjson\": {\"items\": [{\"name\": \"standin.StandInRewarded\", \"id\": \"reward-1\", \"appId\": \"app\", \"weight\": 1}]}}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start must come first: the wrappers that get returns are made by it, one per enabled
        // category.
        MediationWrapper.start(this, CONFIG);
        MediationWrapper.get(CATEGORY.BANNER).loadBannerAndShow(this, 5000, new Printer(CATEGORY.BANNER), Gravity.BOTTOM);
        MediationWrapper.get(CATEGORY.INTER).fetchAndShow(this, 5000, new Printer(CATEGORY.INTER));
        MediationWrapper.get(CATEGORY.REWARD).fetchAndShow(this, 5000, new Printer(CATEGORY.REWARD));
    }

    /**
     * Prints each event as the category name and then the event, e.g. INTER onLoaded; onRewarded
     * adds its argument.
     */
    static class Printer implements MediationWrapper.MediationListener {
        final CATEGORY category;

        Printer(CATEGORY category) {
            this.category = category;
        }

        void print(String event) {
            System.out.println(category + " " + event);
        }

        @Override
        public void onClick() {
            print("onClick");
        }

        @Override
        public void onRewarded(Object o) {
            print("onRewarded " + o);
        }

        @Override
        public void onFailure(String message) {
            print("onFailure " + message);
        }

        @Override
        public void onTimeout() {
            print("onTimeout");
        }

        @Override
        public void onClose() {
            print("onClose");
        }

        @Override
        public void onLoaded() {
            print("onLoaded");
        }
    }
}
