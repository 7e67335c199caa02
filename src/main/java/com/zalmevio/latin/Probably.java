/*
 * Turns two trace errors into chances with Gaussian falls. Key distance is averaged per key and
 * weighed against KEY_SIGMA. Path length is compared by its log ratio, so too long and too short
 * weigh alike.
 */
package com.zalmevio.latin;

/**
 * Chances that Matcher multiplies into a word's score: how well the key hits of a trace fit a word's
 * keys, and how well the trace's length fits the way between those keys.
 */
public class Probably {

	/**
	 * Spread of one key hit around its key's centre, in key sizes.
	 */
	private static final float KEY_SIGMA = 0.12f;

	/**
	 * Spread of a path's length around the way between its matched keys, as a log ratio.
	 */
	private static final float LENGTH_SIGMA = 0.35f;

	/**
	 * The chance that keys hits lie at a summed distance from their keys' centres, each hit a
	 * Gaussian around its centre: 1 at 0, falling with the mean distance.
	 */
	public static float keyError(int keys, float distance) {
		float mean = distance / Math.max(1, keys);
		// Two keys at a summed distance of 0.24 give mean 0.12 and exp(-2 * 0.0144 / 0.0288) =
		// exp(-1), about 0.37.
		return (float)Math.exp(-keys * mean * mean / (2 * KEY_SIGMA * KEY_SIGMA));
	}

	/**
	 * The chance of a path ratio times as long as the way between its matched keys: 1 at 1,
	 * falling as the ratio moves away either way.
	 */
	public static float lenError(float ratio) {
		// Float.MIN_VALUE is the smallest positive float, so a product with it stays above zero.
		if (ratio <= 0) return Float.MIN_VALUE;
		double log = Math.log(ratio);
		// Ratios 2 and 0.5 both give exp(-0.48 / 0.245), about 0.14.
		return (float)Math.exp(-log * log / (2 * LENGTH_SIGMA * LENGTH_SIGMA));
	}
}
