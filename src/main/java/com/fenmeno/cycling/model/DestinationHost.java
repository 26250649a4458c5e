package com.fenmeno.cycling.model;

/**
 * A host that keeps the navigation settings of the device pages.
 */
public interface DestinationHost {

	/** The target altitude the computer counts down to, in metres. */
	int getTargetAltitude();
}
