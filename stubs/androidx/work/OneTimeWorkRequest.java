// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls.
package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A worker to run once; WorkManager keeps its state here.
 */
public final class OneTimeWorkRequest {
    final Class<? extends Worker> workerClass;
    final Constraints constraints;
    final Set<String> tags;
    final long initialDelayMillis;
    /**
     * Work state lives on the request here, while WorkManager keeps it in its own database.
     */
    volatile WorkInfo.State state = WorkInfo.State.ENQUEUED;

    OneTimeWorkRequest(Builder builder) {
        workerClass = builder.workerClass;
        constraints = builder.constraints;
        tags = builder.tags;
        initialDelayMillis = builder.initialDelayMillis;
    }

    public static final class Builder {
        private final Class<? extends Worker> workerClass;
        private Constraints constraints = new Constraints.Builder().build();
        private final Set<String> tags = new HashSet<>();
        private long initialDelayMillis;

        /**
         * WorkManager's builder also tags each request with its worker class's name, but this one
         * does not.
         */
        public Builder(Class<? extends Worker> workerClass) {
            this.workerClass = workerClass;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder addTag(String tag) {
            tags.add(tag);
            return this;
        }

        public Builder setInitialDelay(long duration, TimeUnit timeUnit) {
            initialDelayMillis = timeUnit.toMillis(duration);
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
