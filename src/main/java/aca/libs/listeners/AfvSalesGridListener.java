/*
 * Sales grid hooks: single-cell click and long click receive one
 * AfvSalesAdapter.AfvGridHorizontal, while the vertical variants receive a list of them.
 */
package aca.libs.listeners;

import aca.libs.adapters.AfvSalesAdapter;

import java.util.ArrayList;

public interface AfvSalesGridListener {
	public void onItemClick(AfvSalesAdapter.AfvGridHorizontal obj);
	public void onItemLongClick(AfvSalesAdapter.AfvGridHorizontal obj);
    public void onItemClickVertical(ArrayList<AfvSalesAdapter.AfvGridHorizontal> arrGrid);
    public void onItemLongClickVertical(ArrayList<AfvSalesAdapter.AfvGridHorizontal> arrGrid);
}
