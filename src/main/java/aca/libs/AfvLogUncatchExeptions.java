/*
 * Installs itself as the process-wide default handler for uncaught exceptions, appends a
 * timestamped report of each crash to a log file, then shows a dialog whose button ends the
 * process. Construction resolves the log directory, takes a snapshot of device details and saves
 * the default handler already in place, so setRecordUncatchExceptions(false) can put it back. On a
 * crash the file is written first on the crashing thread, then a separate thread with its own
 * Looper shows the dialog while the crashing thread waits for it. The report header is the text
 * from setExtraHeaderInfo when it is not blank, otherwise the device details plus the versions
 * from setVersaoApp.
 */
package aca.libs;

import aca.libs.stringutils.StringUtils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AfvLogUncatchExeptions implements Thread.UncaughtExceptionHandler
{
    /**
     * Fixed file name that getLogFilePath joins to the log directory; reports are appended, so one
     * file collects every crash.
     */
    private static final String LOG_FILE_NAME = "uncatch.log";

    private Context _applicationContext = null;
    private String _strLogDir = "";
    private String _strExtraHeaderInfo = "";
    private String _strVersaoSistema = "";
    private String _strVersaoDesenvol = "";
    /**
     * Device details are read once at construction; when this is null, the device block of the
     * header is empty.
     */
    private AfvDeviceInformation.DeviceInformationModel _equipInformation = null;
    /**
     * The default handler found when this one was built: restored when recording is turned off,
     * and called on the join-interrupted path below.
     */
    private Thread.UncaughtExceptionHandler _exceptionsHandler = null;

    /**
     * Keeps logs in the app data directory (idRes -1) and does not install this handler until
     * setRecordUncatchExceptions(true) is called.
     */
    @SuppressWarnings("unused")
	protected AfvLogUncatchExeptions(Context contexto)
	{
		this(contexto, -1,false);
	}
	
    /**
     * Takes its context from Sys.getMainContext(), so that context must already be available when
     * this runs.
     */
    public AfvLogUncatchExeptions(int idRes, boolean record)
    {
        this(Sys.getMainContext(),idRes, record);
    }

    /**
     * idRes names a string resource holding the log directory, or is -1 for the app data
     * directory; record set to true installs this object as the default handler at once.
     */
    public AfvLogUncatchExeptions(Context contexto,int idRes, boolean record)
    {
        setAplicationContext(contexto);
        initClass(idRes, record);
    }

    private void setAplicationContext(Context contexto)
    {
        // Keeps the application context when the given context supplies one; a null context stays
        // null, and initClass reads through it, so every constructor needs a non-null context.
        _applicationContext = (contexto != null && contexto.getApplicationContext()!=null ) ? contexto.getApplicationContext() : contexto;
    }

    private String getDirDataDirectory()
    {
        return _applicationContext.getApplicationInfo().dataDir;
    }

    private String getCustomDirOfLogs(int idRes)
    {
        // -1 means no resource; otherwise the resource string is used, and defaultIfBlank swaps in
        // the data directory when it is blank.
        if( idRes == -1 )
            return getDirDataDirectory();
        else
            return StringUtils.defaultIfBlank(_applicationContext.getString(idRes),getDirDataDirectory());
    }

    private void initClass(int idRes, boolean record)
    {
        _strLogDir = getCustomDirOfLogs(idRes);
        _equipInformation = AfvDeviceInformation.createModel(_applicationContext);
        // The current handler is saved before this one is installed, so restoring brings back the
        // earlier handler; if another instance of this class was installed, that instance is the
        // one saved.
        _exceptionsHandler = Thread.getDefaultUncaughtExceptionHandler();

        setRecordUncatchExceptions(record);
    }

    private String getStringEquipInfo()
    {
        // Returns an empty string when device details could not be gathered, which leaves only the
        // blank lines after the timestamp.
        if( _equipInformation!=null )
        {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.rightPad("Versão AFV", 19, '.')).append(": ").append(getVersaoSistema()).append("\n");
            sb.append(StringUtils.rightPad("Versão Desenvolv", 19, '.')).append(": ").append(getVersaoDesenvolvedor()).append("\n");
            sb.append(StringUtils.rightPad("Equipamento", 19, '.')).append(": ").append(_equipInformation.nomeDispositivo).append("\n");
            sb.append(StringUtils.rightPad("Modelo", 19, '.')).append(": ").append(_equipInformation.modeloDispositivo).append("\n");
            sb.append(StringUtils.rightPad("Versão Android", 19, '.')).append(": ").append(_equipInformation.versaoSODispositivo).append("\n");
            sb.append(StringUtils.rightPad("Espaço Livre", 19, '.')).append(": ").append(_equipInformation.quantidadeMemoriaInternaDisponivel);
            return sb.toString();
        }
        else
            return "";
    }

    /**
     * Runs on the thread that threw, and the file write, dialog and join all happen before it
     * returns, so that thread is held until the dialog is dismissed or the process exits.
     */
    public void uncaughtException(Thread thread, final Throwable ex)
    {
        FileWriter fw = null;
        // Resolving the path also creates the directory, or switches to the data directory if it
        // cannot be created.
        final String strName = getLogFilePath();

        try
        {
            // The trace goes to logcat first, so it is kept even if the file cannot be opened.
            Log.e("ERRO_FATAL",Log.getStackTraceString(ex));
            // Append mode keeps earlier crash reports in the same file.
            fw = new FileWriter(strName,true);
            if( fw!=null )
            {
                GregorianCalendar gc = new GregorianCalendar();
                // Calendar.MONTH counts from zero, hence the +1; a non-blank extra header replaces
                // the device block instead of being added to it.
                fw.write(String.format("######## Erro Fatal ocorrido em %02d/%02d/%d as %02d:%02d:%02d ########\n",
                        gc.get(Calendar.DAY_OF_MONTH),
                        (gc.get(Calendar.MONTH)+1),
                        gc.get(Calendar.YEAR),
                        gc.get(Calendar.HOUR_OF_DAY),
                        gc.get(Calendar.MINUTE),
                        gc.get(Calendar.SECOND)) +
                        (getExtraHeaderInfo().length()>0 ? getExtraHeaderInfo() + "\n\n" : getStringEquipInfo() + "\n\n")
                );

                fw.write(Log.getStackTraceString(ex)+"\n\n\n");
            }
        } catch (RuntimeException ex4) {
            // Write failures are only logged; the dialog below is still shown.
            Log.e("ERRO_RUNTIME",Log.getStackTraceString(ex4));
        }
		catch (Exception e1)
        {
			Log.e("ERRO_FATAL",Log.getStackTraceString(e1));
		}
		finally
        {
			// Flush and close run even after a failed write, so whatever was written reaches the
			// file.
			try
            {
                if (fw != null)
                {
					fw.flush();
					fw.close();
				}
			} catch (Exception e1)
            {
				Log.e("ERRO",Log.getStackTraceString(e1));
			}
		}


		// A new thread with its own prepared Looper hosts the dialog, so its events are handled
		// there while the crashing thread waits in join; Looper.loop keeps this thread running
		// until onDismiss quits the loop.
		Thread t = new Thread(){
            public void run()
            {
                Looper.prepare();
                try
                {
                    AlertDialog.Builder alertDialog = new AfvAlertDialogBuilder(Sys.getMainContext());
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setTitle("Erro Fatal");
                    alertDialog.setMessage("O sistema parou inesperadamente.\n" + strName + " para mais informações.");
                    alertDialog.setPositiveButton("Finalizar", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Ends the whole process with status 1, so the join below does not
                            // return on this path.
                            System.exit(1);
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                    AlertDialog ad = alertDialog.show();

                    ad.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Quitting the loop lets run() finish, which releases the join on the
                            // crashing thread.
                            Looper.myLooper().quit();
                        }
                    });

                } catch (Exception e)
                {
                    // When the dialog cannot be shown, the saved handler is restored first, so the
                    // RuntimeException thrown next from this thread reaches that handler and not
                    // this object.
                    setRecordUncatchExceptions(false);
                    throw new RuntimeException(e.getMessage());
                }
                finally
                {
                    try
                    {
                        // Runs right after the dialog is shown and before Looper.loop, so the
                        // database engine is closed while the dialog is still on screen; it also
                        // runs when showing failed.
                        Dta.closeDatabaseEngine();
                    } catch (Exception e)
                    {
                        Sys.addLog(e);
                    }
                }
                Looper.loop();
            }
        };

        t.start();
        try
        {
            // Blocks until the dialog thread ends.
            t.join();
        } catch (Exception e1)
        {
            // Only when the wait is interrupted is the crash handed to the handler saved at
            // construction.
            _exceptionsHandler.uncaughtException(thread,ex);
        }
    }

    public void setDirLog(String dir)
    {
        this._strLogDir = dir;
    }

    public String getDirLog()
    {
        return _strLogDir;
    }

    /**
     * Each call runs the directory check, which may change the directory this object uses.
     */
    public String getLogFilePath()
    {
        checkDirLogExists();

        return getDirLog() + File.separator + LOG_FILE_NAME;
    }

    private void checkDirLogExists()
    {
        File directory = new File(getDirLog());
        // mkdirs returns false when the directory already exists, so isDirectory tells an existing
        // directory apart from one that could not be created.
        if( !directory.mkdirs() && !directory.isDirectory() )
        {
            Sys.addLog("Erro ao criar diretorio: " + directory.getAbsolutePath());
            // The fallback stays for later calls until setDirLog sets another directory.
            setDirLog(getDirDataDirectory());
        }
    }

    public void setExtraHeaderInfo(String info)
    {
        this._strExtraHeaderInfo = info;
    }

    public void setVersaoApp(String versaoSistema, String versaoDesenvolvedor)
    {
        this._strVersaoSistema = versaoSistema;
        this._strVersaoDesenvol = versaoDesenvolvedor;
    }

    public String getExtraHeaderInfo()
    {
        // Null counts as empty and surrounding whitespace is dropped, so a header of only spaces
        // is treated as not set.
        return this._strExtraHeaderInfo==null ? "" : this._strExtraHeaderInfo.trim();
    }

    public String getVersaoSistema()
    {
        return this._strVersaoSistema==null ? "" : this._strVersaoSistema.trim();
    }

    public String getVersaoDesenvolvedor()
    {
        return this._strVersaoDesenvol==null ? "" : this._strVersaoDesenvol.trim();
    }

    /**
     * true installs this object as the default handler for every thread; false installs the
     * handler saved at construction, whatever handler is installed at that moment.
     */
    public void setRecordUncatchExceptions(boolean record)
    {
        if( record )
        {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        else
            Thread.setDefaultUncaughtExceptionHandler(_exceptionsHandler);
    }
}
