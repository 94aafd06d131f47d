/*
 * Checks IAP's entitlement rules against preferences only. setUp loads Remote Config's defaults
 * and asserts that they make the app free. The first test sets and clears the trial, standard and
 * legacy flags in turn and checks isTrial, isLegacy and isEntitled after each step. The second
 * test checks that a pending payment entitles only while it is less than a day old.
 */
package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.bravazo.picfolio.AppTestRunner;
import com.bravazo.picfolio.StubAccount;
import org.robolectric.RuntimeEnvironment;

/** The purchase model: with Remote Config's defaults (iap_free true) only a trial, a legacy licence or a purchase entitles. */
@RunWith(AppTestRunner.class)
public class IAPTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        StubAccount.remoteConfigDefaults(context);
        // Checking isFree here makes both tests fail early if the defaults did not load.
        assertTrue(IAP.isFree());
    }

    @Test
    public void entitlementFollowsTrialPurchaseAndLegacyFlags() {
        // No flag is set yet, so being free alone does not entitle.
        assertFalse(IAP.isEntitled(context));

        prefs.edit().putBoolean(IAP.ENTITLEMENT_TRIAL, true).commit();
        assertTrue(IAP.isTrial(context));
        assertTrue(IAP.isEntitled(context));

        // a purchase ends the trial but keeps the entitlement
        prefs.edit().putBoolean(IAP.ENTITLEMENT_STANDARD, true).commit();
        assertFalse(IAP.isTrial(context));
        assertTrue(IAP.isEntitled(context));

        // clear() drops the trial and standard flags, so only the showedKenBurns flag remains to
        // mark a legacy install.
        prefs.edit().clear().putBoolean("showedKenBurns", true).commit();
        assertTrue(IAP.isLegacy(context));
        assertTrue(IAP.isEntitled(context));
    }

    @Test
    public void pendingPaymentEntitlesForOneDayOnly() {
        // A payment pending for one minute is within the day, so it entitles.
        prefs.edit().putLong("iap_payment_pending", System.currentTimeMillis() - 60_000L).commit();
        assertTrue(IAP.isEntitled(context));

        // A payment pending for a day and a minute has run out, so it no longer entitles.
        prefs.edit().putLong("iap_payment_pending", System.currentTimeMillis() - IAP.DAY - 60_000L).commit();
        assertFalse(IAP.isEntitled(context));
        // isEntitled also removes the expired pending key.
        assertFalse(prefs.contains("iap_payment_pending"));
    }
}
