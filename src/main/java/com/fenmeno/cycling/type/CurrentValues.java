package com.fenmeno.cycling.type;

/**
 * The live values that the current-values broadcast carries to the function bar.
 */
public class CurrentValues implements java.io.Serializable {

	/** The GPS signal power, the last fix's accuracy; lower values mean a better signal (more bars), NaN none. */
	public float gpsPower = Float.NaN;
}
