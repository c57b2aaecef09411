/*
 * Lets callers decide, on each writable open, integrity checking, automatic indexing and ANALYZE.
 */
package aca.libs;

public interface AfvDatabaseParametersListener {

    AfvDatabaseParametersListener.Status onVerifyIntegrityCheck();

    AfvDatabaseParametersListener.Status onAutoIndexMode();

    AfvDatabaseParametersListener.Status onAnalyzeAllIndex();

    /**
     * DISABLE takes effect only for automatic indexing; DEFAULT changes nothing.
     */
    enum Status {
        DISABLE,
        ENABLED,
        DEFAULT
    }
}
