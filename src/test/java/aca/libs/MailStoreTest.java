/*
 * Saves a received mail through AfvEmailUtil into T_MENSAGENSEMAIL and reads it back. getEmails
 * selects rows by send date, or rows without one when given null. getNextMessage takes messages
 * off the returned list. resetSys runs before and after the test so Sys.StartUp opens this test's
 * own database.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** AfvEmailUtil on the app database: a received mail saved, then read back and popped. */
@RunWith(RobolectricTestRunner.class)
public class MailStoreTest {

    /** Sys.StartUp runs once per sandbox: undone so each test starts its own database. */
    @Before
    @After
    public void resetSys() throws Exception {
        // _iStarted is a private static int; setInt with a null target writes the static value.
        Field started = Sys.class.getDeclaredField("_iStarted");
        started.setAccessible(true);
        started.setInt(null, 0);
    }

    @Test
    public void saveMessageThenGetEmailsAndGetNextMessage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A name made unique by nanoTime gives an empty database each run, so the CREATE TABLE
        // below, which has no IF NOT EXISTS, cannot hit an old table.
        String dbName = new File(context.getApplicationInfo().dataDir, "afv/mail" + System.nanoTime() + ".db").getAbsolutePath();
        assertTrue(Sys.StartUp(context, "/dados", "/envia", "/gerencial", dbName));
        // The test creates the message table itself before saving.
        assertTrue(Dta.sqlRun("CREATE TABLE T_MENSAGENSEMAIL (CODIGO INTEGER PRIMARY KEY, ORIGEMNOME TEXT, ORIGEMENDERECO TEXT,"
                + " DESTINONOME TEXT, DESTINOENDERECO TEXT, COPIAPARA TEXT, ASSUNTO TEXT, DATA TEXT, DATAENVIO TEXT, CORPO TEXT,"
                + " ANEXO TEXT, CORPOTEXTOPURO TEXT, FLAGCONTROLE INTEGER)"));
        File anexo = new File(context.getApplicationInfo().dataDir, "tabela.txt");
        // createNewFile returns false when the file is already there; isFile accepts that case.
        assertTrue(anexo.createNewFile() || anexo.isFile());

        // as AfvPop3Receiver hands it on: bodies in Base64
        AfvEmailObject recebido = new AfvEmailObject(0, new AfvEmailObject.DadosUsuario("Gerente", "gerente@afv.test"),
                Arrays.asList(new AfvEmailObject.DadosUsuario("Vendedor", "vendedor@afv.test")),
                Arrays.asList(new AfvEmailObject.DadosUsuario("A", "a@afv.test"), new AfvEmailObject.DadosUsuario("B", "b@afv.test")),
                "Preços", Calendar.getInstance(), AfvCrypt.onEncodeStringBase64("<p>Olá</p>"), AfvCrypt.onEncodeStringBase64("Olá"),
                Arrays.asList(anexo.getPath(), "/nao/existe.txt"));
        AfvEmailUtil util = new AfvEmailUtil();
        assertTrue(util.saveMessage(recebido));
        // A row with no DATAENVIO, which only getEmails(null) should pick up.
        assertTrue(Dta.sqlRun("INSERT INTO T_MENSAGENSEMAIL (ASSUNTO, CORPOTEXTOPURO) VALUES ('Rascunho', '')"));

        String dataEnvio = Dta.sqlGet("SELECT DATAENVIO FROM T_MENSAGENSEMAIL WHERE ASSUNTO = 'Preços'");
        // The stored send date is read back and parsed, so getEmails gets exactly the value
        // saveMessage wrote.
        ArrayList<AfvEmailObject> lista = util.getEmails(Util.strToDate(dataEnvio));
        assertEquals(1, lista.size());
        AfvEmailObject lido = util.getNextMessage(lista);
        assertEquals("Preços", lido.getAssunto());
        assertEquals("gerente@afv.test", lido.getRemetente().getEmail());
        // The HTML getter returns the decoded plain body "Olá", not the HTML "<p>Olá</p>" that was
        // saved.
        assertEquals("Olá", lido.getCorpoEmailHTML());
        // The To address comes back with "; " appended; the CC addresses need trim for the same
        // reason.
        assertEquals("vendedor@afv.test; ", lido.getDestinatario().get(0).getEmail());
        assertEquals(2, lido.getCopiaPara().size());
        assertEquals("b@afv.test", lido.getCopiaPara().get(1).getEmail().trim());
        assertEquals(Arrays.asList(anexo.getPath()), lido.getAnexos());
        // getNextMessage removed the message it returned, and returns null once the list is empty.
        assertEquals(0, lista.size());
        assertNull(util.getNextMessage(lista));

        // the unsent row (DATAENVIO NULL) only
        lista = util.getEmails(null);
        assertEquals(1, lista.size());
        assertEquals("Rascunho", lista.get(0).getAssunto());
    }
}
