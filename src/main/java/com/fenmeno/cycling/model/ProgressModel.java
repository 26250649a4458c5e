package com.fenmeno.cycling.model;

/**
 * A host that shows the progress of a long operation: endProgress closes it, afterProgress runs
 * what waits for it.
 */
public interface ProgressModel {

	void endProgress();

	void afterProgress();
}
