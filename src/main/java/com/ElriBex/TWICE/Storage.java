/*
 * Reports whether external storage is mounted for reading and writing; read-only media counts as
 * unavailable.
 */
package com.ElriBex.TWICE;

import android.os.Environment;

/**
 * The external storage that the audio cache writes to.
 */
public final class Storage
{
	private Storage()
		{ }

	public static boolean isAvailable()
		{ return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }
}
