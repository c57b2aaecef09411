/*
 * Activity hooks for paged tabs: add the tabs, and approve page changes.
 */
package aca.libs.listeners;

public interface AfvPageFragmentActivityListener {
    public void addTabs();
    boolean onPageChanged(int currentPosition, int nextPosition);
}
