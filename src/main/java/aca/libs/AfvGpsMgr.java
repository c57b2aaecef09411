/*
 * Requests location updates from the GPS and network providers for one listener. It also registers
 * a satellite-status callback that keeps the latest status and notifies a GpsStatus listener. Both
 * registrations are kept in static fields so that stop() can remove them. stop() then clears all
 * three fields. Each method answers false when Sys has no main context, when the listener is null,
 * or when the location manager throws; exceptions are logged.
 */
package aca.libs;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Location updates from the GPS and network providers of Sys' main context. The old GpsStatus
 * listener is not served on current Android, so satellite status comes from GnssStatus and is
 * handed on as a GpsStatus.
 */
public class AfvGpsMgr {
	/**
	 * Static registrations shared by start, addStatusListener and stop; they stay null until a
	 * registration succeeds.
	 */
	private static LocationListener _locationListener = null;
	private static GnssStatus.Callback _gnssCallback = null;
	private static GpsStatus _gpsStatus = null;

	private static LocationManager getLocationManager() {
		Context context = Sys.getMainContext();
		// A missing main context gives null, and each caller then answers false without touching
		// any state.
		return (context != null) ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
	}

	public static boolean start(LocationListener listener) {
		LocationManager lm = getLocationManager();
		if (lm == null || listener == null)
			return false;
		try {
			boolean started = false;
			// Each provider the device lists is registered with the same listener; a missing
			// provider is skipped rather than failing the call.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (lm.getAllProviders().contains(provider)) {
					// Zero minimum time and distance ask for every fix; callbacks arrive on the
					// main looper.
					lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
					started = true;
				}
			}
			// The listener is kept only if at least one provider took it; a device with neither
			// provider gets false and leaves nothing for stop() to remove.
			_locationListener = started ? listener : null;
			return started;
		} catch (Exception e) {
			Sys.addLog(e);
			return false;
		}
	}

	public static boolean addStatusListener(final GpsStatus.Listener listener) {
		LocationManager lm = getLocationManager();
		if (lm == null || listener == null)
			return false;
		try {
			_gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					// The snapshot is stored before the listener is told, so a listener that calls
					// getGpsStatus() in response sees the new status.
					_gpsStatus = GpsStatus.create(status, 0);
					listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
				}
			};
			// Answers the location manager's own registration result.
			return lm.registerGnssStatusCallback(_gnssCallback, new Handler(Looper.getMainLooper()));
		} catch (Exception e) {
			Sys.addLog(e);
			return false;
		}
	}

	/**
	 * Null until the first satellite callback and again after stop().
	 */
	public static GpsStatus getGpsStatus() {
		return _gpsStatus;
	}

	public static boolean stop() {
		LocationManager lm = getLocationManager();
		if (lm == null)
			return false;
		try {
			if (_locationListener != null)
				lm.removeUpdates(_locationListener);
			if (_gnssCallback != null)
				lm.unregisterGnssStatusCallback(_gnssCallback);
			// Clearing after unregistering means a second stop() removes nothing and still answers
			// true.
			_locationListener = null;
			_gnssCallback = null;
			_gpsStatus = null;
			return true;
		} catch (Exception e) {
			Sys.addLog(e);
			return false;
		}
	}
}
