package aca.libs;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Responsável pela validação de settings (exige hora/data automática por exemplo)
 *
 */
public class AfvAutoSettings
{
	//Tags retornadas no AfvResult
	public static final int AIR_PLANE_MODE_OFFLINE = 1;
	public static final int AUTO_TIME_ZONE = 2;
	public static final int AUTO_DATE_TIME = 3;
	
	
	private final Context mContext;
	
	
	private AfvAutoSettings(Context context)
	{
		mContext = context;
	}
	
	/**
	 * Verifica se a configuração automática de data/hora ou de fuso horário está ativa no dispositivo.
	 * @param stringAutoName auto_time ou auto_time_zone
	 * @return
	 */
	private boolean isCheckDateTimeParameters(String stringAutoName)
	{
		// From API 17 these settings live in Settings.Global; older devices keep them in
		// Settings.System. A missing setting reads as 0.
		if (Build.VERSION.SDK_INT >= 17) 
		{
			return Settings.Global.getInt(mContext.getContentResolver(), stringAutoName, 0) > 0;
		}
		
		return  Settings.System.getInt(mContext.getContentResolver(), stringAutoName, 0) > 0;
	}
	
	private boolean isAirPlaneModeOffline()
	{
		if (Build.VERSION.SDK_INT >= 17) 
		{
			return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
		}
		
		return  Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0;
	}
	
	/**
	 * Método estático provido para executar TODAS as verificações de configuração.
	 * @return
	 */
	public static AfvResult validate(Context context)
	{
		if (context == null) throw new NullPointerException("Context não pode ser nulo para validação");
		
		AfvResult result = new AfvResult();
		AfvAutoSettings settings = new AfvAutoSettings(context);
		
		if (!settings.isCheckDateTimeParameters("auto_time"))
		{
			result.setTag(AUTO_DATE_TIME);
			result.setResult(false);
			result.add("Data e Hora Automáticas");
		}
		
		if (!settings.isCheckDateTimeParameters("auto_time_zone"))
		{
			result.setTag(AUTO_TIME_ZONE);
			result.setResult(false);
			result.add("Fuso Horário Automático");
		}
		
		if (!settings.isAirPlaneModeOffline())
		{
			result.setTag(AIR_PLANE_MODE_OFFLINE);
			result.setResult(false);
			result.add("Modo Avião está Ativo");
		}

		return result;
	}
}
