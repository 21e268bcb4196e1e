/*
 * Runs as an Android service that keeps a map of cached audio items keyed by URI, persists it to
 * named cache files, and coordinates four helper services through local broadcasts: FileDownloader
 * fetches files, AudioCacheSaver writes the map, AudioCacheLoader reads it, and AudioCacheUpdater
 * records a finished download into a cache file that is no longer current. Requests arrive through
 * onStartCommand or through the public methods of a bound instance. Each helper's reply comes back
 * to one of the inner receivers registered in onCreate, which updates the map, rebroadcasts a
 * BROADCAST_* event and releases the foreground notification. All these paths share the current
 * map and its filename, the set of URIs being downloaded, a counter of active downloads, and the
 * change and save timestamps that decide whether a save is needed. A static registry maps cache
 * filenames to maps: startSaver registers the map under the filename it sends to the saver, and
 * getCache looks maps up by name.
 */
package com.ElriBex.TWICE;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
	extends Service
	implements AudioCache
{
	/* constants */

	public static final String ACTION_START = "com.ElriBex.TWICE.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.ElriBex.TWICE.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.ElriBex.TWICE.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.ElriBex.TWICE.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.ElriBex.TWICE.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.ElriBex.TWICE.AudioCache.action.DELETE";

	/**
	 * Outgoing events go through LocalBroadcastManager with CATEGORY_DEFAULT. DOWNLOADED,
	 * DOWNLOADING, DELETED and ALREADY_IN_CACHE carry EXTRA_FROM_URI and EXTRA_TO_PATH.
	 * STATUS_CHANGE and ERROR carry EXTRA_FILE. LOADED, SAVED and CANCELLED carry EXTRA_FILENAME.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.ElriBex.TWICE.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.ElriBex.TWICE.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DELETED = "com.ElriBex.TWICE.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_LOADED = "com.ElriBex.TWICE.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.ElriBex.TWICE.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.ElriBex.TWICE.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_STATUS_CHANGE = "com.ElriBex.TWICE.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.ElriBex.TWICE.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.ElriBex.TWICE.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * These extra keys are shared by incoming requests, the intents sent to the helper services
	 * and the helpers' replies, so the values must stay in step with those services.
	 */
	public static final String EXTRA_FROM_URI = "com.ElriBex.TWICE.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.ElriBex.TWICE.extra.TO_PATH";
	public static final String EXTRA_FILENAME = "com.ElriBex.TWICE.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ElriBex.TWICE.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "com.ElriBex.TWICE.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.ElriBex.TWICE.extra.FILE";
	public static final String EXTRA_ACCEPT_HEADER = "com.ElriBex.TWICE.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ElriBex.TWICE.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.ElriBex.TWICE.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.ElriBex.TWICE.extra.AUTOPLAY";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.ElriBex.TWICE.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ElriBex.TWICE.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "com.ElriBex.TWICE.extra.TIMESTAMP";
	public static final String EXTRA_MERGE_AND_DELETE = "com.ElriBex.TWICE.extra.MERGE_AND_DELETE";
	public static final String EXTRA_PROGRESS_BYTES = "com.ElriBex.TWICE.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.ElriBex.TWICE.extra.TOTAL_BYTES";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.ElriBex.TWICE.extra.AUTOPLAY_INTENT";

	/* data */

	AudioCacheMap cache;
	/**
	 * Built once and reused for every download notification, so a field set by one build stays in
	 * later builds unless a later call sets it again.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Holds the URIs with a download in flight. Every removal sets it back to null once it is
	 * empty, so every reader must check for null, as isDownloading does.
	 */
	private Set<String> downloadingUris;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set only from saveStartTime when a matching SAVED reply arrives, so it marks when the
	 * confirmed save began, not when it ended.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Stamped on each item status change and after each adopted load; isDirty compares it against
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Counts downloads holding the foreground notification. It rises once per started download and
	 * falls once per tracked download that finishes, is cancelled or fails. It is clamped at zero,
	 * and stopForeground runs when it reaches zero.
	 */
	private int activeDownloads;
	/**
	 * Names the cache file that the current map belongs to. Download requests carry it, so replies
	 * can be matched to this file even after the user switches files.
	 */
	String currentFilename = "";
	/**
	 * Names the file whose load is in flight, which lets loadFilename skip a second request for
	 * the same name. Loader replies for other names are not treated as the active load.
	 */
	private String loaderFilename;
	/**
	 * Names the file whose save is in flight. Saver replies naming any other file are ignored, and
	 * a repeat save of this name is dropped until a reply clears it.
	 */
	private String pendingSaveFilename;
	/**
	 * When this is non-empty, the named load is started after the in-flight save reports saved,
	 * cancelled or error.
	 */
	private String pendingLoadFilename = "";
	LocalBroadcastManager broadcaster;

	/**
	 * Created lazily as a ConcurrentHashMap. It is static, so every instance in the process shares
	 * it and it outlives onDestroy.
	 */
	private static Map<String, AudioCacheMap> audioCaches = null;

	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Gives the size passed to every AudioCacheMap this service creates outside the constructor;
	 * the constructor uses the constant directly, with the same value.
	 */
	static int defaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	/* constructor */

	private AudioCache.StatusListener listener;
	/**
	 * Each status change in the current map stamps lastChangeTime, which keeps isDirty true until
	 * a save that started later is confirmed. It then rebroadcasts the change as STATUS_CHANGE
	 * with the enum name and the URI, and passes it on to the optional listener.
	 */
	private AudioCache.StatusListener cacheListener = new AudioCache.StatusListener()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, uri);
			broadcaster.sendBroadcast(intent);

			if(listener != null)
			{
				listener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * cacheEventListener is declared further down, but field initializers run before the
	 * constructor body, so it is already set here. The status listener is attached later, in
	 * onCreate.
	 */
	public AudioCacheService()
	{
		super();
		cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheEventListener);
	}

	/* public methods */

	@Override
	public IBinder onBind(Intent intent)
		{ return new ServiceBinder<AudioCacheService>(this); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcaster must exist before any receiver is registered or any broadcast is sent,
		// since every path in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// From Android O on, a notification needs a channel. The id "audio_cache" must match the
		// one in getNotificationBuilder, or the foreground notification has no channel to post to.
		// The channel is set to low importance, is hidden on the lock screen, and has no badge,
		// lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map, or the shared EMPTY placeholder, so that status updates always
		// land in a map of this service's own.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			{ cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener); }

		cache.statusListener = cacheListener;

		// Each receiver is registered only while its field is null, so a repeated onCreate does
		// not register it twice. Each filter lists exactly the reply actions of one helper
		// service.
		if(downloaderReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.ElriBex.TWICE.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ElriBex.TWICE.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ElriBex.TWICE.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ElriBex.TWICE.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ElriBex.TWICE.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
			{
				broadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElriBex.TWICE.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ElriBex.TWICE.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ElriBex.TWICE.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null)
			{
				broadcaster.registerReceiver(saverReceiver, filter);
				// Clearing the in-flight save name together with registration lets the first save
				// of any file start.
				pendingSaveFilename = "";
			}
		}

		if(loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElriBex.TWICE.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ElriBex.TWICE.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ElriBex.TWICE.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ElriBex.TWICE.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null)
			{
				broadcaster.registerReceiver(loaderReceiver, filter);
				loaderFilename = "";
			}
		}

		if(updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElriBex.TWICE.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ElriBex.TWICE.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ElriBex.TWICE.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
				{ broadcaster.registerReceiver(updaterReceiver, filter); }
		}
	}

	/**
	 * Receivers are unregistered first, so no helper reply reaches the map while it is being
	 * detached.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFilename = "";
		}

		if(loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}

		if(updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before the cache is nulled, because startSaver does nothing for a null
		// map. startSaver also registers the map by name, so the saver can still find it. The
		// SAVED reply will not be handled here, since the saver receiver is already gone.
		saveIfChanged();

		// The map may stay reachable through the static registry, so its listeners are detached
		// and it can no longer call into this destroyed service.
		if(cache != null)
			{ cache.statusListener = null; cache.deleteListener = null; }
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when EXTRA_FILENAME is missing or
	 * empty. If both are empty, nothing happens, because startSaver and loadFilename ignore empty
	 * names. ACTION_START and ACTION_SET_ITEM do no work in this method. A DOWNLOAD request's
	 * EXTRA_AUTOPLAY_INTENT is passed along and sent once the download finishes with autoplay on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if(!action.equals(ACTION_START))
		{
			if(action.equals(ACTION_SAVE_CACHE))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if(filename == null || filename.length() == 0)
				{
					if(currentFilename != null && currentFilename.length() > 0)
						{ filename = currentFilename; }
				}

				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

				// With EXTRA_ONLY_IF_CHANGED set, the save runs only when isDirty is true; without
				// it, the save always runs.
				if(!onlyIfChanged || isDirty())
					{ save(filename); }
			}
			else
			{
				if(action.equals(ACTION_LOAD_CACHE))
				{
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					if(filename == null || filename.length() == 0)
					{
						if(currentFilename != null && currentFilename.length() > 0)
							{ filename = currentFilename; }
					}

					loadFilename(filename);
				}
				else
				{
					if(!action.equals(ACTION_SET_ITEM))
					{
						if(action.equals(ACTION_DOWNLOAD))
						{
							String uri = intent.getStringExtra(EXTRA_FROM_URI);
							boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
							boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							startDownload(uri, overwrite, autoplay, autoplayIntent);
						}
						else if(action.equals(ACTION_DELETE))
						{
							String uri = intent.getStringExtra(EXTRA_FROM_URI);
							delete(uri);
						}
					}
				}
			}
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
		{ return true; }

	/**
	 * Every call raises the counter, and startForeground with the same id replaces the
	 * notification already shown. For example, two downloads started give a count of 2. The first
	 * DOWNLOADED reply brings it to 1 and the notification stays; the second brings it to 0, which
	 * triggers saveIfChanged and removes the notification.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null map removes the entry for the filename. An empty or null filename is ignored and does
	 * not even create the registry.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if(filename != null && filename.length() > 0)
		{
			if(audioCaches == null)
				{ audioCaches = new ConcurrentHashMap<String, AudioCacheMap>(); }

			if(audioCaches != null)
			{
				if(cache != null)
					{ audioCaches.put(filename, cache); }
				else
					{ audioCaches.remove(filename); }
			}
		}
	}

	/**
	 * Stores the flag under the key "notfound_" plus the filename, in private preferences named
	 * after this class's simple name. apply writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(
				AudioCacheService.class.getSimpleName(),
				Context.MODE_PRIVATE);

			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered under the filename before the saver starts, so it can be found by that
	 * name. saveStartTime is stamped at this point, not when the save finishes.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		// Kick off intent to save the cache to disk:
		if(filename != null && filename.length() > 0)
		{
			if(cache != null && !filename.equals(pendingSaveFilename))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				intent.putExtra(EXTRA_FILENAME, filename);
				pendingSaveFilename = filename;
				saveStartTime = System.currentTimeMillis();
				// A service started through startForegroundService must call startForeground soon
				// after it starts on Android O and later.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns null for an empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(audioCaches != null)
				{ return audioCaches.get(filename); }
		}
		return null;
	}

	/**
	 * Called when the last active download ends and from onDestroy. It saves under
	 * currentFilename, so nothing happens while that name is empty.
	 */
	private void saveIfChanged()
	{
		if(isDirty())
		{
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Handles delete outcomes reported by the map itself: success becomes BROADCAST_DELETED, and
	 * failure becomes an error broadcast carrying the path in the message.
	 */
	private AudioCacheMap.DeleteListener cacheEventListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDelete(String uri, String path, boolean success)
		{
			if(success)
				{ broadcastDeleted(uri, path); }
			else
			{
				broadcastErrorMessage(uri,
					getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	private void broadcastAlreadyInCache(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The cache counts as dirty when a status change is newer than the start of the last save the
	 * saver confirmed. For example, a change stamped 5000 after a save started at 4000 makes it
	 * dirty, and a later save started at 6000 makes it clean again once confirmed. lastSaveTime is
	 * set only when a SAVED reply matches pendingSaveFilename.
	 */
	private boolean isDirty()
		{ return(lastChangeTime > lastSaveTime); }

	/**
	 * The channel id matches the one created in onCreate. An empty ticker and setShowWhen(false)
	 * keep the ongoing notification quiet and without a timestamp.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true) // disable sound and vibration unless updating existing one
				.setOngoing(true) // show until cancelled
				.setShowWhen(false); // no timestamp
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI again, as the DOWNLOADING receiver does, still
	 * leaves one entry.
	 */
	private void trackDownload(String uri)
	{
		if(downloadingUris == null)
			{ downloadingUris = new ArraySet<String>(); }
		downloadingUris.add(uri);
	}

	/**
	 * Saves whatever is dirty or not; only the empty-name and in-flight checks in startSaver can
	 * stop it.
	 */
	final void save(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * These setters do nothing once onDestroy has nulled the map.
	 */
	public final void setItemSize(String uri, int size)
	{
		if(cache != null)
			{ cache.setSize(uri, size); }
	}

	public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status)
	{
		if(cache != null)
			{ cache.setSizeAndStatus(uri, size, status); }
	}

	public final void setItemStatus(String uri, CacheItem.Status status)
	{
		if(cache != null)
			{ cache.setStatus(uri, status); }
	}

	final void broadcastDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A map already registered under the name is reused, and both listeners are wired to it.
	 * Otherwise a fresh empty map is registered under the name and a disk load is requested, which
	 * fills it later through the loader receiver.
	 */
	final void setCurrentFilename(String filename, boolean autoload)
	{
		AudioCacheMap newCache = getCache(filename);

		if(newCache != null)
		{
			// Already in cache
			newCache.deleteListener = cacheEventListener;
			newCache.statusListener = cacheListener;
			// With autoload on, items from the map being replaced are merged into the registered
			// one, so nothing tracked in memory is lost when switching files.
			if(autoload && (cache != null) && (newCache != cache))
				{ newCache.merge(cache); }
			cache = newCache;
		}
		else
		{
			cache = new AudioCacheMap(defaultCacheSize(), cacheEventListener);
			cache.statusListener = cacheListener;
			registerCache(filename, cache);
			loadFilename(filename);
		}
		currentFilename = filename;
	}

	/**
	 * Returns true when a download is already in flight or the file is already cached. Returns
	 * false when the URI is empty, there is no map, or storage is unavailable. Otherwise it starts
	 * the notification, marks the item QUEUED, sends the request to FileDownloader and tracks the
	 * URI.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean play, PendingIntent then)
	{
		boolean result = false;

		// An in-flight download returns early without raising activeDownloads, so each tracked URI
		// adds only one to the count.
		if(isDownloading(uri))
			{ return true; }

		if((cache != null) && (uri != null) && (uri.length() > 0))
		{
			// A record that says cached but whose file no longer exists falls through to a fresh
			// download.
			if(!overwrite && cache.isCached(uri))
			{
				String path = cache.getPath(uri);
				File file = new File(path);

				if(file.exists())
				{
					cache.setStatus(uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}

			if(Storage.isAvailable())
			{
				result = true;
				// The counter is raised before the downloader starts, so the matching decrement in
				// a reply can never run first.
				startForegroundNotification(getNotificationBuilder()
					.setContentText("")
					.build());
				cache.setStatus(uri, CacheItem.Status.QUEUED);
				// The directory is created and the path is stored in the map before the request is
				// sent, so getPath returns the target while the download runs.
				File dirFile = new File(cache.getDirectory());
				dirFile.mkdirs();
				String path = cache.createPath(uri);
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, cache.getPath(uri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, play);
				// The request is tagged with the current cache filename. If the user switches
				// files before the reply arrives, the receiver sees that the reply is not current
				// and forwards it to the updater.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if(then != null)
					{ intent.putExtra(EXTRA_AUTOPLAY_INTENT, then); }

				intent.putExtra(EXTRA_OVERWRITE, overwrite);
				ArrayList<String> mimeTypesNotAllowed = new ArrayList<String>();
				mimeTypesNotAllowed.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypesNotAllowed);
				startService(intent);
				trackDownload(uri);
			}
		}
		return result;
	}

	public final String getCacheDirectory()
	{
		if(cache != null)
			{ return cache.getDirectory(); }
		else
			{ return ""; }
	}

	/**
	 * Skips empty names and the load already in flight. loaderFilename is set before the service
	 * starts and stays set until a reply clears it.
	 */
	final void loadFilename(String filename)
	{
		if(filename != null && filename.length() > 0 &&
			!filename.equals(loaderFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loaderFilename = filename;
			startService(intent);
			// The deferred load for this name is now running, so it is dropped to avoid starting
			// it again after the next save reply.
			if(filename.equals(pendingLoadFilename))
				{ pendingLoadFilename = ""; }
		}
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcaster.sendBroadcast(intent);
	}

	public final void setItemFlag(String uri, boolean value)
	{
		if(cache != null)
			{ cache.setCached(uri, value); }
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String message)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, uri);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reports false once downloadingUris has gone back to null.
	 */
	final boolean isDownloading(String uri)
	{
		return((downloadingUris != null) && (uri != null) &&
			downloadingUris.contains(uri));
	}

	public final boolean download(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	/**
	 * Returns true when the item is recorded as cached, even if the delete is still running or the
	 * path is empty. The actual outcome arrives later through the callback as DELETED or ERROR.
	 * Returns false when storage is unavailable or the item is not cached.
	 */
	public final boolean delete(String uri)
	{
		if((cache != null) && (uri != null) && (uri.length() > 0))
		{
			if(Storage.isAvailable())
			{
				if(cache.isCached(uri))
				{
					final String path = cache.getPath(uri);

					// An empty path returns true without changing the record.
					if((path != null) && (path.length() > 0))
					{
						File file = new File(path);

						if(file.exists())
						{
							FileDeleteTask.Callback listener
								= new FileDeleteTask.Callback()
								{
									@Override
									public void onComplete(boolean success)
									{
										if(success)
										{
											cache.setCached(uri, false);
											cache.setStatus(uri, CacheItem.Status.READY);
											broadcastDeleted(uri, path);
										}
										else
										{
											broadcastErrorMessage(uri,
												getString(R.string.unable_to_delete_file, path));
										}
									}
								};
							FileDeleteTask deleter = new FileDeleteTask(listener);
							deleter.execute(path);
						}
						else
						{
							// The file is already gone, so the record is cleared at once and no
							// DELETED broadcast is sent.
							cache.setCached(uri, false);
							cache.setStatus(uri, CacheItem.Status.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With no map, these accessors return neutral values (an empty item, false, or ""), so callers
	 * never receive null from them.
	 */
	public final CacheItem getItem(String uri)
	{
		if(cache != null)
			{ return cache.getItem(uri); }
		else
			{ return CacheItem.empty(); }
	}

	public final boolean hasItem(String uri)
	{
		if(cache != null)
			{ return cache.contains(uri); }
		else
			{ return false; }
	}

	public final boolean isCached(String uri)
	{
		if(cache != null)
			{ return cache.isCached(uri); }
		else
			{ return false; }
	}

	public final String getPath(String uri)
	{
		if(cache != null)
			{ return cache.getPath(uri); }
		else
			{ return ""; }
	}

	public final String getTempPath(String uri)
	{
		if(cache != null)
			{ return cache.getTempPath(uri); }
		else
			{ return ""; }
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/* inner classes */

	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
			{ super(); }

		/**
		 * A reply counts as current when its cache filename equals currentFilename. For example, a
		 * download started under "a" that finishes after a switch to "b" is not current.
		 * Non-current replies are still applied to the map in memory when it contains the URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrent = false;

			if(audioCacheFilename != null &&
				audioCacheFilename.equals(currentFilename))
			{
				isCurrent = true;
			}

			if("com.ElriBex.TWICE.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if((uri != null) && (uri.length() > 0) &&
					(isCurrent || cache.contains(uri)))
				{
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// Tracking the URI here too makes later startDownload calls for it return
					// early.
					trackDownload(uri);

					// Rebroadcast it
					Intent seenIntent = new Intent();
					seenIntent.setAction(BROADCAST_DOWNLOADING);
					seenIntent.addCategory(Intent.CATEGORY_DEFAULT);
					seenIntent.putExtra(EXTRA_FROM_URI, uri);
					seenIntent.putExtra(EXTRA_TO_PATH, path);
					broadcaster.sendBroadcast(seenIntent);
				}
			}

			if("com.ElriBex.TWICE.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if((uri != null) && (uri.length() > 0))
				{
					if(isCurrent || cache.contains(uri))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setCached(uri, true);
						cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

						// The PendingIntent is sent only when autoplay was requested. A cancelled
						// PendingIntent is ignored, and the rest of the reply is still handled.
						if(autoplay)
						{
							PendingIntent thenIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if(thenIntent != null)
							{
								try
									{ thenIntent.send(); }
								catch(PendingIntent.CanceledException exc)
									{} // ignore
							}
						}

						// The countdown decision is taken before the URI is removed, because
						// removing it first would make isDownloading false and the counter would
						// never drop.
						boolean countdown = isCurrent || isDownloading(uri);
						if(downloadingUris != null)
						{
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty())
								{ downloadingUris = null; }
						}
						broadcastDownloaded(uri, path);

						if(countdown)
						{
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
									// won't save unless changed

								stopForeground(true);
							}
						}
					}

					// Save it if it's not the current file
					if(!isCurrent)
					{
						// The reply belongs to another cache file. It is forwarded to
						// AudioCacheUpdater with every original extra, including the autoplay
						// ones, plus KEY and PATH, so that file's record is updated. The updater's
						// SAVED reply then runs autoplay and the countdown for this download.
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						if(audioCacheFilename != null &&
							audioCacheFilename.length() > 0 &&
							uri != null && uri.length() > 0 &&
							path != null && path.length() > 0)
						{
							Intent updaterIntent =
								new Intent("com.ElriBex.TWICE.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);

							if(intent != null)
								{ updaterIntent.putExtras(intent.getExtras()); }

							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
								audioCacheFilename);
							updaterIntent.putExtra("com.ElriBex.TWICE.extra.KEY", uri);
							updaterIntent.putExtra("com.ElriBex.TWICE.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this,
								updaterIntent);
						}
					}
				}
			}
			else if("com.ElriBex.TWICE.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if((uri != null) && (uri.length() > 0) &&
					(isCurrent || cache.contains(uri)))
				{
					// The byte counts are passed as int maximum and progress. A missing total
					// reads as 0.
					long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);

					if(path == null)
						{ path = ""; }
					else
					{
						// Only the file name is shown. For example, "/x/y/song.mp3" becomes
						// "song.mp3". A backslash is tried only when no forward slash is found.
						int slash = path.lastIndexOf('/');
						if(slash < 0)
							{ slash = path.lastIndexOf('\\'); }
						if(slash >= 0)
							{ path = path.substring(slash + 1); }
					}

					Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int)total, (int)progress, false)
						.build();
					// Posting with the foreground notification's id updates it in place instead of
					// adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.ElriBex.TWICE.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if((uri != null) && (uri.length() > 0) &&
					(isCurrent || cache.contains(uri)))
				{
					cache.setStatus(uri, CacheItem.Status.CANCELLED);
					// The counter drops only for downloads counted by this instance or tagged with
					// the current file, the same rule the DOWNLOADED branch uses.
					if(isCurrent || isDownloading(uri))
					{
						if(downloadingUris != null)
						{
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty())
								{ downloadingUris = null; }
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.ElriBex.TWICE.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);

				if((uri != null) && (uri.length() > 0) &&
					(isCurrent || cache.contains(uri)))
				{
					cache.setStatus(uri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// The helper's own message is passed on when present. Otherwise a bare error
					// with an empty EXTRA_FILE is sent.
					if((message != null) && (message.length() > 0))
						{ broadcastErrorMessage(uri, message); }
					else
						{ broadcastError(); }
					if(isCurrent || isDownloading(uri))
					{
						if(downloadingUris != null)
						{
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty())
								{ downloadingUris = null; }
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();
								// won't save unless changed

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on replies naming the save in flight. Each of the three outcomes clears that name
	 * and starts any deferred load, so a failed or cancelled save never blocks later saves or
	 * loads.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
			{ super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.ElriBex.TWICE.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(pendingSaveFilename))
				{
					// Using the start time keeps changes made during the save dirty. For example,
					// a save started at 4000 with a change at 4500 sets lastSaveTime to 4000, and
					// 4500 > 4000 still calls for another save.
					lastSaveTime = saveStartTime;

					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
					pendingSaveFilename = "";

					if(pendingLoadFilename != null &&
						pendingLoadFilename.length() > 0)
					{
						loadFilename(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if("com.ElriBex.TWICE.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(pendingSaveFilename))
				{
					broadcastCancelled(filename);
					pendingSaveFilename = "";

					if(pendingLoadFilename != null &&
						pendingLoadFilename.length() > 0)
					{
						loadFilename(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if("com.ElriBex.TWICE.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(pendingSaveFilename))
				{
					broadcastError();
					pendingSaveFilename = "";

					if(pendingLoadFilename != null &&
						pendingLoadFilename.length() > 0)
					{
						loadFilename(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Normal loads are adopted only for the current file. A load flagged MERGE_AND_DELETE instead
	 * folds another file's map into the current one, then deletes that file and forgets it.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
			{ super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename;

			if("com.ElriBex.TWICE.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0)
				{
					if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						// A file equal to the current one is not merged with itself.
						if(filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap newCache = getCache(filename);
							if(newCache != null)
							{
								newCache.deleteListener = cacheEventListener;
								newCache.statusListener = cacheListener;
								if(newCache != cache && cache != null)
									{ newCache.merge(cache); }
								cache = newCache;
								// This includes merge of items from old cache

								registerCache(currentFilename, cache);

								// getFileStreamPath resolves the name inside the app's private
								// files directory, which is where the deleted cache file is looked
								// for.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if(file.exists())
								{
									// The result of the deletion is not needed
									FileDeleteTask.Callback listener
										= new FileDeleteTask.Callback()
										{
											@Override
											public void onComplete(boolean status)
												{ }
										};
									FileDeleteTask deleter = new FileDeleteTask(listener);
									deleter.execute(path);
								}

								// mark as not found in the preferences:
								markNotFound(AudioCacheService.this, filename);

								if(filename.length() > 0 && audioCaches != null)
									{ audioCaches.remove(filename); }
								// Stamping a change makes the merged map dirty, so the next save
								// writes it under the current filename.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if(filename.equals(currentFilename))
					{
						// The loader's result is adopted only when it is still the current file.
						// Replies for a file that is no longer current only end that load.
						setCurrentFilename(filename, true);
						// A load that finished is no longer deferred, so the saver receiver will
						// not start it again.
						if(filename.equals(pendingLoadFilename))
							{ pendingLoadFilename = ""; }
						// Marking the adopted map as changed means the next save writes it out,
						// even without a later status change.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loaderFilename = "";
					}
					else if(filename.equals(loaderFilename))
						{ loaderFilename = ""; }
				}
			}
			else if("com.ElriBex.TWICE.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(loaderFilename))
				{
					broadcastCancelled(filename);
					loaderFilename = "";
				}
			}
			else if("com.ElriBex.TWICE.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge load, a missing file only records the notfound flag; loaderFilename
				// and the error broadcast are left alone.
				if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					// mark as not found in the preferences:
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename != null && filename.equals(loaderFilename))
				{
					broadcastError();
					loaderFilename = "";
				}
			}
			else if("com.ElriBex.TWICE.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are ignored; only the active normal load reports an
				// error and clears loaderFilename.
				if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if(filename != null && filename.equals(loaderFilename))
					{
						broadcastError();
						loaderFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies for downloads that finished after their cache file stopped being current.
	 * Only URIs this instance still tracks lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
			{ super(); }

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.ElriBex.TWICE.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// KEY and PATH are the same keys the downloader receiver sets when it forwards a
				// download to the updater.
				String uri = intent.getStringExtra("com.ElriBex.TWICE.extra.KEY");
				if(uri != null && uri.length() > 0)
				{
					String path = intent.getStringExtra("com.ElriBex.TWICE.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if(autoplay)
					{
						PendingIntent then = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if(then != null)
						{
							try
								{ then.send(); }
							catch(PendingIntent.CanceledException exc)
								{} // ignore
						}
					}

					// As in the downloader receiver, the decision is taken before the URI is
					// removed from downloadingUris. It does not check the file name, since these
					// replies concern a file that was not current.
					boolean countdown = false;
					if(isDownloading(uri))
					{
						countdown = true;
						if(downloadingUris != null)
						{
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty())
								{ downloadingUris = null; }
						}
					}

					broadcastDownloaded(uri, path);

					if(countdown)
					{
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.ElriBex.TWICE.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.ElriBex.TWICE.extra.KEY");
				if(uri != null && uri.length() > 0)
				{
					if(isDownloading(uri))
					{
						if(downloadingUris != null)
						{
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty())
								{ downloadingUris = null; }
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.ElriBex.TWICE.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.ElriBex.TWICE.extra.KEY");
				if(uri != null && uri.length() > 0)
				{
					if(isDownloading(uri))
					{
						if(downloadingUris != null)
						{
							downloadingUris.remove(uri);
							if(downloadingUris.isEmpty())
								{ downloadingUris = null; }
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
