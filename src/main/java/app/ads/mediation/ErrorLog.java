/*
 * Writes error lines to logcat; a null message logs as the text null.
 */
package app.ads.mediation;

import android.util.Log;

/**
 * Error-level log of the mediation library, under the same tag as DebugLog.
 */
public class ErrorLog {

	public static void log(String message) {
		Log.e(DebugLog.TAG, String.valueOf(message));
	}
}
