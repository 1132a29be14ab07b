/*
 * Manages ad loading per ad category. A static map holds one MediationWrapper for each enabled
 * banner, interstitial or reward category, built from a JSON config that Gson parses. The config
 * is stored in ConfigStore under "remoteconfig", seeded from a local copy and refreshed by a
 * WorkManager job that runs FetchConfig. Each wrapper owns one AdNetwork and moves it through
 * INIT, LOADING and LOADED: a load method claims LOADING under the lock, checks connectivity, then
 * posts a timeout runnable and the network fetch to the main looper, and the fetch callbacks move
 * to LOADED or back to INIT and cancel the timeout. Closing or timing out an ad starts the next
 * load, and under WATERFALL_CACHE readiness comes from the network's cache instead of the state
 * field.
 */
package impl.api.mediation;

import app.ads.mediation.AdEvents.AdEventListener;
import app.ads.mediation.AdNetwork;
import app.ads.mediation.ConfigStore;
import app.ads.mediation.DebugLog;
import app.ads.mediation.ErrorLog;
import app.ads.mediation.Strategies.Strategy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import constants.api.mediation.CategoryJson;
import constants.api.mediation.ConfigJson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Combines a static registry of wrappers with a per-instance load state machine; init creates one
 * instance per enabled category, and callers reach it through get after start has run.
 */
public class MediationWrapper {
    /**
     * Keyed by CATEGORY.name(). It is shared by every static method, and init adds entries but
     * never replaces or removes one.
     */
    private static HashMap<String, MediationWrapper> wrappers = new HashMap<>();

