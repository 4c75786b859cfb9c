/*
 * Robolectric tests of the update offer and the device block shown at launch. serveUpdate stages
 * update.json next to an apk whose body is the bytes "apk", plus an empty config and one clip.
 * Each test then starts the app and drives the dialog. The tests treat version code 52 as the
 * running build, so 53 counts as newer. Installing runs from accepting, through the download and
 * hash check, to the unknown-sources settings screen, and then to the installer on the next resume
 * once installs are allowed.
 */
package com.ralsatix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;

import java.io.File;

public class UpdateTest extends AppHarness {
    /**
     * sha256 is the expected hex digest of the served apk body. A wrong value makes the app
     * discard the download.
     */
    void serveUpdate(int versionCode, String sha256) throws Exception {
        serve("app.apk", "apk");
        serve("update.json", "{\"version_code\": " + versionCode + ", \"version_name\": \"0.6.0\", \"apk_url\": \""
                + HOST + "app.apk\", \"sha256\": \"" + sha256 + "\", \"notes\": \"更稳定\"}");
        serve("config.json", "{}");
        serveClips("cctv1");
    }

    /**
     * Robolectric removes the intent it returns, so each call consumes one started activity and
     * gives null when none is left.
     */
    Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void newerVersionIsOfferedThenInstalledOnceTheUserAllowsIt() throws Exception {
        serveUpdate(53, sha256("apk".getBytes()));
        start();
        until(() -> dialog() != null && dialog().isShowing(), 5);
        assertEquals("发现新版本 0.6.0", shadowOf(dialog()).getTitle());
        assertEquals("更稳定", shadowOf(dialog()).getMessage());
        // While the offer is showing, autoplay has not begun and no line is open.
        assertEquals("", line());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting still moves on to autoplay; the permission request follows the finished
        // download.
        until(() -> player().isPlaying(), 10);
        until(() -> shadowOf(app()).peekNextStartedActivity() != null, 5);
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.ralsatix.tv", settings.getDataString());
        // Resuming without install permission starts nothing, so the settings screen is not
        // reopened on every resume.
        controller.pause().resume();
        assertNull(started());
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, the next resume launches the installer view intent on a
        // content URI.
        controller.pause().resume();
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void theSameVersionGoesStraightToAutoplay() throws Exception {
        // With an equal version code no offer is made, so an empty hash is enough.
        serveUpdate(52, "");
        start();
        until(() -> player().isPlaying(), 10);
        assertNull(dialog());
    }

    @Test
    public void laterGoesOnToAutoplayAndADownloadWithAnotherHashInstallsNothing() throws Exception {
        // "00" cannot equal the digest of the served bytes, so the downloaded file must be
        // rejected.
        serveUpdate(53, "00");
        start();
        until(() -> dialog() != null && dialog().isShowing(), 5);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        until(() -> player().isPlaying(), 10);
        // Choosing later must not fetch the apk at all.
        assertTrue(host.requests.stream().noneMatch(r -> r.path().equals("/app.apk")));
        // The offer returns after a restart, so declining is not remembered.
        restart();
        until(() -> dialog() != null && dialog().isShowing(), 5);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> host.requests.stream().anyMatch(r -> r.path().equals("/app.apk")), 5);
        step(1);
        // The hash mismatch leaves no install intent and no update.apk in the files dir.
        assertNull(started());
        assertFalse(new File(app().getFilesDir(), "update.apk").exists());
    }

    @Test
    public void aBlockedDeviceGetsANoticeWhoseOnlyWayOutIsExit() throws Exception {
        // The id stored before launch is sent as X-Device-Id, which the host checks against the
        // blocked file and answers with 403.
        app().getSharedPreferences("device", 0).edit().putString("device_id", "tv-1").commit();
        serve("blocked", "tv-1\n");
        start();
        until(() -> dialog() != null && dialog().isShowing(), 5);
        assertEquals("无法访问", shadowOf(dialog()).getTitle());
        assertEquals("此设备已被停止服务", shadowOf(dialog()).getMessage());
        // Since the notice cannot be cancelled, back cannot dismiss it, and the positive button
        // finishes the activity.
        assertFalse(shadowOf(dialog()).isCancelable());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> activity.isFinishing(), 1);
    }
}
