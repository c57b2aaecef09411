/*
 * A Dialog base class whose optional action bar and title come from AfvDialogParam. The
 * constructor requests either an action-bar window or a no-title window. onCreate schedules
 * onCreated to run once when the current thread's message queue next goes idle, and onCreated then
 * turns on the home-as-up arrow and sets the title. A tap on the home arrow is routed to
 * onBackPressed. The class also implements the AfvGps listener with an empty callback and
 * unregisters itself from AfvGps on dismiss.
 */
package aca.libs.ui;

import aca.libs.AfvGps;
import aca.libs.Sys;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.MenuItem;
import android.view.Window;

public abstract class AfvDialog extends Dialog implements AfvGps.AfvGpsListener {

    public static class AfvDialogParam {

        private final boolean isAddActionBar;
        private final String stringDialogTitle;

        /**
         * Builder defaults are no action bar and an empty title; onCreated still applies the empty
         * title through setTitle.
         */
        public static class Builder {

            private boolean isAddActionBar;
            private String stringDialogTitle;

            public Builder() {
                isAddActionBar = false;
                stringDialogTitle = "";
            }

            public Builder addActionBarOnDialog() {
                isAddActionBar = true;
                return this;
            }

            public Builder setTitle(String titleDialog) {
                stringDialogTitle = titleDialog;
                return this;
            }

            public AfvDialogParam build() {
                return new AfvDialogParam(this);
            }

        }

        private AfvDialogParam(Builder builder) {
            isAddActionBar = builder.isAddActionBar;
            stringDialogTitle = builder.stringDialogTitle;
        }

    }

    private final AfvDialogParam params;

    public AfvDialog(Context context) {
        this(context, 0);
    }

    public AfvDialog(Context context, int themeResId) {
        this(context, themeResId, new AfvDialogParam.Builder().build());
    }

    /**
     * themeResId is the dialog theme (0: the context's dialog theme). The default dialog theme is
     * floating and has no action bar, so with the action bar a non-floating theme is used.
     */
    public AfvDialog(Context context, int themeResId, AfvDialogParam dialogParam) {
        super(context, themeResId == 0 && dialogParam.isAddActionBar ? android.R.style.Theme_DeviceDefault_Light : themeResId);
        params = dialogParam;
        // Has to run in the constructor, because requestWindowFeature must come before any content
        // is set on the window.
        addActionBarOnDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreated is deferred rather than called here, so it runs after the rest of the current
        // onCreate chain and any messages already queued.
        callMethodAfterCreate();
    }

    private void addActionBarHomeMenu() {
        addActionBarHomeAsUpEnabled(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // The home item is handled first; the default handling still runs, and its result is
        // returned.
        setActionBarOnBackPressedEvent(item, this);
        return super.onMenuItemSelected(featureId, item);

    }

    /**
     * Implementação <code>AfvGpsListener</code>
     */

    @Override
    public void onGpsLocationChanged(boolean isGoodFix, boolean isFromNetwork, double latitude, double longitude) {
    }

    /**
     * Clears the GPS listener only when it is this dialog, so a listener set by other code is left
     * in place.
     */
    @Override
    public void dismiss() {

        // remove este diálogo como listener do GPS, se registrado

        if (AfvGps.getGpsListener() == this)
            AfvGps.setGpsListener(null);

        super.dismiss();

    }

    @TargetApi(14)
    protected void setActionBarOnBackPressedEvent(MenuItem item, Dialog dialog) {
        try {
            // On API levels below 14 the home item is not handled.
            if (Build.VERSION.SDK_INT >= 14) {
                if (dialog != null && item != null && item.getItemId() == android.R.id.home)
                    dialog.onBackPressed();
            }
        } catch (Exception ex) {
            Sys.addLog(ex);
        }
    }

    @TargetApi(14)
    protected void addActionBarHomeAsUpEnabled(Dialog dialog) {
        try {
            // Acts only when the action bar was requested and the API level is 14 or later. A null
            // action bar, any thrown Exception and NoClassDefFoundError are all ignored.
            if (params.isAddActionBar && Build.VERSION.SDK_INT >= 14) {
                if (dialog != null) {
                    ActionBar bar = dialog.getActionBar();
                    if (bar != null)
                        bar.setDisplayHomeAsUpEnabled(true);
                }
            }
        } catch (NoClassDefFoundError | Exception ex) {
        }
    }

    @TargetApi(19)
    private void addActionBarOnDialog() {
        // Below API 19 (KitKat) no window feature is requested, so the theme's default title
        // handling stays.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                requestWindowFeature(params.isAddActionBar ? Window.FEATURE_ACTION_BAR : Window.FEATURE_NO_TITLE);
            } catch (Exception ex) {
                Sys.addLog(ex);
            }
        }
    }

    /**
     * An override that does not call super drops the home arrow and the title.
     */
    protected void onCreated() {
        addActionBarHomeMenu();
        setTitle(params.stringDialogTitle);
    }

    private void callMethodAfterCreate() {

        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            public boolean queueIdle() {
                onCreated();
                // Returning false removes the idle handler, so onCreated runs once per onCreate.
                return false;
            }
        });

    }

}
