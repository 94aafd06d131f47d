package com.bravazo.picfolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start command (`mvn -B -q test -Dtest=Start`; surefire's normal run leaves it out): starts the program
 * the way Android does (the Application from the manifest, then the activity that the launcher intent
 * resolves to, and each screen it opens in turn) beside the stand-in server of stubs/server, prints the texts the screen shows and writes
 * target/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();   // the stand-in for the hosts the program calls
        server.seedSamples("user@example.com");
        try {
            show();
        } finally {
            server.stop();
        }
    }

    private void show() throws Exception {
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : texts(activity))
            System.out.println("  " + text);
        File png = new File("target/start.png");
        screenshot(activity, png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The launcher intent, then every activity the shown one starts; answers the one on top. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = null;
        while (intent != null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            intent = shadowOf(top).getNextStartedActivity();
        }
        return top;
    }

    /** Lets the main looper and the background work it waits for run for a moment. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews (buttons too) of every window (the activity's, then dialogs), in view-tree order. */
    static List<String> texts(Activity activity) throws Exception {
        List<String> texts = new ArrayList<>();
        for (View root : windows(activity))
            collect(root, texts);
        return texts;
    }

    /** The root views of the activity's window and of the windows above it (dialogs), bottom first. */
    @SuppressWarnings("unchecked")
    static List<View> windows(Activity activity) throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = (List<View>) views.get(global);
        List<View> roots = new ArrayList<>();
        for (View view : all.subList(Math.max(0, all.indexOf(activity.getWindow().getDecorView())), all.size()))
            if (view.isShown())
                roots.add(view);
        return roots;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows(activity)) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
