// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls.
package androidx.work;

public enum NetworkType {
    NOT_REQUIRED, CONNECTED
}
