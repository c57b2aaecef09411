/*
 * Hooks for a POP/SMTP mail exchange: report sent and received messages, supply the next outgoing
 * message, mark the end, and map an int to PopSmtpConfigurations through createMailSpnLabel.
 */
package aca.libs.listeners;

import aca.libs.AfvEmailObject;
import aca.libs.ui.AfvCommActivity;

public interface AfvPopSmtpDialogListener {
	public void onSmptMessageSent(AfvEmailObject objAfvEmailSmtpReturn);
	public void onTransactionFinished(boolean blnSended);
	public boolean onMessageReceived(AfvEmailObject objAfvEmailPopReturn);
	public AfvEmailObject onNewSmtpMessageRequested();
	public AfvCommActivity.PopSmtpConfigurations createMailSpnLabel(int intSpnMailOutgoing);
}
