/*
 * Checks that Sys.StartUp opens the database at the path it is given, and that Dta's static
 * helpers then create a table, insert, query and report failures on it. The static _iStarted is
 * set back to zero by reflection before StartUp, so a start left by another test in the same JVM
 * does not carry over.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DtaTest {

    @Test
    public void startUpOpensTheGlobalDatabaseThatDtaReadsAndWrites() {
        Context context = RuntimeEnvironment.getApplication();
        String dbName = new File(context.getApplicationInfo().dataDir, "afv/app.db").getAbsolutePath();

        ReflectionHelpers.setStaticField(Sys.class, "_iStarted", 0);
        assertTrue(Sys.StartUp(context, "/dados", "/envia", "/gerencial", dbName));
        assertEquals(dbName, Dta.getPathOfDataBase());

        assertTrue(Dta.sqlRunWithTransact("CREATE TABLE CLIENTE (CODIGO INTEGER PRIMARY KEY, NOME TEXT)"));
        ContentValues values = new ContentValues();
        values.put("CODIGO", 7);
        values.put("NOME", "O'Brien");
        assertTrue(Dta.insert("CLIENTE", values));

        // Util.aspas quotes the value so the apostrophe inside it matches the stored name.
        assertEquals("O'Brien", Dta.sqlGet("SELECT NOME FROM CLIENTE WHERE NOME = " + Util.aspas("O'Brien")));
        assertEquals(1, Dta.sqlGetInt("SELECT COUNT(*) FROM CLIENTE"));
        // The table created in upper case is found when asked for in lower case.
        assertTrue(Dta.UTIL.isTableExists("cliente"));
        // A failed statement is answered, not thrown.
        assertEquals(false, Dta.sqlRun("INSERT INTO NO_SUCH_TABLE VALUES (1)"));
    }
}
