/*
 * Base Activity that gives every screen the same startup and shutdown. Each onCreate variant runs
 * init, which hands this activity to Sys, optionally sets the layout, registers a receiver for the
 * finish-all broadcast, enables the action bar home button, calls loadControls and schedules
 * onCreated for the first idle moment. The two longer variants then call Sys.StartUp2 with the
 * app's folder and file names. onDestroy unregisters the receiver and closes tracked cursors. The
 * listener callbacks are empty defaults that subclasses override as needed.
 */
package aca.libs.ui;

import aca.libs.AfvGps;
import aca.libs.Sys;
import aca.libs.Util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.MenuItem;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Classe AfvActivity que implementa uma funcionalidade padrão
 */
public abstract class AfvActivity extends Activity implements AfvBaseActivity, AfvAdapter.NotifyListener, AfvIdleMessageHandler, AfvGps.AfvGpsListener, AfvImgCatalog.AfvExpandedImgCatalogListener, AfvImgCatalog.AfvImgCatalogListener
{
    /**
     * Used both as the broadcast action and as the filter action, so only this exact string makes
     * a registered activity finish.
     */
    private static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    /**
     * Static and shared by every instance; the static block further down adds the single action to
     * it.
     */
    private static final IntentFilter INTENT_FILTER = new IntentFilter();
    /**
     * On API 23 and later, cursors passed to startManagingCursor are held here and closed in
     * onDestroy instead of being given to the platform.
     */
    private Set<Cursor> cursorManagement = new HashSet<>();

