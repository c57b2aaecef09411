/*
 * AfvActivity subclass whose loadControls override has an empty body.
 */
package aca.libs.ui;

public class AfvBtPrinterCfg extends AfvActivity
{
	@Override
	public void loadControls()
	{
	}
}
