/*
 * Stand-in for android.util.FloatMath, which the SDK 35 platform no longer has: the float
 * square root that ReaderActivity uses for its pinch distance.
 */
package android.util;

public class FloatMath {
	private FloatMath() {
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
