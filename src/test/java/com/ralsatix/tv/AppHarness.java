package com.ralsatix.tv;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/** Starts the control-host stand-in on a folder of the test's own and MainActivity as the host does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public abstract class AppHarness {
    static final String HOST = "https://media-control.example/";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Path site;
    ControlHost host;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startHost() throws Exception {
        site = folder.getRoot().toPath();
        serve("config.json", "{\"startup\": {\"play_mode\": \"menu_only\", \"line_timeout_seconds\": 30}}");
        host = new ControlHost(site);
    }

    @After
    public void stopHost() {
        host.close();
    }

    void serve(String name, String text) throws Exception {
        Files.createDirectories(site.resolve(name).getParent());
        Files.write(site.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    void serveClips(String... names) throws Exception {
        Files.createDirectories(site.resolve("live"));
        for (String name : names) {
            Files.copy(Path.of("src/main/res/raw/startup_brand.mp4"), site.resolve("live/" + name + ".mp4"));
        }
    }

    /** Starts the app, waits for its start-up requests, and lets the brand clip play out. */
    void start() throws Exception {
        int before = host.requests.size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The config and the channel list are asked for on a thread of their own, in real time.
        for (int i = 0; i < 500 && host.requests.stream().skip(before).noneMatch(r -> r.path().endsWith(".m3u")); i++) {
            Thread.sleep(20);
        }
        until(() -> !(boolean) field(activity, "brandSplashPlaying"), 9);
    }

    void restart() throws Exception {
        controller.pause().stop().destroy();
        start();
    }

    /** Runs the app's clock in steps of 100 ms until the condition holds, for at most seconds. */
    static void until(BooleanSupplier condition, double seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) Launch.idle(100, 25);
        assertTrue(condition.getAsBoolean());
    }

    static void step(double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) Launch.idle(100, 25);
    }

    void press(String... keys) throws Exception {
        for (String key : keys) Launch.press(activity, key);
    }

    static <T> T field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }

    ExoPlayer player() {
        return field(activity, "player");
    }

    TvHomeView home() {
        return field(activity, "tvHomeView");
    }

    /** The line the player holds, or "" when it holds none. */
    String line() {
        return player().getCurrentMediaItem() == null ? ""
                : player().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
