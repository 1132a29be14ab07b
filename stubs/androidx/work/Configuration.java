// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls.
package androidx.work;

public final class Configuration {

    public static final class Builder {
        public Configuration build() {
            return new Configuration();
        }
    }
}
