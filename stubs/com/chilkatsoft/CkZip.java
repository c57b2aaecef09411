package com.chilkatsoft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the commercial Chilkat zip component, with only the members the library calls,
 * doing the work with java.util.zip. Locked by CkUnlock: while locked every call fails and
 * lastErrorText says so.
 */
public class CkZip {
	private String zipPath = null;
	private final List<File> entries = new ArrayList<>();
	private String lastError = "";

	public boolean UnlockComponent(String unlockCode) {
		return check();
	}

	public boolean NewZip(String zipPath) {
		if (!check())
			return false;
		this.zipPath = zipPath;
		entries.clear();
		return true;
	}

	/** With saveExtraPath false the entry is named by the bare file name. */
	public boolean AppendOneFileOrDir(String path, boolean saveExtraPath) {
		if (!check())
			return false;
		File file = new File(path);
		if (zipPath == null || !file.exists()) {
			lastError = "Nothing to append: " + path;
			return false;
		}
		entries.add(file);
		return true;
	}

	public boolean WriteZipAndClose() {
		if (!check())
			return false;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
			byte[] buffer = new byte[8192];
			for (File file : entries) {
				if (file.isDirectory())
					continue;
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				}
				out.closeEntry();
			}
			entries.clear();
			return true;
		} catch (Exception e) {
			lastError = e.toString();
			return false;
		}
	}

	public String lastErrorText() {
		return lastError;
	}

	private boolean check() {
		if (CkUnlock.isUnlocked())
			return true;
		lastError = CkUnlock.NOT_UNLOCKED;
		return false;
	}
}
