package com.ralsatix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class RemoteTest extends AppHarness {
    List<ControlHost.Request> requests(String path) {
        return host.requests.stream().filter(r -> r.path().equals(path)).collect(Collectors.toList());
    }

    /** Lets a minute pass and waits for the periodic config request that it brings. */
    void nextConfigRefresh() throws Exception {
        int before = requests("/config.json").size();
        Launch.idle(60_000, 0);
        until(() -> requests("/config.json").size() > before, 5);
        step(0.5);
    }

    SharedPreferences remote() {
        return app().getSharedPreferences("remote", 0);
    }

    @Test
    public void configIsStoredAtStartAndAskedForAgainEachMinuteWithItsEtag() throws Exception {
        serve("config.json", "{\"data\": {\"ads\": {\"slot\": 1}, \"startup\": {\"play_mode\": \"menu_only\"},"
                + " \"announcement\": {\"content\": \"今晚有雨\"}, \"channels_url\": \"" + HOST + "sub.m3u\"}}");
        start();
        assertEquals(HOST + "sub.m3u", remote().getString("channels_url", ""));
        assertEquals(1, requests("/sub.m3u").size());
        assertEquals("{\"slot\":1}", remote().getString("ads_json", ""));
        assertEquals("menu_only", new JSONObject(remote().getString("startup_json", "")).getString("play_mode"));
        nextConfigRefresh();
        assertEquals(304, requests("/config.json").get(1).status());
        serve("config.json", "{\"channels_url\": \"http://media-control.example/plain.m3u\"}");
        nextConfigRefresh();
        assertEquals(200, requests("/config.json").get(2).status());
        assertEquals("{}", remote().getString("startup_json", ""));
        assertEquals(HOST + "sub.m3u", remote().getString("channels_url", ""));
    }

    @Test
    public void aChannelsUrlOffTheControlHostIsNotFollowed() throws Exception {
        serve("config.json", "{\"channels_url\": \"https://elsewhere.example/list.m3u\"}");
        start();
        assertEquals(app().getString(R.string.channel_subscription_url), remote().getString("channels_url", ""));
    }

    @Test
    public void aSubscribedListOfTwoChannelsReplacesTheMenu() throws Exception {
        serve("channels.m3u", "#EXTINF:-1,CCTV-5 体育\n" + HOST + "live/a.mp4\n#EXTINF:-1,江苏卫视\n" + HOST + "live/b.mp4\n");
        start();
        until(() -> Launch.toasts().contains("频道订阅已更新"), 5);
        List<List<ChannelItem>> groups = field(activity, "channelGroups");
        assertEquals("CCTV-5 体育", groups.get(0).get(0).name);
        assertEquals("江苏卫视", groups.get(1).get(0).name);
        assertEquals("暂无频道", groups.get(2).get(0).name);
        assertTrue(new File(app().getFilesDir(), "channels_last_good.m3u").isFile());
    }

    @Test
    public void aSubscribedListOfOneChannelKeepsTheOldOne() throws Exception {
        serve("channels.m3u", "#EXTINF:-1,CCTV-5 体育\n" + HOST + "live/a.mp4\n");
        start();
        step(1);
        assertFalse(Launch.toasts().contains("频道订阅已更新"));
        List<List<ChannelItem>> groups = field(activity, "channelGroups");
        assertEquals("CCTV-1 综合", groups.get(0).get(0).name);
        assertFalse(new File(app().getFilesDir(), "channels_last_good.m3u").exists());
    }

    @Test
    public void announcementShowsStaysPutOnAnEqualConfigAndGoesWhenDropped() throws Exception {
        serve("config.json", "{\"announcement\": {\"title\": \"通知\", \"content\": \"今晚有雨\", \"scroll_speed\": 90}}");
        start();
        AnnouncementConfig shown = field(home(), "announcement");
        assertEquals("今晚有雨", shown.content);
        assertEquals(90, shown.scrollSpeed);
        assertTrue(field(home(), "announcementVisible"));
        long scrollAt = field(home(), "announcementScrollAt");
        serve("config.json", "{\"ads\": {}, \"announcement\": {\"title\": \"通知\", \"content\": \"今晚有雨\", \"scroll_speed\": 90}}");
        nextConfigRefresh();
        assertEquals(scrollAt, (long) field(home(), "announcementScrollAt"));
        serve("config.json", "{\"announcement\": {\"enabled\": false, \"content\": \"今晚有雨\"}}");
        nextConfigRefresh();
        assertFalse(field(home(), "announcementVisible"));
    }

    @Test
    public void announcementParseGivesNothingToShowWhenMissingDisabledOrEmpty() throws Exception {
        assertNull(AnnouncementConfig.parse(null));
        assertNull(AnnouncementConfig.parse(new JSONObject("{\"enabled\": false, \"content\": \"x\"}")));
        assertNull(AnnouncementConfig.parse(new JSONObject("{\"title\": \"x\", \"content\": \"\"}")));
        AnnouncementConfig plain = AnnouncementConfig.parse(new JSONObject("{\"content\": \"x\"}"));
        assertEquals("", plain.title);
        assertEquals(60, plain.scrollSpeed);
        assertFalse(plain.sameAs(AnnouncementConfig.parse(new JSONObject("{\"content\": \"x\", \"scroll_speed\": 61}"))));
    }

    void serveAd(String sha256) throws Exception {
        Files.copy(Path.of("src/main/res/drawable/great_wall_sunset.png"), site.resolve("ad.png"));
        serve("config.json", "{\"startup\": {\"play_mode\": \"menu_only\", \"launch_ad\": {\"enabled\": true,"
                + " \"media_url\": \"" + HOST + "ad.png\", \"media_type\": \"image\", \"sha256\": \"" + sha256 + "\","
                + " \"duration_seconds\": 30, \"daily_limit\": 1}}}");
    }

    @Test
    public void cachedAdShowsWithItsBadgeUntilBackAndOnlyDailyLimitTimesADay() throws Exception {
        serveAd(sha256(Files.readAllBytes(Path.of("src/main/res/drawable/great_wall_sunset.png"))));
        start();
        assertTrue(field(activity, "launchAdPlaying"));
        assertEquals("广告  ·  返回键跳过", ((TextView) field(activity, "launchAdOverlay")).getText().toString());
        step(5);
        assertTrue(field(activity, "launchAdPlaying"));
        press("BACK");
        assertFalse(field(activity, "launchAdPlaying"));
        assertEquals(2, ((ViewGroup) field(activity, "root")).getChildCount());
        restart();
        assertFalse(field(activity, "launchAdPlaying"));
    }

    @Test
    public void anAdWhoseHashDiffersIsNotCached() throws Exception {
        serveAd("00");
        start();
        assertEquals(1, requests("/ad.png").size());
        assertFalse(new File(app().getFilesDir(), "launch_ad_cache.bin").exists());
        assertFalse(field(activity, "launchAdPlaying"));
    }

    @Test
    public void heartbeatAndEveryRequestCarryTheSameDeviceId() throws Exception {
        start();
        until(() -> requests("/usage").size() == 1, 5);
        assertEquals("{\"version\":\"0.5.2\",\"channel\":\"\"}", requests("/usage").get(0).body());
        Launch.idle(120_000, 0);
        until(() -> requests("/usage").size() == 2, 5);
        restart();
        until(() -> requests("/usage").size() == 3, 5);
        Set<String> devices = new HashSet<>();
        for (ControlHost.Request request : host.requests) devices.add(request.device());
        assertEquals(1, devices.size());
        assertFalse(devices.contains(null));
    }
}
