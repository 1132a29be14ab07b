/*
 * Runs one category's waterfall: setParameters sorts the networks and enables those with a vendor
 * class, fetch walks them from the first, and each try is an Attempt that is both the adapter's
 * listener and its main-thread timeout task. pending and held are the shared state: only the
 * Attempt equal to pending moves the waterfall on, and its load turns it into held. Callers fetch
 * first, then either display a full-screen ad, which gives up held, or show and hide a banner,
 * which keeps it.
 */
package app.ads.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.ads.mediation.AdEvents.AdEventListener;
import app.ads.mediation.Strategies.Strategy;

import com.squareup.okhttp.Ment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The waterfall of one category: its ad networks are tried one after another, highest weight
 * first, until one loads. That ad is held until it is shown (a full-screen ad) or destroyed.
 */
public class AdNetwork {
	public String strategy;
	String category;
	List<AdNetwork2> items = new ArrayList<>();
	// The caller's timeout, for the items whose config gives none; negative means no timeout.
	long timeout = -1;
	Handler handler = new Handler(Looper.getMainLooper());
	// The network of the waterfall in progress, and the one whose ad is held.
	Attempt pending;
	Attempt held;

	public AdNetwork(String category) {
		this.category = category;
	}

	public static Object getAdMediation(String category, Class type) {
		try {
			return type.getConstructor(String.class).newInstance(category);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type + " has no constructor for a category", e);
		}
	}

	public AdNetwork setParameters(List<AdNetwork2> items, Strategy strategy) {
		this.items = new ArrayList<>(items);
		Collections.sort(this.items);
		for (AdNetwork2 item : this.items) {
			// Every item is reset here, so one whose getVendorClass gives null is skipped by both
			// tryFrom and getNowTimeout.
			item.setEnabled(item.getVendorClass() != null);
		}
		this.strategy = strategy.name();
		return this;
	}

	/**
	 * The time the whole waterfall may take: the sum over the enabled networks of their own
	 * timeout, or else the caller's. With no network enabled it is the caller's.
	 */
	public long getNowTimeout(long timeout) {
		this.timeout = timeout;
		if (timeout < 0)
			return timeout;
		long total = 0;
		for (AdNetwork2 item : items) {
			if (item.isEnabled())
				total += timeoutOf(item);
		}
		// Example: enabled items with timeouts 3000 and 0 and a caller's 5000 give 3000 + 5000 =
		// 8000; a total of 0 gives back the caller's value.
		return total > 0 ? total : timeout;
	}

	public void fetch(Application application, AdEventListener listener) {
		if (held != null) {
			listener.onLoaded();
			return;
		}
		stopWaterfall();
		tryFrom(0, application, listener);
	}

	private void tryFrom(int from, Application application, AdEventListener listener) {
		for (int i = from; i < items.size(); i++) {
			AdNetwork2 item = items.get(i);
			if (!item.isEnabled())
				continue;
			Attempt attempt = new Attempt(i, application, listener);
			AdEvents events = new AdEvents(application, attempt);
			attempt.adapter = item.createAdapter(events);
			if (attempt.adapter == null) {
				ErrorLog.log(category + " " + item.getName() + " has no adapter");
				continue;
			}
			// Set before load, because an adapter that answers from inside load calls onLoaded or
			// onFailure, and those act only when pending is this Attempt.
			pending = attempt;
			if (timeoutOf(item) >= 0)
				handler.postDelayed(attempt, timeoutOf(item));
			DebugLog.log(category + " loading " + item.getName());
			attempt.adapter.load(events);
			return;
		}
		listener.onFailure("No " + category + " ad network could load an ad");
	}

	private long timeoutOf(AdNetwork2 item) {
		return item.getTimeout() > 0 ? item.getTimeout() : timeout;
	}

	/**
	 * held is left alone, so a loaded ad survives a new waterfall or a timed-out try.
	 */
	private void stopWaterfall() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending.adapter.destroy();
			pending = null;
		}
	}

	public boolean isCacheLoaded() {
		return held != null && held.adapter.isLoaded();
	}

	public boolean display(Activity activity) {
		return held != null && display(activity, held.receiver);
	}

	/**
	 * A shown full-screen ad is used up: it is no longer held, and its events go to listener.
	 */
	public boolean display(Activity activity, AdEventListener listener) {
		Attempt shown = held;
		if (shown == null)
			return false;
		// Cleared before show, so the ad is shown at most once even if show fails, and the next
		// fetch starts a new waterfall; the Attempt keeps loaded, so the shown ad's events still
		// reach listener.
		held = null;
		shown.receiver = listener;
		return shown.adapter.show(activity, 0);
	}

	/**
	 * Shows the held banner at gravity slot; it stays held.
	 */
	public boolean show(Activity activity, AdEventListener listener, int slot) {
		if (held == null)
			return false;
		held.receiver = listener;
		return held.adapter.show(activity, slot);
	}

	public void hide(Activity activity) {
		if (held != null)
			held.adapter.hide(activity);
	}

	public int getBannerWidth(Activity activity) {
		return held == null ? 0 : held.adapter.getWidth(activity);
	}

	public int getBannerHeight(Activity activity) {
		return held == null ? 0 : held.adapter.getHeight(activity);
	}

	/**
	 * Stops the waterfall in progress and destroys the held ad, except under WATERFALL_CACHE,
	 * whose loaded ad stays in the cache.
	 */
	public void destroy() {
		stopWaterfall();
		// Under WATERFALL_CACHE the held ad stays, so the next fetch answers onLoaded at once from
		// it.
		if (held != null && Strategy.from(strategy) != Strategy.WATERFALL_CACHE) {
			held.adapter.destroy();
			held = null;
		}
	}

	/**
	 * One network's try. While it is pending, its load or failure moves the waterfall on, and
	 * running it is its timeout; once its ad is loaded, the ad's events go to receiver.
	 */
	class Attempt implements AdEventListener, Runnable {
		final int index;
		final Application application;
		AdEventListener receiver;
		Ment adapter;
		/**
		 * Set once this try wins and never cleared; until then close, click, reward, impression
		 * and shown events are dropped.
		 */
		boolean loaded;

		Attempt(int index, Application application, AdEventListener receiver) {
			this.index = index;
			this.application = application;
			this.receiver = receiver;
		}

		private void giveUp(String reason) {
			ErrorLog.log(category + " " + items.get(index).getName() + ": " + reason);
			stopWaterfall();
			tryFrom(index + 1, application, receiver);
		}

		@Override
		public void run() {
			if (pending == this)
				giveUp("timeout");
		}

		@Override
		public void onLoaded() {
			if (pending != this)
				return;
			// The timer and pending are cleared and held is set before the callback, so a fetch
			// made from inside onLoaded already finds the ad.
			handler.removeCallbacks(this);
			pending = null;
			loaded = true;
			held = this;
			receiver.onLoaded();
		}

		@Override
		public void onFailure(String error) {
			// While pending, a failure only moves on to the next network; after the load it goes
			// to receiver; a superseded try that never loaded is ignored.
			if (pending == this)
				giveUp(error);
			else if (loaded)
				receiver.onFailure(error);
		}

		@Override
		public void onClose() {
			if (loaded)
				receiver.onClose();
		}

		@Override
		public void onRewarded(Object o) {
			if (loaded)
				receiver.onRewarded(o);
		}

		@Override
		public void onClick() {
			if (loaded)
				receiver.onClick();
		}

		@Override
		public void onImpression() {
			if (loaded)
				receiver.onImpression();
		}

		@Override
		public void onShown() {
			if (loaded)
				receiver.onShown();
		}
	}
}
