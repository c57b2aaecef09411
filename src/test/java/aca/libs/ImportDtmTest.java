/*
 * Exercises Dtm's table creation, schema upgrade and text-file import against the app database
 * under Robolectric. Each test first calls startApp, which starts Sys with an SD folder and
 * empties the AFVB64.ACA registry. It then builds a Cliente table description, writes data files
 * into Sys._strDIR_DADOS with dados, and runs CreateTable or Import. Results are checked through
 * row and columns. b64 and gz build field values carrying the tags the importer decodes. tearDown
 * resets Sys again so later test classes find it unstarted.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportDtmTest {

    /**
     * The current schema. The upgrade test passes other scripts to the same Cliente so CreateTable
     * has to reconcile an existing table with a changed one.
     */
    public static final String CREATE = "CREATE TABLE CLIENTE (CODIGO INTEGER, NOME TEXT NOT NULL, OBS TEXT, "
            + "LIMITE NUMERIC, CADASTRO DATETIME, CPF TEXT, UF TEXT)";

    /** An app's table description, as the import drivers receive it. */
    public static class Cliente extends Dtm {
        /**
         * CODIGO is the only field given "1" as third argument, and it is also the column the
         * unique index CLIENTE_PK covers. CADASTRO is parsed with the ddMMyyyy pattern, so
         * "25122026" is stored as 2026-12-25. The fifth argument "SP" fills UF when a record
         * leaves it empty, as rows 1 and 3 of the import test show.
         */
        public Cliente(String create) {
            _strTableName = "CLIENTE";
            _strSCRIPT_DB_CREATE = create;
            _arrScripts.add(new SCRIPT("INDEX", "CLIENTE_PK", "CREATE UNIQUE INDEX CLIENTE_PK ON CLIENTE (CODIGO)"));
            _arrFields.add(new FIELD("CODIGO", "Number", "1"));
            _arrFields.add(new FIELD("NOME", "String", "0"));
            _arrFields.add(new FIELD("OBS", "String", "0"));
            _arrFields.add(new FIELD("LIMITE", "Number", "0"));
            _arrFields.add(new FIELD("CADASTRO", "Date", "0", "ddMMyyyy"));
            _arrFields.add(new FIELD("CPF", "String", "0"));
            _arrFields.add(new FIELD("UF", "String", "0", null, "SP"));
            // A regular expression that matches both CLIENTE.TXT and CLIENTE.ATU, which the import
            // test feeds in one Import call.
            _strFileMask = "CLIENTE\\..*";
            _strSCRIPT_DB_DELETE = "DELETE FROM CLIENTE";
            _bImport = true;
        }
    }

    /** Starts the app as StartUp2 does (SD folder given) and clears the AFVB64.ACA registry. */
    public static void startApp() throws Exception {
        // Resets first so StartUp2 really runs instead of returning early on an already started
        // Sys.
        SysStartUpTest.resetSys();
        String data = SysStartUpTest.dataDir();
        // The SD folder sits under the test data folder; rejected records later land in its
        // nao_importados subfolder.
        Sys.StartUp2(RuntimeEnvironment.getApplication(), "/dados", "/envia", "/gerencial",
                new File(data, "app.db").getAbsolutePath(), "app.apk", new File(data, "sd").getAbsolutePath(), "");
        // The registry is a singleton held by a nested loader class. Its init is invoked by
        // reflection so base64 rules loaded by one test do not carry into the next.
        Field f = Class.forName("aca.libs.Dtm$AfvB64Files$AfvB64FilesLoader").getDeclaredField("INSTANCE");
        f.setAccessible(true);
        Object registry = f.get(null);
        Method init = registry.getClass().getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(registry);
    }

    public static String b64(String text) {
        // NO_WRAP keeps the Base64 on one line, so it cannot split a record; the prefix is the tag
        // that makes the importer decode the value as UTF-8 Base64.
        return "864:" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String gz(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so the gzip trailer is written. Without it the
        // importer would get a truncated stream.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return "6519:" + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static void dados(String name, String text) throws Exception {
        SysStartUpTest.write(new File(Sys._strDIR_DADOS, name), text);
    }

    /**
     * Joins the first row's columns with "|", writing SQL NULL as the word "null", or returns null
     * when the query yields no row. The cursor is closed in finally even if an assertion-free read
     * throws.
     */
    public static String row(String sql) {
        Cursor c = Dta.sqlExec(sql);
        try {
            if (!c.moveToFirst())
                return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++)
                sb.append(i == 0 ? "" : "|").append(c.isNull(i) ? "null" : c.getString(i));
            return sb.toString();
        } finally {
            c.close();
        }
    }

    private static String columns() {
        Cursor c = Dta.sqlExec("pragma table_info(CLIENTE)");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(sb.length() == 0 ? "" : ", ").append(c.getString(1)).append(' ').append(c.getString(2));
        c.close();
        return sb.toString();
    }

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    /** Other classes' tests expect a Sys not yet started. */
    @After
    public void tearDown() throws Exception {
        SysStartUpTest.resetSys();
    }

    @Test
    public void createTableThenUpgradeAddedDroppedAndRetypedColumns() throws Exception {
        // prepareDataBaseStatement and finalizeDataBaseStatement bracket every CreateTable call
        // here.
        Dtm.prepareDataBaseStatement();
        // A bracketed table name and a trailing semicolon, to check the first creation copes with
        // both.
        new Cliente("CREATE TABLE [CLIENTE] (CODIGO INTEGER, NOME TEXT, VELHO TEXT, LIMITE TEXT);").CreateTable();
        Dtm.finalizeDataBaseStatement();
        assertEquals("CODIGO INTEGER, NOME TEXT, VELHO TEXT, LIMITE TEXT", columns());
        assertEquals("1", Dta.sqlGet("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'CLIENTE_PK'"));
        assertTrue(Dta.sqlRun("INSERT INTO CLIENTE VALUES (7, 'ANA', 'x', '12.5')"));

        // The new column comes first: the rebuild's column list must not start with a comma.
        Dtm.prepareDataBaseStatement();
        // Against the old table, EMAIL is new, VELHO is gone and LIMITE changes from TEXT to
        // NUMERIC. The expected result keeps the surviving columns in their old order and appends
        // EMAIL last.
        new Cliente("CREATE TABLE CLIENTE (EMAIL TEXT, CODIGO INTEGER, NOME TEXT, LIMITE NUMERIC)").CreateTable();
        Dtm.finalizeDataBaseStatement();

        assertEquals("CODIGO INTEGER, NOME TEXT, LIMITE NUMERIC, EMAIL TEXT", columns());
        // TYPEOF gives 'real': the text '12.5' copied into the retyped NUMERIC column took numeric
        // affinity, and the new EMAIL column is NULL.
        assertEquals("7|ANA|12.5|real|null", row("SELECT CODIGO, NOME, LIMITE, TYPEOF(LIMITE), EMAIL FROM CLIENTE"));
        // The unique index is recreated after the rebuild.
        assertEquals("1", Dta.sqlGet("SELECT COUNT(*) FROM SQLITE_MASTER WHERE NAME = 'CLIENTE_PK'"));
    }

    @Test
    public void importFullAndUpdateFilesDecodingTaggedValues() throws Exception {
        Cliente cliente = new Cliente(CREATE);
        cliente.CreateTable();
        Dta.sqlRun("INSERT INTO CLIENTE (CODIGO, NOME) VALUES (99, 'APAGADO NA CARGA')");
        // CPF must arrive Base64-tagged.
        dados("AFVB64.ACA", "cliente|cpf\n");
        // Record 1 mixes both tags, "1500,75" with a decimal comma and an empty UF. The blank line
        // is skipped. Record 2 has spaces around " 10 ". Record 5 has an empty NOME, which breaks
        // NOT NULL and is sent to the rejected file.
        dados("CLIENTE.TXT", "1|" + b64("JOSÉ DA SILVA") + "|" + gz("Observação longa") + "|1500,75|25122026|" + b64("123") + "|\n"
                + "\n"
                + "2|MARIA|| 10 |01012020|456|RJ\n"
                + "5||sem nome|1|01012020||\n");
        // The update file changes record 2 and adds record 3 without clearing the table.
        dados("CLIENTE.ATU", "2|MARIA SOUZA||20|02012020||MG\n3|NOVO|||||\n");
        Dtm.startProcessBase64EncodeFile(Sys._strDIR_DADOS);
        // After processing, the registry file is found in the data folder root, not in the dados
        // folder.
        assertTrue(new File(SysStartUpTest.dataDir(), "AFVB64.ACA").exists());

        cliente.Import();

        assertEquals("1|JOSÉ DA SILVA|Observação longa|1500.75|2026-12-25|123|SP",
                row("SELECT CODIGO, NOME, OBS, LIMITE, CADASTRO, CPF, UF FROM CLIENTE WHERE CODIGO = 1"));
        // Untagged CPF: set to NULL. The update file changed row 2 and added row 3.
        assertEquals("2|MARIA SOUZA|null|20|2020-01-02|null|MG",
                row("SELECT CODIGO, NOME, OBS, LIMITE, CADASTRO, CPF, UF FROM CLIENTE WHERE CODIGO = 2"));
        assertEquals("3|NOVO|SP", row("SELECT CODIGO, NOME, UF FROM CLIENTE WHERE CODIGO = 3"));
        assertEquals("1,2,3", Dta.sqlGet("SELECT GROUP_CONCAT(CODIGO) FROM (SELECT CODIGO FROM CLIENTE ORDER BY CODIGO)"));
        // Both input files are removed once imported, including the one with a rejected record.
        assertFalse(new File(Sys._strDIR_DADOS, "CLIENTE.TXT").exists());
        assertFalse(new File(Sys._strDIR_DADOS, "CLIENTE.ATU").exists());

        // Rejected records keep their source file name. The file starts with a timestamped header
        // line and uses CRLF line ends, with a blank line before the record.
        String rejected = FileUtils.readFileToString(new File(SysStartUpTest.dataDir(), "sd/nao_importados/CLIENTE.TXT"), StandardCharsets.UTF_8);
        assertTrue(rejected.startsWith("# Erro na Importação ocorrido em "));
        assertTrue(rejected.endsWith("\r\n\r\n5||sem nome|1|01012020||\r\n"));
    }

    @Test
    public void utf8FilesLongerThanTheSampleKeepTheirAccents() throws Exception {
        Cliente cliente = new Cliente(CREATE);
        cliente.CreateTable();
        // One 80 002-byte line: the 64 KB sample ends inside a two-byte character.
        String nome = StringUtils.repeat('ã', 40000);
        // The line is "1|" plus 40000 two-byte characters. If the charset guess failed, each 'ã'
        // would come back garbled and the equality below would fail.
        dados("CLIENTE.TXT", "1|" + nome + "\n");
        cliente.Import();
        assertEquals(nome, Dta.sqlGet("SELECT NOME FROM CLIENTE WHERE CODIGO = 1"));
    }

    @Test
    public void fastImportReadsEveryBlockInUtf8() throws Exception {
        Cliente cliente = new Cliente(CREATE);
        cliente.CreateTable();
        // Three 16 KB blocks; stale bytes of the second follow the short last one in the read buffer.
        StringBuilder txt = new StringBuilder();
        // The count of 'é' varies with i % 13, so line lengths differ and block boundaries fall at
        // different points inside multi-byte characters. LIMITE "i,5" becomes i.5 after the
        // decimal comma is converted.
        for (int i = 1; i <= 300; i++)
            txt.append(i).append("|AÇÃO ").append(StringUtils.repeat('é', 40 + i % 13)).append("|").append(gz("obs " + i)).append("|").append(i).append(",5|31012024||\n");
        txt.append("301|ÚLTIMA LINHA|x|1|31012024||\n");
        // More than two 16 KB blocks guarantees a third, partial block, which is the case the
        // comment above describes.
        assertTrue(txt.toString().getBytes(StandardCharsets.UTF_8).length > 2 * 16 * 1024);
        dados("CLIENTE.TXT", txt.toString());

        // Import(true) takes the block-reading path the test name refers to.
        cliente.Import(true);

        assertEquals("301", Dta.sqlGet("SELECT COUNT(*) FROM CLIENTE"));
        // 300 % 13 is 1, so row 300 carries 41 'é' characters; its gzip-tagged OBS comes back as
        // "obs 300".
        assertEquals("300|AÇÃO " + StringUtils.repeat('é', 40 + 300 % 13) + "|obs 300|300.5|2024-01-31|SP",
                row("SELECT CODIGO, NOME, OBS, LIMITE, CADASTRO, UF FROM CLIENTE WHERE CODIGO = 300"));
        assertEquals("ÚLTIMA LINHA", Dta.sqlGet("SELECT NOME FROM CLIENTE WHERE CODIGO = 301"));
        // The registry was emptied in startApp, so an empty CPF is stored as NULL.
        assertEquals("null", row("SELECT CPF FROM CLIENTE WHERE CODIGO = 301"));
        assertFalse(new File(Sys._strDIR_DADOS, "CLIENTE.TXT").exists());
    }
}
