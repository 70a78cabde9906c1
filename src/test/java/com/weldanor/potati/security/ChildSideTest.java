/*
 * Drives the child-side screens and the security service under Robolectric. Setup creates a server
 * account with two children and installs three launcher apps, of which only two are written to the
 * apps_list preference. It also puts the app's own MainActivity on top of the task list. Each test
 * signs in, taps through the children home and a child home, and checks the screens, toasts and
 * dialogs that follow. The service is built from the last service start the app recorded. Time
 * moves through a frozen Joda clock plus the main looper's idleFor, and teardown destroys the
 * service and frees the clock.
 */
package com.weldanor.potati.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.data.provider.DomainsProvider;
import com.weldanor.potati.security.data.provider.TimePlanProvider;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.service.SecurityService;
import com.weldanor.potati.server.State;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The child side (J14-J17): two children, three apps of which the parent allowed music and paint. The security service
 * comes up with the start EventReceiver asked for, as the system would start it.
 */
public class ChildSideTest extends AppTest {

    /**
     * Each package is installed as a launchable activity. GAME is left out of apps_list, so it is
     * the one app the child may not run.
     */
    private static final String MUSIC = "org.example.music", PAINT = "org.example.paint", GAME = "org.example.game";

    /**
     * Set in setup. page looks up pager fragments by these children's ids, so index 0 and 1 follow
     * the order in which the children were added.
     */
    private State.Account account;
    /**
     * Stays null until service() is first called; later calls reuse it so the same instance gets
     * another start command. Teardown destroys it when set.
     */
    private ServiceController<SecurityService> service;

