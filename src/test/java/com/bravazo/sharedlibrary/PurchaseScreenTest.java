package com.bravazo.sharedlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bravazo.picfolio.AppTestRunner;
import com.bravazo.picfolio.StubAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen against RevenueCat with no store behind it: it opens, grants nothing, and the offerings request ends in its error. */
@RunWith(AppTestRunner.class)
public class PurchaseScreenTest {

    @Test
    public void purchaseScreenOpensUnpaidAndOfflineOfferingsEndInTheError() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        StubAccount.remoteConfigDefaults(app);
        // a store user registered at an earlier start: the app logs it in to RevenueCat again
        prefs.edit().putString(IAP.IAP_REGISTERED_USER, "store-user").commit();
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.INTERNET); // the runner's grant does not reach checkCallingOrSelfPermission
        IAP.registerExisting(app);

        // the intent IAP.innerShow sends
        IAPActivity iap = Robolectric.buildActivity(IAPActivity.class, new Intent(app, IAPActivity.class).putExtra("business", false)).setup().get();
        assertFalse(iap.isFinishing());
        assertEquals(app.getString(R.string.iap_trial_expired_title), ((TextView) iap.findViewById(R.id.title)).getText().toString());

        IAP.innerShow(iap, false);
        StubAccount.await(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(iap).getNextStartedActivity());
        assertNull(IAP.getSPackages());
        assertFalse(IAP.isEntitled(app));
        assertFalse(prefs.getBoolean(IAP.ENTITLEMENT_STANDARD, false));
    }
}
