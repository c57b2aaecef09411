/*
 * Grid header hooks for click and long click, each given a tag, label and value.
 */
package aca.libs.listeners;

public interface AfvSalesGridHeaderListener {
    public void onItemClickHeader(String tag, String label, String value);
    public void onItemLongClickHeader(String tag, String label, String value);
}
