package aca.libs;

/**
 * Loads the native Chilkat library once, where the device has one; without it the pure Java
 * components are used and nothing is thrown.
 */
public class ChilkatLoad {
	private static boolean _bTried = false;

	public static synchronized void load() {
		if (_bTried)
			return;
		_bTried = true;
		try {
			System.loadLibrary("chilkat");
		} catch (Throwable e) {
			// No native library on this device.
		}
	}
}
