package com.fenmeno.cycling.model;

/**
 * A host whose list of trips can be read again after the files changed.
 */
public interface DataModel {

	void reload();
}
