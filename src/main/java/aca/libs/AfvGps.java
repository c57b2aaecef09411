package aca.libs;

import aca.libs.ui.AfvActivity;
import aca.libs.ui.AfvPageActivity;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Date;
import java.util.Iterator;

/**
 * Process-wide GPS state held in static fields and fed by platform callbacks. Those callbacks and
 * the readers are synchronized on the class only where a method is marked synchronized.
 */
public class AfvGps 
{			
	private static AfvLocationLitener _locationListener = new AfvLocationLitener( );
	private static AfvGpsStatusListener _statusListener = new AfvGpsStatusListener( );
	
	private static Location _locBestLocation                = null;		 
	private static int _iMinSatellitesUsed                  = 0;
	private static long _lLastFixTime                       = -1;
	private static int _iExpirationTime                     = -1; 
	private static int _iAccuracyRange                      = -1;
	private static int _iSatellitesUsed                     = 0;
	
	private static AfvGpsListener _externalListener         = null;
	
	
	public static boolean start( )
	{
		// The defaults are 3 satellites, a 2-minute fix lifetime and an accuracy limit of 200 in
		// the same units as Location.getAccuracy().
		return AfvGps.start( 3, 2, 200 );
	}

	
	public static boolean start( int minSatellitesUsed, int expirationTime, int accuracyRange )
	{		
		// Thresholds are stored before the managers start, so the first callback already sees
		// them.
		AfvGps.setMinSatellitesUsed( minSatellitesUsed ); 
		AfvGps.setExpirationTime( expirationTime );
		AfvGps.setAccuracyRange( accuracyRange );
		
		if( AfvGpsMgr.start( AfvGps._locationListener ) &&
			AfvGpsMgr.addStatusListener( AfvGps._statusListener ) )		
		{				
			return true;
		}
		else
		{				
			return false;
		}
	}
	
	
	public static boolean stop( )
	{
		// The cached fix and thresholds are cleared only when the manager stops successfully. The
		// minimum satellite count and the last satellite count are kept.
		if( AfvGpsMgr.stop( ) )
		{
			AfvGps.setBestLocation( null );
			AfvGps.setLastFixTime( -1 );
			AfvGps.setExpirationTime( -1 );
			AfvGps.setAccuracyRange( -1 );			
			
			return true;
		}
		else
		{
			return false;
		}
	}
	

