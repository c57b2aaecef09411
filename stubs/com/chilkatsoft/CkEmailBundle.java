package com.chilkatsoft;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Chilkat's list of mails that CkMailMan.CopyMail answers.
 */
public class CkEmailBundle {
	final List<CkEmail> emails = new ArrayList<>();

	public int get_MessageCount() {
		return emails.size();
	}

	public CkEmail GetEmail(int index) {
		return (index >= 0 && index < emails.size()) ? emails.get(index) : null;
	}
}
