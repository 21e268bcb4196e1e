/*
 * A mutable record whose package-private fields AudioCacheMap sets directly. The defaults are an
 * empty path, size 0, READY and not cached.
 */
package com.ElriBex.TWICE;

/**
 * One entry of an audio cache: where its file is, how large it is, its status and whether the
 * file is in the cache.
 */
public class CacheItem
{
	/* types */

	public enum Status
		{ READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/* data */

	String path = "";
	int size;
	Status status = Status.READY;
	boolean cached;

	/* public methods */

	public static CacheItem empty()
		{ return new CacheItem(); }
}
