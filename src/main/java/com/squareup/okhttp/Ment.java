/*
 * AdNetwork calls load once per try with that try's AdEvents, then isLoaded, show, hide and the
 * size getters while the ad is held, and destroy when the try is given up or the ad dropped.
 */
package com.squareup.okhttp;

import android.app.Activity;

import app.ads.mediation.AdEvents;

/**
 * The adapter of one ad network, which AdNetwork creates by reflection and drives.
 */
public interface Ment {

	/**
	 * Reports onLoaded or onFailure(reason) through events.listener, and later the shown ad's
	 * events.
	 */
	void load(AdEvents events);

	boolean isLoaded();

	/**
	 * A banner goes at gravity slot in the activity's content; a full-screen ad is shown over the
	 * activity. False when nothing is loaded.
	 */
	boolean show(Activity activity, int slot);

	void hide(Activity activity);

	/**
	 * In px, 0 when no banner is shown.
	 */
	int getWidth(Activity activity);

	int getHeight(Activity activity);

	void destroy();
}
