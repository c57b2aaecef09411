/*
 * Idle task that hands a stored message to a handler once the queue is idle, choosing the internal
 * callback when flagged.
 */
package aca.libs.ui;

import android.os.Message;
import android.os.MessageQueue;

class AfvIdleMessages implements MessageQueue.IdleHandler {
	
	private final Message _msgMsg;
	private final AfvIdleMessageHandler _iHandler;
	private final boolean _bIsInternal;
	
	public AfvIdleMessages(Message msg, AfvIdleMessageHandler iHandler, boolean bIsInternal) {
		_msgMsg = msg;
		_iHandler = iHandler;
		
		_bIsInternal = bIsInternal;
	}
	
	@Override
	public boolean queueIdle() {
		if(!_bIsInternal)
			_iHandler.idleHandler(_msgMsg);
		else
			_iHandler.internalIdleHandler(_msgMsg);
		
		// Removes itself after one run.
		return false;
	}

}
