package com.cybefen.android.photoeditor.util;

/**
 * Both methods have empty bodies, so arguments are never formatted or written.
 */
public class Log {

	// Logging is disabled; calls are no-ops.
	public static void debug(String message, Object... args) {
	}

	public static void error(String message, Object... args) {
	}
}
