/*
 * Tells whether an exception is an SQLite constraint failure whose message contains UNIQUE in any
 * case.
 */
package aca.libs.provider;

import aca.libs.stringutils.StringUtils;

import android.database.sqlite.SQLiteConstraintException;

class AfvProviderUtils {
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean isUniqueConstraintException(Exception e) {
        return (e instanceof SQLiteConstraintException) &&
                StringUtils.containsIgnoreCase(e.getMessage(), "UNIQUE");
    }
}
