package com.chilkatsoft;

/**
 * STAND-IN, not the commercial Chilkat library: the one licence switch shared by every Chilkat
 * stand-in in stubs/. UnlockComponent refuses every code (no purchased key exists), so the
 * components stay locked; only a test's own call to unlockForTests opens them.
 */
public final class CkUnlock {
	static final String NOT_UNLOCKED = "The component is not unlocked: UnlockComponent must succeed first.";
	private static volatile boolean unlocked = false;

	private CkUnlock() {
	}

	/** For tests only. */
	public static void unlockForTests(boolean open) {
		unlocked = open;
	}

	static boolean isUnlocked() {
		return unlocked;
	}
}
