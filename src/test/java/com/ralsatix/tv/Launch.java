package com.ralsatix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does the host's part under Robolectric. It starts the control-host stand-in on
 * -Dsite (default stubs/site) and MainActivity on a 1280x720 TV screen, runs the main looper in
 * step with real time and carries out -Dkeys: key names, wait:N, shot:FILE, restart, yes, no.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private ActivityController<MainActivity> controller;
    private int toastsSeen;
    private int dialogsSeen;
    private boolean finishSeen;

    @Test
    public void start() throws Exception {
        try (ControlHost ignored = new ControlHost(Path.of(System.getProperty("site", "stubs/site")))) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            for (String command : System.getProperty("keys", "wait:12").split(",")) {
                command = command.trim();
                System.out.println("> " + command);
                if (command.startsWith("wait:")) {
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(command.substring(5)) * 1000);
                    while (System.currentTimeMillis() < end) run(20, 20);
                } else if (command.startsWith("shot:")) {
                    View decor = controller.get().getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                    decor.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(command.substring(5))) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                } else if (command.equals("restart")) {
                    controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(MainActivity.class).setup();
                    finishSeen = false;
                } else if (command.equals("yes") || command.equals("no")) {
                    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(command.equals("yes")
                            ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                } else {
                    press(controller.get(), command);
                }
                run(20, 20);
            }
        }
    }

    /** Sends a key by name, such as DPAD_DOWN, as a down/up pair. */
    static void press(MainActivity activity, String name) throws Exception {
        int code = KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    /** Lets the main looper run for millis of the app's clock, sleeping sleepMillis of real time. */
    static void idle(long millis, long sleepMillis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(sleepMillis);
    }

    /** The texts of the toasts shown so far. */
    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    private void run(long millis, long sleepMillis) throws InterruptedException {
        idle(millis, sleepMillis);
        List<String> toasts = toasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) System.out.println("toast: " + toasts.get(toastsSeen));
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            AlertDialog dialog = (AlertDialog) dialogs.get(dialogsSeen);
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData());
        }
        if (controller.get().isFinishing() && !finishSeen) {
            finishSeen = true;
            System.out.println("finished");
        }
    }
}
