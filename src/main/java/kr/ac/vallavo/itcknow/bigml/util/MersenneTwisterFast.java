package kr.ac.vallavo.itcknow.bigml.util;

import org.apache.commons.math3.random.MersenneTwister;

/**
 * Mersenne Twister generator used by the SGD trainers to sample instances; the draws come from
 * commons-math3's MersenneTwister.
 */
public class MersenneTwisterFast {
	private final MersenneTwister twister;

	/**
	 * Same seed, same sequence of draws, so sampling in training repeats from run to run.
	 */
	public MersenneTwisterFast(long seed) {
		twister = new MersenneTwister(seed);
	}

	/**
	 * Uniform draw in [0, 1).
	 */
	public double nextDouble() {
		return twister.nextDouble();
	}
}
