/*
 * Holds one mediation network's settings, filled either from JSON through the Gson field names or
 * from the constructor, and turns them into a Ment adapter. Networks sort by descending weight
 * through compareTo. createAdapter looks up a vendor class by the network name and builds it by
 * reflection, trying five constructor signatures that differ in Context or Application and in
 * whether appId and appKey are passed. Copies made by clone or copy are shallow and share the same
 * string references.
 */
package app.ads.mediation;

import android.app.Application;
import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.Ment;
import com.squareup.okhttp.internal.Config;

import java.lang.reflect.Constructor;

public class AdNetwork2 implements Cloneable, Comparable {
	@SerializedName("name")
	String name;
	@SerializedName("appId")
	String appId;
	@SerializedName("appKey")
	String appKey;
	@SerializedName("weight")
	int weight;
	@SerializedName("id")
	String id;
	@SerializedName("timeout")
	long timeout;
	/**
	 * Not bound to a JSON key; here it is set only through the constructor.
	 */
	int priority;
	/**
	 * Starts false and changes only through setEnabled; a copy carries over the current value.
	 */
	boolean enabled = false;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public int compareTo(Object o) {
		return compareWeight((AdNetwork2) o);
	}

	public AdNetwork2(String name, String appId, String appKey, String id, int weight, int priority) {
		this.name = name;
		this.id = id;
		this.weight = weight;
		this.priority = priority;
		this.appId = appId;
		this.appKey = appKey;
	}

	/**
	 * Returns the negated difference, so heavier networks sort first: weight 5 against 3 gives -2,
	 * which places the 5 ahead.
	 */
	public int compareWeight(AdNetwork2 other) {
		int diff = this.weight - other.weight;
		return -diff;
	}

	/**
	 * Shallow copy through Object.clone; the catch yields null, which clone then returns
	 * unchanged.
	 */
	public AdNetwork2 copy() {
		try {
			return (AdNetwork2) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when no vendor class is found for name, or when no shape can be built and cast
	 * to Ment. Every shape runs even after an earlier one succeeds, so several instances may be
	 * created, and all but the one finally returned are dropped.
	 */
	public Ment createAdapter(AdEvents eventReceiver) {
		Class vendorClass = getVendorClass();
		if (vendorClass == null)
			return null;

		// Every constructor shape is tried in turn; the last one that succeeds wins
		try {
			Constructor constructor = getVendorClass().getConstructor(Context.class, String.class, long.class, long.class);
			ErrorLog.log("constructor = " + getVendorClass() + " " + constructor + " " + eventReceiver.application + " " + id);
			// The two long arguments are 10,000 and 3,600,000, and every shape gets the same pair.
			Object object = constructor.newInstance(eventReceiver.application.getApplicationContext(), id, 10 * 1000, 60*60*1000);
			ErrorLog.log("object = " + object);
			return (Ment) object;
		} catch (Exception e) {
			ErrorLog.log(e.getMessage());
		} finally {
			try {
				Constructor constructor = getVendorClass().getConstructor(Application.class, String.class, long.class, long.class);
				ErrorLog.log("constructor = " + getVendorClass() + " " + constructor + " " + eventReceiver.application + " " + id);
				Object object = constructor.newInstance(eventReceiver.application, id, 10 * 1000, 60*60*1000);
				ErrorLog.log("object = " + object);
				return (Ment) object;
			} catch (Exception e) {
				ErrorLog.log(e.getMessage());
			} finally {
				try {
					Constructor constructor = getVendorClass().getConstructor(Context.class, String.class, String.class, long.class, long.class);
					ErrorLog.log("constructor = " + getVendorClass() + " " + constructor + " " + eventReceiver.application + " " + id + " " + appId);
					// In the two-string shapes appId comes before id, while the log line prints
					// them in the other order.
					Object object = constructor.newInstance(eventReceiver.application, appId, id, 10 * 1000, 60*60*1000);
					ErrorLog.log("object = " + object);
					return (Ment) object;
				} catch (Exception e) {
					ErrorLog.log(e.getMessage());
				} finally {
					try {
						Constructor constructor = getVendorClass().getConstructor(Application.class, String.class, String.class, long.class, long.class);
						ErrorLog.log("constructor = " + getVendorClass() + " " + constructor + " " + eventReceiver.application + " " + id + " " + appId);
						Object object = constructor.newInstance(eventReceiver.application, appId, id, 10 * 1000, 60*60*1000);
						ErrorLog.log("object = " + object);
						return (Ment) object;
					} catch (Exception e) {
						ErrorLog.log(e.getMessage());
					} finally {
						try {
							Constructor constructor = getVendorClass().getConstructor(Application.class, String.class, String.class, String.class, long.class, long.class);
							ErrorLog.log("constructor = " + getVendorClass() + " " + constructor + " " + eventReceiver.application + " " + id + " " + appId);
							// The six-argument shape is the only one that passes appKey.
							Object object = constructor.newInstance(eventReceiver.application, appId, appKey, id, 10 * 1000, 60*60*1000);
							ErrorLog.log("object = " + object);
							return (Ment) object;
						} catch (Exception e) {
							// last shape; an earlier result, if any, is kept
						}
					}
				}
			}
		}
		return null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public long getWeight() {
		return weight;
	}

	/**
	 * Looked up anew on each call, so createAdapter resolves it again for every shape it tries.
	 */
	public Class getVendorClass() {
		return new Config().getVendor(name);
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Set only by deserialization; the constructor leaves it at 0.
	 */
	public long getTimeout() {
		return timeout;
	}
}
