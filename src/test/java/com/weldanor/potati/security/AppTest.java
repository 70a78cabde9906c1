/*
 * Base for the app's Robolectric tests. Before each test it takes the application, starts or
 * reuses the JSON server, and empties the server's state and recorded calls. It also clears, by
 * reflection, the singletons and cached users that the app's managers, receiver and service keep
 * in statics, so each test sees them as a new process would. After each test it checks that every
 * START broadcast went to the app's own package, then waits until no app code runs on another
 * thread. Subclasses drive screens through the static helpers, which all advance the main looper:
 * next follows started activities, bringUp runs a lifecycle, and waitFor polls a condition for up
 * to 20 seconds.
 */
package com.weldanor.potati.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.weldanor.potati.security.data.DBOpenHelper;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ChildWebManager;
import com.weldanor.potati.security.manager.RemoteImageCacheManager;
import com.weldanor.potati.security.manager.ToastManager;
import com.weldanor.potati.security.receiver.EventReceiver;
import com.weldanor.potati.security.service.SecurityService;
import com.weldanor.potati.server.JsonServer;
import com.weldanor.potati.server.State;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the app under Robolectric as a device would: real activities, runnables, tasks and providers, against the JSON
 * server stand-in of stubs/server. Static state of the app outlives a test in Robolectric's sandbox, so it is reset
 * before each one, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set anew in resetProcess before every test, so it is never null inside a test method.
     */
    protected Application app;
    /**
     * The server's shared state: subclasses create accounts, children and rules on it, and read
     * back from it what the app saved.
     */
    protected State server;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = JsonServer.ensureStarted().state();
        // The server is reset rather than restarted. Its state and its list of recorded calls are
        // emptied, so counts such as the number of saveChild calls start at zero in every test.
        server.reset();
        JsonServer.ensureStarted().calls.clear();
        // ApplicationManager has its own reset, but the other classes are set by reflection. A
        // renamed or removed field makes every test fail here with NoSuchFieldException.
        ApplicationManager.reset();
        // Each of these keeps a singleton in a static named instance; it is cleared so none is
        // carried over from the previous test's application.
        for (Class<?> c : new Class<?>[] {DBOpenHelper.class, ChildWebManager.class, RemoteImageCacheManager.class, ToastManager.class}) {
            reset(c, "instance", null);
        }
        // Both classes keep the child, parent and software in statics, cleared so a user signed in
        // by one test is not seen by the next.
        for (Class<?> c : new Class<?>[] {EventReceiver.class, SecurityService.class}) {
            reset(c, "child", null);
            reset(c, "parent", null);
            reset(c, "software", null);
        }
        // lastTaskId is set to 0, not null, because Field.set cannot unbox null into a primitive
        // field and would throw.
        reset(SecurityService.class, "lastTaskId", 0);
        reset(SecurityService.class, "lastCn", null);
    }

    /** The START event carries the parent or the child: each one the app sent reached its own receiver alone. */
    @After
    public void startEventsStayInTheApp() {
        // Every broadcast sent during the test is checked; a START broadcast with no package, or
        // with another package, fails the test.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.weldanor.potati.security.event.action.START".equals(sent.getAction())) {
                assertEquals(app.getPackageName(), sent.getPackage());
            }
        }
    }

    /**
     * Lets the work the test left running (threads, tasks and the callbacks they post) end in the test's own app, as it
     * would before its process goes: run on, it would set the statics of the next test, such as the database helper.
     */
    @After
    public void backgroundWorkEnds() throws Exception {
        // Counts quiet checks in a row; it is an array so the lambda can change it.
        final int[] quiet = {0};
        waitFor("background work", () -> {
            // Tasks still running on AsyncTask's shared pool count as busy.
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            // Any other thread with a frame of the app's package in its stack also counts as busy,
            // which covers plain threads such as the rule sync.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    // The start command's own main thread waits in Start.main until the run ends: it is not app work.
                    busy |= thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.weldanor.potati.security.")
                            && !frame.getClassName().equals(Start.class.getName());
                }
            }
            // A busy check resets the count, so work that pauses between steps, or posts a
            // callback that starts more, is not taken as ended. The wait ends only after three
            // quiet checks in a row, each after the main looper has run.
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] > 2;
        });
    }

    /**
     * Works on static fields only, since the target given to set is null; the value must fit the
     * field's type.
     */
    private static void reset(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the app and signs the parent in through the login form, as a user does on a fresh device. */
    public static void signIn(String email, String password) throws Exception {
        // setup runs MainActivity to resumed; on an empty state it leads to the login screen,
        // which next brings up.
        Robolectric.buildActivity(MainActivity.class).setup();
        AccountLoginActivity login = next(AccountLoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click only starts the sign-in; callers follow its outcome with next or waitFor.
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Brings a screen up as the device does: one that finishes in onCreate goes no further. */
    public static <T extends Activity> T bringUp(Class<T> screen, Intent intent) {
        // Only create runs at first, because a screen may call finish in onCreate, and the system
        // would not start or resume it then.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return controller.get();
    }

    /** Brings up the screen the app started, which the user leaves a moment while it loads and comes back to. */
    public static <T extends Activity> T leftWhileLoading(Class<T> screen) {
        // Takes the next intent the app started, so it must follow the click that started it. The
        // pause and second resume come before visible, as when the user leaves during loading.
        return Robolectric.buildActivity(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                .create().start().postCreate(null).resume().pause().resume().visible().get();
    }

    /** The user leaves the screen a moment (another app, the display off) and comes back to it. */
    public static void leaveAndComeBack(Activity screen) {
        // Goes through the instrumentation rather than a controller, so it works on any screen,
        // however it was built.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    /** The text of the last toast the app showed. */
    public static String toast() {
        // String.valueOf turns a missing toast into "null", so callers can compare with equals
        // without a null check.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The account home, once its grid of options is filled. */
    public static AccountHomeActivity loaded(final AccountHomeActivity home) throws Exception {
        // The adapter is set once loading ends, so a non-null adapter marks the grid as filled.
        waitFor("grid", () -> ((GridView) home.findViewById(R.id.grid_view)).getAdapter() != null);
        return home;
    }

    /** Whether the screen's content shows once its fades have had their time, as on a device. */
    public static boolean showsContent(Activity screen) {
        // Advances the looper clock by one second so posted fades run. The alpha must be exactly
        // 1, so a fade still running counts as not shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View content = screen.findViewById(R.id.content_view);
        return content.getVisibility() == View.VISIBLE && content.getAlpha() == 1;
    }

    /** Picks an item of the screen's options menu, as a tap on it does. */
    public static void menu(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
    }

    /** Runs the main looper, as the device would between events, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, 20 seconds, not looper time, so slow background threads
        // get real time to finish.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Queued main-thread work runs before each check, so callbacks posted from background
            // threads are delivered. A condition already true returns before any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop on time-out.
                fail("timed out waiting for " + what);
            }
            // Sleeps between tries so background threads can move on.
            Thread.sleep(10);
        }
    }

    /**
     * Follows the app to the given screen: each screen that the app starts on the way comes up in turn, as on a
     * device, until the given one does.
     */
    public static <T extends Activity> T next(final Class<T> screen) throws Exception {
        // A one-element array so the anonymous Callable can record the screen it found.
        final Activity[] found = new Activity[1];
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Intent intent;
                // Drains started intents in order and stops once the wanted screen is up. Intents
                // for another package, or with no component, are passed over and not brought up.
                while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                        // Each screen on the way is brought up, since a screen often starts the
                        // next one itself, during creation or later.
                        Activity started = bringUp(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                        if (screen.isInstance(started)) {
                            found[0] = started;
                        }
                    }
                }
                // Returning false keeps waitFor looping, so a screen started later by a background
                // task is still caught.
                return found[0] != null;
            }
        });
        // isInstance was checked before found was set, so this cast cannot fail.
        return screen.cast(found[0]);
    }
}
