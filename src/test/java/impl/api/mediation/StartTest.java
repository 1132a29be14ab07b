/*
 * Checks MediationWrapper.start: it stores the given config unless one is stored already,
 * schedules one remoteconfig fetch even when called twice, and creates wrappers only for
 * categories whose flag is true. It also checks that config text that is not JSON gets logged, and
 * that readRawText joins a raw resource's lines.
 */
package impl.api.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import impl.api.mediation.MediationWrapper.CATEGORY;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String CONFIG = "{\"banner\": true, \"bannerjson\": {\"items\": [{\"name\": \"standin.StandInBanner\", \"id\": \"b\", \"weight\": 1}]},"
            + " \"inter\": true, \"interjson\": {\"items\": [{\"name\": \"standin.StandInInterstitial\", \"id\": \"i\", \"weight\": 1}]},"
            + " \"reward\": false}";

    Activity activity;

    @Before
    public void setUp() {
        // Clears wrappers left by earlier tests before each one starts.
        MediationWrapper.init("{}").clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static List<WorkInfo> remoteConfigWork() throws Exception {
        return WorkManager.getInstance().getWorkInfosByTag("remoteconfig").get();
    }

    /**
     * Counts only enqueued or running entries; finished ones from earlier starts stay in the list
     * but are not counted.
     */
    static int active(List<WorkInfo> infos) {
        int active = 0;
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED || info.getState() == WorkInfo.State.RUNNING)
                active++;
        }
        return active;
    }

    @Test
    public void startStoresTheBundledConfigSchedulesOneFetchAndCreatesTheEnabledWrappers() throws Exception {
        MediationWrapper.start(activity, CONFIG);

        assertEquals(CONFIG, MediationWrapper.readConfig(activity));
        List<WorkInfo> work = remoteConfigWork();
        assertEquals(1, active(work));
        assertTrue(MediationWrapper.containsWrapper(CATEGORY.BANNER));
        assertNotNull(MediationWrapper.get(CATEGORY.INTER));
        // reward is false in CONFIG, so no wrapper is made for it.
        assertFalse(MediationWrapper.containsWrapper(CATEGORY.REWARD));

        // A second start adds no work entry, so the tag's list keeps its size.
        MediationWrapper.start(activity, CONFIG);
        assertEquals(work.size(), remoteConfigWork().size());
    }

    @Test
    public void aStoredConfigWinsOverTheBundledOne() {
        // This stored config enables only reward, with an empty list; start keeps it over CONFIG,
        // so reward gets a wrapper and banner gets none.
        String stored = "{\"reward\": true, \"rewardjson\": {\"items\": []}}";
        MediationWrapper.writeConfig(activity, stored);

        MediationWrapper.start(activity, CONFIG);

        assertEquals(stored, MediationWrapper.readConfig(activity));
        assertTrue(MediationWrapper.containsWrapper(CATEGORY.REWARD));
        assertNull(MediationWrapper.get(CATEGORY.BANNER));
    }

    @Test
    public void aConfigThatIsNotJsonIsLogged() {
        MediationWrapper.start(activity, "not json");

        assertFalse(MediationWrapper.containsWrapper(CATEGORY.INTER));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mediation")) {
            // The expected message holds BEGIN_OBJECT, the token Gson names when it expects an
            // object, and it is logged at DEBUG rather than ERROR.
            logged |= item.type == Log.DEBUG && item.msg.contains("BEGIN_OBJECT");
        }
        assertTrue(logged);
    }

    @Test
    public void readRawTextJoinsTheLines() {
        String text = MediationWrapper.readRawText(activity, android.R.raw.loaderror);

        // The lines are joined with no separator, so no newline is left and each line's
        // indentation runs straight on from the line before.
        assertTrue(text.startsWith("<html>    <head>        <meta"));
        assertFalse(text.contains("\n"));
    }
}
