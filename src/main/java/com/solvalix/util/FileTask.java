/*
 * Runs one Dropbox operation on an AsyncTask background thread and passes the outcome to a
 * ResultListener on the UI thread. The operation code picks the work: "a" lists root-folder files
 * with a given extension, "s" uploads a local file to the root and deletes it, and "l" downloads a
 * root file to a local path. doInBackground fills results and onPostExecute hands them, with the
 * operation code, to the listener. results is null when the task stops before the list is created,
 * and is an empty list when the operation fails or finds nothing.
 */
package com.solvalix.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileTask extends AsyncTask<Void, Integer, Void> {

    public interface ResultListener {
        void onResult(String operation, ArrayList<String> names);
    }

	/**
	 * The listener may be null, in which case results are simply discarded.
	 */
	ResultListener listener;
	
	String operation = null;

	/**
	 * These are typed per operation: a String extension for "a", a File for "s", and String names
	 * for "l", where target is the local path.
	 */
	Object source, target;

	ArrayList<String> results = null;
	private final DbxClientV2 storage;

	public FileTask(Context ctx, String operation, Object source, Object target, DbxClientV2 storage, ResultListener listener)
	{
		this.operation = operation;
		this.storage = storage;
		this.listener = listener;
		this.source = source;
		this.target = target;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... args)
	{
		if(operation == null)
			return null;
		if (storage == null)
			return null;
		// Below Android 6.0 no work is done, and the listener receives null results.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return null;
		if (source == null)
			return null;

		// From here on, any early return or failure still gives the listener a non-null list.
		results = new ArrayList<>();

		switch (operation) {
            // The "a" operation collects base names whose extension matches source, ignoring case.
            // For example "track.GPX" with "gpx" adds "track". A name with no dot is skipped.
            case "a":
                if (!(source instanceof String))
                    return null;
                try {
                    // The empty path means the root folder. Later pages are fetched with the
                    // cursor until getHasMore is false.
                    ListFolderResult page = storage.files().listFolder("");
                    if (page != null) {
                        do {
                            for (Metadata f : page.getEntries()) {
                                String value = f.getName();
                                int dot = value.lastIndexOf(".");
                                String ext = value.substring(dot + 1, value.length());
                                if (dot >= 0 && ext.equalsIgnoreCase((String) source))
                                    results.add(value.substring(0, dot));
                            }
                            if (page.getHasMore()) {
                                page = storage.files().listFolderContinue(page.getCursor());
                            } else
                                page = null;
                        } while (page != null);
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                break;
            case "s": {
                if (!(source instanceof File))
                    return null;

                // After the attempt, the local file is deleted whether the upload succeeded or
                // not.
                try (InputStream in = new FileInputStream((File) source)) {
                    String fileName = ((File) source).getName();
                    // Only a ".temp" ending is dropped: "data.temp" becomes "data", "datatemp" stays.
                    fileName = fileName.replaceAll("\\.temp$", "");
                    // OVERWRITE replaces any file already stored under the same name, so a
                    // re-upload keeps a single copy.
                    UploadBuilder putMethod = storage.files().uploadBuilder("/" + fileName);
                    putMethod.withMode(WriteMode.OVERWRITE);
                    FileMetadata revision = putMethod.uploadAndFinish(in);
                    results.add(revision.getName());
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                ((File) source).delete();
                break;
            }
            case "l":
                if (!(source instanceof String))
                    return null;
                if (!(target instanceof String))
                    return null;

                try (OutputStream out = new FileOutputStream((String) target)) {
                    // The remote path is "/" plus source. "OK" is added only when the download
                    // completes without an exception.
                    storage.files().download("/" + source).download(out);
                    results.add("OK");
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                break;
        }
		return null;
	}
	
	/**
	 * Expects two values, the progress followed by the maximum.
	 */
	protected void onProgressUpdate(Integer... vals) {
		int progress = vals[0];
		int maxProgress = vals[1];
	}
	
	protected void onPostExecute(Void v) 
	{
		// Runs on the UI thread after doInBackground, and only if the task was not cancelled.
		if(listener != null)
			listener.onResult(operation, results);
	}


	// called when task is cancelled
	@Override
	protected void onCancelled() 
	{

	}
}
