/*
 * Creates the tables of a list of Dtm objects and, when the data directory holds a file, runs
 * their import behind a progress dialog. importData starts an ImportDialogThread and blocks until
 * it ends; that thread creates the tables, prepares a Looper, shows an ImportDialog and loops
 * until the dialog is dismissed. The dialog's onCreate starts a worker that imports each flagged
 * table, and every UI update goes as a message to a Handler on the looper thread. The singleton's
 * status, progress and dismiss calls forward through the current thread to its dialog and do
 * nothing until both exist.
 */
package aca.libs.ui;

import aca.libs.Dtm;
import aca.libs.Sys;
import aca.libs.Util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ImportDlg2 implements AfvImportDlgCommInterface
{	
	private final List<Dtm> _dbs = new ArrayList<>();
	private ImportDialogThread _thread = null;
	
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static volatile ImportDlg2 _importDlg = null;
	
	private ImportDlg2(){}
	
	public static ImportDlg2 getInstance()
	{
		if(_importDlg == null) _importDlg = new ImportDlg2();
		
		return _importDlg;
	}
	
	public void setDbs(ArrayList<Dtm> dtmTables)
	{
		_dbs.clear();
		// A null list becomes empty; the elements are copied into the owned list, so later changes
		// to the caller's list are not seen.
		_dbs.addAll(dtmTables == null ? new ArrayList<Dtm>() : dtmTables);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	List<Dtm> getDbs()
	{
		return _dbs;
	}

	public void importData()
	{
		try
		{
			// The thread gets this same list object, so a later setDbs changes what a running
			// thread sees.
			_thread = new ImportDialogThread(_dbs);
			_thread.setPriority(Thread.MAX_PRIORITY);
			_thread.start();
			
			// Blocks the caller until the thread ends, which covers the whole life of the dialog;
			// an interruption or other exception is logged and the method returns.
			_thread.join();
		} 
		catch (Exception ex) 
		{ 			
			Sys.addLog(ex); 
		}		
	}
	
	public void setStatus(int stt, String stat)
	{
		if(_thread == null) return;
		
		_thread.setDlgStatus(stt, stat);
	}

	public void addStatus(String stat)
	{
		if(_thread == null) return;
		_thread.addDlgStatus(stat);
	}

	public void setStatus(String stat)
	{
		if(_thread == null) return;
		
		_thread.setDlgStatus(stat);		
	}

	public void setMax(int max, int index)
	{
		if(_thread == null) return;
		
		_thread.setDlgMax(max, index);		
	}

	public void setPos(int pos, int index)
	{
		if(_thread == null) return;
		
		_thread.setDlgPos(pos, index);		
	}
	
	/**
	 * These drive the second bar (index 1, "Processo atual"); the worker uses index 0 for the
	 * overall bar.
	 */
	@Override 
	public void setMaxProgress(int maxProgress)
	{
		setMax(maxProgress, 1);
	}
	
	@Override
	public void setProgress(int progress)
	{
		setPos(progress, 1);
	}

	public void dismiss()
	{
		if(_thread == null) return;

		_thread.dismissDlg();
	}
	
	protected static class ImportDialogThread extends Thread
	{
		protected final List<Dtm> _dbs;
		protected ImportDialog _dlg;

		protected OnImportDialogThreadDiedListener _onDiedListener;
		
		public ImportDialogThread(List<Dtm> listOfTables)
		{
			_dbs = listOfTables;
		}	
		
		@Override public void run()
		{
			createTables();
			
			// The dialog opens only when the data directory holds at least one file; a null
			// extension array lists every file, and false means not recursive.
			if(isAnyoneFileExists()) openImportDialog();
			
			super.run();
		}
		
		private boolean isAnyoneFileExists()
		{
			Collection<File> listFiles = FileUtils.listFiles(new File(Sys._strDIR_DADOS), null, false);
			return ( listFiles != null && listFiles.size() > 0 );
		}
		
		private void openImportDialog()
		{
			// Makes this thread a message-loop thread, so the Handler created while ImportDialog
			// is built is bound to it.
			Looper.prepare();
			
			_dlg = new ImportDialog();
			
			_dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override public void onDismiss(DialogInterface arg0)
				{
					// Quitting makes Looper.loop() return, which ends run and releases the join in
					// importData.
					Looper.myLooper().quit();
				}
			});
			
			_dlg.setCancelable(false);
			_dlg.setCanceledOnTouchOutside(false);
			
			_dlg.setDbs(_dbs);
			_dlg.show();				
		
			Looper.loop();
			
			// After the loop returns, polls once a second until the dialog reports it is no longer
			// showing.
			while(_dlg.isShowing())
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e){ Sys.addLog(e); }
		}
		
		private void createTables()
		{	
			// A null or empty list skips everything; finalizeDataBaseStatement runs even if
			// preparing fails, and a failed CreateTable is logged while the loop goes on.
			if(_dbs != null && _dbs.size() > 0)
			 try
			 {
				if(Dtm.prepareDataBaseStatement())
				 for(Dtm dtm: _dbs)
					try{ dtm.CreateTable(); }catch(Exception e){ Sys.addLog(e); }
			 }
			 finally{ Dtm.finalizeDataBaseStatement(); }
		}
		
		public static interface OnImportDialogThreadDiedListener
		{
			void onDied();
		}
		
		public void setOnDiedListener(OnImportDialogThreadDiedListener litener)
		{
			_onDiedListener = litener;
		}

		public void setDlgStatus(int stt, String stat)
		{
			// _dlg stays null until openImportDialog runs, so calls made earlier are dropped.
			if(_dlg == null) return;
			
			_dlg.setStatus(stt, stat);
		}

		public void addDlgStatus(String stat)
		{
			if(_dlg == null) return;
			_dlg.addStatus(stat);
		}

		public void setDlgStatus(String stat)
		{
			if(_dlg == null) return;
			
			_dlg.setStatus(stat);		
		}

		public void setDlgMax(int max, int index)
		{
			if(_dlg == null) return;
			
			_dlg.setMax(max, index);		
		}

		public void setDlgPos(int pos, int index)
		{
			if(_dlg == null) return;
			
			_dlg.setPos(pos, index);		
		}

		public void dismissDlg()
		{
			if(_dlg == null) return;
			
			_dlg.dismiss();
		}
	}
	
	protected static class ImportDialog extends Dialog
	{			
		/**
		 * SETTEXT1 replaces the first label; SETTEXT2 appends to the second.
		 */
		private final static int MSG_SETTEXT1 	= 1;
		private final static int MSG_SETTEXT2 	= 2;
		private final static int MSG_SETMAX 	= 3;
		private final static int MSG_SETPOS 	= 4;
		private final static int MSG_SETTITLE 	= 5;
		
		private final TextView _tvTitle;
		
		private final LinearLayout _lyotPanel;
		
		private final TextView _tvStatus;
		private final ProgressBar _prgbProgress;

		private final TextView _tvStatus2;
		private final ProgressBar _prgbProgress2;

		private final List<Dtm> _dbs;

		public ImportDialog()
		{
			super(Sys.getMainContext());
			
			// Panel is three quarters of the display width: 1080 gives 810.
			final int iW = (int)(Util.getDisplayWidth() * 0.75);

			_dbs = new ArrayList<>();
			
			_lyotPanel = new LinearLayout(getContext());
			
			_lyotPanel.setLayoutParams(new LinearLayout.LayoutParams(iW, LinearLayout.LayoutParams.WRAP_CONTENT));
			_lyotPanel.setOrientation(LinearLayout.VERTICAL);
			_lyotPanel.setPadding(0, 0, 0, 0);
			
			_tvTitle = Util.CreateTextView(getContext(), iW, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
			_tvTitle.setTextColor(Color.WHITE);
			_tvTitle.setPadding(Util.convertToTruePixel(7), 0, Util.convertToTruePixel(7), Util.convertToTruePixel(7));
			_tvTitle.setText("Aguarde...");
			_tvTitle.setHorizontallyScrolling(true);
			_lyotPanel.addView(_tvTitle);
			
			_tvStatus = Util.CreateTextView(getContext(), 350, 30, Gravity.LEFT);
			_tvStatus.setTextColor(Color.YELLOW);
			_tvStatus.setText("Total dos processos: 0%");
			_tvStatus.setPadding(Util.convertToTruePixel(7), 0, Util.convertToTruePixel(7), Util.convertToTruePixel(3));
			_lyotPanel.addView(_tvStatus);
			
			_prgbProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			_prgbProgress.setPadding(Util.convertToTruePixel(7), 0, Util.convertToTruePixel(7), Util.convertToTruePixel(3));
			_lyotPanel.addView(_prgbProgress);
			
			_tvStatus2 = Util.CreateTextView(getContext(), 350, 30, Gravity.LEFT);
			_tvStatus2.setTextColor(Color.YELLOW);
			_tvStatus2.setText("Processo atual: 0%");
			_tvStatus2.setPadding(Util.convertToTruePixel(7), 0, Util.convertToTruePixel(7), Util.convertToTruePixel(3));
			_lyotPanel.addView(_tvStatus2);
			
			_prgbProgress2 = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			_prgbProgress2.setPadding(Util.convertToTruePixel(7), 0, Util.convertToTruePixel(7), Util.convertToTruePixel(14));
			_lyotPanel.addView(_prgbProgress2);
			
			setWindowParameters(getWindow());
			
			// Has to come before setContentView to take effect.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(_lyotPanel, _lyotPanel.getLayoutParams());
		}
		
		private void setWindowParameters(Window window)
		{
			// Reads from getWindow(), the same window the constructor passes in, and sets an
			// overlay window type: TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before.
			WindowManager.LayoutParams lp = getWindow().getAttributes();			
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			else
				lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			
			window.setAttributes(lp);	
			
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{			
			super.onCreate(savedInstanceState);
			
			// Imports run on a worker thread so the dialog's looper stays free to handle progress
			// messages.
			Thread t = new Thread()
			{
				@Override public void run()
				{
					try
					{
						if(_dbs != null)
						{
							final int numberTablesToImport = _dbs.size();
							
							if(numberTablesToImport > 0)
							{
								// The overall bar counts tables and moves by one per table,
								// whether or not that table is imported.
								setMax(numberTablesToImport, 0);

								Dtm.startProcessBase64EncodeFile(Sys._strDIR_DADOS);

								int i = 0;
								
								for(Dtm dtm: _dbs)
								{
									if(dtm.isToImport())
									{
										setTitle2("Importando " + dtm.getTableName() + "...");
										dtm.Import();
									}							

									setPos(i + 1, 0);
									i++;
								}
								
								setPos(numberTablesToImport, 0);
								
								// Keeps the full bar on screen for a second before dismissing.
								Thread.sleep(1000);
							}
						}
					}
					catch (Exception ex){ Sys.addLog(ex); }
					
					// Runs even after an exception, so the dismiss listener always quits the
					// looper.
					dismiss();
				}
			};
			
			setTitle("Importando dados...");
			t.start();
		}
		
		public void setTitle2(CharSequence title)
		{
			// Each update becomes a message to _handler, so the views change on the dialog's
			// looper thread whichever thread calls.
			Message msg = new Message();
			msg.what = MSG_SETTITLE;
			msg.obj = title;
			_handler.sendMessage(msg);
		}

		public void setStatus(int stt, String stat)
		{
			Message msg = new Message();
			// stt 0 replaces the first status line; any other value appends to the second.
			msg.what = stt == 0 ? ImportDialog.MSG_SETTEXT1 : ImportDialog.MSG_SETTEXT2;
			msg.obj = stat;			
			_handler.sendMessage(msg);
		}

		public void addStatus(String stat)
		{
			Message msg = new Message();
			msg.what = ImportDialog.MSG_SETTEXT2;
			msg.obj = stat;
			_handler.sendMessage(msg);
		}

		public void setStatus(String stat)
		{
			Message msg = new Message();
			msg.what = ImportDialog.MSG_SETTEXT1;
			msg.obj = stat;
			_handler.sendMessage(msg);
		}

		public void setMax(int max, int index)
		{
			Message msg = new Message();
			msg.what = ImportDialog.MSG_SETMAX;
			// The number is boxed into obj; the handler reads it back through toString and
			// parseInt.
			msg.obj = max;			
			msg.arg1 = index;
			
			_handler.sendMessage(msg);
		}

		public void setPos(int pos, int index)
		{
			Message msg = new Message();
			msg.what = ImportDialog.MSG_SETPOS;
			msg.obj = pos;
			msg.arg1 = index;
			
			_handler.sendMessage(msg);	
		}
		
		public void setDbs(List<Dtm> dbs)
		{
			_dbs.clear();
			_dbs.addAll(dbs == null ? new ArrayList<Dtm>() : dbs);			
		}
		
		/**
		 * Built without a Looper argument, so it binds to the thread constructing the dialog, the
		 * one prepared in openImportDialog.
		 */
		private final Handler _handler = new Handler()
		{			
			@Override public void handleMessage(Message msg)
			{				
				switch(msg.what)
				{
					case ImportDialog.MSG_SETTITLE:
						_tvTitle.setText((CharSequence)msg.obj);						
						break;					
					
					case ImportDialog.MSG_SETTEXT1:
						_tvStatus.setText(msg.obj.toString());
						break;
						
					case ImportDialog.MSG_SETTEXT2:
						// Appends rather than replaces, so repeated calls build up text.
						_tvStatus2.setText(_tvStatus2.getText() + msg.obj.toString());
						break;
						
					case ImportDialog.MSG_SETMAX:
					case ImportDialog.MSG_SETPOS:
						
						// arg1 0 picks the overall bar and label; any other value picks the second
						// pair.
						ProgressBar pb = msg.arg1 == 0 ? _prgbProgress : _prgbProgress2;
						TextView tv = msg.arg1 == 0 ? _tvStatus : _tvStatus2;
						String lb = msg.arg1 == 0 ? "Total dos processos: " : "Processo atual: ";
						
						if(msg.what == ImportDialog.MSG_SETMAX)
							pb.setMax(Integer.parseInt(msg.obj.toString()));
						else
							pb.setProgress(Integer.parseInt(msg.obj.toString()));
						
						// The percentage is refreshed only on position updates: max 8 and progress
						// 3 give 300/8 = 37%, and a max of 0 is treated as 1 to avoid dividing by
						// zero.
						if(msg.what == ImportDialog.MSG_SETPOS) 
						{
							int iMax = pb.getMax(); 
							int iCur = pb.getProgress();
							
							if(iMax == 0) iMax = 1;
							
							tv.setText(lb + "" + ((iCur * 100) / iMax) + "%");  
						}						
						
						break;
						
					default: break;
				}
				
			}//End handleMessage
		}; 
	}
}