	/**
	 * A fix counts as good only if all of these hold: it comes from the network provider or enough
	 * satellites are used, it is younger than the expiration time (or expiration is -1, meaning
	 * unlimited), and it reports an accuracy within the range. After stop(), the range is -1, so
	 * no fix can pass.
	 */
	public static boolean isGoodFix( )
	{
		Location	loc = null;
		boolean		iFixed = false;
		
		loc = getBestLocation( );
		
		if( loc != null 
			&&
			( loc.getProvider( ).equals( LocationManager.NETWORK_PROVIDER ) || getSatellitesUsed( ) >= getMinSatellitesUsed( )  ) 
		    )
		{					
			Date dt = Util.getCurrentDate( );
			
			// The age is measured against the time stored in the Location, not the time it
			// arrived. A clock gap between the device and the fix therefore shifts the result.
			if( ( ( getExpirationTime( ) == -1 ) || ( ( dt.getTime( ) - getLastFixTime( ) ) < getExpirationTime( ) ) ) 
				&&
				( loc.hasAccuracy( ) && loc.getAccuracy( ) <= getAccuracyRange( ) )							
			  )				
			{		
				iFixed = true;
			}					
		}						
		
		return iFixed;			
	}
	
	
	/**
	 * Obtem a Longitude GPS, se for um FIX retorna o ultimo valor
	 */
	public static double getLongitude( )
	{
		// Returns 0 when no location exists, which cannot be told apart from a real coordinate of
		// 0.
		double longitude = 0;
		
		if( AfvGps.getBestLocation( ) != null )
			longitude = AfvGps.getBestLocation( ).getLongitude( );
				
		return longitude;
	}
	
	
	/**
	 * Obtem a Latitude GPS, se for um FIX retorna o ultimo valor
	 */
	public static double getLatitude( )
	{
		double latitude = 0;
		
		if( AfvGps.getBestLocation( ) != null )
			latitude = AfvGps.getBestLocation( ).getLatitude( );
		
		return latitude;
	}
	
	
	/**
	 * Retorna a quantidade de satelites usados atualmente para encontrar um FIX
	 */
	public static synchronized int getSatellitesUsed(  )
	{
		return AfvGps._iSatellitesUsed;
	}
	
	
	/**
	 * Quantidade minima de satelites para informar um FIX
	 */
	public static void setMinSatellitesUsed( int minSatellitesUsed )
	{
		AfvGps._iMinSatellitesUsed = minSatellitesUsed;
	}
	
	
	/**
	 * Quantidade minima de satelites para informar um FIX
	 */
	public static int getMinSatellitesUsed( )
	{
		return AfvGps._iMinSatellitesUsed;	
	}
	
	
	/**
	 * Tempo em minutos que um FIX é valido
	 */
	public static void setExpirationTime( int mins  )
	{
		// The value in minutes is converted to milliseconds in an int. For example, 2 gives
		// 120000. Inputs above about 35791 minutes overflow; -1 (no expiry) stays -1.
		AfvGps._iExpirationTime = ( mins == -1 ) ? -1 : mins * 60 * 1000; // Converte para Mili Segundos
	}
	
	
	/**
	 * Tempo em milisegundos que um FIX é valido
	 */
	public static int getExpirationTime( )
	{
		return AfvGps._iExpirationTime;
	}
	
	
	/**
	 * Faixa de Precisao que é aceitavel para um GPS FIX
	 */
	public static void setAccuracyRange( int accuracy )
	{
		AfvGps._iAccuracyRange = accuracy;
	}
	
	
	/**
	 * Faixa de Precisao que é aceitavel para um GPS FIX
	 */
	public static int getAccuracyRange()
	{
		return AfvGps._iAccuracyRange;
	}
	
	
	/**
	 * Atualiza um Listener Externo
	 */	
	public static void setGpsListener( AfvGpsListener listener )
	{
		AfvGps._externalListener = listener;
	}
		
	
	/**
	 * Atualiza a Quantidade de Satelites que possuem um FIX
	 */
	private synchronized static void setSatellitesUsed( int satellitesUsed )
	{
		AfvGps._iSatellitesUsed = satellitesUsed;
	}
	
	
	/**
	 * Atualiza a Localização Atual via GPS
	 */
	private synchronized static void processBestLocation( Location loc )
	{
		boolean b = false;
				
		if( getBestLocation( ) == null )
		{
			setBestLocation( loc );					
			
			b = isGoodFix( );				
			
			callActivityMethod( b, loc.getProvider( ).equals( LocationManager.NETWORK_PROVIDER ), loc.getLatitude( ), loc.getLongitude( ) );
		}	
		else if( ( loc.getProvider( ).equals( LocationManager.NETWORK_PROVIDER ) ||
				 ( getSatellitesUsed( ) >= getMinSatellitesUsed( ) ) )
				 &&
				 isBetterLocation( loc ) )
		{
			b = true;
			
			setBestLocation( loc );
			
			callActivityMethod( b, loc.getProvider( ).equals( LocationManager.NETWORK_PROVIDER ), loc.getLatitude( ), loc.getLongitude( ) );
		}
		else
		{
			callActivityMethod( b, loc.getProvider( ).equals( LocationManager.NETWORK_PROVIDER ), loc.getLatitude( ), loc.getLongitude( ) );
		}				
	}
	
	
	private synchronized static void setBestLocation( Location loc )
	{
		if( loc != null )
			AfvGps.setLastFixTime( loc.getTime( ) );
		
		_locBestLocation = loc;
	}
	 
	
	private synchronized static Location getBestLocation( )
	{
		return _locBestLocation;
	}
	
	
	private static void setLastFixTime( long time ) 
	{
		_lLastFixTime = time;		
	}


