/*
 * Keeps each MediationListener event as a short string in arrival order, so a test can compare the
 * whole sequence with one list; failures and rewards carry their argument, e.g. rewarded id1.
 */
package impl.api.mediation;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's listener that writes down each event it gets.
 */
class Recorder implements MediationWrapper.MediationListener {
    final List<String> events = new ArrayList<>();

    @Override
    public void onClick() {
        events.add("click");
    }

    @Override
    public void onRewarded(Object o) {
        events.add("rewarded " + o);
    }

    @Override
    public void onFailure(String message) {
        events.add("failure " + message);
    }

    @Override
    public void onTimeout() {
        events.add("timeout");
    }

    @Override
    public void onClose() {
        events.add("close");
    }

    @Override
    public void onLoaded() {
        events.add("loaded");
    }
}
