/*
 * Version check result: either the newest version with its download link, or no version.
 */
package aca.libs.listeners;

public interface AfvVersionListener {
    void onLastVersion(String versionName, String dowloadUrl);
    void onWithoutVersion();
}