	private static long getLastFixTime( ) 
	{
		return _lLastFixTime;		
	}
	
	
	public static AfvGpsListener getGpsListener( )
	{
		return AfvGps._externalListener;
	}
		
	
	/**
	 * Notifies the external listener and also the main context, when that context is one of the
	 * two activity types. That cast assumes such activities implement AfvGpsListener; if one does
	 * not, it throws ClassCastException.
	 */
	private static void callActivityMethod( boolean isGoodFix, boolean isFromNetwork, double latitude, double longitude )
	{		
		if( AfvGps._externalListener != null )
			_externalListener.onGpsLocationChanged( isGoodFix, isFromNetwork, latitude, longitude );
		
		if( Sys.getMainContext( ) instanceof AfvActivity || 
			Sys.getMainContext( ) instanceof AfvPageActivity )
		{
			AfvGps.AfvGpsListener listener = ( AfvGps.AfvGpsListener ) Sys.getMainContext( );
			
			listener.onGpsLocationChanged( isGoodFix, isFromNetwork, latitude, longitude );
		}		
	}
	
	
	/**
	 * A newer fix always wins once the gap exceeds the expiration time. Inside that window, the
	 * decision falls to accuracy, with a tolerance of 200 for a fix that is newer and from the
	 * same provider.
	 */
	private static boolean isBetterLocation( Location location ) 
	{
		Location currentBestLocation = getBestLocation( );
		boolean b = true;		
		
	    if( currentBestLocation == null ) 
	    {
	        // A new location is always better than no location
	    	b = true;	        			        
	    }
	    else
	    {
	    	 // Check whether the new location fix is newer or older
	        long timeDelta = location.getTime( ) - currentBestLocation.getTime( );
	        
	        // Uses the millisecond expiration; with -1 (no expiry) only accuracy and order decide.
	        boolean isSignificantlyNewer = AfvGps.getExpirationTime( ) != -1 && timeDelta > AfvGps.getExpirationTime( );
	        boolean isSignificantlyOlder = AfvGps.getExpirationTime( ) != -1 && timeDelta < -AfvGps.getExpirationTime( );
	        boolean isNewer = timeDelta > 0;

	        // If it's been more than the expiration time since the current location, use the new location
	        // because the user has likely moved
	        if( isSignificantlyNewer )        	
	        	return true;
	        
	        // If the new location is older than the expiration time, it must be worse
	        else if( isSignificantlyOlder )
	        	return false;	        
	        
	        // Check whether the new location fix is more or less accurate
	        int accuracyDelta = ( int ) ( location.getAccuracy( ) - currentBestLocation.getAccuracy( ) );
	        boolean isLessAccurate = accuracyDelta > 0;
	        boolean isMoreAccurate = accuracyDelta < 0;	
	        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	        // Check if the old and new location are from the same provider
	        boolean isFromSameProvider = isSameProvider( location.getProvider( ), currentBestLocation.getProvider( ) );

	        // Determine location quality using a combination of timeliness and accuracy
	        if( isMoreAccurate )
	        	b = true;	        	
	        else if( isNewer && !isLessAccurate )
	        	b = true;
	        else if( isNewer && !isSignificantlyLessAccurate && isFromSameProvider )
	        	b = true;
	        else
	        	b = false;		                    	                
	    }	    
	    
	    return b;
	}
	

	/** Checks whether two Providers are the same */
	private static boolean isSameProvider( String provider1, String provider2 ) 
	{
		boolean b = false;
		
	    if( provider1 == null )
	    {
	      b = provider2 == null;
	    }
	    else
	    {
	      b = provider1.equals( provider2 );
	    }
	    
	    return b;
	}
	
	
	private static class AfvGpsStatusListener implements GpsStatus.Listener
	{
		@Override
		public void onGpsStatusChanged( int event )
		{
			GpsStatus gpsStatus;
			
			switch( event )
			{
				// Counts only the satellites marked as used in the fix. Other event types leave
				// the stored count unchanged.
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS :
							gpsStatus = AfvGpsMgr.getGpsStatus( );
							
							if( gpsStatus != null )
							{
								Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites( );			
								Iterator<GpsSatellite> gpsSatellitesIt = gpsSatellites.iterator( );
								int iSatellitesUsed = 0;
								
								while( gpsSatellitesIt.hasNext( ) )
								{
									GpsSatellite gpsSat = gpsSatellitesIt.next( );
									
									if( gpsSat.usedInFix( ) )
									{
										iSatellitesUsed++;
									}
								}
									
								AfvGps.setSatellitesUsed( iSatellitesUsed );
							}
				break;
			}
		}	
	}
	
	
	private static class AfvLocationLitener implements LocationListener
	{
		@Override
		public void onLocationChanged( Location location )
		{			
			AfvGps.processBestLocation( location );
		}

		@Override
		public void onProviderDisabled( String provider )
		{
			
		}

		@Override
		public void onProviderEnabled( String provider )
		{
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			
		}		
	}
	
	
	public static interface AfvGpsListener
	{
		public abstract void onGpsLocationChanged( boolean isGoodFix, boolean isFromNetwork, double latitude, double longitude );	
	}
}
