/*
 * Sent by ordinal, so adding constants before STREAM changes what receivers see.
 */
package com.IxriVia.sansinternet;

/**
 * How the player plays its tracks; sent to AudioService as the PLAYER_TYPE extra (its ordinal).
 */
public enum PlayerType {
	STREAM
}
