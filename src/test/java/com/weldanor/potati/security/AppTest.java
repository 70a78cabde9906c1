package com.weldanor.potati.security;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.weldanor.potati.security.data.DBOpenHelper;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ChildWebManager;
import com.weldanor.potati.security.manager.RemoteImageCacheManager;
import com.weldanor.potati.security.manager.ToastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric as a device would: real activities, runnables, tasks and providers, against the JSON
 * server stand-in of stubs/server. Static state of the app outlives a test in Robolectric's sandbox, so it is reset
 * before each one, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApplicationManager.reset();
        for (Class<?> c : new Class<?>[] {DBOpenHelper.class, ChildWebManager.class, RemoteImageCacheManager.class, ToastManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper, as the device would between events, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the app to start the given screen, skipping others, and brings it up with its intent. */
    public static <T extends Activity> T next(final Class<T> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return Robolectric.buildActivity(screen, found[0]).setup().get();
    }
}
