/*
 * Shows one shared, non-cancelable progress dialog as an overlay window, driven from any thread
 * through static begin and end calls. startup must run first: it builds the handler on a
 * background thread, and that handler owns the dialog and a nesting counter. begin posts message 0
 * to show the dialog or update its text. end posts message 1 to dismiss it, either once the
 * caller's queue goes idle or synchronously.
 */
package aca.libs.ui;

import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class WaitCursor2
{
	private static final String LOG_TAG = "WaitCursor2";
	private static final String MSG_PERMISSION_DENIED = "A permissão android.permission.SYSTEM_ALERT_WINDOW deve ser inserida no manifesto.";

	/**
	 * A single background thread starts when the class loads, and all dialog work runs on its
	 * looper, so show and dismiss requests are handled one at a time in the order sent.
	 */
	private static final HandlerThread _handlerThread = new HandlerThread("WaitCursor2Thread", Process.THREAD_PRIORITY_BACKGROUND);
	private static Handler _h;

	static
	{
		_handlerThread.start();
	}

	public static void startup(final Context context)
	{
		// begin and end throw until this has run; calling it again replaces the handler, so its
		// dialog and counter start fresh.
		_h = new Handler(_handlerThread.getLooper())
		{
			private final Context _context = context;
			private ProgressDialog _dlg = null;
			// Counts begin calls that arrived while the dialog was already showing; for example
			// two begins show the dialog then set 1, the first end lowers it to 0, and the second
			// end dismisses.
			private int _refs = 0;

			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 0:
					{
						if (_dlg == null)
						{
							// A failed permission check is only logged, so dialog creation goes
							// ahead anyway.
							registerPermissionCanDrawOverlaysIfNecessary(_context);
							_dlg = new ProgressDialog(_context.getApplicationContext());
							_dlg.setIndeterminate(true);
							_dlg.setCancelable(false);
							if (_dlg.getWindow() != null)
							{
								WindowManager.LayoutParams lp = _dlg.getWindow().getAttributes();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								{
									lp.type = 2038;
								}
								else
								{
									lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
								}
								_dlg.getWindow().setAttributes(lp);
							}
						}
						String message = "Aguarde...";
						if (msg.obj != null)
							message = msg.obj.toString();
						if (_dlg != null)
						{
							_dlg.setMessage(message);
							// A repeated begin still replaces the text of the visible dialog
							// before counting.
							if (!_dlg.isShowing())
								_dlg.show();
							else
								_refs++;
						}
						break;
					}
					case 1:
					{
						if (_refs == 0)
						{
							if (_dlg != null)
								_dlg.dismiss();
							// arg1 is 1 only from end(true); the loop blocks this handler thread
							// until the dialog reports it is no longer showing.
							if (msg.arg1 == 1)
							{
								while (_dlg != null && _dlg.isShowing())
									SystemClock.sleep(100);
							}
						}
						else
							_refs--;
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Verifica a permissão para desenhar sobre outras janelas (API M - 23)
	 */
	private static void registerPermissionCanDrawOverlaysIfNecessary(Context context)
	{
		Exception e1 = null;

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (!Settings.canDrawOverlays(context))
				{
					throw new RuntimeException(MSG_PERMISSION_DENIED);
				}
			}
			else
			{
				// Zero is PackageManager.PERMISSION_GRANTED.
				if (context.checkCallingOrSelfPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW) != 0)
					throw new RuntimeException(MSG_PERMISSION_DENIED);
			}
		}
		catch (Exception e)
		{
			e1 = e;

			// If the platform check fails or throws, the app-ops check is tried as a fallback; if
			// that also fails, both messages are logged and nothing propagates.
			try
			{
				boolean status = canDrawOverlaysUsingReflection(context);

				if (!status)
					throw new RuntimeException(MSG_PERMISSION_DENIED);

			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, e1.getMessage() + " - canDrawOverlaysUsingReflection: " + ex.getMessage());
			}
		}
	}

	private static boolean canDrawOverlaysUsingReflection(Context context)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				Class clazz = AppOpsManager.class;
				Method dispatchMethod = null;

				dispatchMethod = clazz.getMethod("checkOp", new Class[]{int.class, int.class, String.class});

				//AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
				int mode = (Integer) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});

				return (AppOpsManager.MODE_ALLOWED == mode);
			}
			else
			{
				// Before KitKat the fallback always reports not allowed.
				return false;
			}
		}
		catch (Exception e)
		{
			// Any reflection failure surfaces as the permission error, which the caller catches
			// and logs.
			throw new RuntimeException(MSG_PERMISSION_DENIED, e);
		}
	}

	public static void begin()
	{
		begin(null);
	}

	public static void begin(String prompt)
	{
		if (_h != null)
			_h.sendMessage(_h.obtainMessage(0, prompt));
		else
			throw new RuntimeException("O método " + WaitCursor2.class.getSimpleName() + ".startup(contex) deve ser executado.");
	}

	public static void end()
	{
		end(false);
	}

	public static void end(boolean waitClose)
	{
		if (_h != null)
		{
			if (!waitClose)
			{
				// The dismiss request waits until the calling thread's queue is idle, so UI work
				// already queued there runs first; this needs a looper on that thread, and
				// returning false makes it run once.
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
				{
					@Override
					public boolean queueIdle()
					{
						_h.sendEmptyMessage(1);
						return false;
					}
				});
			}
			else
			{
				_h.sendMessage(_h.obtainMessage(1, 1, 0));
				// No case handles what 2, so it acts as a marker: messages are handled in order,
				// so once it leaves the queue, the dismiss has been processed.
				_h.sendEmptyMessage(2);

				// Blocks the caller, polling every 100 ms.
				while (_h.hasMessages(2))
					SystemClock.sleep(100);
			}
		}
		else
			throw new RuntimeException("O método " + WaitCursor2.class.getSimpleName() + ".startup(contex) deve ser executado.");
	}

}
