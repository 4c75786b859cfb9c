package com.ralsatix.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class ChannelListTest extends AppHarness {
    List<List<ChannelItem>> groups() {
        return field(activity, "channelGroups");
    }

    @Test
    public void bundledListFillsTheThreeGroupsAndTheFavouritesPlaceholder() throws Exception {
        start();
        assertEquals(4, groups().size());
        assertEquals("CCTV-1 综合", groups().get(0).get(0).name);
        assertEquals(2, groups().get(0).get(0).sources.size());
        assertEquals("CGTN", groups().get(0).get(2).name);
        assertEquals("湖南卫视", groups().get(1).get(0).name);
        assertEquals("北京新闻", groups().get(2).get(0).name);
        assertEquals("暂无收藏", groups().get(3).get(0).name);
    }

    @Test
    public void lastGoodListIsPreferredAndKeepsEightChannelsAGroupAndEightLinesAChannel() throws Exception {
        StringBuilder list = new StringBuilder("#EXTM3U\n");
        for (int line = 1; line <= 9; line++) list.append("#EXTINF:-1,CCTV-1\n" + HOST + "live/a" + line + ".mp4\n");
        for (int channel = 2; channel <= 9; channel++) list.append("#EXTINF:-1,CCTV-" + channel + "\n" + HOST + "live/c.mp4\n");
        Files.write(new File(app().getFilesDir(), "channels_last_good.m3u").toPath(),
                list.toString().getBytes(StandardCharsets.UTF_8));
        start();
        assertEquals(8, groups().get(0).size());
        assertEquals("CCTV-8", groups().get(0).get(7).name);
        assertEquals(8, groups().get(0).get(0).sources.size());
        assertEquals(HOST + "live/a8.mp4", groups().get(0).get(0).sources.get(7));
        assertEquals("暂无频道", groups().get(1).get(0).name);
    }
}
