/*
 * Gson fills these fields by their SerializedName keys, so a missing key leaves a flag false and a
 * string or ConfigJson null. Each category repeats the same three keys, a flag, a strategy name
 * and its networks, as ExampleActivity's CONFIG shows.
 */
package constants.api.mediation;

import com.google.gson.annotations.SerializedName;

/**
 * The mediation config: for each category whether it is enabled, its strategy and its ad
 * networks, and the url where a fresher copy of this config is published.
 */
public class CategoryJson {
	@SerializedName("url")
	public String url;
	@SerializedName("banner")
	public boolean banner;
	@SerializedName("bannerStrategy")
	public String bannerStrategy;
	@SerializedName("bannerjson")
	public ConfigJson bannerjson;
	@SerializedName("inter")
	public boolean inter;
	@SerializedName("interStrategy")
	public String interStrategy;
	@SerializedName("interjson")
	public ConfigJson interjson;
	@SerializedName("reward")
	public boolean reward;
	@SerializedName("rewardStrategy")
	public String rewardStrategy;
	@SerializedName("rewardjson")
	public ConfigJson rewardjson;
}
