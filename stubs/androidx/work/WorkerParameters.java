// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls.
package androidx.work;

/**
 * What WorkManager hands a worker it creates; the library reads none of it.
 */
public final class WorkerParameters {
    /**
     * It is empty here, unlike WorkManager's, which carries the id, tags and input data.
     */
    WorkerParameters() {
    }
}
