package com.fenmeno.cycling.debug;

/**
 * Marks how far a long-running transfer has got: each mark records the place it was called from,
 * which lastMark gives back.
 */
public final class DebugTrace {

	private static volatile StackTraceElement last;

	private DebugTrace() {
	}

	public static void mark() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// 0 is getStackTrace, 1 is this method, 2 its caller
		last = stack.length > 2 ? stack[2] : null;
	}

	/** The place of the latest mark, or null before the first one. */
	public static StackTraceElement lastMark() {
		return last;
	}
}
