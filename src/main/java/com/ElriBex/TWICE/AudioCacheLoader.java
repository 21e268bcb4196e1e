/*
 * Works on the IntentService worker thread, one intent at a time. The result starts as
 * FILE_NOT_FOUND and becomes LOADED only once the file has been read and the map registered, or
 * ERROR if reading throws. A reply is always broadcast locally. The merge flag is not acted on
 * here; it is passed back for the receiver.
 */
package com.ElriBex.TWICE;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named by EXTRA_FILENAME into a new map, registers the map under
 * that filename and answers LOADED, FILE_NOT_FOUND or ERROR with the filename, handing on
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader
	extends IntentService
{
	public AudioCacheLoader()
		{ super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		String action = "com.ElriBex.TWICE.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

		if(file.exists())
		{
			// The new map has no delete listener, and on error it is discarded without being
			// registered.
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try
			{
				cache.read(file);
				AudioCacheService.registerCache(filename, cache);
				action = "com.ElriBex.TWICE.AudioCacheLoader.broadcast.LOADED";
			}
			catch(IOException exc)
			{
				exc.printStackTrace();
				action = "com.ElriBex.TWICE.AudioCacheLoader.broadcast.ERROR";
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
			intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
