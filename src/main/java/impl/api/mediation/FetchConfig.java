/*
 * Runs as a WorkManager Worker: it parses the stored config only for its url, downloads that url,
 * and stores the body as the new config text without parsing it. Result.success comes only after a
 * 200 answer has been stored; every other way out returns Result.failure.
 */
package impl.api.mediation;

import app.ads.mediation.ErrorLog;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import constants.api.mediation.CategoryJson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the fresher copy of the stored config from its url and stores it. Without a url, on an
 * error status or when the url can't be read, the stored config stays as it was.
 */
public class FetchConfig extends Worker {

    public FetchConfig(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // fromJson gives null for an empty or null stored text, which the next check turns into a
        // failure.
        CategoryJson config = new Gson().fromJson(MediationWrapper.readConfig(context), CategoryJson.class);
        if (config == null || config.url == null || config.url.isEmpty()) {
            ErrorLog.log("remote config: no url");
            return Result.failure();
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.url).openConnection();
            try {
                // getResponseCode makes the connection, so an unreachable server ends in the
                // IOException branch.
                int status = connection.getResponseCode();
                // Any status but 200, even another 2xx, keeps the stored config.
                if (status != HttpURLConnection.HTTP_OK) {
                    ErrorLog.log("remote config: HTTP " + status + " from " + config.url);
                    return Result.failure();
                }
                try (InputStream body = connection.getInputStream()) {
                    MediationWrapper.writeConfig(context, new String(body.readAllBytes(), StandardCharsets.UTF_8));
                }
                return Result.success();
            } finally {
                connection.disconnect();
            }
        } catch (IOException error) {
            ErrorLog.log(error.getMessage());
            return Result.failure();
        }
    }
}
