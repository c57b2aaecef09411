/*
 * Callbacks used by a provider import screen: check for a new user, read params, seller code and
 * backup file, store credentials, and handle retry, exit and completion.
 */
package aca.libs.listeners;

import aca.libs.provider.AfvProviderParam;

import java.io.File;

public interface AfvProviderImportUIListener {
    boolean isNewUser(String oldUsername, String oldPassword);
    boolean isChangeManualDatabase();
    void setAliasAndUsername(String username, String password);
    AfvProviderParam getParams();
    int getSellerCode();
    File getFileBackup();
    void tryAgain();
    void exitSystem();
    void onFinish(String fileName, boolean exit);
}
