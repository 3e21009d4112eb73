/*
 * Stand-in for android.util.FloatMath, which Android removed in API 23: the code still calls it
 * (FT_CheckDeadArea.spacing) and the SDK it now runs on has no such class.
 */
package android.util;

public final class FloatMath {
	private FloatMath() {
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
