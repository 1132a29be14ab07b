/*
 * Runs FetchConfig through WorkManager against a local HTTP server on a free port, switching the
 * status it answers with, and checks the stored config after each run. A 404 and a stopped server
 * both keep the stored text; a 200 replaces it with the served text exactly.
 */
package impl.api.mediation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchConfigTest {
    /**
     * volatile because the server's handler thread reads it while the test thread changes it.
     */
    volatile int status = 404;

    /**
     * Waits for the latest "remoteconfig" work to end, and gives its state.
     */
    static WorkInfo.State finished() throws Exception {
        // Polls every 100 ms, up to 100 tries, since the work ends outside this thread.
        for (int tries = 0; tries < 100; tries++) {
            List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag("remoteconfig").get();
            WorkInfo.State state = infos.get(infos.size() - 1).getState();
            if (state == WorkInfo.State.SUCCEEDED || state == WorkInfo.State.FAILED)
                return state;
            Thread.sleep(100);
        }
        throw new AssertionError("the remote config fetch did not end");
    }

    @Test
    public void theServedConfigIsStoredAndAFailedFetchKeepsTheStoredOne() throws Exception {
        String served = "{\"inter\": true, \"interjson\": {\"items\": []}}";
        // Port 0 lets the system pick a free port, read back when building the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mediation.json", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String stored = "{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/mediation.json\"}";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MediationWrapper.start(activity, stored);
        // start stores the given config, and the fetch it schedules gets a 404, so the work fails
        // and the text stays as stored.
        assertEquals(WorkInfo.State.FAILED, finished());
        assertEquals(stored, MediationWrapper.readConfig(activity));

        status = 200;
        MediationWrapper.autoFetch(activity, 1);
        assertEquals(WorkInfo.State.SUCCEEDED, finished());
        assertEquals(served, MediationWrapper.readConfig(activity));

        // The url config is put back so the next fetch targets the server, which is then stopped,
        // so the connection fails.
        MediationWrapper.writeConfig(activity, stored);
        server.stop(0);
        MediationWrapper.autoFetch(activity, 1);
        assertEquals(WorkInfo.State.FAILED, finished());
        assertEquals(stored, MediationWrapper.readConfig(activity));
    }
}
