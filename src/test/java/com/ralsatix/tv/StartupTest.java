/*
 * Robolectric tests of what the app does at launch: the brand clip before the menu, how the
 * startup policy in config.json picks (or declines to pick) a channel, and how policy text that
 * cannot be read is parsed. Each test serves files through the harness, starts the activity, then
 * polls with `until` against a bound while reading private state of the home view by field name.
 */
package com.ralsatix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppHarness {
    @Test
    public void brandClipPlaysQuietlyWithKeysSwallowedThenTheMenuShows() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        step(1);
        // One step in, the brand clip is still running: the menu is hidden and the volume is held
        // at 0.3.
        assertEquals(View.INVISIBLE, home().getVisibility());
        assertEquals(0.3f, player().getVolume(), 0.001f);
        // A key pressed during the clip must be swallowed. After the menu appears, selectedChannel
        // is still 0, where DPAD_DOWN would otherwise have moved it.
        press("DPAD_DOWN");
        until(() -> home().getVisibility() == View.VISIBLE, 9);
        assertEquals(1f, player().getVolume(), 0.001f);
        assertEquals(0, (int) field(home(), "selectedChannel"));
    }

    @Test
    public void fixedTargetGivesWayToThePinnedOneWhenItsLinesFail() throws Exception {
        serveClips("pinned");
        // The fixed target's only line points at a file that is never served, so it fails. The
        // first pinned entry has no lines at all, so playback has to land on the second pinned
        // entry's line.
        serve("config.json", "{\"startup\": {\"play_mode\": \"fixed_target\","
                + " \"fixed_target\": {\"name\": \"测试台\", \"lines\": [\"" + HOST + "live/gone.mp4\"]},"
                + " \"pinned_targets\": [{\"name\": \"CGTN\", \"lines\": []},"
                + " {\"name\": \"CGTN\", \"group\": \"央视\", \"lines\": [\"" + HOST + "live/pinned.mp4\"]}]}}");
        start();
        until(() -> player().isPlaying(), 10);
        assertEquals(HOST + "live/pinned.mp4", line());
        assertEquals("播放中", field(home(), "playbackStatus"));
        assertEquals(2, (int) field(home(), "playingChannel"));
    }

    @Test
    public void withoutFallbackAFailedTargetEndsAtTheMenu() throws Exception {
        serveClips("cctv1");
        serve("config.json", "{\"startup\": {\"play_mode\": \"pinned_first\", \"allow_fallback\": false,"
                + " \"pinned_targets\": [{\"name\": \"测试台\", \"lines\": [\"" + HOST + "live/gone.mp4\"]}]}}");
        start();
        // With allow_fallback false, the failed target ends in this toast rather than another
        // channel, so the player stays stopped and the overlay stays up.
        until(() -> Launch.toasts().contains("测试台 所有线路暂时不可用"), 10);
        assertFalse(player().isPlaying());
        assertTrue(field(home(), "overlayVisible"));
    }

    @Test
    public void menuOnlyPlaysNothing() throws Exception {
        serveClips("cctv1", "cctv1-b");
        start();
        step(3);
        // An empty line means no stream was opened, even though two clips are served.
        assertEquals("", line());
        assertTrue(field(home(), "overlayVisible"));
    }

    @Test
    public void policyTextThatCannotBeReadGivesTheDefaults() {
        // Truncated JSON must not throw. Each setting falls back to its default: mode
        // last_watched, fallback on, an 8-second line timeout, no fixed target, no pinned targets
        // and the launch ad off.
        StartupPolicy policy = StartupPolicy.parse("{play_mode");
        assertEquals("last_watched", policy.playMode);
        assertTrue(policy.allowFallback);
        assertEquals(8, policy.lineTimeoutSeconds);
        assertNull(policy.fixedTarget);
        assertTrue(policy.pinnedTargets.isEmpty());
        assertFalse(policy.launchAd.enabled);
        // Empty text takes the same default path.
        assertEquals("last_watched", StartupPolicy.parse("").playMode);
    }
}
