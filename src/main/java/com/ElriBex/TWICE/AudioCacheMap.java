/*
 * Tracks the download state of each URI and keeps the number of cached files within a limit. Every
 * setter goes through item(), which creates an entry on first use, so setters accept unknown URIs;
 * getItem instead returns a detached empty item. Marking an item cached, or merging another map,
 * runs trim(), which evicts in access order and calls the status and delete listeners. Public
 * state access is synchronized on the map, and merge also locks the other map.
 */
package com.ElriBex.TWICE;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One CacheItem per URI. The map holds at most its size of cached files: past that, it deletes
 * the files of its least recently used items and reports each through deleteListener. Its file
 * format has one line per item, oldest first: uri, path, size, status and cached, split by tabs.
 */
public class AudioCacheMap
{
	/* types */

	public interface DeleteListener
	{
		void onDelete(String uri, String path, boolean success);
	}

	/* constants */

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * This path is resolved against the external storage root, so cached files live on shared
	 * storage.
	 */
	private static final String DIRECTORY = "Android/data/com.ElriBex.TWICE/files/audio_cache";

	/* data */

	AudioCache.StatusListener statusListener;
	DeleteListener deleteListener;
	/**
	 * The maximum number of cached items. With 0, every cached file is deleted at the next trim.
	 */
	private final int size;
	// In access order: iteration runs from the least recently used item to the most recent one.
	private final LinkedHashMap<String, CacheItem> items =
		new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	/* constructor */

	public AudioCacheMap(int size, DeleteListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/* public methods */

	public synchronized boolean contains(String uri)
		{ return items.containsKey(uri); }

	public synchronized CacheItem getItem(String uri)
	{
		// In this access-ordered map, get counts as a use, so looking an item up makes it the most
		// recently used and the last to be evicted.
		CacheItem item = items.get(uri);
		// A missing URI gives a new default item that is not stored, so a read never adds an entry
		// and changes to that item are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String uri)
		{ return getItem(uri).cached; }

	public synchronized String getPath(String uri)
		{ return getItem(uri).path; }

	/**
	 * Uses the same name with ".tmp" added, in the same directory.
	 */
	public String getTempPath(String uri)
		{ return createPath(uri) + ".tmp"; }

	public String getDirectory()
		{ return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath(); }

	public String createPath(String uri)
	{
		// The hex hash prefix keeps two URIs that guess the same file name, such as two ending in
		// /a.mp3, apart unless their hashes collide.
		String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
		return new File(getDirectory(), name).getPath();
	}

	public synchronized void setPath(String uri, String path)
		{ item(uri).path = path; }

	public synchronized void setSize(String uri, int size)
		{ item(uri).size = size; }

	public synchronized void setSizeAndStatus(String uri, int size, CacheItem.Status status)
	{
		setSize(uri, size);
		setStatus(uri, status);
	}

	public synchronized void setStatus(String uri, CacheItem.Status status)
	{
		CacheItem item = item(uri);
		// The listener fires only on a real change, so setting the same status twice reports it
		// once.
		if(item.status != status)
		{
			item.status = status;
			if(statusListener != null)
				{ statusListener.onStatusChanged(uri, status); }
		}
	}

	public synchronized void setCached(String uri, boolean cached)
	{
		item(uri).cached = cached;
		// Only setting the flag to true trims; clearing it never evicts anything.
		if(cached)
			{ trim(); }
	}

	/**
	 * Takes in the other map's items; where both hold a URI, the other map's item wins.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		// Keys new to this map are appended and existing keys are moved to the end, so merged
		// items become the most recently used. Afterwards both maps hold the same CacheItem
		// objects.
		synchronized(other)
			{ items.putAll(other.items); }
		// If the combined cached count exceeds size, this map's own older files can be deleted.
		trim();
	}

	public synchronized void write(File file) throws IOException
	{
		// The file is truncated and written whole, least recently used first, and read() replays
		// that order.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" +
					item.status.name() + "\t" + item.cached + "\n");
			}
		}
		finally
			{ writer.close(); }
	}

	public synchronized void read(File file) throws IOException
	{
		BufferedReader reader = new BufferedReader(
			new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try
		{
			String line;
			while((line = reader.readLine()) != null)
			{
				// The limit -1 keeps trailing empty fields, so "u\t\t0\tREADY\tfalse" still splits
				// into five fields with an empty path.
				String[] fields = line.split("\t", -1);
				// item() both creates the entry and touches it, so lines that come later end up
				// more recently used, restoring the saved order.
				CacheItem item = item(fields[0]);
				item.path = fields[1];
				// A bad number or status name throws IllegalArgumentException
				// (NumberFormatException is one), and a short line throws
				// IndexOutOfBoundsException. Both become IOException below, and lines read before
				// the bad one stay in the map.
				item.size = Integer.parseInt(fields[2]);
				item.status = CacheItem.Status.valueOf(fields[3]);
				// Any text other than "true", in any case, gives false.
				item.cached = Boolean.parseBoolean(fields[4]);
			}
		}
		catch(IllegalArgumentException | IndexOutOfBoundsException exc)
			{ throw new IOException("Unreadable audio cache file " + file, exc); }
		finally
			{ reader.close(); }
	}

	/* private methods */

	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if(item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Deletes the files of the least recently used cached items until no more than size remain.
	 */
	private void trim()
	{
		List<String> cachedUris = new ArrayList<String>();
		for(Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			if(entry.getValue().cached)
				{ cachedUris.add(entry.getKey()); }
		}

		// Evicts the oldest count minus size entries. With size 1 and three cached URIs, indices 0
		// and 1 are deleted. When count <= size the loop does not run.
		for(int index = 0; index < cachedUris.size() - size; index++)
		{
			String uri = cachedUris.get(index);
			CacheItem item = items.get(uri);
			File file = new File(item.path);
			// A file that is already gone also counts as success.
			boolean success = file.delete() || !file.exists();
			item.cached = false;
			// An evicted item goes back to READY, which the status listener hears about. Its path
			// is kept.
			setStatus(uri, CacheItem.Status.READY);
			if(deleteListener != null)
				{ deleteListener.onDelete(uri, item.path, success); }
		}
	}
}
