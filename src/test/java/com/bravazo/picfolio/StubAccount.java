package com.bravazo.picfolio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bravazo.picfolio.operations.Bravazo;
import com.bravazo.picfolio.storage.Account;
import com.bravazo.picfolio.storage.AccountFile;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Test rule: starts the stand-in server with the sample albums, loads Remote Config's defaults and signs
 * EMAIL in through the browser redirect that AltLoginActivity receives (AltLoginAsyncTask). With the manifest's
 * Application, that one is the data layer's; {@code new StubAccount(false)} leaves the store registration to the login. Use as
 * {@code @Rule public StubAccount stub = new StubAccount();}
 */
public class StubAccount extends ExternalResource {
    public static final String EMAIL = "user@example.com";
    public StubServer server;
    public Context context;
    public SharedPreferences prefs;
    /** Whether the store registration that the Application runs at start counts as done: login then skips RevenueCat. */
    private final boolean registered;

    public StubAccount() { this(true); }

    public StubAccount(boolean registered) { this.registered = registered; }

    @Override
    protected void before() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device; the photo cache lives there
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // a 4 GB disk, half free (the viewer checks before it downloads)
        // the data layer reaches the context through Application.sInstance, which Application.onCreate sets
        if (!(context instanceof Application)) {
            Application.sInstance = new Application();
            ReflectionHelpers.callInstanceMethod(ContextWrapper.class, Application.sInstance, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context.class, context));
        }
        remoteConfigDefaults(context);
        server = StubServer.start();
        server.seedSamples(EMAIL);
        if (registered)
            prefs.edit().putString(com.bravazo.sharedlibrary.IAP.IAP_REGISTERED_USER, "registered").commit();
        login(server.authorize(EMAIL, Constants.OAUTH_SCOPES));
    }

    @Override
    protected void after() {
        if (server != null) server.stop();
        Bravazo.INSTANCE = null;
        Application.sInstance = null;
    }

    /** Opens the consent page as the app does (AltLoginActivity.launchBrowser), hands the code with that page's state to the
     *  activity that the browser's redirect resolves to (AltLoginActivity) and waits for the login to finish. */
    public AltLoginActivity login(String code) throws ClassNotFoundException {
        AltLoginActivity browser = Robolectric.buildActivity(AltLoginActivity.class).create().get();
        String state = shadowOf(browser).getNextStartedActivity().getData().getQueryParameter("state");
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.OAUTH_REDIRECT + "?code=" + Uri.encode(code) + "&scope=x&state=" + Uri.encode(state)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo route = context.getPackageManager().resolveActivity(redirect, PackageManager.MATCH_DEFAULT_ONLY);
        assertTrue("no activity takes the redirect", route != null && route.activityInfo.exported);
        AltLoginActivity activity = Robolectric.buildActivity(Class.forName(route.activityInfo.name).asSubclass(AltLoginActivity.class), redirect).create().get();
        await(activity::isFinishing, 20000);
        assertTrue("login did not finish", activity.isFinishing());
        return activity;
    }

    /** The logged-in data layer, as AltLoginAsyncTask.finishLogin left it. */
    public Bravazo bravazo() { return Bravazo.INSTANCE; }

    /** The accounts in ACCOUNTS, read back through AccountFile. */
    public List<Account> accounts() throws Throwable {
        return AccountFile.read(context, prefs, SDKHelper.openFileInput(context, AccountFile.FILENAME));
    }

    /** Starts Firebase with Remote Config's defaults, as the Application does at its start. */
    public static void remoteConfigDefaults(Context context) {
        FirebaseApp.initializeApp(context);
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(com.bravazo.photos2.R.xml.remote_config_defaults)::isComplete, 5000);
    }

    /** Sets these Remote Config values over its defaults, as the console's would come in. */
    public static void remoteConfig(Map<String, Object> values) {
        Map<String, Object> config = new HashMap<>(values);
        FirebaseRemoteConfig.getInstance().getAll().forEach((k, v) -> config.putIfAbsent(k, v.asString()));
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(config)::isComplete, 5000);
    }

    /** Runs the main looper (AsyncTask results, Tasks) until the condition holds or the time is up. */
    public static void await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
