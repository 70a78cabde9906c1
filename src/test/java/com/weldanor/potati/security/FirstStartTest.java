package com.weldanor.potati.security;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FirstStartTest extends AppTest {

    @Test
    public void firstStartShowsParentLogin() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        AccountLoginActivity login = next(AccountLoginActivity.class);
        assertNotNull(login.findViewById(R.id.email));
    }
}
