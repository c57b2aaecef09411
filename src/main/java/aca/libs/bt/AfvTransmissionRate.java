/*
 * Throttles byte chunks to about rate bytes per second by counting the bytes of the current window
 * and sleeping before a chunk would push that count past rate. A rate of 0 turns throttling off,
 * while the running total is still kept.
 */
package aca.libs.bt;

import android.os.SystemClock;

public class AfvTransmissionRate {

	private int _bytesWritten;
	private long _bytesWrittenTotal;

	public AfvTransmissionRate() {
		this(1024 * 1024); // 1MB default rate.
	}

	public AfvTransmissionRate(int rate) {
		this.rate = rate;
	}

	public volatile int rate;

	public byte[] addBytesToTransmitting(CharSequence data) {
		return (addBytesToTransmitting(data.toString().getBytes()));
	}

	public byte[] addBytesToTransmitting(byte[] data) {
		int lengthOfData = data.length;
		if (rate != 0){
			// A first chunk larger than rate passes without waiting. Example: rate 1000, 800 bytes
			// counted, then a chunk of 300: the code sleeps 800 ms and resets the count to 0
			// without adding the 300.
			if (_bytesWritten != 0 && _bytesWritten + lengthOfData > rate) {
				waitRemainder();
				_bytesWritten = 0;
			} else _bytesWritten += lengthOfData;
		}
		_bytesWrittenTotal += lengthOfData;
		return (data);
	}

	public void waitRemainder() {
		if (_bytesWritten != 0 && rate != 0)
			SystemClock.sleep((int) ((1000f) * ((float) _bytesWritten / (float) rate)));
	}

	public long getBytesWrittenTotal() {
		return (_bytesWrittenTotal);
	}
}
