package com.bravazo.picfolio;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Does the host's part that Robolectric leaves out before the Application from the manifest is created:
 * installs the manifest's content providers (Firebase, androidx.startup with WorkManager) and grants the
 * manifest's normal permissions, the platform's too (RevenueCat needs INTERNET), and records the install as one from the Play Store.
 * The app's org.apache.http is httpclient's, as on a device with its own copy: the sandbox hands that package on
 * to the class path, where httpclient stands before android-all.
 * The application is created lazily, on first use, so that all this comes first.
 */
public class AppTestRunner extends RobolectricTestRunner {
    static {
        System.setProperty("robolectric.lazyApplication", "ON");
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        Field field = method.getClass().getDeclaredField("appManifest");
        field.setAccessible(true);
        AndroidManifest manifest = (AndroidManifest) field.get(method);
        sandbox.getRobolectricClassLoader().loadClass(Host.class.getName())
                .getMethod("install", String.class, List.class)
                .invoke(null, manifest.getPackageName(), new ArrayList<>(manifest.getUsedPermissions()));
    }

    /** Runs inside the sandbox. */
    public static class Host {
        /** The platform's runtime (dangerous) permissions: they stay with the app's own request flows. */
        static final List<String> RUNTIME = new ArrayList<>();
        static {
            for (String name : Arrays.asList("READ_CALENDAR", "WRITE_CALENDAR", "CAMERA",
                "READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION",
                "ACCESS_BACKGROUND_LOCATION", "RECORD_AUDIO", "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE",
                "ANSWER_PHONE_CALLS", "ADD_VOICEMAIL", "USE_SIP", "ACCEPT_HANDOVER", "READ_CALL_LOG", "WRITE_CALL_LOG",
                "PROCESS_OUTGOING_CALLS", "BODY_SENSORS", "BODY_SENSORS_BACKGROUND", "ACTIVITY_RECOGNITION", "SEND_SMS",
                "RECEIVE_SMS", "READ_SMS", "RECEIVE_WAP_PUSH", "RECEIVE_MMS", "READ_EXTERNAL_STORAGE",
                "WRITE_EXTERNAL_STORAGE", "ACCESS_MEDIA_LOCATION", "READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO",
                "READ_MEDIA_AUDIO", "READ_MEDIA_VISUAL_USER_SELECTED", "POST_NOTIFICATIONS", "NEARBY_WIFI_DEVICES",
                "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE", "UWB_RANGING"))
                RUNTIME.add("android.permission." + name);
        }

        public static void install(String packageName, List<String> used) throws Exception {
            android.content.Context system = ActivityThread.currentActivityThread().getSystemContext();
            PackageManager pm = system.getPackageManager();
            pm.setInstallerPackageName(packageName, "com.android.vending");
            List<String> normal = new ArrayList<>();
            for (String name : used) {
                try {
                    if (pm.getPermissionInfo(name, 0).getProtection() == PermissionInfo.PROTECTION_NORMAL)
                        normal.add(name);
                } catch (PackageManager.NameNotFoundException e) {
                    // the platform's (which Robolectric does not describe) or another app's, e.g. the store's
                    // BILLING: all normal but the platform's runtime ones
                    if (!RUNTIME.contains(name))
                        normal.add(name);
                }
            }
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            Object shadow = Shadow.extract(instrumentation);
            Method grant = shadow.getClass().getDeclaredMethod("grantPermissions", String[].class);
            grant.setAccessible(true);
            grant.invoke(shadow, (Object) normal.toArray(new String[0]));
        }
    }
}
