/*
 * The values fall into three groups, one each for load, expand and save, and each group has a
 * running state and its outcomes.
 */
package com.IxriVia.sansinternet;

/**
 * The state of a playlist manager's last load, expand or save, kept in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
