package com.chilkatsoft;

/**
 * STAND-IN for Chilkat's string holder, with only the members the library calls: a mutable
 * text that out-parameters fill.
 */
public class CkString {
	private String value = "";

	public String getString() {
		return value;
	}

	public void setString(String text) {
		value = (text == null) ? "" : text;
	}

	/** Replaces every occurrence in place; answers how many were replaced. */
	public int replaceAll(CkString find, CkString replacement) {
		String target = find.getString();
		if (target.isEmpty())
			return 0;
		int count = (value.length() - value.replace(target, "").length()) / target.length();
		value = value.replace(target, replacement.getString());
		return count;
	}
}
