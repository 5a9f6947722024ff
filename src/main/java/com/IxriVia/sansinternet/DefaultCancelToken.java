/*
 * A volatile flag, so a cancel made on one thread is seen by the polling thread; nothing resets
 * it.
 */
package com.IxriVia.sansinternet;

public class DefaultCancelToken implements CancelToken {

	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

}
