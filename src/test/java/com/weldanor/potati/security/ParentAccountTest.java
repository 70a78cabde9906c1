package com.weldanor.potati.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.weldanor.potati.security.manager.ApplicationManager;

import org.junit.Test;

public class ParentAccountTest extends AppTest {

    @Test
    public void parentSignsInToAccountHome() throws Exception {
        server.createAccount("anne@example.com", "secret1", "Anne", "Martin", 1, "Rex");

        signIn("anne@example.com", "secret1");

        AccountHomeActivity home = next(AccountHomeActivity.class);
        assertNotNull(home);
        assertEquals("anne@example.com", ApplicationManager.getLogin().login);
    }
}