    @Before
    public void device() throws Exception {
        account = server.createAccount("anne@example.com", "secret1", "Anne", "Martin", 1, "Rex");
        server.addChild(account, "Lea", "Martin", 2, "2008-03-01");
        server.addChild(account, "Tom", "Martin", 1, "2010-05-02");
        // Each app gets a MAIN/LAUNCHER filter so the package manager reports it as a launchable
        // activity; without the filter it would not be offered as an app.
        for (String p : new String[] {MUSIC, PAINT, GAME}) {
            ComponentName cn = new ComponentName(p, p + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
        // Entries take the form package|activity. Only music and paint are stored, which is the
        // list the child home grid and the service compare against.
        prefs().putStringSet("apps_list",
                new HashSet<String>(Arrays.asList(MUSIC + "|" + MUSIC + ".Main", PAINT + "|" + PAINT + ".Main"))).commit();
        // Task 1 with this app's MainActivity on top is what the running-app check sees until a
        // test calls top again.
        top(1, app.getPackageName(), MainActivity.class.getName());
    }

    @After
    public void stopService() {
        // Most tests never start the service, so there may be nothing to destroy.
        if (service != null) {
            service.destroy();
        }
        // Tests that fix the Joda clock would otherwise leave the frozen time in place for the
        // next test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void childrenHomeHasAPagePerChildAndOpensTheChosenChild() throws Exception {
        signIn("anne@example.com", "secret1");
        HomeActivity home = children();
        ViewPager pager = (ViewPager) home.findViewById(R.id.content_view);
        // There is one page per child, titled in upper case, in the order the children were
        // created.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("LEA", pager.getAdapter().getPageTitle(0));
        assertEquals("TOM", pager.getAdapter().getPageTitle(1));
        // The drawable is compared through the resource id it was created from, not through its
        // pixels.
        assertEquals(R.drawable.avatar_female, shadowOf(((ImageButton) page(home, 0)).getDrawable()).getCreatedFromResId());
        // The licence check against the refusing server locks the browser.
        assertEquals(ApplicationManager.LOCK_BROWSER, ApplicationManager.getUserLocked());

        // The second page opens that child's home, whose name must appear somewhere in the visible
        // view tree.
        page(home, 1).performClick();
        assertNotNull(shown(next(ChildHomeActivity.class), "Tom"));

        // Settings go through the parent gate with the account-home request code before the
        // account home opens.
        menu(home, R.id.action_home_settings);
        gate(LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_HOME, "secret1");
        assertNotNull(next(AccountHomeActivity.class));
    }

    @Test
    public void childHomeShowsAllowedAppsLocksTheBrowserAndOpensAnAppThroughTheGateway() throws Exception {
        GridView grid = (GridView) childHome().findViewById(R.id.grid_view);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            labels.add(((PackageVO) grid.getItemAtPosition(i)).getLabel());
        }
        // The two fixed entries come first, then the allowed apps in order. The allowed apps show
        // their activity names as labels; GAME is absent.
        assertEquals(Arrays.asList("My profile", "Browser", MUSIC + ".Main", PAINT + ".Main"), labels);
        // The browser entry's icon is checked through the drawable resource id it was created
        // from.
        assertEquals(R.drawable.ic_potati_bw, shadowOf(((PackageVO) grid.getItemAtPosition(1)).getIcon()).getCreatedFromResId());

        // Position 1 is the browser. Because the browser is locked, a dialog comes up and no
        // activity is started.
        tap(grid, 1);
        assertEquals("Browser locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(started());

        // Position 2 is the music app. It opens GatewayActivity, which in turn starts the app's
        // own component.
        tap(grid, 2);
        assertNotNull(next(GatewayActivity.class));
        assertEquals(new ComponentName(MUSIC, MUSIC + ".Main"), started().getComponent());
    }

    @Test
    public void childHomeQuitsThroughTheParentGateOnlyWhenTheParentAsked() throws Exception {
        ChildHomeActivity lea = childHome();
        // While children_logout_enabled is unset, close simply finishes the child home with no
        // gate.
        menu(lea, R.id.action_child_home_close);
        assertTrue(lea.isFinishing());
        // Reopens the second child's home from the children home, which is still there.
        page(children(), 1).performClick();

        // Once the preference is true, close needs the parent gate. Afterwards the children home
        // returns with a parent held and the pager on the closed child's page (item 1).
        prefs().putBoolean("children_logout_enabled", true).commit();
        menu(next(ChildHomeActivity.class), R.id.action_child_home_close);
        gate(LoginActivity.REQUEST_LOGIN_FOR_HOME, "secret1");
        HomeActivity home = children();
        assertNotNull(ApplicationManager.getParent());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.content_view)).getCurrentItem());
    }

    @Test
    public void childHomeAndChildrenHomeStillLoadWhenTheUserLeavesThemAMoment() throws Exception {
        signIn("anne@example.com", "secret1");
        page(children(), 0).performClick();
        // The screen is left while its data loads. If the pause dropped the load, its adapter
        // would never be set and the wait would fail.
        final ChildHomeActivity lea = leftWhileLoading(ChildHomeActivity.class);
        waitFor("apps", () -> ((GridView) lea.findViewById(R.id.grid_view)).getAdapter() != null);
        menu(lea, R.id.action_child_home_close);
        final HomeActivity home = leftWhileLoading(HomeActivity.class);
        waitFor("children", () -> ((ViewPager) home.findViewById(R.id.content_view)).getAdapter() != null);
    }

    @Test
    public void forbiddenAppLeadsToTheChildLockWhoseButtonsReturnToTheChildHome() throws Exception {
        childHome();
        // The child home asked EventReceiver for a start, and that recorded start is what the
        // service is built with; its start shows the protection toast.
        service();
        assertEquals("Potati protection started", toast());
        // Music is allowed, so two seconds of handlers start nothing.
        top(5, MUSIC, MUSIC + ".Main");
        elapse(0, 2000);
        assertNull(started());
        // The same task 5 now shows GAME, which is not in apps_list, so the child lock opens.
        top(5, GAME, GAME + ".Main");
        elapse(0, 2000);

        ChildLockActivity lock = next(ChildLockActivity.class);
        assertNotNull(shown(lock, "This application is not allowed."));
        // The child home, then the last allowed app on top of it (the latest start comes out first).
        shown(lock, "Back to " + MUSIC).performClick();
        assertEquals(MUSIC, started().getComponent().getPackageName());
        // The next start is the child home, carrying the child as a parcelable extra; the first
        // child here.
        Intent childHome = started();
        assertEquals("Lea", ((ChildUserVO) childHome.getParcelableExtra(ChildHomeActivity.EXTRA_CHILD)).firstname);
        // The home button starts ChildHomeActivity directly.
        lock.findViewById(R.id.child_lock_home).performClick();
        assertEquals(ChildHomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void childTimeCountsDownThenTimeOutLocksTheChildrenHomeUntilAParentRestartsIt() throws Exception {
        // The duration is stored as a string of minutes, 30 here.
        prefs().putString("time_control_duration", "30").commit();
        // The clock is frozen at the current time so that elapse shifts it by exact amounts.
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis());
        ChildHomeActivity childHome = childHome();
        service();
        assertNotNull(shown(childHome, "30 min"));
        // Pausing and resuming the child home must not stop its countdown from updating.
        leaveAndComeBack(childHome);
        // Five minutes on the clock gives 30 − 5 = 25 min left, and tapping that text reports 5 of
        // 30 minutes used.
        elapse(5 * 60000, 1000);
        shown(childHome, "25 min").performClick();
        idle();
        assertEquals("5 of 30 minutes used.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The other 25 minutes use up the limit. The children home opens with EXTRA_TIME_OUT, and
        // a page then only toasts the time-limit error.
        elapse(25 * 60000, 1000);
        HomeActivity home = children();
        assertTrue(home.getIntent().getBooleanExtra(HomeActivity.EXTRA_TIME_OUT, false));
        assertEquals("Time is up", ((TextView) home.findViewById(R.id.timer_view)).getText());
        page(home, 0).performClick();
        assertEquals(app.getString(R.string.toast_error_child_time_limit), toast());
        assertNull(started());

        // Tapping the timer and confirming opens the gate with the time-control-reset code. A
        // wrong password first sets an error on the field and keeps the gate open.
        home.findViewById(R.id.timer_view).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final LoginActivity gate = gate(LoginActivity.REQUEST_LOGIN_FOR_TIME_CONTROL_RESET, "wrong11");
        waitFor("refusal", () -> ((EditText) gate.findViewById(R.id.password)).getError() != null);
        ((EditText) gate.findViewById(R.id.password)).setText("secret1");
        gate.findViewById(R.id.sign_in_button).performClick();
        // After the right password the full 30 minutes are back, and a page opens the child home
        // again.
        home = children();
        assertEquals("30 min left", ((TextView) home.findViewById(R.id.timer_view)).getText());
        page(home, 0).performClick();
        assertNotNull(next(ChildHomeActivity.class));
    }

    @Test
    public void timePlanEndSendsTheChildBackToTheLockedChildrenHome() throws Exception {
        // The clock is fixed at 17:50 today. The slot below covers minutes 480 to 1080 of day 0,
        // that is 8:00 to 18:00.
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().withTime(17, 50, 0, 0).getMillis());
        prefs().putBoolean("time_plan_enabled", true).commit();
        ContentValues slot = new ContentValues();
        slot.put("day", 0);
        slot.put("start", 8 * 60);
        slot.put("end", 18 * 60);
        app.getContentResolver().insert(TimePlanProvider.CONTENT_URI, slot);
        childHome();
        service();
        // Offline the service's session check only waits; the time plan needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // Fifteen minutes on both the clock and the handlers reach 18:05, past the slot's 18:00
        // end. The service therefore sends the child to the children home with EXTRA_TIME_PLAN.
        elapse(15 * 60000, 15 * 60000);
        final HomeActivity home = children();
        assertTrue(home.getIntent().getBooleanExtra(HomeActivity.EXTRA_TIME_PLAN, false));
        waitFor("time plan", () -> home.findViewById(R.id.time_plan_view).isShown());
        // Every page is refused; here the second child gets the time-plan toast and nothing
        // starts.
        page(home, 1).performClick();
        assertEquals(app.getString(R.string.toast_error_child_time_plan), toast());
        assertNull(started());
    }

    @Test
    public void serviceSessionCheckBringsTheParentsRulesIntoTheDomainsTable() throws Exception {
        signIn("anne@example.com", "secret1");
        children();
        // The rule is added on the server only after sign-in, so it can reach the device only
        // through the service's session check.
        server.addRule("user", account, "games.example.com", "*.games.example.com", "*", 0, "Games");
        service();
        // Thirty seconds of handlers start the session check's calls; the wait then polls the
        // domains table for the rule with action 0.
        elapse(0, 30000);
        waitFor("user rule", () -> {
            Cursor c = app.getContentResolver().query(DomainsProvider.CONTENT_URI, null, "domain = ? AND action = 0",
                    new String[] {"games.example.com"}, null);
            // Exactly one stored row counts; none, or a duplicate, keeps the wait going.
            boolean stored = c.getCount() == 1;
            c.close();
            return stored;
        });
    }

    @Test
    public void eventReceiverRestartsOnlyAStartedServiceAndBootForgetsTheChild() throws Exception {
        ChildUserVO lea = new ChildUserVO("Martin", "Lea", 2, "2008-03-01");
        // Before any start, neither an update nor a boot records a service start.
        send(new Intent(EventReceiver.ACTION_SERVICE_UPDATE));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(serviceStart());

        // A start carrying the child passes it on to the service. A later user-present event
        // repeats the start with the same child.
        send(new Intent(EventReceiver.ACTION_SERVICE_START).putExtra(EventReceiver.EXTRA_CHILD, lea));
        assertEquals("Lea", child(serviceStart()).firstname);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals("Lea", child(serviceStart()).firstname);
        send(new Intent(EventReceiver.ACTION_SERVICE_UPDATE));
        // An update adds EXTRA_UPDATE to the start. Boot completed then starts the service again
        // without the child.
        assertTrue(serviceStart().getBooleanExtra(SecurityService.EXTRA_UPDATE, false));
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(child(serviceStart()));

        // After a stop, an update once more starts nothing.
        send(new Intent(EventReceiver.ACTION_SERVICE_STOP));
        assertEquals(SecurityService.class.getName(), stopped());
        send(new Intent(EventReceiver.ACTION_SERVICE_UPDATE));
        assertNull(serviceStart());
    }

    @Test
    public void serviceInHomeModeSendsAnyAppButSystemOnesBackAndStopsOnScreenOff() throws Exception {
        // This start carries no child, which puts the service in home mode.
        send(new Intent(EventReceiver.ACTION_SERVICE_START));
        service();
        // The system UI package on top is left alone.
        top(3, "com.android.systemui", "com.android.systemui.Recents");
        elapse(0, 2000);
        assertNull(started());
        // Without a child even an allowed app goes back: to the gateway, as no task is known yet.
        top(3, MUSIC, MUSIC + ".Main");
        elapse(0, 2000);
        assertEquals(GatewayActivity.class.getName(), started().getComponent().getClassName());
        // Screen off reaches the receiver the service registered, which stops the service.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(SecurityService.class.getName(), stopped());
    }

    /** Brings the service up, or starts it again, with the last start the app asked for. */
    private void service() {
        // The loop drains the recorded starts, so intent ends as the latest one and older starts
        // cannot answer later serviceStart checks; it stays null when none was recorded.
        Intent intent = null;
        for (Intent start; (start = serviceStart()) != null; ) {
            intent = start;
        }
        // The first call builds and creates the service; later calls only swap the intent so the
        // same instance gets another onStartCommand.
        service = service == null ? Robolectric.buildService(SecurityService.class, intent).create() : service.withIntent(intent);
        service.startCommand(0, 1);
    }

    /** Moves the (frozen) Joda clock, then runs the handlers. Online, 30 s start the session check's calls. */
    private void elapse(long clockMillis, long handlerMillis) {
        // Only the Joda clock moves here. The looper keeps its own clock, which is why the handler
        // time is a separate amount.
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + clockMillis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(handlerMillis));
    }

    /** The foreground task, as the running-app check reads it. */
    private void top(int taskId, String pkg, String cls) {
        // The whole task list is replaced by this single task, so calling again with the same id
        // models another app coming to the front of one task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = taskId;
        task.topActivity = new ComponentName(pkg, cls);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void send(Intent intent) {
        // The broadcast is limited to this app's package. idle then runs the receivers before the
        // caller asserts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        idle();
    }

    /**
     * Runs what is due now without moving the looper's clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a fresh editor each time; callers must commit it or nothing is stored.
     */
    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    /**
     * Each call removes one recorded activity start, so successive calls read starts in the order
     * they were recorded; null once none are left.
     */
    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Takes the next recorded service stop and returns the class name of its component.
     */
    private String stopped() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    private Intent serviceStart() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Returns null when the start has no child extra, as after boot.
     */
    private static ChildUserVO child(Intent serviceStart) {
        return (ChildUserVO) serviceStart.getParcelableExtra(SecurityService.EXTRA_CHILD);
    }

    private static HomeActivity children() throws Exception {
        // The children list loads after the screen opens, so the helper waits until the pager has
        // its adapter.
        final HomeActivity home = next(HomeActivity.class);
        waitFor("children", () -> ((ViewPager) home.findViewById(R.id.content_view)).getAdapter() != null);
        return home;
    }

    private View page(HomeActivity home, int i) {
        // The tag follows FragmentPagerAdapter's naming, "android:switcher:" + container id + ":"
        // + item id, where the item id here is the child's server id.
        return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.content_view + ":"
                + account.children.get(i).id).getView().findViewById(R.id.section_home_image);
    }

    /** Signs the parent in and opens Lea's home, as she taps her page. */
    private ChildHomeActivity childHome() throws Exception {
        signIn("anne@example.com", "secret1");
        page(children(), 0).performClick();
        final ChildHomeActivity home = next(ChildHomeActivity.class);
        // Waits for the grid's adapter, which is set once the apps have loaded.
        waitFor("apps", () -> ((GridView) home.findViewById(R.id.grid_view)).getAdapter() != null);
        return home;
    }

    /** The parent gate for the action, answered with the parent's email and the given password. */
    private static LoginActivity gate(int action, String password) throws Exception {
        LoginActivity gate = next(LoginActivity.class);
        // The request code of the action is checked before the gate is answered.
        assertEquals(action, gate.getIntent().getIntExtra("com.weldanor.potati.security.login.extra.ACTION", 0));
        ((EditText) gate.findViewById(R.id.email)).setText("anne@example.com");
        ((EditText) gate.findViewById(R.id.password)).setText(password);
        gate.findViewById(R.id.sign_in_button).performClick();
        return gate;
    }

    private static void tap(GridView grid, int position) {
        // The position is passed as the item id too.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /** The shown view of the screen (action bar included) with the given text, or null. */
    private static View shown(android.app.Activity screen, String text) {
        // The search starts at the decor view so that action bar titles count as well.
        return find(screen.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Depth-first search returning the first match. isShown also requires every ancestor to be
        // visible, so text under a hidden parent never matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        // The loop condition repeats the instanceof check, so a leaf view goes straight on to
        // return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
