/*
 * Stand-in for the ad SDK's start-up (ads are not rebuilt): nothing is started and the app
 * wall is never offered.
 */
package utils;

public class StartupHelper {

	public static void init() {
	}

	public static boolean isAppWallEnabled() {
		return false;
	}
}