    /**
     * Null means not registered; both register and unregister check it, so repeated calls do
     * nothing and unregisterReceiver is never called twice.
     */
    private BaseActivityReceiver baseActivityReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Passing -1 skips setContentView, leaving the subclass to set its own view.
        init(-1);
    }

    protected void onCreate(Bundle saveInstanceState, int layoutResID)
    {
        super.onCreate(saveInstanceState);
        init(layoutResID);
    }

    /**
     * Sys gets this context before anything else runs, and the content view is set before
     * loadControls and the action bar step.
     */
    private void init(int layoutResID) {
        Sys.setMainContext(this);

        setViewFromActivity(layoutResID);

        registerBaseActivityReceiver();
        addActionBarHomeMenu();

        loadControls();
        callMethodAfterCreate();
    }

    private void addActionBarHomeMenu() {
        addActionBarHomeAsUpEnabled(this);
    }

    private void setViewFromActivity(int layoutResID) {
        if(layoutResID != -1) {
            setContentView(layoutResID);
        }
    }

    /**
     * Resource ids are turned into strings first. Because onCreate(saveInstanceState, layoutResID)
     * runs before this, init and loadControls run before Sys.StartUp2. If getResources returns
     * null, startup is skipped.
     */
    protected void onCreate(Bundle saveInstanceState, int layoutResID, int dirDados, int dirEnvia, int dirGerencial, int dbName, int apkName, int sdSisDirName, int fileProviderAuthority) throws Exception
    {
        onCreate(saveInstanceState, layoutResID);

        Resources res = getResources();

        if (res != null)
        {
            Sys.StartUp2(this, res.getString(dirDados), res.getString(dirEnvia), res.getString(dirGerencial), res.getString(dbName), res.getString(apkName), res.getString(sdSisDirName), res.getString(fileProviderAuthority));
        }
    }

    protected void onCreate(Bundle saveInstanceState, int layoutResID, String dirDados, String dirEnvia, String dirGerencial, String dbName, String apkName, String sdSisDirName, String fileProviderAuthority) throws Exception
    {
        // Same order as the resource-id variant: init finishes before StartUp2 runs.
        onCreate(saveInstanceState, layoutResID);

        Sys.StartUp2(this, dirDados, dirEnvia, dirGerencial, dbName, apkName, sdSisDirName, fileProviderAuthority);
    }


    @Override
    protected void onResume()
    {
        // Resetting on resume makes Sys point at whichever AfvActivity came back to the
        // foreground, not the last one created.
        Sys.setMainContext(this);
        super.onResume();
    }

    @Override
    public void finish() {
        // The keyboard is closed before finishing.
        Util.fecharTeclado();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The receiver and cursors are released before super.onDestroy, while this activity is
        // still a valid context.
        unRegisterBaseActivityReceiver();
        closeAllOpenedCursor();
        super.onDestroy();
    }

    @Override
    public void onNotify(int iNotifyCode, AfvAdapter.NotifyListener.NotifyParams objParams) {}

    @Override
    public void idleHandler(Message msg) {}

    /**
     * Final and empty, so subclasses cannot hook in here; they override idleHandler instead.
     */
    @Override
    public final void internalIdleHandler(Message msg){}

    @Override
    public void onGpsLocationChanged(boolean isGoodFix, boolean isFromNetwork, double latitude, double longitude) {}

    @Override
    public View onExpandedCatalogImgDraw(int position, View convertView, View currentFocus) { return null; }

    @Override
    public void onExpandedCatalogPageFocus(int position, View currentView) {}

    @Override
    public void onExpandedCatalogClosed(View currentFocus) {}

    @Override
    public View onImgCatalogCellDraw(int position, View convertView) { return null; }

    @Override
    public void onImgCatalogItemClick(int position) {}

    @Override
    public boolean onImgCatalogItemLongClick(int position) { return false; }

    protected void onCreated() {}

    /**
     * Returning false removes the IdleHandler after its first call, so onCreated runs exactly
     * once, when the queue of the creating thread first runs out of messages after creation.
     */
    private void callMethodAfterCreate (){
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            public boolean queueIdle()
            {
                onCreated();
                return(false);
            }
        });
    }

    /**
     * Registers an AfvIdleMessages for msg on the calling thread's queue, with this activity and
     * false passed to it.
     */
    public final void postIdleMessage(Message msg){ Looper.myQueue().addIdleHandler(new AfvIdleMessages(msg, this, false)); }

    /**
     * Handler() with no Looper binds to the thread that builds the activity, so handleMessage runs
     * on that thread.
     */
    private final Handler _hHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            AfvActivity.this.handleMessage(msg);
        }
    };

    /**
     * Queues msg; the overridable handleMessage receives it later, not during this call.
     */
    public final void sendMessage(Message msg){ _hHandler.sendMessage(msg);}

    public void handleMessage(Message msg){}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The home button is turned into a back press, and the menu event still goes on to the
        // superclass, whose result is returned.
        setActionBarOnBackPressedEvent(item, this);
		return super.onOptionsItemSelected(item);
	}

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected static void setActionBarOnBackPressedEvent(android.view.MenuItem item, Activity currentActivity){
        try {
            if (Build.VERSION.SDK_INT >= 14 && currentActivity != null && item != null) {
                if (item.getItemId() == android.R.id.home) {
                    currentActivity.onBackPressed();
                }
            }
        } catch (Exception e){
            // Failures are logged rather than thrown, so menu handling goes on.
            Sys.addLog(e);
        }
    }
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected static void addActionBarHomeAsUpEnabled(Activity currentActivity) {
		try {
			if (Build.VERSION.SDK_INT >= 14 && currentActivity != null) {
                ActionBar actionBar = currentActivity.getActionBar();
                
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);            		
                }
			}
		} catch(NoClassDefFoundError ncdfe){
		} catch(Exception e){ }
	}

    private class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits the action; this check repeats it before finishing the
            // enclosing activity.
            if(intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION)) {
                AfvActivity.this.finish();
            }
        }
    }

    private void registerBaseActivityReceiver() {
        if(baseActivityReceiver == null) {
            baseActivityReceiver = new BaseActivityReceiver();
            // From API 33, registration passes RECEIVER_NOT_EXPORTED so broadcasts from other apps
            // do not reach this receiver; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(baseActivityReceiver, INTENT_FILTER, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(baseActivityReceiver, INTENT_FILTER);
            }
        }
    }

    protected void unRegisterBaseActivityReceiver() {
        if(baseActivityReceiver != null) {
            unregisterReceiver(baseActivityReceiver);
            baseActivityReceiver = null;
        }
    }

    protected void closeAllActivities() {
        // setPackage limits delivery to this app, and every AfvActivity with a registered
        // receiver, the sender included, calls finish.
        sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION).setPackage(getPackageName()));
    }

    static {
        INTENT_FILTER.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
    }

    private void closeAllOpenedCursor() {
        // Below API 23 cursors went to super.startManagingCursor, so the set is empty and nothing
        // is closed here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(cursorManagement == null || cursorManagement.size() == 0) {
                return;
            }

            // A HashSet can hold one null, so null entries are skipped rather than closed.
            for (Cursor cursor : cursorManagement) {
                if (cursor == null) {
                    continue;
                }
                cursor.close();
            }
            // Clearing the set makes a second call a no-op and drops references to closed cursors.
            cursorManagement.clear();
        }
    }

    @Override
    public void startManagingCursor(Cursor c) {
        // From API 23 the cursor is only stored (a duplicate is kept once) and closed at
        // onDestroy; earlier versions use the platform's own managed-cursor handling.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cursorManagement.add(c);
        } else {
            super.startManagingCursor(c);
        }
    }
}
