/*
 * Callbacks a transfer reports to: files sent, files received (which returns a boolean), and the
 * final outcome with per-file errors.
 */
package aca.libs;

import java.util.ArrayList;

public interface AfvFtpListener 
{
	public abstract void onFilesSend( ArrayList<String> listInput );
	
	public abstract boolean onFilesReceived( ArrayList<String> listOutput );
	
	public abstract void onFinish( boolean isSuccess, String message, ArrayList<AfvFtpAsyncTask.AfvFileError> listFileError );
}
