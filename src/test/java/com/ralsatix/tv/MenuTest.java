package com.ralsatix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MenuTest extends AppHarness {
    int selected(String name) {
        return field(home(), name);
    }

    boolean overlay() {
        return field(home(), "overlayVisible");
    }

    @Test
    public void remoteMovesThroughChannelsAndCategoriesAndTheMenuHidesAndReturns() throws Exception {
        start();
        press("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN");
        assertEquals(0, selected("selectedChannel"));
        press("DPAD_UP");
        assertEquals(2, selected("selectedChannel"));
        press("DPAD_LEFT", "DPAD_DOWN");
        assertEquals(1, selected("selectedCategory"));
        assertEquals(0, selected("selectedChannel"));
        press("DPAD_UP", "DPAD_UP");
        assertEquals(3, selected("selectedCategory"));
        press("DPAD_RIGHT", "DPAD_DOWN");
        assertEquals(0, selected("selectedChannel"));
        press("BACK");
        assertFalse(overlay());
        assertFalse(activity.isFinishing());
        press("DPAD_UP");
        assertTrue(overlay());
        assertEquals(3, selected("selectedCategory"));
        press("MENU");
        assertFalse(overlay());
        home().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(overlay());
        step(6.5);
        assertTrue(overlay());
        step(1);
        assertFalse(overlay());
    }

    @Test
    public void okPlaysTheFirstLineAndRemembersTheChannel() throws Exception {
        serveClips("cctv13");
        start();
        press("DPAD_DOWN", "DPAD_CENTER");
        assertEquals("正在缓冲", field(home(), "playbackStatus"));
        until(() -> player().isPlaying(), 10);
        assertEquals(HOST + "live/cctv13.mp4", line());
        assertEquals("播放中", field(home(), "playbackStatus"));
        serve("config.json", "{\"startup\": {\"play_mode\": \"last_watched\"}}");
        restart();
        until(() -> player().isPlaying(), 10);
        assertEquals(HOST + "live/cctv13.mp4", line());
    }

    @Test
    public void okOnAPlaceholderToastsAndPlaysNothing() throws Exception {
        start();
        press("DPAD_LEFT", "DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER");
        assertEquals("暂无收藏 暂无可用直播源", Launch.toasts().get(Launch.toasts().size() - 1));
        assertEquals("", line());
    }

    @Test
    public void aFailedLineGivesWayToTheNextAndWhenAllFailTheMenuReturns() throws Exception {
        serveClips("cctv1-b");
        start();
        press("DPAD_CENTER");
        until(() -> player().isPlaying(), 10);
        assertTrue(Launch.toasts().contains("线路失败，正在切换备用线路…"));
        assertEquals(HOST + "live/cctv1-b.mp4", line());
        press("DPAD_DOWN", "DPAD_CENTER", "BACK");
        until(() -> Launch.toasts().contains("CCTV-13 新闻 所有线路暂时不可用"), 10);
        assertTrue(overlay());
        assertFalse(player().isPlaying());
    }

    @Test
    public void aLineStillBufferingAfterTheTimeoutGivesWayToTheNext() throws Exception {
        serveClips("next");
        try (ServerSocket silent = new ServerSocket(0)) {
            String list = "#EXTINF:-1,CCTV-1\nhttp://localhost:" + silent.getLocalPort() + "/slow.mp4\n"
                    + "#EXTINF:-1,CCTV-1\n" + HOST + "live/next.mp4\n";
            Files.write(new File(app().getFilesDir(), "channels_last_good.m3u").toPath(),
                    list.getBytes(StandardCharsets.UTF_8));
            serve("config.json", "{\"startup\": {\"play_mode\": \"menu_only\", \"line_timeout_seconds\": 4}}");
            start();
            press("DPAD_CENTER");
            step(3.5);
            assertTrue(line().endsWith("/slow.mp4"));
            until(() -> player().isPlaying(), 10);
            assertEquals(HOST + "live/next.mp4", line());
        }
    }

    @Test
    public void linePanelPicksAnotherLineOfTheChannel() throws Exception {
        serveClips("cctv1", "cctv1-b");
        start();
        press("DPAD_CENTER");
        until(() -> player().isPlaying(), 10);
        press("DPAD_RIGHT");
        assertTrue(field(home(), "sourcePanelVisible"));
        assertEquals(0, selected("selectedSource"));
        press("DPAD_DOWN", "DPAD_CENTER");
        assertFalse(field(home(), "sourcePanelVisible"));
        assertEquals("已切换到线路 2", Launch.toasts().get(Launch.toasts().size() - 1));
        until(() -> player().isPlaying(), 10);
        assertEquals(HOST + "live/cctv1-b.mp4", line());
        press("DPAD_RIGHT");
        assertEquals(1, selected("selectedSource"));
        press("DPAD_LEFT");
        assertFalse(field(home(), "sourcePanelVisible"));
        assertEquals(0, selected("selectedChannel"));
    }

    @Test
    public void mediaKeysPauseAndResume() throws Exception {
        serveClips("cctv1");
        start();
        press("DPAD_CENTER");
        until(() -> player().isPlaying(), 10);
        press("MEDIA_PLAY_PAUSE");
        assertFalse(player().isPlaying());
        assertEquals("已暂停", field(home(), "playbackStatus"));
        press("SPACE");
        until(() -> player().isPlaying(), 5);
        assertEquals("播放中", field(home(), "playbackStatus"));
        press("MEDIA_PAUSE");
        step(0.5);
        assertFalse(player().isPlaying());
        press("MEDIA_PLAY");
        until(() -> player().isPlaying(), 5);
        assertEquals("播放中", field(home(), "playbackStatus"));
    }
}
