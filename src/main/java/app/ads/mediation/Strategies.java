/*
 * Holds Strategy, whose from matches an exact, case-sensitive name, so waterfall_cache in lower
 * case also gives WATERFALL; calling equals on the constant's name keeps a null argument from
 * throwing.
 */
package app.ads.mediation;

public class Strategies {

	/**
	 * WATERFALL loads an ad when one is asked for; WATERFALL_CACHE keeps a loaded ad in the cache
	 * and shows it from there.
	 */
	public enum Strategy {
		WATERFALL, WATERFALL_CACHE;

		/**
		 * WATERFALL for null or an unknown name.
		 */
		public static Strategy from(String name) {
			for (Strategy strategy : values()) {
				if (strategy.name().equals(name))
					return strategy;
			}
			return WATERFALL;
		}
	}
}
