package aca.libs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Vector;

/**
 * 
 *	Essa classe mantém o controle dos dialogs exibidos, permitindo fechá-los
 *	todos de uma vez através do método "closeAllDialogs".
 *	Os dialogos encadeados através do método "setNextDialog" são apresentados
 *	em sequência: ao fechar um dialog, o próximo dialog da cadeia será apresentado.
 *
 */
public class AfvAlertDialogBuilder extends AlertDialog.Builder
{	
	
	/**
	 * Holder idiom: the shared list of open dialogs is created on first use and then shared by
	 * every builder.
	 */
	private static class InstanceHolder
	{
		private final static Vector<Dialog> instance = new Vector<Dialog>();
	}
	
	
	private AfvAlertDialogBuilder mNextDialogToShow;
	private boolean mAutoNext;
	private DialogInterface.OnDismissListener mOnDismissListener;
	

	public AfvAlertDialogBuilder(Context context)
	{
		super(context);
		mAutoNext = true;
	}

	@Override
	public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
	{
		mOnDismissListener = onDismissListener;
		return super.setOnDismissListener(onDismissListener);
	}

	/**
	 * The dismiss listener is set after super.show(), so a dialog is registered only once it is
	 * visible. Dismissing it removes it from the shared list, shows the next chained dialog
	 * (unless closeAllDialogs took it off the list) and then calls the caller's listener.
	 */
	@Override
	public AlertDialog show() 
	{
		final AlertDialog dialog = super.show();
		final DialogInterface.OnDismissListener callerListener = mOnDismissListener;
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog1) 
			{
				if (getInstance().contains(dialog))
				{
					removeControlDialog(dialog);
					showNextDialogIfExists();
				}
				if (callerListener != null)
					callerListener.onDismiss(dialog1);
			}
		});
		
		addControlDialog(dialog);
		return dialog;
	}

	
	/**
	 * Método para incluir um dialog no controle de dialogs.
	 * @param dialog
	 */
	private void addControlDialog(AlertDialog dialog)
	{
		if (getInstance().contains(dialog))
		{
			return;
		}
		
		getInstance().add(dialog);
	}
	
	/**
	 * Método para remover um dialog do controle de dialogs
	 * @param dialog
	 */
	private void removeControlDialog(AlertDialog dialog)
	{
		if (!getInstance().contains(dialog))
		{
			return;
		}
		
		getInstance().remove(dialog);
	}
	
	
	/**
	 * Fecha todos os dialogs em evidência
	 */
	public static void closeAllDialogs()
	{
		try
		{
			// Each dialog is removed before it is dismissed. Its dismiss listener then finds it
			// already gone, so it neither touches the list nor opens the next chained dialog.
			while (getInstance().size() > 0)
			{
				Dialog d = getInstance().remove(0);
				
				if (d != null && d.isShowing())
				{
					d.dismiss();
				}
			}
		}
		catch (Exception ex)
		{
			Sys.addLog(ex);
		}
	}
	
	
	private static Vector<Dialog> getInstance()
	{
		return InstanceHolder.instance;
	}

	/**
	 * Walks to the end of the chain and appends there, so repeated calls queue dialogs in call
	 * order.
	 */
	private void setNext(AfvAlertDialogBuilder dialog)
	{
		if (mNextDialogToShow == null)
		{
			mNextDialogToShow = dialog;
			return;
		}
		
		mNextDialogToShow.setNext(dialog);
	}
	
	public void showNextDialogIfExists()
	{
		if (mNextDialogToShow == null)
		{
			return;
		}
		
		//caso o autoNext seja false, ele será true na proxima vez, e então não será disparado
		if (!mAutoNext)
		{
			mAutoNext = true;
			return;
		}
		
		mNextDialogToShow.show();
	}
	
	
	public void setAutoNext(boolean autoNext)
	{
		mAutoNext = autoNext;
	}
	
	/**
	 * Encadeia o main dialog com o dialog "next".
	 * @param mainDialog
	 * @param nextDialog dialog a ser mostrado caso seja necessário
	 * @return
	 */
	public static AfvAlertDialogBuilder setNextDialog(AfvAlertDialogBuilder mainDialog, 
														AfvAlertDialogBuilder nextDialog)
	{
		if (nextDialog == null)
		{
			return mainDialog;
		}
		
		if (mainDialog == null)
		{
			return nextDialog;
		}
		
		mainDialog.setNext(nextDialog);
		return mainDialog;
	}
}
