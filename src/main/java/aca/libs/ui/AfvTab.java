/*
 * Base for a tab page that is not a fragment. It holds an inflated view, an indicator text and an
 * optional icon, and it forwards menu, context-menu, focus and dialog calls to the host activity.
 * When that activity is an AfvPageActivity, business rules and dialogs go through it, and dialog
 * ids are scaled by the tab's page index. Most listener methods are empty defaults for subclasses
 * to override, and the constructor calls loadControls once after setting the fields.
 */
package aca.libs.ui;

import aca.libs.Sys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

@SuppressWarnings("all")
public abstract class AfvTab implements AfvBasePages, AfvAdapter.NotifyListener, AfvIdleMessageHandler,
		AfvImgCatalog.AfvExpandedImgCatalogListener, AfvImgCatalog.AfvImgCatalogListener {

	/**
	 * Host activity; every forwarding method here dereferences it.
	 */
	private Activity _actvtMain = null;
	private View _viewGroup = null;
	private String _strIndicator = null;
	private Drawable _drwIcon = null;
	Boolean _bIsStarted = false;

	/**
	 * Inflates idRes with no parent and loads idIcon through the main context's resources.
	 */
	public AfvTab(Activity actvt, String strIndicator, int idRes, int idIcon) {
		this(actvt, strIndicator,
				((LayoutInflater) actvt.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(idRes, null),
				Sys.getMainContext().getResources().getDrawable(idIcon));
	}

	public AfvTab(Activity actvt, String strIndicator, int idRes) {
		this(actvt, strIndicator,
				((LayoutInflater) actvt.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(idRes, null), null);

	}

	public AfvTab(Activity actvt, String strIndicator, View v, Drawable drwIcon) {
		_actvtMain = actvt;
		_viewGroup = v;
		_strIndicator = strIndicator;
		_drwIcon = drwIcon;

		// Runs inside the constructor, so a subclass's own field initializers have not run yet
		// when loadControls executes; it can rely only on the fields set above.
		loadControls();
	}

	public final Activity getParent() {
		return _actvtMain;
	}

	public final Object getBusinessRule(String strAlias) {
		// Returns null unless the host is an AfvPageActivity.
		if (getParent() instanceof AfvPageActivity) {
			AfvPageActivity pg = (AfvPageActivity) getParent();
			return pg.getBusinessRule(strAlias);
		} else
			return null;
	}

	protected final View getView() {
		return _viewGroup;
	}

	protected void onConfigurationChanged(Configuration configuration) {
	}

	protected void onStart() {
	}

	protected final View findViewById(int id) {
		// Searches only this tab's view, not the whole activity.
		return _viewGroup.findViewById(id);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	protected final MenuInflater getMenuInflater() {
		return _actvtMain.getMenuInflater();
	}

	protected Dialog onCreateDialog(int id) {
		return null;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}

	protected final void registerForContextMenu(View view) {
		_actvtMain.registerForContextMenu(view);
	}

	protected final void openContextMenu(View view) {
		_actvtMain.openContextMenu(view);
	}

	public final void showDialog(int id) {
		Activity actviMain = getParent();

		if (actviMain instanceof AfvPageActivity) {
			AfvPageActivity pg = (AfvPageActivity) actviMain;
			if (pg != null) {
				// Keeps dialog ids distinct per page: id 5 on the tab at page index 2 becomes 15.
				// Nothing happens if the host is not an AfvPageActivity.
				id *= (pg.getPageIndex(this) + 1);
				pg.postShowDialog(this, id);
			}
		}
	}


	public void onNotify(int iNotifyCode, NotifyParams objParams) {
	}


	public View onImgCatalogCellDraw(int position, View currentFocus) {
		return null;
	}

	public void onImgCatalogItemClick(int position) {
	}

	public boolean onImgCatalogItemLongClick(int position) {
		return false;
	}


	public View onExpandedCatalogImgDraw(int position, View currentFocus, View currentView) {
		return null;
	}

	public void onExpandedCatalogPageFocus(int position, View currentView) {
	}

	public void onExpandedCatalogClosed(View currentView) {
	}

	public String getIndicator() {
		return _strIndicator;
	}

	public Drawable getIcon() {
		return _drwIcon;
	}

	public void setIcon(Drawable drw) {
		_drwIcon = drw;
	}

	public void setIcon(int idres) {
		setIcon(Sys.getMainContext().getResources().getDrawable(idres));
	}

	public void onDestroy() {
	}

	public void updateAllViews() {
		// Integer.MAX_VALUE is passed to updateView as the value for all views.
		updateView(Integer.MAX_VALUE);
	}

	public void updateView(int param) {
	}

	public void updateData() {
	}

	public View getCurrentFocus() {
		return _actvtMain.getCurrentFocus();
	}

	public final void postIdleMessage(Message msg) {
		// Null messages are dropped; the handler is added to the calling thread's queue, so the
		// calling thread must have a Looper.
		if (msg != null)
			Looper.myQueue().addIdleHandler(new AfvIdleMessages(msg, this, false));
	}

	final public void internalIdleHandler(Message msg) {
	}

	public void idleHandler(Message msg) {
	}

	final public boolean isStarted() {
		return _bIsStarted;
	}
}
