/*
 * Robolectric tests of the screen base classes AfvActivity, AfvBtPrinterCfg, AfvSplashActivity,
 * AfvPageActivity and AfvPageFragmentActivity. Small nested subclasses count their callbacks.
 * Tests drive lifecycles, permission results, dialogs and page or tab changes, then compare those
 * counts. idle posts an empty message so idle handlers run, idleFor first advances the looper
 * clock so delayed posts run, and field reads private fields by reflection. tearDown resets the
 * overlay permission that several tests set to true.
 */
package aca.libs.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import aca.libs.Sys;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {

	/** An idle handler runs only once a message has passed through the queue. */
	static void idle() {
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {} });
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advancing the clock runs posts delayed by up to ms, and the following idle() runs the idle
	 * handlers they leave behind.
	 */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, Class<?> cls, String name) throws Exception {
		// The declaring class is passed because getDeclaredField only searches the class it is
		// called on, not superclasses.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	@After
	public void tearDown() {
		ShadowSettings.setCanDrawOverlays(false);
	}

	// ---------------------------------------------------------------- AfvActivity

	public static class Plain extends AfvActivity {
		int loads, created;
		@Override public void loadControls() { loads++; }
		@Override protected void onCreated() { created++; }
		/**
		 * Exposes the protected closeAllActivities to the test.
		 */
		void closeAll() { closeAllActivities(); }
	}

	@Test
	public void afvActivityLoadsOnceRegistersPrivatelyFinishesAllAndClosesCursors() {
		ActivityController<Plain> c1 = Robolectric.buildActivity(Plain.class).setup();
		Plain a1 = c1.get();
		assertSame(a1, Sys.getMainContext());
		assertEquals(1, a1.loads);
		// Two rounds of idling pass before onCreated is counted. loadControls has already run once
		// during setup.
		idle();
		idle();
		assertEquals(1, a1.created);
		assertTrue((a1.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// the receiver is not exported (API 34 with targetSdk 34 refuses it otherwise)
		int ours = 0;
		// Exactly one registered receiver has a class name ending in BaseActivityReceiver, and it
		// carries RECEIVER_NOT_EXPORTED.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.broadcastReceiver.getClass().getName().endsWith("BaseActivityReceiver")) {
				ours++;
				assertTrue((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
			}
		}
		assertEquals(1, ours);

		MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
		a1.startManagingCursor(cursor);

		Plain a2 = Robolectric.buildActivity(Plain.class).setup().get();
		// Calling this from a2 finishes a1 as well, once the looper runs.
		a2.closeAll();
		idle();
		assertTrue(a1.isFinishing());
		assertTrue(a2.isFinishing());

		c1.destroy();
		// Destroying a1 closes the cursor it manages.
		assertTrue(cursor.isClosed());
	}

	@Test
	public void homeItemGoesBackAndThePrinterSettingsScreenOpens() {
		AfvBtPrinterCfg cfg = Robolectric.buildActivity(AfvBtPrinterCfg.class).setup().get();
		assertSame(cfg, Sys.getMainContext());
		assertFalse(cfg.isFinishing());
		cfg.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(cfg.isFinishing());
	}

	// ---------------------------------------------------------------- AfvSplashActivity

	public static class Splash extends AfvSplashActivity {
		int next;
		@Override public int getImageResource() { return 0; }
		/**
		 * Counts the call instead of opening a screen, so tests can check whether entry happened.
		 */
		@Override public void showNextActivity() { next++; }
	}

	/**
	 * Drains every intent started for a result and returns the last one with the given action, or
	 * null if there is none. Later calls only see intents started after this one.
	 */
	private static Intent nextStartedFor(ShadowActivity sa, String action) {
		Intent found = null;
		ShadowActivity.IntentForResult ifr;
		while ((ifr = sa.getNextStartedActivityForResult()) != null) {
			if (action.equals(ifr.intent.getAction())) {
				found = ifr.intent;
			}
		}
		return found;
	}

	@Test
	public void splashWalksPermissionsOverlayAndBatteryThenOpensTheNextScreen() {
		Splash s = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowActivity sa = shadowOf(s);
		assertTrue(s.findViewById(200) instanceof android.widget.ImageView);
		// The permission request is only made after 1300 ms of looper time.
		idleFor(1300);
		ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
		assertNotNull(req);
		assertEquals(10, req.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE }, req.requestedPermissions);

		// A new int[4] is all zeros, which is PERMISSION_GRANTED, so all four permissions count as
		// granted.
		s.onRequestPermissionsResult(10, req.requestedPermissions, new int[4]);
		Intent overlay = nextStartedFor(sa, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
		assertNotNull(overlay);
		// The overlay screen is opened for this package's own URI.
		assertEquals("package:" + s.getPackageName(), overlay.getDataString());

		ShadowSettings.setCanDrawOverlays(true);
		sa.receiveResult(overlay, Activity.RESULT_OK, null);
		idleFor(1300);
		// the manifest asks for REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, so the battery screen comes next
		Intent battery = nextStartedFor(sa, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		assertNotNull(battery);
		// The next screen is not opened while the battery step is pending.
		assertEquals(0, s.next);

		shadowOf((PowerManager) s.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(s.getPackageName(), true);
		sa.receiveResult(battery, Activity.RESULT_OK, null);
		// Once battery optimisation is ignored and the result arrives, showNextActivity runs once
		// and the splash finishes.
		assertEquals(1, s.next);
		assertTrue(s.isFinishing());
	}

	public static class RefusingSplash extends Splash {
		@Override protected aca.libs.AfvResult isAllowSystemEntry() {
			aca.libs.AfvResult r = new aca.libs.AfvResult();
			r.setResult(false);
			r.add("Sem acesso");
			return r;
		}
	}

	@Test
	public void deniedPermissionShowsItsDialogAndARefusedEntryStaysOut() {
		Splash s = Robolectric.buildActivity(Splash.class).setup().get();
		idleFor(1300);
		String[] perms = shadowOf(s).getLastRequestedPermission().requestedPermissions;
		// Only the second permission is denied.
		s.onRequestPermissionsResult(10, perms, new int[] { 0, PackageManager.PERMISSION_DENIED, 0, 0 });
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permissão Negada", shadowOf(dlg).getTitle().toString());
		// After a denial the splash stops and does not move on to the overlay screen.
		assertNull(nextStartedFor(shadowOf(s), Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(s.isFinishing());
		assertEquals(0, s.next);

		// all set up already: isAllowSystemEntry refuses, its message is shown, the next screen is not opened
		ShadowSettings.setCanDrawOverlays(true);
		// Permissions, overlay and battery are all settled in advance, so the splash goes straight
		// to the entry check.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		RefusingSplash r = Robolectric.buildActivity(RefusingSplash.class).setup().get();
		idleFor(1300);
		AlertDialog msg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(msg).getMessage().toString().contains("Sem acesso"));
		msg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Dismissing the refusal message finishes the splash without calling showNextActivity.
		assertEquals(0, r.next);
		assertTrue(r.isFinishing());
	}

	// ---------------------------------------------------------------- AfvPageActivity

	/** An app base class between the screen and AfvPageActivity (AfvTab must still find its host). */
	public abstract static class AppPages extends AfvPageActivity {
	}

	public static class Pages extends AppPages {
		final List<String> changes = new ArrayList<>();
		boolean veto;
		Page p0, p1;

		@Override public void addTabs() {
			// A rule added in the activity must be readable from any page, as the check on p1
			// shows.
			addBusinessRule("regra", "R1");
			addTab("p0", p0 = new Page(this, "Zero"));
			addTab("p1", p1 = new Page(this, "Um"));
		}

		@Override protected boolean onPageChanged(int prev, int curr) {
			changes.add(prev + ">" + curr);
			// Returning false vetoes the move, here only when veto is set and the target is page
			// 1.
			return !(veto && curr == 1);
		}
	}

	static class Page extends AfvTab {
		int starts, destroys, updates, menus, configs;

		Page(Activity a, String title) {
			super(a, title, new TextView(a), null);
		}

		@Override public void loadControls() {}
		@Override protected void onStart() { starts++; }
		@Override public void onDestroy() { destroys++; }
		@Override public void updateData() { updates++; }
		@Override public boolean onOptionsItemSelected(MenuItem item) { menus++; return true; }
		@Override protected void onConfigurationChanged(android.content.res.Configuration c) { configs++; }
	}

	private static void choosePage(Pages p, int index) throws Exception {
		View header = field(p, AfvPageActivity.class, "_relativeLayoutTop");
		long t = SystemClock.uptimeMillis();
		// The touch goes down on the header at (20, 10). After 1000 ms of looper time the "Ir
		// para..." chooser is open.
		header.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		idleFor(1000);
		// the dialog takes the window focus, which cancels the touch under it
		header.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, 20, 10, 0));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ir para...", shadowOf(chooser).getTitle().toString());
		assertEquals("Um", chooser.getListView().getAdapter().getItem(1).toString());
		shadowOf(chooser).clickOnItem(index);
		// Two idles let the page change and the page's start both run.
		idle();
		idle();
	}

	@Test
	public void pageActivityBuildsPagesChangesPageWithVetoAndRoutesMenus() throws Exception {
		WaitCursor2.startup(RuntimeEnvironment.getApplication());
		// Overlays are allowed before the screen is built, and tearDown sets this back to false.
		ShadowSettings.setCanDrawOverlays(true);
		ActivityController<Pages> pc = Robolectric.buildActivity(Pages.class).setup();
		Pages p = pc.get();
		idle();
		idle();
		assertEquals(0, p.getCurrentPageIndex());
		assertEquals("p0", p.getCurrentPageTag());
		assertEquals(1, p.p0.starts);
		assertEquals(0, p.p1.starts);
		// The current page's view matches the content area's width.
		assertEquals(p.findViewById(android.R.id.content).getWidth(), p.p0.getView().getWidth());
		assertEquals("R1", p.p1.getBusinessRule("regra"));

		// menus go to the current page
		p.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(1, p.p0.menus);

		// page chooser: page 1 becomes current and is started once
		choosePage(p, 1);
		assertEquals(1, p.getCurrentPageIndex());
		assertEquals("p1", p.getCurrentPageTag());
		assertEquals(1, p.p1.starts);
		// Each change is recorded as previous>current.
		assertEquals("[0>1]", p.changes.toString());
		p.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(1, p.p1.menus);
		assertEquals(1, p.p0.menus);

		// back to 0, then a vetoed move to 1: the pager slides back, page 1 is not started again
		choosePage(p, 0);
		assertEquals(0, p.getCurrentPageIndex());
		p.veto = true;
		choosePage(p, 1);
		idleFor(1000);
		// The vetoed move still reports 0>1. The pager then slides back, which reports 1>0.
		assertEquals("[0>1, 1>0, 0>1, 1>0]", p.changes.toString());
		assertEquals(0, p.getCurrentPageIndex());
		// Returning to a page does not start it again, so both start counts stay at 1.
		assertEquals(1, p.p1.starts);
		assertEquals(1, p.p0.starts);

		// each page once
		p.updateAllData();
		p.onConfigurationChanged(p.getResources().getConfiguration());
		idle();
		// updateAllData reaches p0 once, and the configuration change reaches p1 once.
		assertEquals(1, p.p0.updates);
		assertEquals(1, p.p1.configs);
		// Destroying the activity destroys each page once.
		pc.pause().stop().destroy();
		assertEquals(1, p.p0.destroys);
		assertEquals(1, p.p1.destroys);
	}

	@Test
	public void setCurrentPageBeforeCreateOnlyChoosesTheDefaultPage() {
		WaitCursor2.startup(RuntimeEnvironment.getApplication());
		ShadowSettings.setCanDrawOverlays(true);
		ActivityController<Pages> c = Robolectric.buildActivity(Pages.class);
		// Calling setCurrentPage before setup only chooses the first page, so page 1 starts and
		// page 0 never does.
		c.get().setCurrentPage(1);
		Pages p = c.setup().get();
		idle();
		idle();
		assertEquals(1, p.p1.starts);
		assertEquals(0, p.p0.starts);
	}

	// ---------------------------------------------------------------- AfvPageFragmentActivity

	public static class Frag extends AfvTabFragment {
		String title;
		boolean allowFocus = true, allowLeave = true;
		int loads, updates, lost;

		/**
		 * The public no-argument constructor lets the system re-create the fragment. A fragment
		 * built this way has a null title.
		 */
		public Frag() {}
		Frag(String title) { this.title = title; }

		@Override public String getTabTitle() { return title; }
		@Override public Object getBusinessRule() { return null; }
		@Override public int getLayoutId() { return android.R.layout.simple_list_item_1; }
		@Override protected void loadData() { loads++; }
		@Override protected void loadControls(View v) {}
		@Override public void updateView() { updates++; }
		@Override public void onLostFocusTab() { lost++; }
		@Override public boolean isAllowFocusTab() { return allowFocus; }
		@Override public boolean isAllowLostFocusTab() { return allowLeave; }
	}

	public static class Fragments extends AfvPageFragmentActivity {
		/**
		 * Read by isUsingActionBarWithTabs. It is set before each build, and the tab test resets
		 * it in finally so other tests see false.
		 */
		static boolean tabs;
		final Frag f0 = new Frag("Zero"), f1 = new Frag("Um");
		int inits;

		/**
		 * 4242 is not a real layout. The setContentView override below builds a ViewPager with id
		 * 4243 in code instead of inflating anything.
		 */
		@Override public int getLayoutId() { return 4242; }
		@Override public int getViewPagerId() { return 4243; }
		@Override public void setContentView(int layoutResID) {
			ViewPager vp = new ViewPager(this);
			vp.setId(getViewPagerId());
			setContentView(vp);
		}
		@Override public void onCreateBussinessRules() {}
		@Override public void addFragmentTabs() { addTab(f0); addTab(f1); }
		@Override public void initialize() { inits++; }
		@Override public boolean isUsingActionBarWithTabs() { return tabs; }
	}

	@Test
	public void fragmentPagesListNavigationWithFocusVetoAndLoadDataOnce() {
		Fragments.tabs = false;
		Fragments a = Robolectric.buildActivity(Fragments.class).setup().get();
		idleFor(200);
		ActionBar bar = a.getActionBar();
		// Without tabs the action bar uses list navigation with one item per fragment.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(2, bar.getNavigationItemCount());
		assertSame(a.f0, a.getCurrentTab());
		assertEquals(1, a.f0.loads);
		// The first tab is loaded and shown once at start.
		assertEquals(1, a.f0.updates);
		ViewPager vp = (ViewPager) a.findViewById(4243);

		// the current tab refuses to lose focus: the pager stays
		a.f0.allowLeave = false;
		a.onNavigationItemSelected(1, 1);
		idleFor(200);
		// Leaving is refused, so the pager stays on item 0 and f1 is not loaded.
		assertEquals(0, vp.getCurrentItem());
		assertSame(a.f0, a.getCurrentTab());
		assertEquals(0, a.f1.loads);

		a.f0.allowLeave = true;
		a.onNavigationItemSelected(1, 1);
		idleFor(200);
		assertEquals(1, vp.getCurrentItem());
		assertSame(a.f1, a.getCurrentTab());
		// f0 is told once that it lost focus, and f1 loads for the first time.
		assertEquals(1, a.f0.lost);
		assertEquals(1, a.f1.loads);
		assertEquals(1, bar.getSelectedNavigationIndex());

		// back again: loadData is not repeated, updateView is
		a.onNavigationItemSelected(0, 0);
		idleFor(200);
		assertSame(a.f0, a.getCurrentTab());
		assertEquals(1, a.f0.loads);
		// loadData stays at 1 while updateView has now run three times.
		assertEquals(3, a.f0.updates);
		assertEquals(1, a.inits);
	}

	@Test
	public void fragmentPagesTabNavigation() {
		Fragments.tabs = true;
		try {
			Fragments a = Robolectric.buildActivity(Fragments.class).setup().get();
			idleFor(200);
			ActionBar bar = a.getActionBar();
			assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
			assertEquals(2, bar.getTabCount());
			assertEquals("Um", bar.getTabAt(1).getText());
			// Selecting the second action bar tab makes f1 current and loads it once.
			bar.selectTab(bar.getTabAt(1));
			idleFor(200);
			assertSame(a.f1, a.getCurrentTab());
			assertEquals(1, a.f1.loads);
		} finally {
			Fragments.tabs = false;
		}
	}
}
