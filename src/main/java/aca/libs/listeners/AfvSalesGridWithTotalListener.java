/*
 * Sales grid hooks plus sendTotal, which receives totals as a string-to-integer map.
 */
package aca.libs.listeners;

import java.util.HashMap;

public interface AfvSalesGridWithTotalListener extends AfvSalesGridListener {
	public void sendTotal(HashMap<String, Integer> total);
}
