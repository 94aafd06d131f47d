package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravazo.sharedlibrary.IAP;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigInteger;
import java.security.MessageDigest;

/** Sign-in as on a device (the redirect resolved, the install's permissions) registers the account with the store (RevenueCat, offline here); a refresh then grants nothing. */
@RunWith(AppTestRunner.class)
public class StoreRegistrationTest {
    @Rule public StubAccount stub = new StubAccount(false); // the manifest's Application, signed in through the redirect's route

    @Test
    public void signInRegistersTheStoreUserAndRefreshGrantsNothing() throws Throwable {
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(StubAccount.EMAIL.getBytes())));
        assertEquals(new StringBuilder(md5).reverse().toString(), stub.prefs.getString(IAP.IAP_REGISTERED_USER, null));
        assertEquals(StubAccount.EMAIL, stub.prefs.getString(IAP.IAP_REGISTERED_EMAIL, null));
        assertTrue(IAP.isGooglePlayRegistered(stub.context));

        IAP.refreshPurchases(stub.context); // as the settings screens do on opening
        await(() -> false, 10000); // the store's answers (network errors) arrive on the main looper
        assertFalse(IAP.isEntitled(stub.context));
        assertFalse(stub.prefs.contains(IAP.ENTITLEMENT_STANDARD) || stub.prefs.contains(IAP.ENTITLEMENT_TRIAL) || stub.prefs.contains(IAP.IAP_LAST_SYNC));
    }
}
