/*
 * Writes a registered cache map to disk on the IntentService worker thread and stays in the
 * foreground while it writes. The map is looked up by filename in AudioCacheService's registry and
 * written in the tab-separated format. The outcome is broadcast locally, and both a missing map
 * and a failed write report ERROR. The service leaves the foreground only after the reply has been
 * sent.
 */
package com.ElriBex.TWICE;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name, in the
 * foreground, and answers SAVED or ERROR with the filename.
 */
public class AudioCacheSaver
	extends IntentService
{
	public AudioCacheSaver()
		{ super("AudioCacheSaver"); }

	/**
	 * The notification that the cache's file writers show while they work in the foreground.
	 */
	static Notification createNotification(Context context)
	{
		// Posts on the "audio_cache" channel. AudioCacheUpdater shows this same notification under
		// the same id.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_notification, createNotification(this));

		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Starts as ERROR and changes to SAVED only after a successful write.
		String action = "com.ElriBex.TWICE.AudioCacheSaver.broadcast.ERROR";

		if(cache != null)
		{
			try
			{
				cache.write(getFileStreamPath(filename));
				action = "com.ElriBex.TWICE.AudioCacheSaver.broadcast.SAVED";
			}
			catch(IOException exc)
				{ exc.printStackTrace(); }
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		// Passing true also removes the notification.
		stopForeground(true);
	}
}
