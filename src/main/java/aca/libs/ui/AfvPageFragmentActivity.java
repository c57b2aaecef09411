/*
 * Base activity that shows pages in a ViewPager and mirrors them in the ActionBar, either as a
 * drop-down list or as tabs. onCreate runs in a fixed order: layout, subclass rules, pager lookup,
 * then addFragmentTabs, where the subclass registers its tabs through addTab. The ActionBar is
 * built from those tab titles last. onPostCreate calls initialize and then installs the adapter
 * and picks the default page. Every page change passes through setTabFragmentPosition, which can
 * be vetoed by the old or new tab, records currentTab, keeps pager and ActionBar in step, and
 * starts the tab once the queue is idle.
 */
package aca.libs.ui;

import aca.libs.Sys;
import aca.libs.adapters.AfvPageFragmentAdapter;
import aca.libs.adapters.AfvSimpleSpinnerAdapter;
import aca.libs.listeners.AfvTabFragmentListener;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class AfvPageFragmentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, ActionBar.OnNavigationListener, ActionBar.TabListener {
    /**
     * Sentinel returned by the position lookups when no tab matches, and accepted by
     * getTabInstanceForPosition to mean "no tab".
     */
    private static final int NO_PAGE_SELECTED = -1;

    private ViewPager viewPager;
    private ActionBar actionBar;
    private AfvTabFragmentListener currentTab;

    /**
     * Tabs in page order. The list index is the pager position and the ActionBar item index, and
     * currentTab always refers to one of these entries or is null.
     */
    private final List<AfvTabFragmentListener> listAfvTabFragment = new ArrayList<AfvTabFragmentListener>();

    public abstract int getLayoutId();

    public abstract int getViewPagerId();

    public abstract void onCreateBussinessRules();

    public abstract void addFragmentTabs();

    public abstract void initialize();

    /**
     * By default returns -1, which setDefaultTabFragment treats as no preference unless a tab
     * reports that layout id.
     */
    @LayoutRes
    public int getDefaultTabFromLayoutId() {
        return -1;
    }

    /**
     * Returning false makes onBackPressed consume the back key after the current tab has lost
     * focus.
     */
    public boolean onExecuteBackPressed() {
        return true;
    }

    /**
     * Final, so subclasses hook in through the abstract methods. Tabs must be added after the
     * pager exists and before onPrepareActionBar reads their titles.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        onCreateBussinessRules();
        onPrepareViewPager();
        addFragmentTabs();
        onPrepareActionBar();
    }

    private void onPrepareViewPager() {
        viewPager = (ViewPager) findViewById(getViewPagerId());
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * The ActionBar is used only on API 14 and above. In list mode the spinner items and tabs
     * share positions, and onNavigationItemSelected turns a choice into a pager move.
     */
    private void onPrepareActionBar() {
        if (Build.VERSION.SDK_INT >= 14) {
            actionBar = getActionBar();
            if (actionBar != null) {
                if (!isUsingActionBarWithTabs()) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                    actionBar.setListNavigationCallbacks(new AfvSimpleSpinnerAdapter(this, getListOfTabsTitle()), this);
                }
                else {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                    for (AfvTabFragmentListener fragmentTab : listAfvTabFragment) {
                        actionBar.addTab(actionBar.newTab().setText(fragmentTab.getTabTitle()).setTabListener(this));
                    }
                    forceActionBarInTabMode();
                }
            }
        }
    }

    private void forceActionBarInSpinnerMode() {
        forceTabsFormat(true);
    }

    private void forceActionBarInTabMode() {
        forceTabsFormat(false);
    }

    /**
     * Reads the private mHasEmbeddedTabs field of the runtime ActionBar class and calls its
     * setHasEmbeddedTabs only when the value differs from the request. Tab mode passes false. Any
     * reflection failure, such as a missing field, is swallowed, so the call silently does
     * nothing. It also returns early unless tabs are in use.
     */
    private void forceTabsFormat(boolean isSpinnerMode) {
        try {
            if (actionBar == null || !isUsingActionBarWithTabs()) {
                return;
            }
            final Class<?> classActBar = actionBar.getClass();
            if (classActBar == null) {
                return;
            }
            final Field mHasEmbeddedTabs = classActBar.getDeclaredField("mHasEmbeddedTabs");
            if (mHasEmbeddedTabs == null) {
                return;
            }
            mHasEmbeddedTabs.setAccessible(true);
            if (mHasEmbeddedTabs.getBoolean(getActionBar()) == isSpinnerMode) {
                return;
            }
            final Method setHasEmbeddedTabsMethod = classActBar.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            if (setHasEmbeddedTabsMethod == null) {
                return;
            }
            setHasEmbeddedTabsMethod.setAccessible(true);
            setHasEmbeddedTabsMethod.invoke(actionBar, isSpinnerMode);
        }
        catch(Exception e) {
        }
    }

    public boolean isUsingActionBarWithTabs() {
        return false;
    }

    private ArrayList<String> getListOfTabsTitle() {
        final ArrayList<String> titleArray = new ArrayList<String>();
        for (AfvTabFragmentListener fragmentTab : listAfvTabFragment) {
            titleArray.add(fragmentTab.getTabTitle());
        }
        return titleArray;
    }

    /**
     * Keeps every page alive. With 4 tabs the limit is 4, which covers all neighbours of any page,
     * so fragments are not destroyed while swiping.
     */
    private void setNumberOfPagesToRetain() {
        if (listAfvTabFragment.size() > 0) {
            viewPager.setOffscreenPageLimit(listAfvTabFragment.size());
        }
    }

    /**
     * Runs initialize before loadTabs, so subclass setup is done before the first tab is selected
     * and started.
     */
    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initialize();
        loadTabs();
    }

    @Override
    protected void onResume() {
        // Registers this activity with Sys each time it comes to the front.
        Sys.setMainContext(this);
        super.onResume();
    }

    public final void setCurrentTabFromLayoutId(@LayoutRes int layoutId) {
        setCurrentFragment(getTabPositionForLayoutId(layoutId));
    }

    /**
     * Linear scan that returns the first tab whose layout id matches, skipping null entries.
     */
    private final int getTabPositionForLayoutId(@LayoutRes int layoutResId) {
        for (int position = 0; position < listAfvTabFragment.size(); position++) {
            final AfvTabFragmentListener fragmentTab = listAfvTabFragment.get(position);
            if (fragmentTab != null) {
                if (fragmentTab.getLayoutId() == layoutResId) {
                    return position;
                }
            }
        }
        return NO_PAGE_SELECTED;
    }

    public final AfvTabFragmentListener getTabInstanceForLayoutId(@LayoutRes int layoutResId) {
        return getTabInstanceForPosition(getTabPositionForLayoutId(layoutResId));
    }

    /**
     * A position of -1 yields null. Any other position must be a valid list index, or
     * ArrayList.get throws.
     */
    public final AfvTabFragmentListener getTabInstanceForPosition(int position) {
        return position > NO_PAGE_SELECTED ? listAfvTabFragment.get(position) : null;
    }

    private final void setCurrentFragment(int position) {
        viewPager.setCurrentItem(position);
    }

    public AfvTabFragmentListener getCurrentTab() {
        return currentTab;
    }

    @LayoutRes
    public final int getCurrentTabLayoutId() {
        return currentTab != null ? currentTab.getLayoutId() : NO_PAGE_SELECTED;
    }

    /**
     * Returns null instead of throwing when the tab is not an instance of cls, or when either
     * argument is null.
     */
    public <T> T getTabInstanceWithCast(AfvTabFragmentListener fragmentTab, Class<T> cls) {
        if (fragmentTab != null && cls != null) {
            return cls.isInstance(fragmentTab) ? cls.cast(fragmentTab) : null;
        }
        return null;
    }

    public boolean isTabFragmentStarted(@LayoutRes int layoutResId) {
        final AfvTabFragmentListener fragmentTab = getTabInstanceForLayoutId(layoutResId);
        return fragmentTab != null ? fragmentTab.isStarted() : false;
    }

    public boolean isSameLayoutIdFromPosition(int position, @LayoutRes int layoutResId) {
        final AfvTabFragmentListener fragmentTab = getTabInstanceForPosition(position);
        return fragmentTab != null ? fragmentTab.getLayoutId() == layoutResId : false;
    }

    private final int getTabPositionForInstance(AfvTabFragmentListener tab) {
        return tab != null ? listAfvTabFragment.indexOf(tab) : NO_PAGE_SELECTED;
    }

    public final void addTab(AfvTabFragmentListener tab) {
        listAfvTabFragment.add(tab);
    }

    /**
     * With no registered tabs the pager gets no adapter and no tab is ever selected or started.
     */
    private void loadTabs() {
        if (listAfvTabFragment.size() > 0) {
            viewPager.setAdapter(new AfvPageFragmentAdapter(getSupportFragmentManager(), listAfvTabFragment));
            setNumberOfPagesToRetain();
            setDefaultTabFragment();
        }
    }

    /**
     * Decides the position that will actually be shown. For example, the current tab is at 0 and
     * the user swipes to 2. If tab 2 allows focus and tab 0 allows losing it, tab 0 gets
     * onLostFocusTab and 2 is returned. Otherwise 0 is returned and the pager is sent back.
     */
    private int onPageChangePosition(int position) {
        final AfvTabFragmentListener newTabFragment = getTabInstanceForPosition(position);
        if (getCurrentTab() == newTabFragment) {
            return position;
        }
        if (isAllowFocusTab(newTabFragment) && isAllowLostFocusTab(getCurrentTab())) {
            onLostFocusTab(getCurrentTab());
            return position;
        }
        return getTabPositionForInstance(getCurrentTab());
    }

    /**
     * Falls back to whatever item the pager currently shows when the preferred layout id matches
     * no tab.
     */
    private void setDefaultTabFragment() {
        int position = getTabPositionForLayoutId(getDefaultTabFromLayoutId());
        if (position == NO_PAGE_SELECTED) {
            position = viewPager.getCurrentItem();
        }
        setTabFragmentPosition(position);
    }

    private void setCurrentNavigationItem(int position) {
        if (actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    /**
     * The idle handler returns false, so it runs once, after pending work on this thread's queue
     * such as the pager's layout. Only tabs that are AfvTabFragment instances are started and have
     * their keyboard closed.
     */
    private void executeOnStartedFragment(final AfvTabFragmentListener fragmentListener) {
        if (fragmentListener != null) {
            Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                public boolean queueIdle() {
                    AfvTabFragment tabFragment = getTabInstanceWithCast(fragmentListener, AfvTabFragment.class);
                    if (tabFragment != null) {
                        tabFragment.onStarted();
                        closeKeyboard(tabFragment.getCurrentFocus());
                    }
                    return false;
                }
            });
        }
    }

    /**
     * currentTab is assigned before the pager and ActionBar are moved. The listener callbacks
     * fired by those moves then see the new tab as current and return without re-entering.
     */
    private void setTabFragmentPosition(int newPosition) {
        newPosition = onPageChangePosition(newPosition);
        currentTab = getTabInstanceForPosition(newPosition);
        setCurrentFragment(newPosition);
        setCurrentNavigationItem(newPosition);
        executeOnStartedFragment(getCurrentTab());
    }

    /**
     * The current tab is told it lost focus even when onExecuteBackPressed then cancels the back
     * action.
     */
    @Override
    public final void onBackPressed() {
        onLostFocusTab(getCurrentTab());
        if (!onExecuteBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reapplies the tab embedding, which a rotation can reset, and refreshes the adapter once the
     * queue is idle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        forceActionBarInTabMode();
        notifyDataSetChanged();
    }

    private final void notifyDataSetChanged() {
        if (viewPager != null) {
            if (viewPager.getAdapter() != null) {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    public boolean queueIdle() {
                        final PagerAdapter adapter = viewPager.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        viewPager.invalidate();
                        return false;
                    }
                });
            }
        }
    }

    /**
     * With a focused view, the soft keyboard is hidden through its window token. Without one, the
     * window is only switched to adjust-pan input mode.
     */
    private void closeKeyboard(View view) {
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        else {
            final Window window = getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }

    public void invalidateCurrentFragment() {
        AfvTabFragmentListener currentTabFragment = getCurrentTab();
        if (currentTabFragment != null) {
            if (currentTabFragment.isStarted()) {
                currentTabFragment.updateView();
            }
        }
    }

    /**
     * A null target tab never blocks the change.
     */
    private boolean isAllowFocusTab(AfvTabFragmentListener newTabFragment) {
        if (newTabFragment == null) {
            return true;
        }
        else {
            return newTabFragment.isAllowFocusTab();
        }
    }

    /**
     * A null or not-yet-started current tab cannot block the change. Only a started tab is asked.
     */
    private boolean isAllowLostFocusTab(AfvTabFragmentListener currentTabFragment) {
        if (currentTabFragment != null) {
            if (currentTabFragment.isStarted()) {
                return currentTabFragment.isAllowLostFocusTab();
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    private void onLostFocusTab(AfvTabFragmentListener currentTabFragment) {
        if (currentTabFragment != null) {
            if (currentTabFragment.isStarted()) {
                currentTabFragment.onLostFocusTab();
            }
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Ignores selections of the page that is already current, which includes the callback
     * triggered by setTabFragmentPosition's own pager move.
     */
    public final void onPageSelected(int position) {
        if (getCurrentTab() != getTabInstanceForPosition(position)) {
            setTabFragmentPosition(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Only moves the pager; the veto and start logic then run through onPageSelected. Choosing the
     * current position does nothing, and the method always reports the event handled.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (itemPosition != NO_PAGE_SELECTED) {
            if (itemPosition != getTabPositionForInstance(getCurrentTab())) {
                setCurrentFragment(itemPosition);
            }
        }
        return true;
    }

    /**
     * Like the list callback, a tab press only moves the pager and relies on onPageSelected for
     * the rest.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (tab.getPosition() != getTabPositionForInstance(getCurrentTab())) {
            setCurrentFragment(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
