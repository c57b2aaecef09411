/*
 * Callbacks for an image download task: one hands over the received file names, and the other
 * reports cancel, error and error details when the task finishes.
 */
package aca.libs.listeners;

import aca.libs.AfvDownloadImageAsyncTask;

import java.util.ArrayList;

public interface AfvDownloadImageListener {
	public boolean onFilesReceived(ArrayList<String> arrZipFiles);
	public void onFinish(boolean blnCanceled, boolean blnError, ArrayList<AfvDownloadImageAsyncTask.AfvDownloadImageError> arrErrorMessages);
}
