/*
 * Hands out increasing ints starting at 1001, atomically, so callers on different threads never
 * receive the same one.
 */
package com.IxriVia.sansinternet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other and from the screens' fixed ones (1 to 3, 50).
 */
public final class IdGenerator {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private IdGenerator() {
	}

	public static int next() {
		return last.incrementAndGet();
	}

}
