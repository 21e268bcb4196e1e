/*
 * Deletes the first path passed to execute and reports File.delete's result to the callback.
 */
package com.ElriBex.TWICE;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then calls back on the main thread with the result.
 */
public class FileDeleteTask
	extends AsyncTask<String, Void, Boolean>
{
	/* types */

	public interface Callback
	{
		void onComplete(boolean success);
	}

	/* data */

	private final Callback callback;

	/* constructor */

	public FileDeleteTask(Callback callback)
		{ this.callback = callback; }

	/* protected methods */

	@Override
	protected Boolean doInBackground(String... paths)
		{ return new File(paths[0]).delete(); }

	/**
	 * Runs on the main thread. A false result also covers a file that did not exist.
	 */
	@Override
	protected void onPostExecute(Boolean success)
		{ callback.onComplete(success); }
}
