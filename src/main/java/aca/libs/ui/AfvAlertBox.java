/*
 * Shows an alert dialog, built on the main context, with a message, a set icon and an optional
 * title.
 */
package aca.libs.ui;

import aca.libs.AfvAlertDialogBuilder;
import aca.libs.Sys;

import android.app.AlertDialog;

public class AfvAlertBox
{
   public static void show(String message)
   {
      show(null, message);
   }
   
   public static void show(String title, String message)
   {
      AlertDialog.Builder dlg = new AfvAlertDialogBuilder(Sys.getMainContext());

      // A null or empty title leaves the dialog untitled.
      if (title != null)
         if (title.length() > 0)
            dlg.setTitle(title);

      dlg.setMessage(message);
      dlg.setIcon(17301659);
      dlg.show();
   }
}
