/*
 * Lifecycle hooks for a wait indicator: start with a message, complete, or error.
 */
package aca.libs.listeners;

public interface AfvWaitCursorListener {
    void onStart(String message);
    void onComplete();
    void onError(Throwable throwable);
}
