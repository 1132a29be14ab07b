/*
 * Pairs the Application with the listener an adapter reports to; AdNetwork builds one per try,
 * with that try's Attempt as the listener, so every adapter event passes through it.
 */
package app.ads.mediation;

import android.app.Application;

/**
 * What an ad network's adapter reports to: the application and the receiver of its events.
 */
public class AdEvents {
	public Application application;
	public AdEventListener listener;

	public AdEvents(Application application, AdEventListener listener) {
		this.application = application;
		this.listener = listener;
	}

	public interface AdEventListener {
		void onLoaded();

		void onFailure(String error);

		void onClose();

		void onRewarded(Object o);

		void onClick();

		void onImpression();

		void onShown();
	}
}
