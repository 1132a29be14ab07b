// Stand-in for AndroidX WorkManager (androidx.work), which no registry reached here serves: only the
// members this library calls.
package androidx.work;

public final class Constraints {
    /**
     * WorkManager's Constraints also holds charging, battery and storage needs; this stub keeps
     * only these two.
     */
    final NetworkType requiredNetworkType;
    final boolean requiresDeviceIdle;

    Constraints(NetworkType requiredNetworkType, boolean requiresDeviceIdle) {
        this.requiredNetworkType = requiredNetworkType;
        this.requiresDeviceIdle = requiresDeviceIdle;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
        private boolean requiresDeviceIdle;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Builder setRequiresDeviceIdle(boolean requiresDeviceIdle) {
            this.requiresDeviceIdle = requiresDeviceIdle;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType, requiresDeviceIdle);
        }
    }
}
