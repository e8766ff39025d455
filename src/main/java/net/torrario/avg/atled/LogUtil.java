/*
 * Logging helper whose log method ignores its message, so every call does nothing.
 */
package net.torrario.avg.atled;

public class LogUtil {
	public static final void log(String msg) {
	}
}
