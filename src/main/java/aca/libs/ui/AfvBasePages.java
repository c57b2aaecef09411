/*
 * Contract with one method, loadControls, that implementing classes must provide.
 */
package aca.libs.ui;

public interface AfvBasePages
{
   public void loadControls();
}
