package com.chilkatsoft;

/**
 * STAND-IN for Chilkat's date holder: the local date and time of a mail, field by field
 * (month 1-12), filled by CkEmail.get_LocalDate and read by CkEmail.put_LocalDate.
 */
public class SYSTEMTIME {
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int millisecond;
}
