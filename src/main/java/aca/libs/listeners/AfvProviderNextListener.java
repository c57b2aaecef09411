/*
 * Single callback to continue, told whether a full import is wanted.
 */
package aca.libs.listeners;

public interface AfvProviderNextListener {
    void onNext(boolean fullImport);
}
