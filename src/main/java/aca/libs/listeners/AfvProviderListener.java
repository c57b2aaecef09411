/*
 * Progress and outcome hooks for a provider job: a password gate through AfvPasswordListener,
 * credentials, progress start and end, error, and completion.
 */
package aca.libs.listeners;

public interface AfvProviderListener {
    void passwordToProceed(boolean needUpload, AfvPasswordListener passwordListener);
    void setCredential(String username, String password);
    void startProgress(String message);
    void endProgress();
    void onError(Throwable throwable);
    void onComplete(String fileProvider, boolean isBackup);
}
