package com.js.cmcc.oapim.pedo;

/**
 * Step detector for devices without a step-counter sensor. PedometerSensorEventListener hands it
 * every accelerometer sample (m/s², gravity included) with the sample time in ms, and adds the
 * returned number of steps to the current hour.
 * A step is a peak of the smoothed acceleration magnitude at least PEAK_VALLEY above the lowest
 * value since the previous step, and at least MIN_INTERVAL after it. Steps only count once
 * REGULAR_STEPS of them follow each other with gaps of at most MAX_INTERVAL, so a single knock or
 * putting the phone down counts nothing; the steps held back until then are returned together.
 */
public class NDKAlgorithm {

	/** Smoothing time constant in ms, so that GAME and FASTEST rates smooth alike. */
	private static final float SMOOTH_MS = 40f;
	/** Peak minus valley needed for a step, in m/s². */
	private static final float PEAK_VALLEY = 2.0f;
	/** At most four steps a second. */
	private static final long MIN_INTERVAL = 250;
	/** A longer pause ends the walk. */
	private static final long MAX_INTERVAL = 2000;
	private static final int REGULAR_STEPS = 4;

	private static boolean started = false;
	private static long lastTime;
	private static float smooth;
	private static boolean rising;
	private static float valley;
	private static long lastStepTime;
	/** Steps of the current walk; below REGULAR_STEPS they are not yet returned. */
	private static int walkSteps;

	/**
	 * Returns the number of steps completed at this sample: normally 0, 1 when a step is
	 * recognised, REGULAR_STEPS when a walk is recognised.
	 */
	public static synchronized int isSteping(float x, float y, float z, long time) {
		float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
		// The first sample, or a clock that went back, starts over.
		if (!started || time < lastTime) {
			started = true;
			lastTime = time;
			smooth = magnitude;
			valley = magnitude;
			rising = false;
			lastStepTime = time - MAX_INTERVAL - 1;
			walkSteps = 0;
			return 0;
		}
		float alpha = (time - lastTime) / (SMOOTH_MS + (time - lastTime));
		float previous = smooth;
		smooth = previous + alpha * (magnitude - previous);
		lastTime = time;

		int steps = 0;
		if (smooth > previous) {
			rising = true;
		} else if (smooth < previous && rising) {
			// previous was a peak
			rising = false;
			if (previous - valley >= PEAK_VALLEY && time - lastStepTime >= MIN_INTERVAL) {
				if (time - lastStepTime > MAX_INTERVAL) {
					walkSteps = 0;
				}
				walkSteps++;
				lastStepTime = time;
				valley = smooth;
				if (walkSteps == REGULAR_STEPS) {
					steps = REGULAR_STEPS;
				} else if (walkSteps > REGULAR_STEPS) {
					steps = 1;
				}
			}
		}
		if (smooth < valley) {
			valley = smooth;
		}
		return steps;
	}
}
