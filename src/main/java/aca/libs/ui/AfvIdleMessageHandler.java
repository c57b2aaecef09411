/*
 * Callbacks that AfvIdleMessages invokes with its stored message when idle.
 */
package aca.libs.ui;

import android.os.Message;

interface AfvIdleMessageHandler {
	void idleHandler(Message msg);
	void internalIdleHandler(Message msg);
}
