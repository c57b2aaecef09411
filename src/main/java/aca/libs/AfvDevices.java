package aca.libs;

import android.content.Context;
import android.os.Build;

import aca.libs.stringutils.StringUtils;

/**
 * The device's human name (maker and model) for the log headers. Never logs: Sys.addLog reads it.
 */
public class AfvDevices {
	private static AfvDevices _instance = null;

	private AfvDevices() {
	}

	public static synchronized AfvDevices getInstance(Context context) {
		if (_instance == null)
			_instance = new AfvDevices();
		return _instance;
	}

	public String getDeviceName() {
		String manufacturer = StringUtils.defaultString(Build.MANUFACTURER);
		String model = StringUtils.defaultString(Build.MODEL);
		String name = StringUtils.startsWithIgnoreCase(model, manufacturer) ? model : manufacturer + " " + model;
		return StringUtils.capitalize(name.trim());
	}
}
