/*
 * Stores strings in one private SharedPreferences file; putString uses apply, so the disk write
 * happens in the background while later reads in this process already see the new value.
 */
package app.ads.mediation;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own SharedPreferences file.
 */
public class ConfigStore {
	private static final String FILE = "mediation";

	public static void putString(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key, String def) {
		return preferences(context).getString(key, def);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}
}
