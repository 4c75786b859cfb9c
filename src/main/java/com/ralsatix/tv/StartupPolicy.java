package com.ralsatix.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The remote config's startup object: what plays at start, and the launch ad. */
public final class StartupPolicy {
    public String playMode = "last_watched";
    public boolean allowFallback = true;
    public int lineTimeoutSeconds = 8;
    public Target fixedTarget;
    public List<Target> pinnedTargets = new ArrayList<>();
    public LaunchAd launchAd = LaunchAd.parse(null);

    /** Reads the stored startup_json text. An empty or unreadable text gives the defaults. */
    public static StartupPolicy parse(String json) {
        StartupPolicy policy = new StartupPolicy();
        try {
            JSONObject object = new JSONObject(json);
            policy.playMode = object.optString("play_mode", policy.playMode);
            policy.allowFallback = object.optBoolean("allow_fallback", policy.allowFallback);
            policy.lineTimeoutSeconds = object.optInt("line_timeout_seconds", policy.lineTimeoutSeconds);
            policy.fixedTarget = Target.parse(object.optJSONObject("fixed_target"));
            JSONArray pinned = object.optJSONArray("pinned_targets");
            for (int i = 0; pinned != null && i < pinned.length(); i++) {
                Target target = Target.parse(pinned.optJSONObject(i));
                if (target != null) policy.pinnedTargets.add(target);
            }
            policy.launchAd = LaunchAd.parse(object.optJSONObject("launch_ad"));
        } catch (Exception ignored) {
            return new StartupPolicy();
        }
        return policy;
    }

    public static final class Target {
        public String key = "";
        public String name = "";
        public String group = "";
        public final List<String> lines = new ArrayList<>();

        static Target parse(JSONObject json) {
            if (json == null) return null;
            Target target = new Target();
            target.key = json.optString("key", "");
            target.name = json.optString("name", "");
            target.group = json.optString("group", "");
            JSONArray lines = json.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) target.lines.add(lines.optString(i));
            return target;
        }
    }

    public static final class LaunchAd {
        public boolean enabled;
        public String mediaUrl = "";
        public String mediaType = "image";
        public String sha256 = "";
        public int dailyLimit = 1;
        public int durationSeconds = 5;

        /** A null object gives a disabled ad. */
        public static LaunchAd parse(JSONObject json) {
            LaunchAd ad = new LaunchAd();
            if (json == null) return ad;
            ad.enabled = json.optBoolean("enabled", false);
            ad.mediaUrl = json.optString("media_url", "");
            ad.mediaType = json.optString("media_type", ad.mediaType);
            ad.sha256 = json.optString("sha256", "");
            ad.dailyLimit = json.optInt("daily_limit", ad.dailyLimit);
            ad.durationSeconds = json.optInt("duration_seconds", ad.durationSeconds);
            return ad;
        }
    }
}
