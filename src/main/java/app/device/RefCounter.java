/*
 * Keeps a static count that decrement lowers by one; isAvailable always returns true.
 */
package app.device;

public class RefCounter {
	
	private static int count = 0;
	
	public static boolean isAvailable() {
		return true;
	}
	
	public static void decrement() {
		count--;
	}
}
