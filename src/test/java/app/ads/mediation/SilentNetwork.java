/*
 * Overrides load with nothing, so its try in AdNetwork ends only by timeout; appId and id keep the
 * constructor arguments for AdNetwork2Test to check.
 */
package app.ads.mediation;

import android.app.Application;

import standin.StandInInterstitial;

/**
 * A test's ad network that never answers a load, built through the (Application, appId, id,
 * timeout, expire) constructor shape.
 */
public class SilentNetwork extends StandInInterstitial {
	final String appId;
	final String id;

	public SilentNetwork(Application application, String appId, String id, long timeout, long expire) {
		super(application, id, timeout, expire);
		this.appId = appId;
		this.id = id;
	}

	@Override
	public void load(AdEvents events) {
	}
}
