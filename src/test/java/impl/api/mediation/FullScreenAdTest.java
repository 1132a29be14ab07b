/*
 * Drives interstitial and rewarded ads through MediationWrapper with networks described by JSON
 * built in network and wrapper, reading the event order from Recorder and the show count from
 * CountingInterstitial. It covers passing over an unresolved class and a silent network, the
 * failure, timeout and offline endings, and how WATERFALL and WATERFALL_CACHE differ in readiness
 * and reloading.
 */
package impl.api.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import impl.api.mediation.MediationWrapper.CATEGORY;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {
    static final String COUNTING = "impl.api.mediation.CountingInterstitial";

    Activity activity;
    Application application;
    Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        application = activity.getApplication();
        CountingInterstitial.shows = 0;
    }

    /**
     * The id is id plus the weight, e.g. weight 1 gives id1, which the reward test expects in its
     * rewarded event.
     */
    static String network(String name, int weight) {
        return "{\"name\": \"" + name + "\", \"id\": \"id" + weight + "\", \"weight\": " + weight + "}";
    }

    static MediationWrapper wrapper(CATEGORY category, String strategy, String... networks) {
        String name = category.name().toLowerCase();
        // Clearing first keeps an earlier test's wrappers out; the keys follow CategoryJson, e.g.
        // INTER gives inter, interStrategy and interjson.
        MediationWrapper.init("{}").clear();
        return MediationWrapper.init("{\"" + name + "\": true, \"" + name + "Strategy\": \"" + strategy + "\", \""
                + name + "json\": {\"items\": [" + String.join(", ", networks) + "]}}").get(category.name());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interFetchThenDisplayShowsTheAdAndLoadsTheNext() {
        // By weight, no.such.Network (9) is passed over, CountingInterstitial (5) loads, and
        // StandInInterstitial (1) is never reached, so one show is counted.
        MediationWrapper inter = wrapper(CATEGORY.INTER, "WATERFALL",
                network("standin.StandInInterstitial", 1), network("no.such.Network", 9), network(COUNTING, 5));

        inter.fetch(application, 1000, recorder);
        idle();
        assertEquals(List.of("loaded"), recorder.events);
        assertTrue(inter.isReady());

        assertTrue(inter.display(activity, 1000, recorder));
        idle();
        assertEquals(1, CountingInterstitial.shows);
        // The second loaded, after close, means a new ad was fetched once the shown one closed.
        assertEquals(List.of("loaded", "close", "loaded"), recorder.events);
        assertTrue(inter.isReady());
    }

    @Test
    public void rewardFetchAndShowPaysTheRewardBeforeTheClose() {
        MediationWrapper reward = wrapper(CATEGORY.REWARD, "WATERFALL", network("standin.StandInRewarded", 1));

        reward.fetchAndShow(activity, 1000, recorder);
        idle();

        // The reward comes before close, and its argument is the network's id.
        assertEquals(List.of("loaded", "rewarded id1", "close", "loaded"), recorder.events);
    }

    @Test
    public void theWaterfallEndsInFailureTimeoutOrNoInternet() {
        // The only network doesn't resolve, so tryFrom reaches the end and its failure text
        // reaches the listener with the category INTER.
        wrapper(CATEGORY.INTER, "WATERFALL", network("no.such.Network", 1)).fetch(application, 1000, recorder);
        idle();
        assertEquals(List.of("failure No INTER ad network could load an ad"), recorder.events);

        Recorder silent = new Recorder();
        // SilentNetwork never answers, so after its own 500 ms of main-looper time the listener is
        // expected to hear only timeout, not the failure text.
        String network = "{\"name\": \"app.ads.mediation.SilentNetwork\", \"id\": \"s\", \"weight\": 1, \"timeout\": 500}";
        wrapper(CATEGORY.INTER, "WATERFALL", network).fetch(application, 1000, silent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(List.of("timeout"), silent.events);

        Recorder offline = new Recorder();
        // Clearing the mobile network info makes the device look offline; the failure is expected
        // at once, without idling the looper.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        wrapper(CATEGORY.INTER, "WATERFALL", network(COUNTING, 1)).fetch(application, 1000, offline);
        assertEquals(List.of("failure No Internet!"), offline.events);
    }

    @Test
    public void aNetworkThatDoesNotAnswerInItsTimeoutIsPassedOver() {
        // SilentNetwork is tried first at weight 9; its 200 ms timeout passes the waterfall on to
        // CountingInterstitial, which loads within the 300 ms idled.
        String silent = "{\"name\": \"app.ads.mediation.SilentNetwork\", \"id\": \"s\", \"weight\": 9, \"timeout\": 200}";
        MediationWrapper inter = wrapper(CATEGORY.INTER, "WATERFALL", silent, network(COUNTING, 1));

        inter.fetch(application, 1000, recorder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(List.of("loaded"), recorder.events);
    }

    @Test
    public void underWaterfallCacheReadinessComesFromTheCacheAndFetchAndShowShowsTheCachedAd() {
        MediationWrapper inter = wrapper(CATEGORY.INTER, "WATERFALL_CACHE", network(COUNTING, 1));
        assertFalse(inter.isReady());

        inter.fetch(application, 1000, recorder);
        idle();
        assertTrue(inter.isReady());

        // Under WATERFALL_CACHE, fetchAndShow shows the cached ad and, unlike WATERFALL, leaves
        // nothing ready afterwards.
        inter.fetchAndShow(activity, 1000, recorder);
        idle();
        assertEquals(1, CountingInterstitial.shows);
        assertFalse(inter.isReady());
    }

    @Test
    public void fetchAndShowWithoutAListenerShowsAnAdAndLoadsTheNext() {
        MediationWrapper inter = wrapper(CATEGORY.INTER, "WATERFALL", network(COUNTING, 1));

        // The overload without a listener still shows an ad and loads the next, as the count and
        // isReady show.
        inter.fetchAndShow(activity, 1000);
        idle();

        assertEquals(1, CountingInterstitial.shows);
        assertTrue(inter.isReady());
    }
}
