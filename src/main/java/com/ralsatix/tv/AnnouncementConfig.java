package com.ralsatix.tv;

import org.json.JSONObject;

/** The remote config's announcement, shown by TvHomeView as a scrolling banner. */
public final class AnnouncementConfig {
    public String title = "";
    public String content = "";
    /** Pixels a second at 1080p. */
    public int scrollSpeed = 60;

    /** Returns null when there is nothing to show: no object, enabled false or empty content. */
    public static AnnouncementConfig parse(JSONObject json) {
        if (json == null || !json.optBoolean("enabled", true)) return null;
        AnnouncementConfig config = new AnnouncementConfig();
        config.content = json.optString("content", "");
        if (config.content.isEmpty()) return null;
        config.title = json.optString("title", "");
        config.scrollSpeed = json.optInt("scroll_speed", 60);
        return config;
    }

    public boolean sameAs(AnnouncementConfig other) {
        return other != null && title.equals(other.title) && content.equals(other.content)
                && scrollSpeed == other.scrollSpeed;
    }
}
