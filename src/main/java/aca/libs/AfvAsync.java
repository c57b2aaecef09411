package aca.libs;

import aca.libs.listeners.AfvAsyncInterface;
import aca.libs.ui.WaitCursor2;

import android.os.AsyncTask;

/**
 * 
 *	Classe para facilitar a exibição de cursor de espera quando for necessário carregar conteudo 
 *	em uma thread assíncrona durante um evento de click de um botão, por exemplo.
 *
 */
public class AfvAsync<T> extends AsyncTask<Void, Integer, T>
{
	private boolean _isUseWaitCursor;
	private String _msgWaitCursor;
	private AfvAsyncInterface _listener;
	
	
	/**
	 * Every constructor starts the task immediately, so each instance runs exactly once and must
	 * be created on the UI thread.
	 */
	public AfvAsync(AfvAsyncInterface listener)
	{
		_listener = listener;
		_isUseWaitCursor = false;
		_msgWaitCursor = "";
		run();
	}
	
	public AfvAsync(boolean isUseWaitCursor, AfvAsyncInterface listener)
	{
		_listener = listener;
		_isUseWaitCursor = isUseWaitCursor;
		_msgWaitCursor = "";
		run();
	}
	
	public AfvAsync(boolean isUseWaitCursor, String msg, AfvAsyncInterface listener)
	{
		_listener = listener;
		_isUseWaitCursor = isUseWaitCursor;
		_msgWaitCursor = msg;
		run();
	}
	
	
	@Override
	protected void onPreExecute()
	{
		if (_isUseWaitCursor)
		{
			// A blank message falls back to the default text. A null message would throw here.
			WaitCursor2.begin(_msgWaitCursor.trim().length()>0 ? _msgWaitCursor : 
																		"Carregando...");
		}
	}
	
	@Override
	protected T doInBackground(Void... params) 
	{
		// The cast to T is unchecked, so a wrong result type from process() surfaces only where
		// the result is used.
		return (T) _listener.process();
	}
	
	@Override
	protected void onPostExecute(T result) 
	{
		if (_isUseWaitCursor)
		{
			WaitCursor2.end(true);
		}
		
		_listener.result(result);
	}
	
	
	private void run()
	{
		execute(new Void[0]);
	}
}
