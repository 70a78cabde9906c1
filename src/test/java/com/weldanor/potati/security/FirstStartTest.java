/*
 * Checks a first launch with no stored login: MainActivity leads to the parent login form. The
 * test then waits for the server-info call and the stored time offset, expects the offset to be
 * within two seconds, and expects the bundled domain rules to be seeded.
 */
package com.weldanor.potati.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.weldanor.potati.security.data.provider.DomainsProvider;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.server.JsonServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstStartTest extends AppTest {

    @Test
    public void firstStartShowsParentLogin() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        AccountLoginActivity login = next(AccountLoginActivity.class);
        assertNotNull(login.findViewById(R.id.email));

        // The login screen reads the server time (seconds) and stores its offset (ms) in the info row.
        waitFor("server time read", () -> JsonServer.ensureStarted().calls.contains("getServerInfo") && ApplicationManager.getDbInfo() != null);
        // The wait lasts at least one more second after the info row exists, leaving time for the
        // offset to be written before it is read.
        final long stored = System.currentTimeMillis() + 1000;
        waitFor("server time stored", () -> System.currentTimeMillis() > stored);
        // The server's clock is this machine's: the offset is under a second (the timestamp is in whole seconds).
        assertTrue(Math.abs(ApplicationManager.getDbInfo().getServerDelay()) < 2000);
        // raw/domains seeds the domain rules.
        waitFor("seeded domain rules", () -> {
            // One row for this domain shows that the seed list was loaded.
            Cursor c = app.getContentResolver().query(DomainsProvider.CONTENT_URI, null, "domain = ?", new String[] {"wikipedia.org"}, null);
            boolean found = c.getCount() == 1;
            c.close();
            return found;
        });
    }
}
