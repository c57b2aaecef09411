/*
 * Runs the library's README example inside a Robolectric Activity: start Sys, create and fill a
 * table, load an AfvSpinner from a cursor and show an alert. The test resets Sys._iStarted before
 * and after so StartUp runs in this sandbox, builds the Activity through setup so onCreate runs,
 * and checks the spinner contents and the dialog text.
 */
package aca.libs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import aca.libs.ui.AfvSpinner;

/** The README's example, as written there, run in an Activity. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExampleTest {

    public static class PedidoActivity extends Activity {
        AfvSpinner clientes;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Start the library: folders under the app's data folder and the global database.
            Sys.StartUp(this, "/dados", "/envia", "/gerencial", getApplicationInfo().dataDir + "/afv/vendas.db");

            // Write and query through Dta.
            Dta.sqlRun("CREATE TABLE IF NOT EXISTS CLIENTE (CODIGO INTEGER PRIMARY KEY, NOME TEXT)");
            ContentValues cliente = new ContentValues();
            cliente.put("CODIGO", 1);
            cliente.put("NOME", "Ana");
            Dta.insert("CLIENTE", cliente);

            // Fill a control from a cursor.
            clientes = new AfvSpinner(this);
            // The cursor yields one row, so the spinner gets one entry whose label is the NOME
            // value.
            clientes.fillList(Dta.sqlExec("SELECT CODIGO, NOME FROM CLIENTE ORDER BY NOME"), "CODIGO", "NOME", true);
            setContentView(clientes);

            // Show a dialog.
            Util.showAlertDialog(Dta.sqlGetInt("SELECT COUNT(*) FROM CLIENTE") + " cliente(s)", "Clientes", null);
        }
    }

    @Test
    public void theExampleStartsQueriesFillsAndShows() {
        ReflectionHelpers.setStaticField(Sys.class, "_iStarted", 0);
        // setup drives create, start and resume, so onCreate has run before the asserts.
        PedidoActivity activity = Robolectric.buildActivity(PedidoActivity.class).setup().get();

        assertEquals(1, activity.clientes.getCount());
        assertEquals("Ana", activity.clientes.getSelLabel());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the AlertDialog's message view.
        assertEquals("1 cliente(s)", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ReflectionHelpers.setStaticField(Sys.class, "_iStarted", 0);
    }
}
