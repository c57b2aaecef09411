/*
 * Contract with one method, loadControls, that implementing classes must provide.
 */
package aca.libs.ui;

public interface AfvBaseActivity
{
   public void loadControls();
}
