/*
 * Runs a SyncClient's execute on an AsyncTask background thread. Its listener can be detached and
 * reattached while the task is running. The static running flag tells callers whether some
 * UpdateTask is active, and setCancelled and onCancelled pass cancellation to the worker through
 * its cancelled field.
 */
package com.solvalix.util;

import android.content.Context;
import android.os.AsyncTask;

public class UpdateTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Shared by every instance: set when a task starts, cleared on completion, on cancellation and
     * in setCancelled.
     */
    public static boolean running = false;

    /**
     * The constructor always creates the worker, so the later methods can reach it.
     */
    SyncClient worker;

	public UpdateTask(Context ctx, ProgressListener listener, int downloadType, String urlStr)
	{
        worker = new SyncClient(ctx, listener, downloadType, urlStr);
	}

	@Override
	protected void onPreExecute() {
		running = true;
	}

	@Override
	protected Void doInBackground(Void... args)
	{
        worker.execute();
		return null;
	}
	
	protected void onProgressUpdate(Integer... vals) {
		int progress = vals[0];
		int maxProgress = vals[1];
	}
	
	protected void onPostExecute(Void v) 
	{
		running = false;
	}

	/**
	 * Only detaches the listener. The background work keeps running until SyncClient finishes or
	 * sees cancelled.
	 */
	public void stop() 
	{
		if(worker != null)
			worker.detachListener();

	}

	public void setListener(ProgressListener listener) 
	{
		if(worker != null)
			worker.attachListener(listener);
	}
	
	public void setCancelled(boolean value)
	{
		// Sets the worker's flag but does not cancel the AsyncTask itself.
		worker.cancelled = value;
        running = false;
	}

	// called when task is cancelled
	@Override
	protected void onCancelled() 
	{
		// Also sets the worker's flag, so that SyncClient can notice the cancellation.
		worker.cancelled = true;
		running = false;
	}
}
