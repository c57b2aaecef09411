/*
 * Exercises four helpers without a device: the CREATE TABLE tokenizer, the field-type parser with
 * its date input patterns, the numbered message list in AfvResult, and the device-settings check
 * in AfvAutoSettings. Robolectric supplies the Android settings provider that the last test writes
 * to. Each test builds its own input and checks only the outputs it names.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbScriptTest {

    /**
     * Flattens each parsed column into name|type|constraints so a whole table compares as one
     * string; a column with no constraint leaves a trailing bar, as in PRECO|DECIMAL(10,2)|.
     */
    private static List<String> fields(SQLiteScriptTokenize.CreateTableTokenize script) {
        List<String> out = new ArrayList<>();
        for (SQLiteScriptTokenize.CreateTableTokenize.Field f : script.getFields())
            out.add(f.getName() + "|" + f.getType() + "|" + f.getConstraints());
        return out;
    }

    @Test
    public void tokenizerListsTheColumnsOfACreateTable() {
        // Scripts as Dtm hands them over, after its fixScript.
        SQLiteScriptTokenize.CreateTableTokenize produto = new SQLiteScriptTokenize.CreateTableTokenize(
                "create table PRODUTO (CODIGO INTEGER NOT NULL, PRECO DECIMAL(10, 2), Nome TEXT DEFAULT 'Sem nome', UNIDADE VARCHAR(3), PRIMARY KEY(CODIGO, UNIDADE))", "PRODUTO");
        // The expected list shows three things: the tokenizer upper-cases column names (Nome
        // becomes NOME), it drops the space inside DECIMAL(10, 2), and it leaves the table-level
        // PRIMARY KEY clause out of the columns.
        assertEquals("[CODIGO|INTEGER|NOT NULL, PRECO|DECIMAL(10,2)|, NOME|TEXT|DEFAULT 'Sem nome', UNIDADE|VARCHAR(3)|]", fields(produto).toString());
        // getMappedFields is keyed by the upper-cased name, and each field rebuilds its own column
        // definition from name, type and constraints.
        assertEquals("NOME TEXT DEFAULT 'Sem nome'", produto.getMappedFields().get("NOME").getScript());
        assertFalse(produto.isTemporary());

        // TEMP and IF NOT EXISTS are both accepted, and the columns still parse when no space
        // comes before the opening parenthesis.
        SQLiteScriptTokenize.CreateTableTokenize item = new SQLiteScriptTokenize.CreateTableTokenize(
                "CREATE TEMP TABLE IF NOT EXISTS ITEM(PEDIDO INTEGER, QTD REAL DEFAULT 0)", "ITEM");
        assertTrue(item.isTemporary());
        assertEquals("[PEDIDO|INTEGER|, QTD|REAL|DEFAULT 0]", fields(item).toString());
    }

    @Test
    public void fieldTypesParseAndDateTimeInputPatternsRead() {
        // Type.parse maps declared SQL types onto a few storage classes regardless of case or
        // length suffix: BIGINT to INTEGER, VARCHAR(20) to TEXT, Double to REAL.
        assertEquals(AcaFieldEx.Type.INTEGER, AcaFieldEx.Type.parse("bigint"));
        assertEquals(AcaFieldEx.Type.TEXT, AcaFieldEx.Type.parse("VARCHAR(20)"));
        assertEquals(AcaFieldEx.Type.REAL, AcaFieldEx.Type.parse("Double"));
        assertEquals(AcaFieldEx.Type.DATETIME, AcaFieldEx.Type.parse("DATETIME"));
        assertEquals(AcaFieldEx.Type.DATE, AcaFieldEx.Type.parse("DATE"));
        // Variants report the SQL type they are stored as: FLOAT names itself REAL, and the
        // DATETIME_DDMMAAAA input variant prints as plain DATETIME.
        assertEquals("REAL", AcaFieldEx.Type.FLOAT.getName());
        assertEquals("DATETIME", AcaFieldEx.Type.DATETIME_DDMMAAAA.toString());

        // Each input pattern reorders packed digits into SQLite's text form. Fourteen digits read
        // as day, month, year, hour, minute, second (or year first for AAAAMMDD) become
        // year-month-day hour:minute:second. The eight-digit date variant yields only the date
        // part.
        assertEquals("2026-12-25 14:30:05", Util.strToSQLiteDateFormat(AcaFieldEx.Type.DATETIME_DDMMAAAA.getInFormat(), "25122026143005"));
        assertEquals("2026-12-25 14:30:05", Util.strToSQLiteDateFormat(AcaFieldEx.Type.DATETIME_AAAAMMDD.getInFormat(), "20261225143005"));
        assertEquals("2026-12-25", Util.strToSQLiteDateFormat(AcaFieldEx.Type.DATE_DDMMAAAA.getInFormat(), "25122026"));
    }

    @Test
    public void resultNumbersItsMessages() {
        // A new result starts as success, so a failure must be set explicitly.
        AfvResult result = new AfvResult();
        assertTrue(result.isResult());
        result.add("Primeiro");
        result.add(" ");
        result.add("Terceiro");
        result.setResult(false);
        result.setTag(7);
        // toString numbers messages by their position in the list and skips blank ones, so the
        // blank second entry leaves a gap and the third message keeps number 3.
        assertEquals("1 - Primeiro\n3 - Terceiro", result.toString());

        // The clone has its own message list, so adding to it leaves the original at three
        // entries; the failure flag and the tag carry over.
        AfvResult copy = (AfvResult) result.clone();
        copy.add("Quarto");
        assertEquals(3, result.size());
        assertFalse(copy.isResult());
        assertEquals(7, copy.getTag());
    }

    @Test
    public void autoSettingsRequireAutomaticTimeAndNoAirplaneMode() {
        // The three global flags are written before each check because validate reads them from
        // the settings provider.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Global.putInt(cr, Settings.Global.AUTO_TIME, 0);
        Settings.Global.putInt(cr, Settings.Global.AUTO_TIME_ZONE, 0);
        Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 0);
        AfvResult result = AfvAutoSettings.validate(RuntimeEnvironment.getApplication());
        assertFalse(result.isResult());
        // With both automatic settings off, both messages are listed in order and the tag holds
        // the constant of the later failed check, the time zone.
        assertEquals(AfvAutoSettings.AUTO_TIME_ZONE, result.getTag());
        assertEquals("1 - Data e Hora Automáticas\n2 - Fuso Horário Automático", result.toString());

        Settings.Global.putInt(cr, Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(cr, Settings.Global.AUTO_TIME_ZONE, 1);
        assertTrue(AfvAutoSettings.validate(RuntimeEnvironment.getApplication()).isResult());

        // Airplane mode alone fails the check even with automatic time and zone on, and it sets
        // its own tag.
        Settings.Global.putInt(cr, Settings.Global.AIRPLANE_MODE_ON, 1);
        result = AfvAutoSettings.validate(RuntimeEnvironment.getApplication());
        assertFalse(result.isResult());
        assertEquals(AfvAutoSettings.AIR_PLANE_MODE_OFFLINE, result.getTag());
    }
}
