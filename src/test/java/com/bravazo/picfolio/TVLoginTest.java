package com.bravazo.picfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Device-code login: the relay's code is shown, confirmed on another device, and the app's poll of /check logs the account in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TVLoginTest {
    @Test
    public void confirmedTvCodeWritesTheAccount() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FirebaseApp.initializeApp(context);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(com.bravazo.photos2.R.xml.remote_config_defaults);
        StubServer server = StubServer.start();
        try {
            ActivityController<TVLoginActivity> controller = Robolectric.buildActivity(TVLoginActivity.class);
            controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            TVLoginActivity activity = controller.create().get();
            TextView code = activity.findViewById(R.id.code);
            await(() -> code.length() > 0, 10000);
            assertEquals(server.lastTvCode(), code.getText().toString());

            server.confirmTvCode(server.lastTvCode(), "tv@example.com");
            await(activity::isFinishing, 30000);

            assertEquals("tv@example.com", prefs.getString("baseUser", null));
            List<Account> accounts = AccountFile.read(context, prefs, SDKHelper.openFileInput(context, AccountFile.FILENAME));
            assertEquals(1, accounts.size());
            assertNotNull(accounts.get(0).getRefreshToken());
            assertTrue(SDKHelper.getSessionBoolean(context, "istv"));
        } finally {
            server.stop();
        }
    }

    private static void await(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }
}
