// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls.
package androidx.work;

import android.content.Context;

/**
 * Work that WorkManager runs on a background thread.
 */
public abstract class Worker {
    private final Context context;

    /**
     * workerParams is dropped here, while WorkManager's workers keep it for getId, getTags and
     * getInputData.
     */
    public Worker(Context context, WorkerParameters workerParams) {
        this.context = context;
    }

    public final Context getApplicationContext() {
        return context.getApplicationContext();
    }

    public abstract Result doWork();

    public static final class Result {
        final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public static Result success() {
            return new Result(true);
        }

        public static Result failure() {
            return new Result(false);
        }
    }
}
