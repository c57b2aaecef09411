/*
 * Immutable snapshot of a user's provider access: whether the credential is accepted, the last
 * transaction time and a downloading flag, read by AfvProviderCommunication.validateAccessToNext.
 */
package aca.libs.provider;

import java.util.Date;

class AfvProviderAccess {

    private final boolean mFlagCredential;
    private final Date mLastTransaction;
    private final boolean mFlagDownloading;

    AfvProviderAccess(boolean flagCredential, Date lastTransaction, boolean flagDownloading) {
        this.mFlagCredential = flagCredential;
        this.mLastTransaction = lastTransaction;
        this.mFlagDownloading = flagDownloading;
    }

    boolean isFlagCredential() {
        return mFlagCredential;
    }

    Date getLastTransaction() {
        return mLastTransaction;
    }

    boolean isFlagDownloading() {
        return mFlagDownloading;
    }

    /**
     * Denies access, uses the epoch as the last transaction time and leaves downloading off.
     */
    static AfvProviderAccess empty() {
        return new AfvProviderAccess(false, new Date(0), false);
    }

}
