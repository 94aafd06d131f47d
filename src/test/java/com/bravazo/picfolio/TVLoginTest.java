/*
 * Signs an account in through the StubAccount rule, then opens TVLoginActivity and waits until the
 * code it shows matches the last one the server issued. The server then confirms that code for a
 * second address, and the test waits for the activity to finish. Afterwards the base user
 * preference must name that address, and the account file must hold exactly one account with the
 * data layer's session. The istv session flag must also be set.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bravazo.picfolio.storage.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** Device-code login: the relay's code is shown, confirmed on another device, and the app's poll of /check logs that account in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TVLoginTest {
    @Rule public StubAccount stub = new StubAccount();

    @Test
    public void confirmedTvCodeWritesTheAccount() throws Throwable {
        ActivityController<TVLoginActivity> controller = Robolectric.buildActivity(TVLoginActivity.class);
        // The theme is set on the uncreated activity because an AppCompat activity needs an
        // AppCompat theme when it is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        TVLoginActivity activity = controller.create().get();
        TextView code = activity.findViewById(R.id.code);
        // The code comes back from the server asynchronously, and await runs the main looper until
        // the field has text.
        await(() -> code.length() > 0, 10000);
        assertEquals(stub.server.lastTvCode(), code.getText().toString());

        stub.server.confirmTvCode(stub.server.lastTvCode(), "tv@example.com");
        await(activity::isFinishing, 30000);

        assertEquals("tv@example.com", stub.prefs.getString("baseUser", null));
        List<Account> accounts = stub.accounts();
        assertEquals(1, accounts.size());
        // The sessions are compared, so the stored account must be the one the data layer now
        // uses, not the earlier sign-in's.
        assertEquals(stub.bravazo().getAccount().getSession(), accounts.get(0).getSession());
        assertTrue(SDKHelper.getSessionBoolean(stub.context, "istv"));
    }
}
