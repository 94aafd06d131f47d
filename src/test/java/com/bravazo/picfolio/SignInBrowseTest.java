package com.bravazo.picfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.bravazo.picfolio.storage.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Sign-in and browsing against the stand-in Google hosts, through the app's own tasks and data layer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SignInBrowseTest {
    @Rule public StubAccount stub = new StubAccount();

    @Test
    public void browserLoginWritesTheAccount() throws Throwable {
        List<Account> accounts = stub.accounts();
        assertEquals(1, accounts.size());
        assertEquals(stub.bravazo().getAccount().getSession(), accounts.get(0).getSession());
        assertNotNull(accounts.get(0).getRefreshToken());
        assertEquals(StubAccount.EMAIL, stub.prefs.getString("baseUser", null));
    }
}
