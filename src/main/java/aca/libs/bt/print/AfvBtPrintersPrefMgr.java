/*
 * Keeps saved Bluetooth printers in Android SharedPreferences at three levels. A "btprinters" file
 * maps each prefix to the key of its default printer, or to the " - " marker. A file named after
 * the prefix maps each printer key to its MAC address. A file named after that key holds the name,
 * MAC address and safe-mode flag. Every key is the MD5 hex of prefix plus MAC address, so one
 * printer saved under two prefixes gets two separate entries. Adding writes bottom-up and removing
 * works top-down, and each step runs only after the previous commit succeeded.
 */
package aca.libs.bt.print;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class AfvBtPrintersPrefMgr
{
	/**
	 * Stored as a prefix's value in "btprinters" while it has no default; getDefaultPreference
	 * treats it, like an empty value, as meaning no default.
	 */
	private static final String NO_DEFAULT_PREFERENCE = " - ";
	private static final String ATTR_IN_SAFE_MODE = "safeMode";
	private static final String ATTR_MAC_ADDRESS = "macAddress";
	private static final String ATTR_NAME = "name";
	
	/**
	 * The prefix is only registered in "btprinters" when both earlier commits succeed; a new
	 * prefix starts with NO_DEFAULT_PREFERENCE, an existing one keeps its default.
	 */
	public static void add(Context context, String prefix, AfvBtPrinterPreference pref )
	{
		String prefKey = generateKey(prefix, pref.addr);
		// The && chain stops at the first commit that returns false, so a failed per-printer write
		// leaves both the prefix file and "btprinters" untouched.
		if(savePreference(context, prefKey, pref)		
			&&	savePrefix(context, prefix, prefKey, pref.addr )
			&&	!createBtPrinters(context).contains(prefix) )
			saveBtPrinter(context, prefix);
	}
	
	public static void remove(Context context, String prefix, AfvBtPrinterPreference pref )
	{
		// Only the printer's entries are deleted; "btprinters" is left as it is, so the prefix
		// stays registered with whatever default value it had.
		String prefKey = generateKey(prefix, pref.addr);
		deletePreference(context, prefix, prefKey);
	}
	
	public static void removePrefix( Context ctx, String prefix  )
	{
		deletePrefix(ctx, prefix);
	}
	
	public static AfvBtPrinterPreference getPreference( Context context, String prefix, String prefKey)
	{
		// The third argument is a MAC address, not a stored key; it is hashed together with the
		// prefix here to locate the entry.
		prefKey = generateKey(prefix, prefKey);
		SharedPreferences shpPrefix = createPrefix(context, prefix);		
		
		// An unknown key yields a preference with blank name and address and safe mode off, never
		// null.
		if( shpPrefix.contains(prefKey) )
		{
			SharedPreferences shpPrefKey = createPreference(context, prefKey); // preferência da impressora bluetooth
			return new AfvBtPrinterPreference(shpPrefKey.getString(ATTR_NAME, ""), 
								shpPrefKey.getString(ATTR_MAC_ADDRESS, ""), 
								shpPrefKey.getBoolean(ATTR_IN_SAFE_MODE, false));	
		}
		else
			return new AfvBtPrinterPreference("", "", false);
	}
	
	public static ArrayList<AfvBtPrinterPreference> getAllPreferences( Context context, String prefix)
	{
		// The values of a prefix file are MAC addresses; each one goes to getPreference, which
		// rehashes it with the prefix to reach the per-printer file.
		ArrayList<Object> prefValues = getAllPreferencesValue(context, createPrefix(context, prefix) );		
		
		ArrayList<AfvBtPrinterPreference> arrPref = new ArrayList<AfvBtPrinterPreference>( prefValues.size() + 1 );
		for( int i = 0; i < prefValues.size(); i++ )
			arrPref.add( getPreference(context, prefix, prefValues.get(i).toString() ) );
		
		Collections.sort(arrPref, new Comparator<AfvBtPrinterPreference>() { // ordena a lista pelo campo Name do objeto
			@Override
			public int compare(AfvBtPrinterPreference lhs, AfvBtPrinterPreference rhs) {
				// Sorts case-insensitively by name; when either name is null the comparator
				// returns 1, whatever the order of the pair.
				return lhs.name != null && rhs.name != null ? lhs.name.compareToIgnoreCase(rhs.name) : 1;
			} } );
		
		return arrPref;
	}
	
	public static void setDefaultPreference( Context context, String prefix, AfvBtPrinterPreference pref )
	{
		SharedPreferences btPrintersPref = createBtPrinters(context);
		// Changes only a registered prefix whose file already lists this printer's key, otherwise
		// nothing is written; apply() saves in the background and reports no result, unlike the
		// commit() calls elsewhere.
		if( btPrintersPref.contains( prefix ) )
		{
			SharedPreferences shpPrefix = createPrefix(context, prefix);
			if( shpPrefix.contains(generateKey(prefix, pref.addr)) )
				btPrintersPref.edit().putString( prefix, generateKey(prefix, pref.addr) ).apply();
		}		
	}
	
	public static AfvBtPrinterPreference getDefaultPreference( Context context, String prefix )
	{
		SharedPreferences btPrintersPref = createBtPrinters(context);		
		AfvBtPrinterPreference pref = null;
		
		if( btPrintersPref.contains( prefix ) )
		{
			// The stored value is itself the per-printer file name, and that file is read directly
			// without checking that the prefix file still lists it.
			String key = btPrintersPref.getString(prefix, "" );
			if( key.length() > 0 && !key.equals(NO_DEFAULT_PREFERENCE) )
			{
				SharedPreferences shpPrefKey = createPreference(context, key);
				pref = new AfvBtPrinterPreference(shpPrefKey.getString(ATTR_NAME, ""), 
						shpPrefKey.getString(ATTR_MAC_ADDRESS, ""), 
						shpPrefKey.getBoolean(ATTR_IN_SAFE_MODE, false));	
				return pref;
			}
		}
		
		// A missing prefix, an empty value and the " - " marker all end here with an empty
		// preference.
		return new AfvBtPrinterPreference("", "", false); 
	}
	
	public static boolean isDefaultPrinter(Context context, String prefix, AfvBtPrinterPreference pref)
	{
		SharedPreferences btPrintersPref = createBtPrinters(context);
		// Compares the stored default key with the key derived from this printer's address; false
		// whenever the prefix is not registered.
		return btPrintersPref.contains( prefix ) && btPrintersPref.getString(prefix, "" ).equals( generateKey(prefix, pref.addr) );
	}
		
	private static boolean saveBtPrinter(Context context, String prefKey)
	{
		SharedPreferences shp = createBtPrinters(context);
		return shp.edit().putString( prefKey, NO_DEFAULT_PREFERENCE ).commit();				
	}
	
	private static boolean savePrefix( Context context, String prefixName, String prefKey, String value )
	{
		SharedPreferences shp = createPrefix(context, prefixName);		
		// Maps the generated key to the MAC address, which getAllPreferences later reads back.
		return shp.edit().putString( prefKey, value ).commit();				
	}
	
	private static boolean deletePrefix( Context context, String prefixName )
	{
		boolean ret = true;
		SharedPreferences shpBtPrinters = createBtPrinters(context);
		if( shpBtPrinters.contains(prefixName) )
		{
			// The registration is removed first; the printer entries and the prefix file are
			// deleted only if that commit succeeds. Returns true when the prefix was never
			// registered.
			ret = shpBtPrinters.edit().remove( prefixName ).commit();
			if( ret ) // se remover o bluetooth printer, significa que podemos remover os attributos
			{
				SharedPreferences shpPrefix = createPrefix(context, prefixName);
				Map<String, ?> prefixAttrList = shpPrefix.getAll();
				for (Map.Entry<String, ?> set : prefixAttrList.entrySet())
				{
					// Each key in the prefix file names a per-printer file, so deletePreference
					// removes both the entry and that file.
					deletePreference(context, prefixName, set.getKey());
				}
				// Context.deleteSharedPreferences requires API level 24 or later.
				context.deleteSharedPreferences(prefixName);
			}
		}
		return ret;
	}
	
	private static ArrayList<String> getAllPreferencesKey( Context context, SharedPreferences shpPrefix)
	{
		Map<String, ?> prefAttribs = shpPrefix.getAll();		
		ArrayList<String> arr = new ArrayList<String>( prefAttribs.size() + 1 );
		for (Map.Entry<String, ?> item : prefAttribs.entrySet())
			arr.add( item.getKey() );
		return arr;
	}
	
	private static ArrayList<Object> getAllPreferencesValue( Context context, SharedPreferences shpPrefix)
	{
		// Collects only the values (MAC addresses for a prefix file) in the map's iteration order;
		// getAllPreferences re-sorts them by name afterwards.
		Map<String, ?> prefAttribs = shpPrefix.getAll();
		ArrayList<Object> arr = new ArrayList<Object>( prefAttribs.size() + 1 );
		for (Map.Entry<String, ?> item : prefAttribs.entrySet())
			arr.add( item.getValue() );
		return arr;
	}
	
	private static boolean deletePreference( Context context, String prefixName, String prefKey)
	{
		SharedPreferences shpPrefix = createPrefix(context, prefixName);
		if( shpPrefix.contains(prefKey) )
		{
			SharedPreferences shpPref = createPreference(context, prefKey);
			// The prefix's reference is removed first, and the printer's own file is cleared and
			// deleted only after that commit succeeds. Returns false if the key is absent or the
			// removal fails, otherwise the result of the clear.
			if( shpPrefix.edit().remove(prefKey).commit() )
			{
				boolean ret = shpPref.edit().clear().commit();
				context.deleteSharedPreferences(prefKey);
				return ret;
			}
		}
		return false;
	}
	
	private static boolean savePreference( Context context, String prefName, AfvBtPrinterPreference pref )
	{
		SharedPreferences shp = createPreference(context, prefName);
		// All three fields go in one editor commit, which applies them together or not at all.
		return shp.edit().putString( ATTR_NAME, pref.name )
				.putString( ATTR_MAC_ADDRESS, pref.addr )
				.putBoolean( ATTR_IN_SAFE_MODE, pref.safeConn )
				.commit();				
	}
	
	private static SharedPreferences createBtPrinters(Context context)
	{
		return getSharedPreference(context, "btprinters");
	}
	
	private static SharedPreferences createPreference(Context context, String name)
	{
		return getSharedPreference(context, name);
	}
	
	private static SharedPreferences createPrefix(Context context, String name)
	{
		// Identical lookup to createPreference: both open a private SharedPreferences file by
		// name, and the two method names only mark which level is meant.
		return getSharedPreference(context, name);
	}
	
	private static SharedPreferences getSharedPreference(Context context, String full_name)
	{		
		return context.getSharedPreferences(full_name, Context.MODE_PRIVATE);
	}
	
	private static String generateKey( String prefixKey, String preferenceName)
	{
		// Prefix and name are joined with no separator before hashing.
		return md5(prefixKey + preferenceName);
	}
	
	private static String md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(in.getBytes());
	        byte[] messageDigest = digest.digest();
	        StringBuffer hexString = new StringBuffer();
	        // Each byte is masked to 0..255 and written without zero padding, so 0x0a adds "a"
	        // while 0xff adds "ff"; keys can therefore be shorter than 32 characters.
	        for (int i=0; i<messageDigest.length; i++)
	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    // Reached only when MD5 is unavailable, in which case generateKey returns "" for every
	    // input.
	    return "";
	}
}
