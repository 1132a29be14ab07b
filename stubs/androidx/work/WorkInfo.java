// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls.
package androidx.work;

/**
 * The state of one request when it was asked for.
 */
public final class WorkInfo {
    private final State state;

    WorkInfo(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED
    }
}
