/*
 * Records a finished download in a cache file, which need not be the service's current one. The
 * live map from the registry is preferred, so memory and the file stay in step; otherwise the file
 * is read, or an empty map is used. The item is then updated and the file written back. The reply
 * copies every extra of the request, so receivers get KEY and PATH along with the filename.
 */
package com.ElriBex.TWICE;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded and cached at PATH in the cache file named by
 * EXTRA_AUDIO_CACHE_FILENAME (in the map registered under it, when there is one), writes the
 * file, in the foreground, and answers SAVED or ERROR with its intent's extras.
 */
public class AudioCacheUpdater
	extends IntentService
{
	public AudioCacheUpdater()
		{ super("AudioCacheUpdater"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.ElriBex.TWICE.extra.KEY");
		String action = "com.ElriBex.TWICE.AudioCacheUpdater.broadcast.ERROR";

		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// A map created here is not registered, so it is used only for this write.
			if(cache == null)
			{
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if(file.exists())
					{ cache.read(file); }
			}
			cache.setPath(key, intent.getStringExtra("com.ElriBex.TWICE.extra.PATH"));
			// Marking the item cached may trim: once the default size is reached, older files of
			// that cache are deleted before the write.
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.write(file);
			action = "com.ElriBex.TWICE.AudioCacheUpdater.broadcast.SAVED";
		}
		catch(IOException exc)
			{ exc.printStackTrace(); }

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so the receiver can match the reply to its download.
		reply.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}
}