    /**
     * Joins the raw resource's lines with no separator, so lines "{" and "}" become "{}". On
     * IOException the stack trace is printed and whatever text was read so far is returned, which
     * may be empty.
     */
    public static String readRawText(Context context, int rawId) {
        String line;
        String text = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId)))) {
            while ((line = reader.readLine()) != null) {
                text += line;
            }
        } catch (IOException error) {
            error.printStackTrace();
        }

        return text;

    }

    /**
     * Builds a wrapper for each category whose flag is set in the parsed CategoryJson and that has
     * no wrapper yet, so a later config with other settings does not replace an existing one. The
     * live static map is returned, not a copy. MIX has no flag here and is never registered. If
     * the string parses to null, reading category.banner throws; start catches that.
     */
    public static synchronized HashMap<String, MediationWrapper> init(String config) {


        CategoryJson category = new Gson().fromJson(config, CategoryJson.class);


        if (category.banner && !wrappers.containsKey(CATEGORY.BANNER.name()))
            wrappers.put(CATEGORY.BANNER.name(), new MediationWrapper(CATEGORY.BANNER, category.bannerjson, Strategy.from(category.bannerStrategy)));

        if (category.inter && !wrappers.containsKey(CATEGORY.INTER.name()))
            wrappers.put(CATEGORY.INTER.name(), new MediationWrapper(CATEGORY.INTER, category.interjson, Strategy.from(category.interStrategy)));

        if (category.reward && !wrappers.containsKey(CATEGORY.REWARD.name()))
            wrappers.put(CATEGORY.REWARD.name(), new MediationWrapper(CATEGORY.REWARD, category.rewardjson, Strategy.from(category.rewardStrategy)));


        return wrappers;
    }

    /**
     * True only after init has registered this category.
     */
    public static synchronized boolean containsWrapper(CATEGORY category) {
        return wrappers.get(category.name()) != null;
    }

    /**
     * Returns null for a category that init did not register, for example MIX or one whose flag
     * was false.
     */
    public static synchronized MediationWrapper get(CATEGORY category) {
        return wrappers.get(category.name());
    }

    /**
     * The no-argument getInstance throws when WorkManager has not been initialized yet, so the
     * catch initializes it with a default Configuration; a later call finds it ready and does
     * nothing.
     */
    private static synchronized void ensureWorkManager(Context context) {
        try {
            WorkManager.getInstance();
        } catch (Exception ignored) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
    }

    // True if any work with this tag is running or enqueued.
    private static boolean hasActiveWork(String tag) {
        try {
            // get() blocks the calling thread until WorkManager answers the query.
            List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag(tag).get();
            boolean hasActiveWork = false;
            for (WorkInfo info : infos) {
                WorkInfo.State state = info.getState();
                // Only RUNNING and ENQUEUED count; work that succeeded, failed, was cancelled or
                // is blocked does not. Once the flag is true it stays true.
                if (hasActiveWork || state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                    hasActiveWork = true;
                }
            }
            return hasActiveWork;
        } catch (ExecutionException error) {
            ErrorLog.log(error.getMessage());
            error.printStackTrace();
        } catch (InterruptedException error) {
            ErrorLog.log(error.getMessage());
            error.printStackTrace();
        }
        // Reached only when the query failed, so a failed query makes start schedule a new fetch.
        return false;
    }

    /**
     * Cancelling first keeps at most one pending config request: calling twice with waitSecond 5
     * leaves only the second request, which runs 5 seconds after it was enqueued and only once the
     * device reports a connected network.
     */
    public static synchronized void autoFetch(Context context, long waitSecond) {

        ensureWorkManager(context);

        WorkManager.getInstance().cancelAllWorkByTag("remoteconfig");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresDeviceIdle(false)
                .build();

        OneTimeWorkRequest remoteConfigWorkRequest = new OneTimeWorkRequest.Builder(FetchConfig.class)
                .setConstraints(constraints)
                .addTag("remoteconfig")
                .setInitialDelay(waitSecond, TimeUnit.SECONDS)
                .build();

        WorkManager.getInstance().enqueue(remoteConfigWorkRequest);
    }


    public static synchronized void writeConfig(Context cxt, String config) {
        // Overwrites the previous config; the next start reads this value instead of its local
        // config.
        ConfigStore.putString(cxt, "remoteconfig", config);
    }

    /**
     * The empty default signals "nothing stored yet" to start.
     */
    public static synchronized String readConfig(Context cxt) {
        return ConfigStore.getString(cxt, "remoteconfig", "");
    }

    /**
     * The order matters: WorkManager must exist before hasActiveWork queries it, and the stored
     * config is seeded before init reads it. init parses whatever is stored, which after a remote
     * fetch is the fetched config rather than localConfig. A remote fetch is queued one second out
     * unless one is already running or waiting.
     */
    public static synchronized void start(Activity act, String localConfig) {
        ensureWorkManager(act.getApplicationContext());

        if (readConfig(act.getApplicationContext()).isEmpty()) writeConfig(act.getApplicationContext(), localConfig);

        if (!hasActiveWork("remoteconfig")) autoFetch(act.getApplicationContext(), 1);

        try {
            init(readConfig(act.getApplicationContext()));
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }

    }

    public enum CATEGORY {
        BANNER, INTER, REWARD, MIX
    }

    /**
     * INIT means nothing is loading or ready, LOADING means a fetch is in flight with its timeout
     * pending, and LOADED means an ad is ready to show.
     */
    public enum State {
        INIT, LOADING, LOADED
    }

    /**
     * Guards only the check-and-claim at the top of each load method and isReady; callbacks and
     * timeout runnables write state without it.
     */
    private Object lock = new Object();
    /**
     * Public and written from several threads and callbacks; every load method reads it to decide
     * whether to start a new fetch.
     */
    public State state = State.INIT;
    CATEGORY category;
    AdNetwork mediation;

    public MediationWrapper(CATEGORY category, ConfigJson json, Strategy strategy) {
        this.category = category;
        // The wrapper keeps this one AdNetwork for its whole life; every load reuses it and
        // destroys it between attempts.
        this.mediation = ((AdNetwork) AdNetwork.getAdMediation(category.name(), AdNetwork.class)).setParameters(json.getItemList(), strategy);
    }

    /**
     * Timeout handler posted by fetchAndShow without a listener. If the load is still in flight it
     * destroys the network, returns to INIT and retries through fetch, which only loads and does
     * not display. Under WATERFALL_CACHE the fetch callbacks never remove this runnable, so it
     * fires after each delay; if state is not LOADING it still starts the next load.
     */
    final void onLoadTimeout(AdNetwork net, WeakReference<Application> context, long timeout) {
        DebugLog.log("timeout " + state);
        if (state == MediationWrapper.State.LOADING) {
            net.destroy();
            state = MediationWrapper.State.INIT;

            DebugLog.log(category.name() + " local timeout");

            if (context.get() != null) {
                fetch(context.get(), timeout);
                DebugLog.log(category.name() + "  reload when timeout");

            }

        } else if (Strategy.from(net.strategy) == Strategy.WATERFALL_CACHE && context.get() != null) {
            fetch(context.get(), timeout);
            DebugLog.log(category.name() + " reload when timeout");

        }

    }

    /**
     * Runs on the main looper after fetchAndShow claimed LOADING. The mediation parameter is the
     * same object as this.mediation there, so the cache check and the fetch target one network.
     */
    final void scheduleWaterfallFetch(WeakReference<Activity> activity, AdNetwork mediation, WeakReference<Application> context, long timeout, Handler handler, Runnable timeoutCallback) {

        // Displays only if the activity has not been collected; the weak reference keeps a
        // finished activity from being held by a pending load.
        Runnable waterfallPreloadCallback = () -> {
            if (activity.get() != null) {
                displayIfReady(activity.get());
            } else {
                DebugLog.log(category.name() + " don't have cotainer");
            }
        };

        // A waterfall cache that is already loaded is shown now, and the callback is nulled so
        // onLoaded does not show a second ad when the new fetch finishes.
        if (Strategy.from(this.mediation.strategy) == Strategy.WATERFALL_CACHE && this.mediation.isCacheLoaded()) {
            waterfallPreloadCallback.run();
            waterfallPreloadCallback = null;
        }

        Runnable finalWaterfallPreloadCallback = waterfallPreloadCallback;
        // context.get() may already be null if the application was collected; it is passed on
        // unchanged.
        mediation.fetch(context.get(), new AdEventListener() {

            @Override
            public void onLoaded() {

                // Waterfall loads only refill the cache; state stays as it was and the timeout
                // runnable stays posted.
                if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                    DebugLog.log("WATERFALL_CACHE loaded");
                    if (finalWaterfallPreloadCallback != null)
                        finalWaterfallPreloadCallback.run();
                    return;

                } else if (state == MediationWrapper.State.LOADING) {
                    state = MediationWrapper.State.LOADED;
                    if (activity.get() != null) {
                        // displayIfReady sees LOADED, shows the ad on the UI thread and then
                        // resets state to INIT there.
                        displayIfReady(activity.get());

                    } else {
                        DebugLog.log(category.name() + " don't have cotainer");

                    }

                    DebugLog.log(category.name() + " local loaded");
                    // Removing the timeout keeps onLoadTimeout from destroying the ad that just
                    // loaded.
                    handler.removeCallbacks(timeoutCallback);
                }

            }

            @Override
            public void onFailure(String error) {

                if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                    DebugLog.log("WATERFALL_CACHE Cancel");
                    return;

                } else if (state == MediationWrapper.State.LOADING) {
                    DebugLog.log(error);
                    // The network is destroyed before the reset so the next fetch starts from a
                    // clean network.
                    mediation.destroy();
                    state = MediationWrapper.State.INIT;
                    handler.removeCallbacks(timeoutCallback);

                }

            }

            @Override
            public void onClose() {

                if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                    DebugLog.log("WATERFALL_CACHE Cancel");
                    return;
                }

                // Destroys only if a load is still in flight; in every non-waterfall case the
                // state returns to INIT so the fetch below can claim a new load.
                if (state == MediationWrapper.State.LOADING) mediation.destroy();
                state = MediationWrapper.State.INIT;

                DebugLog.log(category.name() + " local closeAd");

                if (context.get() != null) {
                    // Preloads the next ad without showing it; the application reference outlives
                    // the activity, so this works after the activity is gone.
                    fetch(context.get(), timeout);
                } else {
                    DebugLog.log(category.name() + " can't reload because app is destroyed");
                }

            }

            @Override
            public void onRewarded(Object o) {
                DebugLog.log("onRewarded fetchAndShow");

                if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                    DebugLog.log("WATERFALL_CACHE Cancel");
                    return;
                }

                if (o instanceof String) {
                    DebugLog.log(category.name() + " reward " + o.toString());
                }

            }

            @Override
            public void onClick() {
            }

            @Override
            public void onImpression() {

            }

            @Override
            public void onShown() {

            }
        });

    }

    /**
     * Shows the ad at once if it is LOADED. Otherwise it starts a load and displays the ad when it
     * arrives, with no listener to notify.
     */
    public void fetchAndShow(Activity activity, long timeout) {

        synchronized (lock) {
            // LOADED shows at once, LOADING leaves the in-flight load alone, and INIT falls
            // through to start a new load.
            switch (state) {
                case LOADED:
                    displayIfReady(activity);
                    DebugLog.log(category.name() + " Don't need to load more");
                    return;
                case LOADING:
                    DebugLog.log(category.name() + " Loading");
                    // While a waterfall refill is in flight an older cached ad may still be ready,
                    // so it is shown instead of waiting.
                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE && mediation.isCacheLoaded()) {
                        displayIfReady(activity);
                    }
                    return;
                case INIT:
                    // Claiming LOADING inside the lock makes a second concurrent call see LOADING
                    // and return, so only one fetch starts per wrapper.
                    state = MediationWrapper.State.LOADING;
            }
        }

        // The field is copied so the callbacks and the timeout act on the network captured here.
        AdNetwork mediation = this.mediation;

        // Offline: the LOADING claim is undone so a later call can try again.
        if (!isNetworked(activity)) {
            DebugLog.log("No Internet!");
            mediation.destroy();
            state = MediationWrapper.State.INIT;
            return;
        }

        WeakReference<Application> context = new WeakReference<>(activity.getApplication());
        WeakReference<Activity> container = new WeakReference<>(activity);

        // Both the timeout and the fetch run on the main thread, so the callbacks and the timeout
        // runnable do not run at the same time.
        Handler handler = new Handler(Looper.getMainLooper());
        // getNowTimeout turns the caller's timeout into the delay for this attempt, in
        // milliseconds as postDelayed expects. A value of -1 or below means no timeout: the
        // runnable is removed right after posting, while 3000 would fire onLoadTimeout three
        // seconds later unless a callback removes it first.
        long localTimeout = mediation.getNowTimeout(timeout);
        Runnable timeoutCallback = () -> onLoadTimeout(mediation, context, timeout);
        handler.postDelayed(timeoutCallback, localTimeout);
        if (localTimeout > -1) {
            DebugLog.log(category.name() + " local load in " + localTimeout);

        } else {
            handler.removeCallbacks(timeoutCallback);
        }

        // Posting the fetch rather than calling it keeps the network call on the main thread.
        handler.post(() -> scheduleWaterfallFetch(container, mediation, context, timeout, handler, timeoutCallback));

    }

    /**
     * Same flow as the listener-less fetchAndShow, but the caller's listener hears of load,
     * failure, timeout, close and reward events. A LOADED ad is shown through display so close
     * events reach the listener. The waterfall cache shortcut in LOADING uses displayIfReady,
     * which does not notify the listener.
     */
    public void fetchAndShow(Activity activity, long timeout, MediationListener listener) {

        synchronized (lock) {
            switch (state) {
                case LOADED:
                    display(activity, timeout, listener);
                    DebugLog.log(category.name() + " Don't need to load more");
                    return;
                case LOADING:
                    DebugLog.log(category.name() + " Loading");
                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE && mediation.isCacheLoaded()) {
                        displayIfReady(activity);
                    }
                    return;
                case INIT:
                    state = MediationWrapper.State.LOADING;
            }
        }

        AdNetwork mediation = this.mediation;

        if (!isNetworked(activity)) {
            DebugLog.log("No Internet!");
            mediation.destroy();
            state = MediationWrapper.State.INIT;
            // The listener learns of the offline case directly, because no timeout or fetch is
            // scheduled.
            listener.onFailure("No Internet!");
            return;
        }

        WeakReference<Application> context = new WeakReference<>(activity.getApplication());
        WeakReference<Activity> container = new WeakReference<>(activity);

        Handler handler = new Handler(Looper.getMainLooper());
        long localTimeout = mediation.getNowTimeout(timeout);
        // onListenerLoadTimeout also calls listener.onTimeout before it retries.
        Runnable timeoutCallback = () -> onListenerLoadTimeout(mediation, listener, context, timeout);
        handler.postDelayed(timeoutCallback, localTimeout);
        if (localTimeout > -1) {
            DebugLog.log(category.name() + " local load in " + localTimeout);

        } else {
            handler.removeCallbacks(timeoutCallback);
        }

        handler.post(() -> {

            Runnable waterfallPreloadCallback = () -> {
                if (container.get() != null) {
                    displayIfReady(container.get());
                } else {
                    DebugLog.log(category.name() + " don't have cotainer");
                }
            };

            // A waterfall cache that is already loaded is shown now and the callback nulled, so
            // onLoaded does not show a second ad.
            if (Strategy.from(this.mediation.strategy) == Strategy.WATERFALL_CACHE && this.mediation.isCacheLoaded()) {
                waterfallPreloadCallback.run();
                waterfallPreloadCallback = null;
            }

            Runnable finalWaterfallPreloadCallback = waterfallPreloadCallback;
            mediation.fetch(context.get(), new AdEventListener() {
                @Override
                public void onLoaded() {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE loaded");
                        if (finalWaterfallPreloadCallback != null)
                            finalWaterfallPreloadCallback.run();
                        return;

                    } else if (state == MediationWrapper.State.LOADING) {
                        state = MediationWrapper.State.LOADED;
                        if (container.get() != null) {
                            // display is called while state is LOADED so isReady passes; display
                            // then resets state to INIT after showing.
                            display(container.get(), timeout, listener);
                        } else {
                            DebugLog.log(category.name() + " don't have cotainer");

                        }

                        DebugLog.log(category.name() + " local loaded");
                        // onLoaded is reported after the show has been requested; if the activity
                        // is gone the ad stays loaded but is not shown here.
                        listener.onLoaded();
                        handler.removeCallbacks(timeoutCallback);
                    }

                }

                @Override
                public void onFailure(String error) {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE onFailure " + error);
                        return;

                    } else if (state == MediationWrapper.State.LOADING) {
                        DebugLog.log(error);
                        mediation.destroy();
                        state = MediationWrapper.State.INIT;
                        // The listener is told only while the load is still in flight; a failure
                        // arriving after a timeout is logged and dropped.
                        listener.onFailure(error);
                        handler.removeCallbacks(timeoutCallback);

                    }

                }

                @Override
                public void onClose() {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE Cancel");
                        return;
                    }

                    if (state == MediationWrapper.State.LOADING) mediation.destroy();
                    state = MediationWrapper.State.INIT;

                    DebugLog.log(category.name() + " local closeAd");

                    if (context.get() != null) {
                        // Preloads the next ad with the same listener before telling it the ad
                        // closed; the reload only loads, it does not show.
                        fetch(context.get(), timeout, listener);
                    } else {
                        DebugLog.log(category.name() + " can't reload because app is destroyed");
                    }
                    listener.onClose();
                }

                @Override
                public void onRewarded(Object o) {
                    DebugLog.log("onRewarded fetchAndShow");
                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE Cancel");
                        return;
                    }

                    if (o instanceof String) {
                        DebugLog.log(category.name() + " reward " + o.toString());
                    }

                    // Non-waterfall rewards are passed to the listener whatever their type; only
                    // String rewards are also logged.
                    listener.onRewarded(o);
                }

                @Override
                public void onClick() {
                }

                @Override
                public void onImpression() {

                }

                @Override
                public void onShown() {

                }
            });

        });


    }

    /**
     * Timeout handler for the listener variant of fetchAndShow. An in-flight load is destroyed and
     * reset, the listener gets onTimeout, and fetch retries with the same listener. The waterfall
     * branch reloads without calling onTimeout.
     */
    final void onListenerLoadTimeout(AdNetwork net, MediationListener listener, WeakReference<Application> context, long timeout) {
        DebugLog.log("timeout " + state);
        if (state == MediationWrapper.State.LOADING) {
            net.destroy();
            state = MediationWrapper.State.INIT;

            DebugLog.log(category.name() + " local timeout");

            listener.onTimeout();

            if (context.get() != null) {
                fetch(context.get(), timeout, listener);
                DebugLog.log(category.name() + " reload when timeout");

            }

        } else if (Strategy.from(net.strategy) == Strategy.WATERFALL_CACHE && context.get() != null) {
            fetch(context.get(), timeout, listener);
            DebugLog.log(category.name() + " reload when timeout");

        }

    }

    /**
     * Preloads an ad without displaying it, so a later fetchAndShow or display finds it LOADED.
     * Unlike fetchAndShow there is no cache shortcut while LOADING, and nothing is shown when the
     * load finishes.
     */
    public void fetch(Application context, long timeout) {

        synchronized (lock) {
            switch (state) {
                case LOADED:
                    DebugLog.log(category.name() + " Don't need to load more");
                    return;
                case LOADING:
                    DebugLog.log(category.name() + " Loading");
                    return;
                case INIT:
                    state = MediationWrapper.State.LOADING;
            }
        }

        AdNetwork mediation = this.mediation;

        // The network check uses the application context, so this works without a live activity.
        if (!isNetworked(context)) {
            DebugLog.log("No Internet!");
            mediation.destroy();
            state = MediationWrapper.State.INIT;
            return;
        }

        WeakReference<Application> app = new WeakReference<>(context);

        Handler handler = new Handler(Looper.getMainLooper());
        long localTimeout = mediation.getNowTimeout(timeout);
        // onLoadTimeoutRetry retries with this same method, so a load that keeps timing out keeps
        // retrying for as long as the application reference is alive.
        Runnable timeoutCallback = () -> onLoadTimeoutRetry(mediation, app, timeout);
        handler.postDelayed(timeoutCallback, localTimeout);
        if (localTimeout > -1) {
            DebugLog.log(category.name() + " local load in " + localTimeout);

        } else {
            handler.removeCallbacks(timeoutCallback);
        }

        handler.post(() -> {

            mediation.fetch(context, new AdEventListener() {

                @Override
                public void onLoaded() {

                    // Waterfall results only refill the cache, and the posted timeout stays in
                    // place to start the next refill.
                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE local loaded");
                        return;
                    } else if (state == MediationWrapper.State.LOADING) {
                        // LOADED here means a ready but unshown ad; only a display path resets it
                        // to INIT.
                        state = MediationWrapper.State.LOADED;

                        DebugLog.log(category.name() + " local loaded");

                        handler.removeCallbacks(timeoutCallback);
                    }

                }

                @Override
                public void onFailure(String error) {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE local error: " + error);
                        return;

                    } else if (state == MediationWrapper.State.LOADING) {
                        DebugLog.log(error);
                        mediation.destroy();
                        state = MediationWrapper.State.INIT;
                        handler.removeCallbacks(timeoutCallback);
                    }

                }

                @Override
                public void onClose() {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE Cancel");
                        return;
                    }

                    // Destroys only a load still in flight; the reset to INIT lets the fetch below
                    // claim a fresh load.
                    if (state == MediationWrapper.State.LOADING) {
                        mediation.destroy();
                    }
                    state = MediationWrapper.State.INIT;

                    if (app.get() != null) {
                        fetch(app.get(), timeout);
                    } else {
                        DebugLog.log(category.name() + " can't reload because app is destroyed");

                    }

                }

                @Override
                public void onRewarded(Object o) {
                    DebugLog.log("onRewarded fetch");

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE Cancel");
                        return;
                    }

                    if (o instanceof String) {
                        DebugLog.log(category.name() + " reward " + o.toString());
                    }
                }

                @Override
                public void onClick() {
                }

                @Override
                public void onImpression() {

                }

                @Override
                public void onShown() {

                }
            });


        });

    }

    /**
     * Same handling as onLoadTimeout without the "local timeout" log line; posted by fetch without
     * a listener.
     */
    final void onLoadTimeoutRetry(AdNetwork net, WeakReference<Application> context, long timeout) {
        DebugLog.log("timeout " + state);
        if (state == MediationWrapper.State.LOADING) {
            net.destroy();
            state = MediationWrapper.State.INIT;

            if (context.get() != null) {
                fetch(context.get(), timeout);
                DebugLog.log(category.name() + " reload when timeout");

            }

        } else if (Strategy.from(net.strategy) == Strategy.WATERFALL_CACHE && context.get() != null) {
            fetch(context.get(), timeout);
            DebugLog.log(category.name() + " reload when timeout");

        }

    }

    /**
     * Listener variant of fetch. An ad that is already LOADED is reported right away through
     * listener.onLoaded. While LOADING the call returns without registering this listener, so only
     * the listener of the in-flight load hears how it ends.
     */
    public void fetch(Application context, long timeout, MediationListener listener) {
        synchronized (lock) {
            switch (state) {
                case LOADED:
                    listener.onLoaded();
                    DebugLog.log(category.name() + " Don't need to load more");
                    return;
                case LOADING:
                    DebugLog.log(category.name() + " Loading");
                    return;
                case INIT:
                    state = MediationWrapper.State.LOADING;
            }
        }

        AdNetwork mediation = this.mediation;

        if (!isNetworked(context)) {
            DebugLog.log("No Internet!");
            mediation.destroy();
            state = MediationWrapper.State.INIT;
            // The listener is told directly, since no timeout or fetch will report anything.
            listener.onFailure("No Internet!");
            return;
        }

        WeakReference<Application> app = new WeakReference<>(context);

        Handler handler = new Handler(Looper.getMainLooper());
        long localTimeout = mediation.getNowTimeout(timeout);
        Runnable timeoutCallback = () -> onListenerLoadTimeoutRetry(mediation, listener, app, timeout);
        handler.postDelayed(timeoutCallback, localTimeout);
        if (localTimeout > -1) {
            DebugLog.log(category.name() + " local load in " + localTimeout);

        } else {
            handler.removeCallbacks(timeoutCallback);
        }

        handler.post(() -> {

            mediation.fetch(context, new AdEventListener() {
                @Override
                public void onLoaded() {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE local loaded");
                        return;

                    } else if (state == MediationWrapper.State.LOADING) {
                        state = MediationWrapper.State.LOADED;

                        DebugLog.log(category.name() + " local loaded");

                        // The listener hears onLoaded only for a non-waterfall load that was still
                        // in flight.
                        listener.onLoaded();
                        handler.removeCallbacks(timeoutCallback);
                    }

                }

                @Override
                public void onFailure(String error) {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE local error: " + error);
                        return;

                    } else if (state == MediationWrapper.State.LOADING) {
                        DebugLog.log(error);
                        mediation.destroy();
                        state = MediationWrapper.State.INIT;
                        listener.onFailure(error);
                        handler.removeCallbacks(timeoutCallback);
                    }

                }

                @Override
                public void onClose() {

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE Cancel");
                        return;
                    }

                    if (state == MediationWrapper.State.LOADING)
                        mediation.destroy();
                    state = MediationWrapper.State.INIT;

                    if (app.get() != null) {
                        // The listener is kept for the reload, so the same caller keeps hearing
                        // about later ads.
                        fetch(app.get(), timeout, listener);
                    } else {
                        DebugLog.log(category.name() + " can't reload because app is destroyed");

                    }

                    listener.onClose();
                }

                @Override
                public void onRewarded(Object o) {
                    DebugLog.log("onRewarded fetch");

                    if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                        DebugLog.log("WATERFALL_CACHE onRewarded");
                        return;
                    }

                    if (o instanceof String) {
                        DebugLog.log(category.name() + " reward " + o.toString());
                    }

                    // Rewards are forwarded only outside WATERFALL_CACHE.
                    listener.onRewarded(o);
                }

                @Override
                public void onClick() {
                }

                @Override
                public void onImpression() {

                }

                @Override
                public void onShown() {

                }

            });

        });

    }


    /**
     * Timeout handler for fetch with a listener: an in-flight load is destroyed and reset, the
     * listener gets onTimeout, and fetch is retried with the same listener. In the waterfall
     * branch only the reload happens.
     */
    final void onListenerLoadTimeoutRetry(AdNetwork net, MediationListener listener, WeakReference<Application> context, long timeout) {
        DebugLog.log("timeout " + state);
        if (state == MediationWrapper.State.LOADING) {
            net.destroy();
            state = MediationWrapper.State.INIT;

            listener.onTimeout();

            if (context.get() != null) {
                fetch(context.get(), timeout, listener);
                DebugLog.log(category.name() + " reload when timeout");

            }

        } else if (Strategy.from(net.strategy) == Strategy.WATERFALL_CACHE && context.get() != null) {
            fetch(context.get(), timeout, listener);
            DebugLog.log(category.name() + " reload when timeout");

        }

    }

    /**
     * Loads a banner without showing it. The callbacks check no strategy, so WATERFALL_CACHE
     * banners also go through LOADED. autoShow is handed on unchanged to each reload.
     */
    public void loadBanner(Activity activity, long timeout, MediationListener listener, int autoShow) {
        synchronized (lock) {
            switch (state) {
                case LOADED:
                    DebugLog.log(category.name() + " Don't need to load more");
                    return;
                case LOADING:
                    DebugLog.log(category.name() + " Loading");
                    return;
                case INIT:
                    state = MediationWrapper.State.LOADING;
            }
        }

        AdNetwork mediation = this.mediation;

        if (!isNetworked(activity)) {
            DebugLog.log("No Internet!");
            mediation.destroy();
            state = MediationWrapper.State.INIT;
            listener.onFailure("No Internet!");
            return;
        }

        WeakReference<Application> context = new WeakReference<>(activity.getApplication());
        WeakReference<Activity> app = new WeakReference<>(activity);

        Handler handler = new Handler(Looper.getMainLooper());
        long localTimeout = mediation.getNowTimeout(timeout);
        // Unlike the interstitial paths this timeout has no waterfall branch: it acts only while
        // still LOADING, and it retries through loadBanner as long as the activity is alive.
        Runnable runnable = () -> {
            if (state == MediationWrapper.State.LOADING) {
                mediation.destroy();
                state = MediationWrapper.State.INIT;

                DebugLog.log(category.name() + " local timeout");

                listener.onTimeout();

                if (app.get() != null) {
                    loadBanner(app.get(), timeout, listener, autoShow);
                    DebugLog.log(category.name() + " reload when timeout");

                }

            }
        };
        handler.postDelayed(runnable, localTimeout);
        if (localTimeout > -1) {
            DebugLog.log(category.name() + " local load in " + localTimeout);

        } else {
            // A delay of -1 or below means the banner load has no timeout.
            handler.removeCallbacks(runnable);
        }

        handler.post(() -> loadBannerCallback(mediation, context, app, timeout, listener, autoShow, handler, runnable));

    }

    /**
     * Listener bridge for loadBanner; a load still in flight becomes LOADED and the listener is
     * told, even if the activity has gone. The banner is never displayed here.
     */
    final void loadBannerCallback(AdNetwork mediation, WeakReference<Application> context, WeakReference<Activity> app, long timeout, MediationListener listener, int autoShow, Handler handler, Runnable runnable) {

        mediation.fetch(context.get(), new AdEventListener() {
            @Override
            public void onLoaded() {

                if (state == MediationWrapper.State.LOADING) {
                    state = MediationWrapper.State.LOADED;

                    if (app.get() == null) {
                        DebugLog.log(category.name() + " don't have cotainer");

                    }

                    DebugLog.log(category.name() + " local loaded");

                    listener.onLoaded();
                    // Removing the timeout keeps the runnable from destroying the loaded banner.
                    handler.removeCallbacks(runnable);
                }

            }

            @Override
            public void onFailure(String error) {

                if (state == MediationWrapper.State.LOADING) {
                    DebugLog.log(error);
                    mediation.destroy();
                    state = MediationWrapper.State.INIT;
                    listener.onFailure(error);
                    handler.removeCallbacks(runnable);
                }

            }

            @Override
            public void onClose() {

                // A close resets to INIT and, if the activity is alive, loads the next banner
                // before calling listener.onClose.
                if (state == MediationWrapper.State.LOADING) mediation.destroy();
                state = MediationWrapper.State.INIT;

                DebugLog.log(category.name() + " local closeAd");

                if (app.get() != null) {
                    loadBanner(app.get(), timeout, listener, autoShow);
                } else {
                    DebugLog.log(category.name() + " can't reload because app is destroyed");
                }
                listener.onClose();

            }

            @Override
            public void onRewarded(Object o) {
                DebugLog.log("onRewarded load Banner");

                if (o instanceof String) {
                    DebugLog.log(category.name() + " reward " + o.toString());
                }

                listener.onRewarded(o);
            }

            @Override
            public void onClick() {
                // Banner clicks reach the caller's listener, unlike the interstitial paths where
                // onClick is empty.
                listener.onClick();
            }

            @Override
            public void onImpression() {

            }

            @Override
            public void onShown() {

            }
        });

    }

    /**
     * If a banner is LOADED it is shown in slot right away. In INIT a load starts that shows the
     * banner in slot on arrival; timeouts retry through this same method.
     */
    public void loadBannerAndShow(Activity activity, long timeout, MediationListener listener, int slot) {
        // Logs the current state before the lock is taken.
        DebugLog.log(" " + state.toString());
        synchronized (lock) {
            switch (state) {
                case LOADED:
                    showBanner(activity, timeout, listener, slot);
                    DebugLog.log(category.name() + " Don't need to load more");
                    return;
                case LOADING:
                    DebugLog.log(category.name() + " Loading");
                    return;
                case INIT:
                    state = MediationWrapper.State.LOADING;
            }
        }

        AdNetwork mediation = this.mediation;

        if (!isNetworked(activity)) {
            DebugLog.log("No Internet!");
            mediation.destroy();
            state = MediationWrapper.State.INIT;
            listener.onFailure("No Internet!");
            return;
        }

        WeakReference<Application> context = new WeakReference<>(activity.getApplication());
        WeakReference<Activity> app = new WeakReference<>(activity);

        Handler handler = new Handler(Looper.getMainLooper());
        long localTimeout = mediation.getNowTimeout(timeout);
        Runnable runnable = () -> {
            if (state == MediationWrapper.State.LOADING) {
                mediation.destroy();
                state = MediationWrapper.State.INIT;

                DebugLog.log(category.name() + " local timeout");

                listener.onTimeout();

                if (app.get() != null) {
                    loadBannerAndShow(app.get(), timeout, listener, slot);
                    DebugLog.log(category.name() + " reload when timeout");

                }

            }
        };
        handler.postDelayed(runnable, localTimeout);
        if (localTimeout > -1) {
            DebugLog.log(category.name() + " local load in " + localTimeout);

        } else {
            handler.removeCallbacks(runnable);
        }

        handler.post(() -> loadBannerAndShowCallback(mediation, context, app, timeout, listener, slot, handler, runnable));

    }

    /**
     * Listener bridge for loadBannerAndShow: a load still in flight becomes LOADED, is shown
     * through showBanner if the activity is alive, and then the listener is told.
     */
    final void loadBannerAndShowCallback(AdNetwork mediation, WeakReference<Application> context, WeakReference<Activity> app, long timeout, MediationListener listener, int slot, Handler handler, Runnable runnable) {


        mediation.fetch(context.get(), new AdEventListener() {
            @Override
            public void onLoaded() {

                if (state == MediationWrapper.State.LOADING) {
                    state = MediationWrapper.State.LOADED;

                    if (app.get() != null) {
                        // showBanner sees LOADED, so it shows rather than starting another load.
                        showBanner(app.get(), timeout, listener, slot);
                    } else {
                        DebugLog.log(category.name() + " don't have cotainer");

                    }

                    DebugLog.log(category.name() + " local loaded");

                    listener.onLoaded();
                    handler.removeCallbacks(runnable);
                    DebugLog.log(category.name() + " local loaded " + state.toString());
                }

            }

            @Override
            public void onFailure(String error) {

                if (state == MediationWrapper.State.LOADING) {
                    DebugLog.log(error);
                    mediation.destroy();
                    state = MediationWrapper.State.INIT;
                    listener.onFailure(error);
                    handler.removeCallbacks(runnable);
                }

            }

            @Override
            public void onClose() {

                if (state == MediationWrapper.State.LOADING) mediation.destroy();
                state = MediationWrapper.State.INIT;

                DebugLog.log(category.name() + " local closeAd");

                if (app.get() != null) {
                    // After a close the next banner is loaded and shown in the same slot.
                    loadBannerAndShow(app.get(), timeout, listener, slot);
                } else {
                    DebugLog.log(category.name() + " can't reload because app is destroyed");
                }

                listener.onClose();
            }

            @Override
            public void onRewarded(Object o) {
                DebugLog.log("onRewarded loadBannerAndShow");
                if (o instanceof String) {
                    DebugLog.log(category.name() + " reward " + o.toString());
                }
                listener.onRewarded(o);
            }

            @Override
            public void onClick() {
                listener.onClick();
            }

            @Override
            public void onImpression() {

            }

            @Override
            public void onShown() {

            }
        });

    }

    /**
     * Shows a ready banner in slot on the UI thread and relays its events to the listener. If none
     * is ready it calls loadBannerAndShow and returns false. State stays LOADED after showing, so
     * a later loadBannerAndShow shows again instead of loading.
     */
    public boolean showBanner(Activity activity, long timeout, MediationListener listener, int slot) {
        boolean ready = isReady();
        if (ready) {
            activity.runOnUiThread(() -> mediation.show(activity, new AdEventListener() {
                @Override
                public void onLoaded() {
                    listener.onLoaded();
                }

                @Override
                public void onFailure(String error) {
                    listener.onFailure(error);
                }

                @Override
                public void onClose() {
                    // Only a close resets the banner state; the next banner is then loaded, not
                    // shown, through loadBanner.
                    state = MediationWrapper.State.INIT;

                    if (activity != null) {
                        loadBanner(activity, timeout, listener, slot);
                    } else {
                        DebugLog.log(category.name() + " can't reload because app is destroyed");
                    }

                    listener.onClose();
                }

                @Override
                public void onRewarded(Object o) {
                    DebugLog.log("onRewarded showBanner");

                    listener.onRewarded(o);
                }

                @Override
                public void onClick() {
                    listener.onClick();
                }

                @Override
                public void onImpression() {

                }

                @Override
                public void onShown() {

                }
            }, slot));
        } else {
            loadBannerAndShow(activity, timeout, listener, slot);
        }

        return ready;
    }

    /**
     * Returns 0 when there is no network object; otherwise the network measures its banner for
     * this activity.
     */
    public int getBannerHeight(Activity context) {
        if (mediation == null) {
            return 0;
        }
        return mediation.getBannerHeight(context);
    }

    public int getBannerWidth(Activity context) {
        if (mediation == null) {
            return 0;
        }
        return mediation.getBannerWidth(context);
    }

    /**
     * Hiding runs on the UI thread because it changes views.
     */
    public void hideBanner(Activity activity) {
        activity.runOnUiThread(() -> mediation.hide(activity));
    }

    /**
     * Under WATERFALL_CACHE an ad counts as ready whenever the network's cache holds one, whatever
     * the state field says; every other strategy is ready only in LOADED.
     */
    public boolean isReady() {
        synchronized (lock) {
            switch (Strategy.from(mediation.strategy)) {
                case WATERFALL_CACHE:
                    return mediation.isCacheLoaded();
                default:
                    return state == State.LOADED;
            }
        }
    }

    /**
     * Shows an ad with no listener. Outside WATERFALL_CACHE the state is reset to INIT on the UI
     * thread, so the next request starts a fresh load. The return value is readiness at call time,
     * not the outcome of the display, which is only logged.
     */
    private boolean displayIfReady(Activity activity) {
        boolean ready = isReady();
        if (ready) {

            activity.runOnUiThread(() -> {
                DebugLog.log(category.name() + " display = " + mediation.display(activity));
                if (Strategy.from(mediation.strategy) != Strategy.WATERFALL_CACHE) {
                    state = State.INIT;
                }
            });
        }

        return ready;
    }

    /**
     * Shows a ready ad and relays its events to the listener. If no ad is ready outside
     * WATERFALL_CACHE it starts a fetch, which only loads, so the caller must call display again
     * once onLoaded arrives. Under WATERFALL_CACHE with an empty cache nothing happens and false
     * is returned.
     */
    public boolean display(Activity activity, long timeout, MediationListener listener) {
        // The application is captured up front so onClose can reload after the activity is gone.
        Application context = activity.getApplication();
        boolean ready = isReady();

        // isReady is called again only for the log line.
        DebugLog.log("display = " + isReady() + " " + Strategy.from(mediation.strategy) + " " + mediation.isCacheLoaded());

        if (ready) {
            activity.runOnUiThread(() -> {
                mediation.display(activity, new AdEventListener() {
                    @Override
                    public void onLoaded() {
                        listener.onLoaded();
                    }

                    @Override
                    public void onFailure(String error) {
                        listener.onFailure(error);
                    }

                    @Override
                    public void onClose() {

                        if (Strategy.from(mediation.strategy) == Strategy.WATERFALL_CACHE) {
                            DebugLog.log("Close Ad");
                            return;
                        }

                        // Outside WATERFALL_CACHE a close resets to INIT and preloads the next ad
                        // for the same listener before reporting the close.
                        state = MediationWrapper.State.INIT;

                        if (context != null) {
                            fetch(context, timeout, listener);
                        } else {
                            DebugLog.log(category.name() + " can't reload because app is destroyed");
                        }
                        listener.onClose();
                    }

                    @Override
                    public void onRewarded(Object o) {
                        DebugLog.log("onRewarded display " + listener);
                        listener.onRewarded(o);
                    }

                    @Override
                    public void onClick() {
                    }

                    @Override
                    public void onImpression() {

                    }

                    @Override
                    public void onShown() {

                    }
                });
                // Outside WATERFALL_CACHE the ad counts as used as soon as display has been
                // called, so isReady turns false before the ad closes.
                if (Strategy.from(mediation.strategy) != Strategy.WATERFALL_CACHE) {
                    state = State.INIT;
                }

            });
        } else {
            if (Strategy.from(mediation.strategy) != Strategy.WATERFALL_CACHE) {
                fetch(activity.getApplication(), timeout, listener);
            }

        }

        return ready;
    }

    /**
     * Counts the device as online only when the Wi-Fi or mobile network is connected, checking
     * Wi-Fi first; a connection over any other transport counts as offline here.
     */
    public static boolean isNetworked(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null for network types the device lacks
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED;
    }


    /**
     * Callbacks the wrapper forwards to callers. onFailure also receives "No Internet!" when a
     * load is refused offline, and onTimeout comes from the load timeout runnables rather than
     * from the ad network.
     */
    public interface MediationListener {

        void onClick();

        void onRewarded(Object o);

        void onFailure(String message);

        void onTimeout();

        void onClose();

        void onLoaded();
    }
}
