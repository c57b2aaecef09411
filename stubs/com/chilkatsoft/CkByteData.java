package com.chilkatsoft;

import java.util.Base64;

/**
 * STAND-IN for Chilkat's byte buffer, with only the members the library calls.
 */
public class CkByteData {
	private byte[] data = new byte[0];

	void setData(byte[] bytes) {
		data = (bytes == null) ? new byte[0] : bytes;
	}

	/** Only "base64" is known (one line, no breaks); any other encoding answers null. */
	public String getEncoded(String encoding) {
		return "base64".equalsIgnoreCase(encoding) ? Base64.getEncoder().encodeToString(data) : null;
	}
}
