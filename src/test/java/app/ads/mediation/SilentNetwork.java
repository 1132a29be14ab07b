package app.ads.mediation;

import android.app.Activity;
import android.app.Application;

import com.squareup.okhttp.Ment;

/**
 * A test's ad network that never answers a load, built through the (Application, appId, id,
 * timeout, expire) constructor shape.
 */
public class SilentNetwork implements Ment {
	final String appId;
	final String id;

	public SilentNetwork(Application application, String appId, String id, long timeout, long expire) {
		this.appId = appId;
		this.id = id;
	}

	@Override
	public void load(AdEvents events) {
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

	@Override
	public boolean show(Activity activity, int slot) {
		return false;
	}

	@Override
	public void hide(Activity activity) {
	}

	@Override
	public int getWidth(Activity activity) {
		return 0;
	}

	@Override
	public int getHeight(Activity activity) {
		return 0;
	}

	@Override
	public void destroy() {
	}
}
