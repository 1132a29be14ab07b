// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls. Work is kept in memory, not across restarts.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs each enqueued request's worker on a background thread after its initial delay, once its
 * constraints are met; until then it checks them again every second.
 */
public final class WorkManager {
    private static final long RECHECK_MILLIS = 1000;
    private static WorkManager instance;

    private final Context context;
    private final List<OneTimeWorkRequest> requests = new ArrayList<>();
    /**
     * One daemon thread runs all workers one after another, unlike WorkManager's default pool,
     * which can run several at once.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager");
        thread.setDaemon(true);
        return thread;
    });

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The configuration is ignored here, unlike WorkManager, which takes its executor and worker
     * factory from it.
     */
    public static synchronized void initialize(Context context, Configuration configuration) {
        if (instance != null)
            throw new IllegalStateException("WorkManager is already initialized");
        instance = new WorkManager(context);
    }

    public static synchronized WorkManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("WorkManager is not initialized");
        return instance;
    }

    public synchronized void enqueue(OneTimeWorkRequest request) {
        requests.add(request);
        executor.schedule(() -> run(request), request.initialDelayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Running work is not stopped here, but WorkManager cancels it too and calls the worker's
     * onStopped.
     */
    public synchronized void cancelAllWorkByTag(String tag) {
        for (OneTimeWorkRequest request : requests) {
            if (request.tags.contains(tag) && request.state == WorkInfo.State.ENQUEUED)
                request.state = WorkInfo.State.CANCELLED;
        }
    }

    /**
     * The future is already complete on return, unlike WorkManager's ListenableFuture, which
     * resolves after a database read.
     */
    public synchronized Future<List<WorkInfo>> getWorkInfosByTag(String tag) {
        List<WorkInfo> infos = new ArrayList<>();
        for (OneTimeWorkRequest request : requests) {
            if (request.tags.contains(tag))
                infos.add(new WorkInfo(request.state));
        }
        return CompletableFuture.completedFuture(infos);
    }

    private void run(OneTimeWorkRequest request) {
        synchronized (this) {
            if (request.state != WorkInfo.State.ENQUEUED)
                return;
            if (!constraintsMet(request.constraints)) {
                executor.schedule(() -> run(request), RECHECK_MILLIS, TimeUnit.MILLISECONDS);
                return;
            }
            request.state = WorkInfo.State.RUNNING;
        }
        boolean success;
        try {
            Worker worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(context, new WorkerParameters());
            success = worker.doWork().success;
        } catch (Exception error) {
            error.printStackTrace();
            success = false;
        }
        request.state = success ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
    }

    private boolean constraintsMet(Constraints constraints) {
        if (constraints.requiredNetworkType == NetworkType.CONNECTED) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            if (network == null || !network.isConnected())
                return false;
        }
        if (constraints.requiresDeviceIdle) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return power.isDeviceIdleMode();
        }
        return true;
    }
}
