package aca.libs.listeners;

/**
 * Lifecycle and focus hooks for one tab page.
 */
public interface AfvTabFragmentListener {
    public String getTabTitle();
    public Object getBusinessRule();
    public int getLayoutId();
    public void onStarted();
    public boolean isStarted();
    public void onLostFocusTab();
    //Se este método devolver true, a TAB recebe o Focus e permite a troca para PAGE deste item
    public boolean isAllowFocusTab();
    /**
     * Paired with isAllowFocusTab and governs leaving this tab.
     */
    public boolean isAllowLostFocusTab();
    public void updateView();
}
