package com.fenmeno.cycling.model;

import android.app.LoaderManager;

/**
 * The screen that hosts the trip and device pages, as those pages need it: it runs their loaders.
 */
public interface RideDataSource {

	LoaderManager getLoaderManager();
}
