package com.velterel.mizucall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import app.tasks.Kamailio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, as Android does it: the launcher intent opens TabAct; the host creates the PhoneService it starts.
 * On a first start TabAct opens Settings: there the user, password and server (a local kamailio, stubs/kamailio.cfg)
 * are filled in as a user does and saved, which opens TabAct again. Prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartApp.RealTabHost.class, StartApp.RealTabSpec.class})
public class StartApp {
    /** Robolectric's own TabHost shadows keep the tabs away from the TabWidget; these let Android's TabHost draw them. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    @Test
    public void start() throws Exception {
        int port = Kamailio.start();
        new File("target").mkdirs();
        try {
            Activity activity = Robolectric.buildActivity(TabAct.class, Kamailio.launcher()).setup().get();
            Kamailio.runApp(1000);
            Intent settings = null, started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("started: " + started.getComponent().getShortClassName());
                if (started.getComponent().getClassName().equals(Settings.class.getName())) settings = started;
            }
            if (activity.isFinishing() && settings != null) {
                System.out.println("first start: " + settings.getComponent().getShortClassName());
                activity = Robolectric.buildActivity(Settings.class, settings).setup().get();
                ((TextView) activity.findViewById(R.id.settings_username)).setText("alice");
                ((TextView) activity.findViewById(R.id.settings_password)).setText("secret");
                ((TextView) activity.findViewById(R.id.settings_server)).setText("127.0.0.1:" + port);
                activity.findViewById(R.id.settings_ok).performClick();
                activity = Robolectric.buildActivity(TabAct.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            }

            Kamailio.runApp(5000);
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            Kamailio.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
