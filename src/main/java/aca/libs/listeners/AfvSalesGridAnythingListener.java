/*
 * Grid hooks for a free-form cell: click, long click, and a description.
 */
package aca.libs.listeners;

public interface AfvSalesGridAnythingListener {
    public void onItemClickAnything(String tag, String label);
    public void onItemLongClickAnything(String tag, String label);
    public String getDescription();
}
