/*
 * Gson fills items from the JSON array of the same key, one AdNetwork2 per element.
 */
package constants.api.mediation;

import app.ads.mediation.AdNetwork2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad networks of one category.
 */
public class ConfigJson {
	@SerializedName("items")
	List<AdNetwork2> items;

	/**
	 * An empty list when the config has no items.
	 */
	public List<AdNetwork2> getItemList() {
		// The empty list is new on each call, so additions to it are not kept.
		return items == null ? new ArrayList<>() : items;
	}
}
