/*
 * Drives the parent's account screens end to end under Robolectric: a parent signs in, reaches the
 * account home and follows one of its options, which are adding a child, choosing apps, setting
 * time limits, clearing local storage and the web admin. Checks read the default shared
 * preferences, the provider tables, the server's accounts and the views on screen. slowDevice and
 * catchUp hold back the background tasks so a screen can be left and come back to before its data
 * loads. Dialogs are driven by clicking their rows and buttons, then idling the main looper so the
 * results land before each assertion.
 */
package com.weldanor.potati.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.weldanor.potati.security.adapter.pager.HomePagerAdapter;
import com.weldanor.potati.security.data.model.PackageVO;
import com.weldanor.potati.security.data.model.TimePlanVO;
import com.weldanor.potati.security.data.provider.DomainsProvider;
import com.weldanor.potati.security.data.provider.TimePlanProvider;
import com.weldanor.potati.security.manager.DeviceManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.task.data.TimePlanDataAsyncTask;
import com.weldanor.potati.security.util.pkg.ComponentUtil;
import com.weldanor.potati.server.State;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AccountAdminTest extends AppTest {

    /**
     * Apps in the package-bar-activity form that componentNameToString gives and the apps
     * preferences store; pick and ticked match rows against these strings.
     */
    private static final String PAINT = "org.example.paint|org.example.paint.Main";
    private static final String MUSIC = "org.example.music|org.example.music.Main";
    private static final String GAME = "org.example.game|org.example.game.Main";

    @Test
    public void accountHomeOffersItsOptions() throws Exception {
        AccountHomeActivity home = accountHome();

        ListAdapter grid = ((GridView) home.findViewById(R.id.grid_view)).getAdapter();
        // Four options: position 0 opens the apps screen, 1 the time limits, 2 the web admin and 3
        // the child form, as the other tests use them.
        assertEquals(4, grid.getCount());
        assertEquals("My\naccount", grid.getItem(2));
        // With no child yet the header button offers to add one; once a child exists it reads as
        // the start action instead.
        assertEquals("Add a child", ((Button) home.findViewById(R.id.header_button)).getText().toString());
    }

    @Test
    public void parentAddsAChild() throws Exception {
        accountHome().findViewById(R.id.header_button).performClick();
        AccountChildActivity form = next(AccountChildActivity.class);
        // Submitting the empty form flags the last name as required and saves nothing on the
        // server.
        menu(form, R.id.action_account_child_submit);
        assertEquals(app.getString(R.string.error_field_required),
                String.valueOf(((EditText) form.findViewById(R.id.account_child_lastName)).getError()));
        assertTrue(server.accounts.get(0).children.isEmpty());

        submitChild(form);
        // The next activity starts only once the server has saved the child.
        waitFor("child saved", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Set before the home is created, so the home's loading task is held back.
        PausedExecutorService background = slowDevice();
        AccountHomeActivity home = next(AccountHomeActivity.class);
        // Left and come back to while it loads the account, the home still shows its options.
        leaveAndComeBack(home);
        catchUp(background);
        assertTrue(showsContent(loaded(home)));
        State.Child lea = server.accounts.get(0).children.get(0);
        // The female button is stored as gender 2, and month index 2 of DatePicker is March,
        // stored as 2015-3-7.
        assertEquals("Lea Martin 2 2015-3-7", lea.firstname + " " + lea.lastname + " " + lea.gender + " " + lea.birthdate);
        assertEquals(app.getString(R.string.action_account_home_start), ((Button) home.findViewById(R.id.header_button)).getText());
        home.findViewById(R.id.header_button).performClick();
        final ViewPager pages = (ViewPager) next(HomeActivity.class).findViewById(R.id.content_view);
        waitFor("pages", () -> pages.getAdapter() != null);
        // The child added above is the first page of the home's pager.
        assertEquals("Lea", ((HomePagerAdapter) pages.getAdapter()).getChildren()[0].firstname);
    }

    @Test
    public void parentChoosesTheAppsOfAChild() throws Exception {
        install("org.example.paint");
        install("org.example.music");
        install("org.example.game");
        // Option 3 opens the child form, so the account has a child whose own apps key exists
        // below.
        option(accountHome(), 3);
        submitChild(next(AccountChildActivity.class));
        AccountHomeActivity home = loaded(next(AccountHomeActivity.class));
        option(home, 0);
        AccountAppsActivity apps = appsListed(next(AccountAppsActivity.class));
        // One row per installed app: paint and music are ticked and confirmed.
        assertEquals(3, pick(tap(apps, "apps_list"), DialogInterface.BUTTON_POSITIVE, PAINT, MUSIC));
        // A cancelled tick is neither stored nor shown when the dialog opens again.
        pick(tap(apps, "apps_list"), DialogInterface.BUTTON_NEGATIVE, GAME);
        assertEquals(new HashSet<String>(Arrays.asList(PAINT, MUSIC)), ticked(tap(apps, "apps_list")));
        int child = server.accounts.get(0).children.get(0).id;
        // The child's own list offers only the 2 apps chosen in apps_list; music is ticked there.
        assertEquals(2, pick(tap(apps, "child_" + child), DialogInterface.BUTTON_POSITIVE, MUSIC));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(new HashSet<String>(Arrays.asList(PAINT, MUSIC)), prefs.getStringSet("apps_list", null));
        assertEquals(Collections.singleton(MUSIC), prefs.getStringSet("child_" + child, null));
        apps.onBackPressed();
        // The apps screen is left and paused before the home is used again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(apps);

        home.findViewById(R.id.header_button).performClick();
        next(HomeActivity.class).findViewById(R.id.section_home_image).performClick();
        final GridView grid = (GridView) next(ChildHomeActivity.class).findViewById(R.id.grid_view);
        waitFor("child apps", () -> grid.getAdapter() != null);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            shown.add(((PackageVO) grid.getAdapter().getItem(i)).getClassName());
        }
        // Sorted so the check does not depend on the grid's order.
        Collections.sort(shown);
        // The child sees the application's two child activities and paint, but not music, which
        // was ticked in the child's own list, nor game, which was never chosen.
        assertEquals(Arrays.asList(ChildProfileActivity.class.getName(), ChildWebActivity.class.getName(), "org.example.paint.Main"), shown);
    }

    @Test
    public void storedAppChoicesAreMigratedThenClearedBySwitchingAppsOff() throws Exception {
        install("org.example.paint");
        install("org.example.music");
        // An entry holding the activity class only, without its package.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("apps_list", Collections.singleton("org.example.paint.Main")).commit();
        option(accountHome(), 0);
        AccountAppsActivity apps = appsListed(next(AccountAppsActivity.class));
        // Opening the screen rewrote the entry into the package-bar-activity form.
        assertEquals(Collections.singleton(PAINT), PreferenceManager.getDefaultSharedPreferences(app).getStringSet("apps_list", null));

        // appsListed switched other apps on; this second tap switches them off, which empties the
        // stored list and disables its preference.
        tap(apps, "apps_enabled");
        assertEquals(Collections.emptySet(), PreferenceManager.getDefaultSharedPreferences(app).getStringSet("apps_list", null));
        assertFalse(apps.findPreference("apps_list").isEnabled());
    }

    @Test
    public void appsScreenLeftAndUsedBeforeItsListLoads() throws Exception {
        install("org.example.paint");
        // Starts switched on: the tap at 658 turns it off and the one in appsListed at 661 turns
        // it back on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("apps_enabled", true).commit();
        Field listed = AccountAppsActivity.class.getDeclaredField("packages");
        listed.setAccessible(true);
        // packages is static, so it outlives one screen; null makes the screen list the installed
        // apps again.
        listed.set(null, null); // none yet, as in a new process
        option(accountHome(), 0);
        // Set before the screen is created, so listing the installed apps is held back until
        // catchUp.
        PausedExecutorService background = slowDevice();
        AccountAppsActivity apps = next(AccountAppsActivity.class);
        // Left and come back to, the list confirmed, then other apps switched off, before the installed apps are listed.
        leaveAndComeBack(apps);
        // The list is confirmed while it still has no rows.
        tap(apps, "apps_list").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(apps, "apps_enabled");
        assertFalse(apps.findPreference("apps_list").isEnabled());
        catchUp(background);
        // The listing held back still fills the dialog once it runs.
        appsListed(apps);
    }

    @Test
    public void parentSetsTimeLimits() throws Exception {
        option(accountHome(), 1);
        final AccountTimeActivity time = next(AccountTimeActivity.class);
        AlertDialog duration = tap(time, "time_control_duration");
        // Item 3 of the duration list stores 60 minutes.
        duration.getListView().performItemClick(null, 3, 3);
        duration.dismiss();
        // Idled so the dismissal and the stored value land before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60", PreferenceManager.getDefaultSharedPreferences(app).getString("time_control_duration", ""));
        assertEquals("60 minutes", time.findPreference("time_control_duration").getSummary().toString());

        PausedExecutorService background = slowDevice();
        // Saturday from 09:00 to 12:00, day 8 as the title at 685 shows.
        slot(tap(time, "timeplan_add"), 8, 9, 12);
        // Left and come back to while the slot is added, the screen still shows it.
        leaveAndComeBack(time);
        catchUp(background);
        waitFor("slot", () -> time.findPreference("timeplan_item_0") != null);
        slot(tap(time, "timeplan_add"), 1, 14, 18);
        waitFor("slots", () -> time.findPreference("timeplan_item_1") != null);
        // Equal start and end hours are refused with a toast and add no row.
        slot(tap(time, "timeplan_add"), 1, 14, 14);
        assertEquals(app.getString(R.string.toast_account_time_plan_bad_times), toast());
        assertEquals("SATURDAY: 09:00 - 12:00", time.findPreference("timeplan_item_0").getTitle().toString());
        // Each row is day, start and end in minutes from midnight, sorted by day: 14 * 60 = 840
        // and 18 * 60 = 1080, 9 * 60 = 540 and 12 * 60 = 720.
        assertEquals(Arrays.asList("1 840 1080", "8 540 720"), table(TimePlanProvider.CONTENT_URI, null, "day"));

        // The neutral button of a slot's dialog removes that slot.
        tap(time, "timeplan_item_0").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("slot removed", () -> table(TimePlanProvider.CONTENT_URI, null, "day").equals(Arrays.asList("1 840 1080")));
    }

    @Test
    public void timePlanOfADayReadsItsOwnSlots() throws Exception {
        // get waits for the task to end, so the slots are stored before they are read.
        new TimePlanDataAsyncTask(app).execute(51, new TimePlanVO[] {new TimePlanVO(0, 60, 120), new TimePlanVO(1, 60, 180),
                new TimePlanVO(2, 60, 240), new TimePlanVO(6, 60, 300), new TimePlanVO(8, 60, 360)}).get();

        // 8 June 2024 is a Saturday and matches slots of days 0, 2 and 8; Thursday 6 June matches
        // 0, 1 and 6.
        assertEquals(Arrays.asList(0, 2, 8), days(new DateTime(2024, 6, 8, 10, 0)));
        assertEquals(Arrays.asList(0, 1, 6), days(new DateTime(2024, 6, 6, 10, 0)));
        // Asked by day numbers, weekdays (1) and Saturday (8): one slot each.
        assertEquals(2, ((TimePlanVO[]) new TimePlanDataAsyncTask(app).execute(52, 1, 8).get().get(52)).length);
    }

    @Test
    public void parentClearsLocalStorage() throws Exception {
        AccountHomeActivity home = accountHome();
        File cache = new File(DeviceManager.getLocalCache(app));
        // A file in the local cache, so its removal can be checked.
        assertTrue(cache.mkdirs() && new File(cache, "picture.png").createNewFile());
        ContentValues userRule = new ContentValues();
        userRule.put("id", 9000);
        // A domains row with an id the clearing is expected to drop.
        app.getContentResolver().insert(DomainsProvider.CONTENT_URI, userRule);
        option(home, 0);
        AccountAppsActivity apps = next(AccountAppsActivity.class);

        tap(apps, "local_storage").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clearing finishes in the background; the rule with id 1 coming back marks its end.
        waitFor("seed rules back", () -> table(DomainsProvider.CONTENT_URI, "id = 1", null).size() == 1);
        assertTrue(table(DomainsProvider.CONTENT_URI, "id = 9000", null).isEmpty());
        assertFalse(cache.exists());
        assertFalse(apps.findPreference("local_storage").isEnabled());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is an UPDATE action.
        assertEquals("com.weldanor.potati.security.event.action.UPDATE", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void parentOpensWebAdminAndComesBackRefreshed() throws Exception {
        option(accountHome(), 2);
        AccountWebActivity web = next(AccountWebActivity.class);
        final WebView page = (WebView) web.findViewById(R.id.webView);
        // The admin page is loaded with the proxy session id and the default locale.
        assertEquals("http://localhost:8089/admin/?sid=" + ProxyManager.getSessionId() + "&locale=" + Locale.getDefault(),
                shadowOf(page).getLastLoadedUrl());

        menu(web, R.id.action_account_web_close);
        next(AccountHomeActivity.class);
        assertEquals(app.getString(R.string.toast_account_web_update), toast());
        // Closing the web admin returns to the account home with a toast and finishes the web
        // screen.
        assertTrue(web.isFinishing());
    }

    @Test
    public void withoutParentAccountHomeGivesWayAndLockedAccountOpensAccountPage() throws Exception {
        // An account that already has a child, so signing in leads to the home rather than the
        // account home.
        server.addChild(server.createAccount("anne@example.com", "secret1", "Anne", "Martin", 1, "Rex"), "Lea", "Martin", 2, "2015-03-07");
        signIn("anne@example.com", "secret1");
        next(HomeActivity.class);
        AccountHomeActivity noParent = bringUp(AccountHomeActivity.class, new Intent(app, AccountHomeActivity.class));
        menu(next(HomeActivity.class), R.id.action_home_settings);
        // Opening settings from the home finishes the account home that was brought up directly.
        assertTrue(noParent.isFinishing());

        LoginActivity gate = next(LoginActivity.class);
        ((EditText) gate.findViewById(R.id.email)).setText("anne@example.com");
        ((EditText) gate.findViewById(R.id.password)).setText("secret1");
        // The settings first ask to sign in again.
        gate.findViewById(R.id.sign_in_button).performClick();
        option(loaded(next(AccountHomeActivity.class)), 2);
        WebView page = (WebView) next(AccountWebActivity.class).findViewById(R.id.webView);
        // From here option 2 loads the admin account page rather than the session admin url of the
        // previous test.
        assertEquals(ProxyManager.getAdminUrl() + app.getString(R.string.app_admin_account_suffix), shadowOf(page).getLastLoadedUrl());
    }

    /** A parent with no child signs in to the account home. */
    private AccountHomeActivity accountHome() throws Exception {
        // No child is added, so the account home offers to add one.
        server.createAccount("anne@example.com", "secret1", "Anne", "Martin", 1, "Rex");
        signIn("anne@example.com", "secret1");
        return loaded(next(AccountHomeActivity.class));
    }

    /** Holds back the app's background tasks, as a slow device does, until catchUp. */
    private static PausedExecutorService slowDevice() {
        PausedExecutorService background = new PausedExecutorService();
        // Every AsyncTask started from now on is queued in this executor instead of run.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    /** Runs the background tasks held back; later ones run at once again. */
    private static void catchUp(PausedExecutorService background) {
        // Cleared before runAll, so tasks started by the held ones run at once instead of being
        // held again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
    }

    /** Taps an option of the account home's grid. */
    private static void option(AccountHomeActivity home, int position) {
        GridView grid = (GridView) home.findViewById(R.id.grid_view);
        // performItemClick needs a row view, built here from the adapter; the position also serves
        // as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Submits the child form for Lea Martin, a girl born 2015-03-07. */
    private static void submitChild(AccountChildActivity form) throws Exception {
        ((EditText) form.findViewById(R.id.account_child_lastName)).setText("Martin");
        ((EditText) form.findViewById(R.id.account_child_firstName)).setText("Lea");
        ((RadioButton) form.findViewById(R.id.account_child_gender_female)).setChecked(true);
        ((DatePicker) form.findViewById(R.id.account_child_birthdate)).updateDate(2015, 2, 7);
        menu(form, R.id.action_account_child_submit);
    }

    /** Installs a launchable app, as a device holds them. */
    private void install(String pkg) {
        // The activity alone is not enough: the MAIN and LAUNCHER filter makes the package manager
        // return it as a launchable app.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /** The apps screen, once it has listed the installed apps; other apps are switched on. */
    private static AccountAppsActivity appsListed(final AccountAppsActivity apps) throws Exception {
        // Assumes other apps start switched off, so this tap switches them on.
        tap(apps, "apps_enabled");
        waitFor("apps", () -> {
            // Opened and dismissed on each try, so dialogs do not pile up while the listing runs.
            AlertDialog dialog = tap(apps, "apps_list");
            dialog.dismiss();
            return ((ListView) shadowOf(dialog).getView()).getAdapter().getCount() > 0;
        });
        return apps;
    }

    /** Taps a preference of a settings screen; returns the latest dialog. */
    private static AlertDialog tap(PreferenceActivity screen, String key) {
        // The root adapter lists the preferences in the same order as the rows of the screen's
        // list view, so an index fits both.
        ListAdapter items = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (key.equals(((Preference) items.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // When the tap opens no dialog, as for a checkbox, this is an older dialog and callers
        // ignore it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the rows of the given apps in a list dialog, then the button; returns the number of rows. */
    private static int pick(AlertDialog dialog, int button, String... apps) {
        ListView list = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter, and a click toggles that app's tick.
            View row = list.getAdapter().getView(i, null, list);
            if (Arrays.asList(apps).contains(ComponentUtil.componentNameToString((PackageVO) list.getAdapter().getItem(i)))) {
                row.performClick();
            }
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counted after the button, but the list keeps its rows, so this is the number of apps
        // offered.
        return list.getAdapter().getCount();
    }

    /** The apps ticked in a list dialog, which is then closed. */
    private static Set<String> ticked(AlertDialog dialog) {
        ListView list = (ListView) shadowOf(dialog).getView();
        Set<String> ticked = new HashSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Read from a freshly built row, so it shows the adapter's state rather than an
            // on-screen view.
            if (((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox)).isChecked()) {
                ticked.add(ComponentUtil.componentNameToString((PackageVO) list.getAdapter().getItem(i)));
            }
        }
        dialog.dismiss();
        return ticked;
    }

    /** Fills the time plan dialog, then OK. */
    private static void slot(AlertDialog dialog, int day, int startHour, int endHour) {
        ((Spinner) dialog.findViewById(R.id.time_plan_day)).setSelection(day);
        ((TimePicker) dialog.findViewById(R.id.time_plan_start)).setCurrentHour(startHour);
        ((TimePicker) dialog.findViewById(R.id.time_plan_end)).setCurrentHour(endHour);
        // Idled so the slot is handled before the caller's next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a table as "column column...", in order. */
    private List<String> table(Uri uri, String selection, String order) {
        List<String> rows = new ArrayList<String>();
        // A null projection returns every column, joined by spaces below; a null order leaves the
        // order to the database.
        Cursor c = app.getContentResolver().query(uri, null, selection, null, order);
        while (c.moveToNext()) {
            String row = c.getString(0);
            for (int i = 1; i < c.getColumnCount(); i++) {
                row += " " + c.getString(i);
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /** The days of the slots the time plan holds for a moment. */
    private List<Integer> days(DateTime moment) throws Exception {
        List<Integer> days = new ArrayList<Integer>();
        // The result is read under the same key the task was run with.
        for (TimePlanVO slot : (TimePlanVO[]) new TimePlanDataAsyncTask(app).execute(52, moment).get().get(52)) {
            days.add(slot.getDay());
        }
        Collections.sort(days);
        return days;
    }
}
