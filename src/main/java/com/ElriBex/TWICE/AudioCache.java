/*
 * Declares only the callback through which AudioCacheMap reports status changes.
 */
package com.ElriBex.TWICE;

/**
 * A cache of audio files, keyed by the URI that each was downloaded from.
 */
public interface AudioCache
{
	/**
	 * Told of each change of an item's status.
	 */
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
