/*
 * Repository hooks to send pending items, update statuses, and receive pending data.
 */
package aca.libs.listeners;

public interface AfvRepositoryListener {
    void sendPending();
    boolean updateStatusPending();
    void updateStatusProvider();
    String receivedPending();
}
