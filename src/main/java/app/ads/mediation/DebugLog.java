/*
 * Writes debug lines to logcat under the tag Mediation, which ErrorLog shares.
 */
package app.ads.mediation;

import android.util.Log;

/**
 * Debug-level log of the mediation library. A null message is logged as "null".
 */
public class DebugLog {
	static final String TAG = "Mediation";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}
}
