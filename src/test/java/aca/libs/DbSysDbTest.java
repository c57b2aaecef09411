/*
 * Runs SysDb, the app's system database, on Robolectric's file system. The tests cover creation
 * and schema upgrade, sellers, printer profiles, and the log and cleanup settings kept in
 * T$_SYSPARAMS. SysDb is given an sdcard-style path, but the tests find the file under the app's
 * databases directory, named after the last path segment. The schema version is read back from
 * sys/controle_sysdb.bin as a big-endian int. Each test opens its own instance, and the @After
 * hook closes its engine.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class DbSysDbTest {

    private static final String SYSDB = "/sdcard/AFVAcacia/sys/sysdb";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned by each test so close() has an engine to shut; the upgrade test reassigns it after
     * closing the first instance.
     */
    private SysDb sysDb;

    @After
    public void close() {
        if (sysDb != null)
            sysDb.closeDatabaseEngine();
    }

    private File dataDir(String name) {
        return new File(context.getApplicationInfo().dataDir, name);
    }

    /**
     * Reads the first four bytes of the control file, where SysDb keeps the schema version the
     * database was last upgraded to.
     */
    private int savedVersion() throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(dataDir("sys/controle_sysdb.bin")))) {
            return in.readInt();
        }
    }

    @Test
    public void aNewFileIsUpgradedToVersion4AndAnOldOneKeepsItsData() throws Exception {
        // A fresh file is created and brought straight to version 4, where T$_SYSPARAMS has six
        // columns and T$_IMPRESSORA seven.
        sysDb = new SysDb(context, SYSDB, true);
        assertTrue(dataDir("databases/sysdb.db").isFile());
        assertEquals(4, savedVersion());
        assertEquals("[ID, CODIGO_ULTIMO_VENDEDOR, ULTIMA_LIMPEZA_LOG, LIMPAR_LOG, PERFIL_IMPRESSAO, ULTIMA_LIMPEZA_BANCODADOS]",
                sysDb.getFieldsOfTable("T$_SYSPARAMS").toString());
        assertEquals(7, sysDb.getFieldsOfTable("T$_IMPRESSORA").size());
        // Closed before a second database file is built by hand and the control file is rewritten.
        sysDb.closeDatabaseEngine();

        // A version 1 file, as left by an old install.
        File old = dataDir("databases/antigo.db");
        // Builds a version 1 layout by hand: T$_SYSPARAMS with only two columns, a seller table,
        // and one row holding the last seller.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE T$_SYSPARAMS (ID INTEGER PRIMARY KEY, CODIGO_ULTIMO_VENDEDOR VARCHAR(20))");
        db.execSQL("CREATE TABLE T$_VENDEDOR (CODIGO PRIMARY KEY, NOME VARCHAR(127))");
        db.execSQL("INSERT INTO T$_SYSPARAMS VALUES (0, '15')");
        db.close();
        // Truncating the control file and then writing 1 makes SysDb see version 1, so opening the
        // file runs the upgrade steps from there.
        try (RandomAccessFile raf = new RandomAccessFile(dataDir("sys/controle_sysdb.bin"), "rw")) {
            raf.setLength(0);
            raf.writeInt(1);
        }
        sysDb = new SysDb(context, "/sdcard/AFVAcacia/sys/antigo", true);
        assertEquals(4, savedVersion());
        // The upgrade adds the four later columns and keeps the row: the saved seller survives.
        // The log interval reads 15 here, while a fresh database reads -1.
        assertEquals(6, sysDb.getFieldsOfTable("T$_SYSPARAMS").size());
        assertEquals("15", sysDb.getUltimoVendedor());
        assertEquals(15, sysDb.getIntervaloDiasParaLimparLog());
    }

    @Test
    public void sellersAreAddedNamedListedAndRemoved() {
        sysDb = new SysDb(context, SYSDB, true);
        // Adding code 10 a second time renames that seller instead of duplicating it, so three
        // codes remain. The one-argument form stores a seller without a name.
        assertTrue(sysDb.addVendedor("10", "Zilda"));
        assertTrue(sysDb.addVendedor("20", "D'Avila"));
        assertTrue(sysDb.addVendedor("30"));
        assertTrue(sysDb.addVendedor("10", "Ana"));

        SysDb.Vendedor[] vendedores = sysDb.getVendedores();
        assertEquals(3, vendedores.length);
        // In the listing the unnamed seller 30 comes first and code 10, now renamed, comes second.
        assertEquals("30", vendedores[0].getCodigo());
        assertEquals("Ana", vendedores[1].getNome());
        // A name containing an apostrophe is stored and read back intact, and an unknown code
        // gives an empty string rather than null.
        assertEquals("D'Avila", sysDb.getNomeVendedor("20"));
        assertEquals("", sysDb.getNomeVendedor("99"));

        assertTrue(sysDb.remVendedor("20"));
        assertEquals(2, sysDb.getVendedores().length);
        // Once every seller is removed, the listing is null rather than an empty array.
        assertTrue(sysDb.remVendedores());
        assertNull(sysDb.getVendedores());

        assertNull(sysDb.getUltimoVendedor());
        // Only one last seller is kept: the second set overwrites the first, and remUltimoVendedor
        // brings the getter back to null.
        assertTrue(sysDb.setUltimoVendedor("10"));
        assertTrue(sysDb.setUltimoVendedor("20"));
        assertEquals("20", sysDb.getUltimoVendedor());
        assertTrue(sysDb.remUltimoVendedor());
        assertNull(sysDb.getUltimoVendedor());
    }

    @Test
    public void printerProfilesAreAddedUpdatedListedAndSelected() throws Exception {
        sysDb = new SysDb(context, SYSDB, true);
        // Each add returns the code the profile is saved under; that code is the key for later
        // updates and for selection.
        String cmp = sysDb.addPerfilCMP10BT("Balcao", "CMP-10", "00:11:22:33:44:55", true, false);
        Thread.sleep(5);
        String dpp = sysDb.addPerfilDPP250("Rua", "DPP-250", "66:77:88:99:AA:BB", false, true);
        assertTrue(cmp.length() > 0 && dpp.length() > 0);

        assertTrue(sysDb.atualizaPerfilDPP250(dpp, "Rota", "DPP-250", "66:77:88:99:AA:BC", true, true));
        // The listing keeps the CMP-10 profile first and shows the DPP-250 profile with its
        // updated description, address and start-beep flag.
        SysDb.PerfilImpressao[] perfis = sysDb.getPerfisImpressao();
        assertEquals(2, perfis.length);
        assertEquals(SysDb.PerfilImpressao.TIPO_PERFIL_CMP10BT, perfis[0].getTipoPerfil());
        assertEquals("Rota", perfis[1].getDescricao());
        assertEquals("66:77:88:99:AA:BC", perfis[1].getEnderecoImpressora());
        assertTrue(perfis[1].isBeepInicio());

        // No profile is chosen in a fresh database, so the code reads empty; once a code is set,
        // getPerfilImpressao loads the chosen profile with its type.
        assertEquals("", sysDb.getCodigoPerfilImpressao());
        assertTrue(sysDb.setCodigoPerfilImpressao(dpp));
        SysDb.PerfilImpressao escolhido = sysDb.getPerfilImpressao();
        assertEquals(dpp, escolhido.getCodigo());
        assertEquals(SysDb.PerfilImpressao.TIPO_PERFIL_DPP250, escolhido.getTipoPerfil());
    }

    @Test
    public void logAndCleaningDatesAndIntervalAreKept() {
        sysDb = new SysDb(context, SYSDB, true);
        // A fresh database has no dates, and the interval reads -1 until it is set.
        assertNull(sysDb.getUltimaDataLimpezaLog());
        assertEquals(-1, sysDb.getIntervaloDiasParaLimparLog());
        assertNull(sysDb.getUltimaDataLimpezaBancoDeDados());

        // The two dates are kept differently. The log cleanup date keeps only the day, so the
        // afternoon time reads back as midnight of that day. The database cleanup date keeps the
        // full time to the second and reads back as a Date.
        assertTrue(sysDb.setUltimaDataLimpezaLog(new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 30)));
        assertTrue(sysDb.setIntervaloDiasParaLimparLog(30));
        Calendar limpeza = new GregorianCalendar(2026, Calendar.NOVEMBER, 20, 8, 15, 42);
        assertTrue(sysDb.setUltimaDataLimpezaBancoDeDados(limpeza));

        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5), sysDb.getUltimaDataLimpezaLog());
        assertEquals(30, sysDb.getIntervaloDiasParaLimparLog());
        assertEquals(limpeza.getTime(), sysDb.getUltimaDataLimpezaBancoDeDados());

        // No date clears the column.
        assertTrue(sysDb.setUltimaDataLimpezaBancoDeDados(null));
        // No record holds a value in that column any more, and the log interval in the same row is
        // untouched.
        assertEquals(0, sysDb.getTotalRegistros("ULTIMA_LIMPEZA_BANCODADOS"));
        assertNull(sysDb.getUltimaDataLimpezaBancoDeDados());
        assertEquals(30, sysDb.getIntervaloDiasParaLimparLog());
    }
}
