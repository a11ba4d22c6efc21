/*
 * Prints a debug message as one line on standard output.
 */
package unnamed;

/**
 * Debug trace.
 */
public class Tracer {
	public static void trace(String message) {
		System.out.println(message);
	}
}
