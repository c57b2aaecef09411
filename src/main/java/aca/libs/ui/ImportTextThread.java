/*
 * Runs a data import on a background thread and reports progress to a listener through a Handler.
 * run first creates the table for each entry in the list given to setDbs, then lists the files in
 * the data directory. When there is at least one file, it starts the base64 file processing for
 * that directory and imports every entry flagged for import. Start, status, progress and finish
 * events are posted as messages, so the listener runs on the looper of the thread that built this
 * object. setDbs must be called before start.
 */
package aca.libs.ui;

import aca.libs.Dtm;
import aca.libs.Sys;
import aca.libs.Util;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ImportTextThread extends Thread {
	/**
	 * Called only from _events.handleMessage, never directly from the worker thread.
	 */
	private final ImportTextThreadListener _listener;
	private List<Dtm> _dbs;
	
	static public interface ImportTextThreadListener {
		public void onStart(int totalFiles);
		public void onProgress(int processedFiles);
		public void onStatusChanged(String  status);
		public void onFinish();
	}
	
	static private final int MSG_ON_START = 1;
	static private final int MSG_ON_PROGRESS = 2;
	static private final int MSG_ON_STATUS_CHANGED = 3;
	static private final int MSG_ON_FINISH = 4;
	
	public ImportTextThread(ImportTextThreadListener listener) {
		setName("ImportTextThread" + hashCode());
		_listener = listener;
	}
	
	@Override
	public void run() {		
		try {			
			createImportTables();
			File [] importFiles = getImportFiles();
			int fileCount = importFiles.length;
			if (fileCount > 0) {
				onStart(fileCount);
				int dbCount = _dbs.size();
				Dtm.startProcessBase64EncodeFile(Sys._strDIR_DADOS);
				for (int i = 0; i < dbCount; i++) {
					if (_dbs.get(i).isToImport()) {
						onStatusChanged("Importando " + _dbs.get(i).getTableName() + "...");						
						_dbs.get(i).Import();
					}					
					// Progress advances once per entry in the list, whether it was imported or
					// not, so with three entries it reports 1, 2 and 3.
					onProgress(i+1);
				}
			}		
		}
		catch (Exception ex) {
			// Any exception ends the import early and is logged; onFinish still fires from the
			// finally block, so the listener always hears the end.
			Sys.addLog(ex);
		}
		finally {
			onFinish();
		}		
		super.run();
	}

	public void setDbs(List<Dtm> dbs) {
		// Copies the list so later changes by the caller do not affect a running import.
		_dbs = new ArrayList<Dtm>(dbs);		
	}
	
	private void createImportTables() throws Exception {	
		try {
			// Tables are created only when the shared statement is prepared;
			// finalizeDataBaseStatement runs in the finally block either way, even when
			// CreateTable throws.
			if (Dtm.prepareDataBaseStatement()) {
				for (int i = 0; i < _dbs.size(); i++)
					_dbs.get(i).CreateTable();
			}
		}
		finally {
			Dtm.finalizeDataBaseStatement();
		}				
	}
	
	private File [] getImportFiles() {		
		return new File(Sys._strDIR_DADOS).listFiles(new Util.FileFilter(".*"));
	}
	
	private void onStart(int fileCount) {
		_events.obtainMessage(MSG_ON_START, fileCount, 0, null).sendToTarget();
	}
	
	private void onProgress(int progress) {
		_events.obtainMessage(MSG_ON_PROGRESS, progress, 0, null).sendToTarget();
	}
	
	private void onStatusChanged(String newStatus) {
		_events.obtainMessage(MSG_ON_STATUS_CHANGED, 0, 0, newStatus).sendToTarget();		
	}
	
	private void onFinish() {
		_events.sendEmptyMessage(MSG_ON_FINISH);
	}
	
	/**
	 * new Handler() binds to the looper of the thread constructing this object, because field
	 * initializers run in the constructor; that thread must have a looper.
	 */
	private final Handler _events = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_ON_START:
				_listener.onStart(msg.arg1);
				break;
			case MSG_ON_PROGRESS:
				_listener.onProgress(msg.arg1);
				break;
			case MSG_ON_STATUS_CHANGED:
				_listener.onStatusChanged(msg.obj.toString());				
				break;
			case MSG_ON_FINISH:
				_listener.onFinish();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
