/*
 * Single-method callback handed to AfvProviderListener.passwordToProceed; valid is its only
 * signal.
 */
package aca.libs.listeners;

public interface AfvPasswordListener {
	public void valid();
}
