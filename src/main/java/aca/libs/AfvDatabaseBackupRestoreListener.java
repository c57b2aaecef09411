/*
 * Callbacks for a database restore: start, finish with its completion time, or failure message.
 */
package aca.libs;

import java.util.Calendar;

public interface AfvDatabaseBackupRestoreListener
{
	void onDatabaseRestoreStarted();

	void onDatabaseRestoreFinished(Calendar timeDatabaseRestored);

	void onDatabaseRestoreError(String error);
}
