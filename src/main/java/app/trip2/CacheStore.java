/*
 * Keeps one shared instance, built in the static initializer, with two LRU caches of 30 entries
 * each and an empty pending queue. lookup reads the same key from both caches.
 */
package app.trip2;

import android.util.LruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

public final class CacheStore
{
	public static final CacheStore INSTANCE;
	public LruCache primaryCache;
	public LruCache secondaryCache;
	public LinkedBlockingQueue pending;
	public File cacheDir;
	public LocalBroadcastManager observer;

	static
	{
		CacheStore cachestore = new CacheStore();
		cachestore.primaryCache = new LruCache<>(30);
		cachestore.secondaryCache = new LruCache<>(30);
		cachestore.pending = new LinkedBlockingQueue<>();
		INSTANCE = cachestore;
	}

	public Object[] lookup(String s)
	{
		Object[] result = new Object[2];
		// Both reads hold the primary cache's lock, so they are one step only against code that
		// locks the same object. A key missing from a cache leaves null in its slot.
		synchronized (this.primaryCache) {
			result[0] = this.primaryCache.get(s);
			result[1] = this.secondaryCache.get(s);
			return result;
		}
	}
}
