/*
 * One side calls cancel and the working side polls isCancelled between steps.
 */
package com.IxriVia.sansinternet;

/**
 * Lets one thread ask a long task on another to stop; the task polls isCancelled.
 */
public interface CancelToken {

	void cancel();

	boolean isCancelled();

}
