/*
 * Runs a full-screen live-TV player on one ExoPlayer: a bundled brand clip plays first, then an
 * optional cached launch ad, then the startup policy picks what to tune to. Channel lists come
 * from a last-good cached M3U file, or the bundled asset, and are replaced in the background when
 * a subscription download parses with at least two real channels. Remote JSON config is polled on
 * worker threads and stored in the "remote" preferences; it supplies the subscription URL, the
 * startup policy, the launch ad and the announcement. The flags brandSplashPlaying and
 * launchAdPlaying route player events and key presses to the startup sequence until it ends. After
 * that, failed or stalled lines move on to the next line, then to the next startup target.
 */
package com.ralsatix.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms between subscription downloads; CONFIG_REFRESH_MS is 60,000 ms
     * and USAGE_HEARTBEAT_MS is 120,000 ms.
     */
    private static final long CHANNEL_REFRESH_MS = 30L * 60L * 1000L;
    private static final long CONFIG_REFRESH_MS = 60L * 1000L;
    private static final long USAGE_HEARTBEAT_MS = 2L * 60L * 1000L;
    /**
     * isTrustedUrl accepts only https URLs whose host equals this value, case-insensitively;
     * config, subscription and ad URLs are all checked against it.
     */
    private static final String CONTROL_HOST = "media-control.example";

    private ExoPlayer player;
    private PlayerView playerView;
    private TvHomeView tvHomeView;
    private FrameLayout root;
    /**
     * Four lists: indexes 0 to 2 are the categories that categoryFor assigns, and index 3 holds
     * the favorites placeholder. This same list object is handed to TvHomeView, and a refresh
     * refills it in place.
     */
    private List<List<ChannelItem>> channelGroups;

    /**
     * Stays -1 when the playing channel is not found in the local lists, for example a pinned
     * startup target that the playlist lacks; updatePlaybackStatus passes these indexes on
     * unchanged.
     */
    private int currentCategoryIndex = -1;
    private int currentChannelIndex = -1;
    /**
     * Index into currentChannel.sources. playNextSource increments it, and once it reaches the
     * list size the channel is exhausted.
     */
    private int currentSourceIndex = 0;
    private ChannelItem currentChannel;
    /**
     * Replaced from the stored "startup_json" each time the launch ad or startup step runs;
     * lineTimeoutSeconds and allowFallback are read from it during playback.
     */
    private StartupPolicy startupPolicy = new StartupPolicy();
    /**
     * Ordered, de-duplicated startup candidates built by applyStartupPolicy; startupFallbackIndex
     * points at the one being tried.
     */
    private final List<StartupPolicy.Target> startupFallbackTargets = new ArrayList<>();
    private int startupFallbackIndex;
    /**
     * True only while applyStartupPolicy's automatic choice is being tried. It makes
     * playNextSource move to the next startup target instead of stopping, and is cleared on the
     * first READY state or on a manual channel pick.
     */
    private boolean automaticStartupPlayback;
    /**
     * Guards finishBrandSplash so the 9-second timer, the ENDED event and a player error can each
     * end the splash only once.
     */
    private boolean startupSequenceFinished;
    private boolean brandSplashPlaying;
    private boolean launchAdPlaying;
    /**
     * The view shown over the player for a launch ad: the badge, or the image until the badge
     * replaces this reference.
     */
    private View launchAdOverlay;

    /**
     * Separate main-thread handlers, so that startupHandler.removeCallbacksAndMessages(null)
     * clears only splash, ad and line timeouts without stopping the refresh loops or the
     * heartbeat.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private final Handler configHandler = new Handler(Looper.getMainLooper());
    private final Handler usageHandler = new Handler(Looper.getMainLooper());
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every two minutes on the main thread; onStart starts the chain and onStop
     * removes it.
     */
    private final Runnable usageHeartbeat = new Runnable() {
        @Override
        public void run() {
            UsageReporter.sendHeartbeat(MainActivity.this);
            usageHandler.postDelayed(this, USAGE_HEARTBEAT_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Loaded before TvHomeView is built, because its constructor takes these lists.
        channelGroups = loadChannelGroups();

        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (brandSplashPlaying) {
                    if (state == Player.STATE_ENDED) finishBrandSplash();
                    return;
                }
                if (launchAdPlaying) {
                    if (state == Player.STATE_ENDED) finishLaunchAd();
                    return;
                }
                if (currentChannel == null) return;
                if (state == Player.STATE_BUFFERING) {
                    updatePlaybackStatus("正在缓冲");
                } else if (state == Player.STATE_READY) {
                    startupHandler.removeCallbacks(sourceTimeout);
                    automaticStartupPlayback = false;
                    saveLastWatched(currentChannel);
                    updatePlaybackStatus(player.getPlayWhenReady() ? "播放中" : "已暂停");
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (brandSplashPlaying || launchAdPlaying) return;
                if (isPlaying) {
                    tvHomeView.setVideoPlaying(true);
                    updatePlaybackStatus("播放中");
                } else if (currentChannel != null && player.getPlaybackState() == Player.STATE_READY) {
                    updatePlaybackStatus("已暂停");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (brandSplashPlaying) {
                    finishBrandSplash();
                    return;
                }
                if (launchAdPlaying) {
                    finishLaunchAd();
                    return;
                }
                playNextSource();
            }
        });

        playerView = new PlayerView(this);
        playerView.setPlayer(player);
        playerView.setUseController(false);
        playerView.setShutterBackgroundColor(Color.TRANSPARENT);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

        tvHomeView = new TvHomeView(this, channelGroups, new TvHomeView.ChannelSelectListener() {
            @Override
            public void onChannelSelected(int categoryIndex, int channelIndex, ChannelItem channel) {
                playChannel(categoryIndex, channelIndex, channel);
            }

            @Override
            public void onSourceSelected(ChannelItem channel, int sourceIndex) {
                playSelectedSource(channel, sourceIndex);
            }
        });
        // Kept hidden while the brand clip plays; finishBrandSplash shows it.
        tvHomeView.setVisibility(View.INVISIBLE);

        root = new FrameLayout(this);
        // Child order matters: the player is index 0 and the home view index 1. finishLaunchAd
        // removes every child past these two.
        root.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(tvHomeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        hideSystemUi();
        // Starts at once so a fresh subscription can arrive during the splash; the periodic loops
        // below then repeat on their own intervals.
        refreshRemoteChannels();
        playBrandSplash();
        refreshHandler.postDelayed(this::periodicRefresh, CHANNEL_REFRESH_MS);
        configHandler.postDelayed(this::periodicConfigRefresh, CONFIG_REFRESH_MS);
    }

    private void playBrandSplash() {
        brandSplashPlaying = true;
        startupSequenceFinished = false;
        // Fixes volume and resize mode for the clip; finishBrandSplash or finishLaunchAd set
        // volume back to 1.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        player.setVolume(0.30f);
        player.setMediaItem(MediaItem.fromUri("android.resource://" + getPackageName()
                + "/" + R.raw.startup_brand));
        player.prepare();
        player.play();
        // Safety cap: the splash ends after 9 seconds even if ENDED never arrives.
        startupHandler.postDelayed(this::finishBrandSplash, 9000L);
    }

    private void finishBrandSplash() {
        if (startupSequenceFinished) return;
        startupSequenceFinished = true;
        brandSplashPlaying = false;
        // Clears the 9-second cap and any other startupHandler callback before the next phase
        // starts.
        startupHandler.removeCallbacksAndMessages(null);
        player.stop();
        player.clearMediaItems();
        player.setVolume(1f);
        tvHomeView.setVisibility(View.VISIBLE);
        tvHomeView.requestFocus();
        // If an ad starts, finishLaunchAd continues the sequence later; otherwise it goes straight
        // to the update check.
        if (showCachedLaunchAdIfEligible()) return;
        continueAfterLaunchAd();
    }

    private void continueAfterLaunchAd() {
        // The startup policy is applied only through the callback that UpdateManager.checkOnLaunch
        // is given.
        UpdateManager.checkOnLaunch(this, this::applyStartupPolicy);
    }

    /**
     * Returns true when it has taken over the startup flow, including the case where the image
     * fails to decode and finishLaunchAd is called straight away. It returns false when ads are
     * disabled, no cached file exists, the cached file came from a different URL than the policy
     * names, or today's limit is reached.
     */
    private boolean showCachedLaunchAdIfEligible() {
        SharedPreferences remote = getSharedPreferences("remote", MODE_PRIVATE);
        startupPolicy = StartupPolicy.parse(remote.getString("startup_json", ""));
        StartupPolicy.LaunchAd ad = startupPolicy.launchAd;
        File media = new File(getFilesDir(), "launch_ad_cache.bin");
        if (!ad.enabled || !media.isFile()
                || !ad.mediaUrl.equals(remote.getString("launch_ad_cached_url", ""))) return false;

        SharedPreferences frequency = getSharedPreferences("launch_ad_frequency", MODE_PRIVATE);
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date());
        // The count resets when the stored date is not today. With dailyLimit 2, a stored count of
        // 2 dated today skips the ad; a count dated yesterday is read as 0, so the ad shows and 1
        // is stored.
        int count = today.equals(frequency.getString("date", "")) ? frequency.getInt("count", 0) : 0;
        if (count >= ad.dailyLimit) return false;

        launchAdPlaying = true;
        tvHomeView.setVisibility(View.INVISIBLE);
        if ("video".equals(ad.mediaType)) {
            // Video ads play muted, and the badge is laid over the player.
            player.setVolume(0f);
            player.setMediaItem(MediaItem.fromUri(android.net.Uri.fromFile(media)));
            player.prepare();
            player.play();
            addLaunchAdBadge();
        } else {
            android.widget.ImageView image = new android.widget.ImageView(this);
            image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(android.graphics.BitmapFactory.decodeFile(media.getAbsolutePath()));
            // decodeFile gives null for a file it cannot read as an image; the ad is then ended at
            // once and its showing is not counted.
            if (image.getDrawable() == null) {
                finishLaunchAd();
                return true;
            }
            launchAdOverlay = image;
            // Inserted just above the home view so it covers both the player and the menu; the
            // badge is added later, on top.
            root.addView(image, root.indexOfChild(tvHomeView) + 1,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            addLaunchAdBadge();
        }
        frequency.edit().putString("date", today).putInt("count", count + 1).apply();
        // Ends the ad after durationSeconds, for example 5 → 5000 ms, unless ENDED, an error or
        // the Back key ends it first.
        startupHandler.postDelayed(this::finishLaunchAd, ad.durationSeconds * 1000L);
        return true;
    }

    private void addLaunchAdBadge() {
        // If the overlay already is a badge, no second one is added.
        if (launchAdOverlay instanceof TextView) return;
        TextView badge = new TextView(this);
        badge.setText("广告  ·  返回键跳过");
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(16f);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundColor(0x99000000);
        // Padding is given in dp: on a density of 2.0, h = 36 px and v = 16 px. The badge sits at
        // the top-end corner with that margin.
        int h = (int) (18 * getResources().getDisplayMetrics().density);
        int v = (int) (8 * getResources().getDisplayMetrics().density);
        badge.setPadding(h, v, h, v);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        params.setMargins(0, v, h, 0);
        root.addView(badge, params);
        // For an image ad this replaces the image reference. The image itself is removed by the
        // child-count loop in finishLaunchAd.
        launchAdOverlay = badge;
    }

    private void finishLaunchAd() {
        // Only the first of timer, ENDED, error or Back does the work; later calls return here.
        if (!launchAdPlaying) return;
        launchAdPlaying = false;
        startupHandler.removeCallbacksAndMessages(null);
        player.stop();
        player.clearMediaItems();
        player.setVolume(1f);
        if (launchAdOverlay != null) {
            root.removeView(launchAdOverlay);
            launchAdOverlay = null;
        }
        while (root.getChildCount() > 2) root.removeViewAt(root.getChildCount() - 1);
        tvHomeView.setVisibility(View.VISIBLE);
        tvHomeView.requestFocus();
        continueAfterLaunchAd();
    }

    /**
     * Builds the candidate list in priority order. With fixed_target and allowFallback the order
     * is fixed target, last watched, pinned targets, first local channel. pinned_first gives
     * pinned targets, then the fallbacks. last_watched without fallback gives only the last
     * watched channel. menu_only just opens the menu.
     */
    private void applyStartupPolicy() {
        SharedPreferences remote = getSharedPreferences("remote", MODE_PRIVATE);
        startupPolicy = StartupPolicy.parse(remote.getString("startup_json", ""));
        startupFallbackTargets.clear();
        startupFallbackIndex = 0;
        if ("menu_only".equals(startupPolicy.playMode)) {
            tvHomeView.showOverlay();
            return;
        }
        HashSet<String> seen = new HashSet<>();
        if ("fixed_target".equals(startupPolicy.playMode)) addStartupTarget(startupPolicy.fixedTarget, seen);
        else if ("pinned_first".equals(startupPolicy.playMode)) {
            for (StartupPolicy.Target target : startupPolicy.pinnedTargets) addStartupTarget(target, seen);
        }
        if (startupPolicy.allowFallback || "last_watched".equals(startupPolicy.playMode)) {
            addStartupTarget(findLastWatchedTarget(), seen);
        }
        if (startupPolicy.allowFallback && !"pinned_first".equals(startupPolicy.playMode)) {
            for (StartupPolicy.Target target : startupPolicy.pinnedTargets) addStartupTarget(target, seen);
        }
        if (startupPolicy.allowFallback) addStartupTarget(firstLocalTarget(), seen);
        // No candidate has any lines, so the menu is shown instead of playing.
        if (startupFallbackTargets.isEmpty()) {
            tvHomeView.showOverlay();
            return;
        }
        automaticStartupPlayback = true;
        playStartupTarget(startupFallbackTargets.get(startupFallbackIndex));
    }

    private void addStartupTarget(StartupPolicy.Target target, Set<String> seen) {
        if (target == null || target.lines.isEmpty()) return;
        // De-duplicates by key, or by group plus name when the key is empty. Set.add returns false
        // for a repeat, so the same channel is never tried twice.
        if (!seen.add(target.key.isEmpty() ? target.group + "\n" + target.name : target.key)) return;
        startupFallbackTargets.add(target);
    }

    private StartupPolicy.Target findLastWatchedTarget() {
        // Empty when nothing has reached READY yet, and then there is no last-watched candidate.
        String name = getSharedPreferences("playback", MODE_PRIVATE).getString("last_channel_name", "");
        if (name.isEmpty()) return null;
        // Only the three category lists are searched; index 3, the favorites placeholder, is
        // skipped.
        for (int category = 0; category < Math.min(3, channelGroups.size()); category++) {
            for (ChannelItem channel : channelGroups.get(category)) {
                if (name.equals(channel.name) && !channel.sources.isEmpty()) {
                    return targetFromChannel(channel, "last:" + name, categoryName(category));
                }
            }
        }
        return null;
    }

    /**
     * Picks the first channel with at least one line in category order. The placeholders have no
     * lines and are passed over.
     */
    private StartupPolicy.Target firstLocalTarget() {
        for (int category = 0; category < Math.min(3, channelGroups.size()); category++) {
            for (ChannelItem channel : channelGroups.get(category)) {
                if (!channel.sources.isEmpty()) {
                    return targetFromChannel(channel, "fallback:first", categoryName(category));
                }
            }
        }
        return null;
    }

    private StartupPolicy.Target targetFromChannel(ChannelItem channel, String key, String group) {
        StartupPolicy.Target target = new StartupPolicy.Target();
        target.key = key;
        target.name = channel.name;
        target.group = group;
        // The target gets the channel's line URLs in order; startup playback tries them from index
        // 0.
        target.lines.addAll(channel.sources);
        return target;
    }

    private String categoryName(int category) {
        // Maps list index to the group label: 0 and 1 have their own labels and every other index
        // gets the third.
        return category == 0 ? "央视" : category == 1 ? "卫视" : "地方";
    }

    private void playStartupTarget(StartupPolicy.Target target) {
        // Plays a new ChannelItem built from the target's lines instead of the list entry, so
        // pinned lines can differ from the local playlist while the name still matches.
        ChannelItem startup = new ChannelItem(target.name);
        startup.sources.addAll(target.lines);
        // Gives {-1, -1} when the name is not in the local lists, and the status update then
        // carries those indexes.
        int[] position = findChannelPosition(target.name);
        currentCategoryIndex = position[0];
        currentChannelIndex = position[1];
        currentChannel = startup;
        currentSourceIndex = 0;
        tvHomeView.setVideoPlaying(false);
        updatePlaybackStatus("正在缓冲");
        playCurrentSource();
    }

    private int[] findChannelPosition(String name) {
        // First match in category order wins, for duplicate names across categories.
        for (int category = 0; category < Math.min(3, channelGroups.size()); category++) {
            List<ChannelItem> group = channelGroups.get(category);
            for (int index = 0; index < group.size(); index++) {
                if (name.equals(group.get(index).name)) return new int[]{category, index};
            }
        }
        return new int[]{-1, -1};
    }

    private void saveLastWatched(ChannelItem channel) {
        // The stored name is later matched against the local lists by findLastWatchedTarget.
        if (channel == null || channel.name.isEmpty()) return;
        getSharedPreferences("playback", MODE_PRIVATE).edit()
                .putString("last_channel_name", channel.name).apply();
    }

    private void periodicRefresh() {
        refreshRemoteChannels();
        refreshHandler.postDelayed(this::periodicRefresh, CHANNEL_REFRESH_MS);
    }

    private void periodicConfigRefresh() {
        refreshRemoteConfig();
        configHandler.postDelayed(this::periodicConfigRefresh, CONFIG_REFRESH_MS);
    }

    private List<List<ChannelItem>> loadChannelGroups() {
        // Written only by refreshRemoteChannels after a download passes its checks. If it fails to
        // open or read, the bundled asset is parsed instead.
        File cachedList = new File(getFilesDir(), "channels_last_good.m3u");
        if (cachedList.isFile()) {
            try (InputStream in = new FileInputStream(cachedList)) {
                return parseChannelGroups(in);
            } catch (Exception ignored) {
                // The bundled playlist remains the safety net.
            }
        }
        try {
            return parseChannelGroups(getAssets().open("channels.m3u"));
        } catch (Exception e) {
            // Even with no playlist at all, the UI gets the same four-list shape, each holding one
            // placeholder.
            return emptyChannelGroups();
        }
    }

    private List<List<ChannelItem>> parseChannelGroups(InputStream input) {
        // Index 0 to 2 match categoryFor. LinkedHashMap keeps playlist order and merges lines that
        // share a channel name.
        List<LinkedHashMap<String, ChannelItem>> groups = new ArrayList<>();
        for (int i = 0; i < 3; i++) groups.add(new LinkedHashMap<>());

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            String pendingName = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    int comma = line.lastIndexOf(',');
                    // The name is the text after the last comma: "#EXTINF:-1 tvg-id=\"x\",CCTV-1"
                    // gives "CCTV-1". Without a comma the name is empty.
                    pendingName = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (pendingName != null && (line.startsWith("http://") || line.startsWith("https://"))) {
                    LinkedHashMap<String, ChannelItem> group = groups.get(categoryFor(pendingName));
                    ChannelItem channel = group.get(pendingName);
                    // Caps each category at 8 channels and each channel at 8 lines; extra entries
                    // are dropped silently, in playlist order.
                    if (channel == null && group.size() < 8) {
                        channel = new ChannelItem(pendingName);
                        group.put(pendingName, channel);
                    }
                    if (channel != null && channel.sources.size() < 8) channel.sources.add(line);
                    // Each #EXTINF entry names only the stream URL that follows it.
                    pendingName = null;
                }
            }
        } catch (Exception ignored) {
            // A parse failure should not take the TV launcher down.
        }

        List<List<ChannelItem>> finalGroups = new ArrayList<>();
        for (LinkedHashMap<String, ChannelItem> group : groups) {
            List<ChannelItem> list = new ArrayList<>(group.values());
            // An empty category gets one placeholder with no lines; playChannel answers that with
            // a toast instead of playing.
            if (list.isEmpty()) list.add(new ChannelItem("暂无频道"));
            finalGroups.add(list);
        }
        List<ChannelItem> favorites = new ArrayList<>();
        favorites.add(new ChannelItem("暂无收藏"));
        // Index 3 always holds the favorites placeholder, whatever the playlist held.
        finalGroups.add(favorites);
        return finalGroups;
    }

    private List<List<ChannelItem>> emptyChannelGroups() {
        List<List<ChannelItem>> groups = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            List<ChannelItem> group = new ArrayList<>();
            group.add(new ChannelItem(i == 3 ? "暂无收藏" : "暂无频道"));
            groups.add(group);
        }
        return groups;
    }

    private void refreshRemoteChannels() {
        // Runs on a worker thread because resolveSubscriptionUrl and the download both use the
        // network; UI changes go back through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // This call also fetches the config and may cache the launch ad on this thread
                // before the playlist download begins.
                String url = resolveSubscriptionUrl();
                if (!isTrustedUrl(url)) return;
                SharedPreferences remote = getSharedPreferences("remote", MODE_PRIVATE);
                connection = (HttpURLConnection) new URL(url).openConnection();
                UsageReporter.attachDeviceHeader(this, connection);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "XiaoXiaoTV/0.5.2");
                String etag = remote.getString("channels_etag", "");
                // Sends the stored ETag so the server can answer 304 when nothing changed; then
                // there is nothing to download.
                if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
                int code = connection.getResponseCode();
                if (code == 403) {
                    runOnUiThread(() -> UpdateManager.showAccessBlocked(this));
                    return;
                }
                if (code == 304) return;
                if (code != 200) return;
                // Writes to a temp file first, so a broken transfer never touches the last-good
                // playlist.
                File download = new File(getFilesDir(), "channels_download.tmp");
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(download)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                }
                final List<List<ChannelItem>> remoteGroups;
                try (InputStream verifyIn = new FileInputStream(download)) {
                    remoteGroups = parseChannelGroups(verifyIn);
                }
                // Only real channels count: the 暂无频道 placeholders of empty groups have no lines.
                int total = 0;
                for (int i = 0; i < 3; i++) {
                    for (ChannelItem channel : remoteGroups.get(i)) if (!channel.sources.isEmpty()) total++;
                }
                // Needs at least two channels with lines. A download with only one channel, or
                // none, is deleted and the current lists stay.
                if (total < 2) {
                    download.delete();
                    return;
                }
                File current = new File(getFilesDir(), "channels_last_good.m3u");
                File previous = new File(getFilesDir(), "channels_last_good.bak");
                // Swap through a .bak copy: current goes to .bak, the download goes to current,
                // and if the second rename fails the .bak is renamed back.
                if (previous.exists()) previous.delete();
                if (current.exists() && !current.renameTo(previous)) {
                    download.delete();
                    return;
                }
                if (!download.renameTo(current)) {
                    if (previous.exists()) previous.renameTo(current);
                    return;
                }
                previous.delete();
                String newEtag = connection.getHeaderField("ETag");
                // The URL and ETag are saved only after the new file is in place, so a failed swap
                // is retried in full on the next run.
                SharedPreferences.Editor editor = remote.edit().putString("channels_url", url);
                if (newEtag != null) editor.putString("channels_etag", newEtag);
                editor.apply();
                runOnUiThread(() -> {
                    // Refills the existing list object rather than assigning a new one, then tells
                    // the home view to reload.
                    channelGroups.clear();
                    channelGroups.addAll(remoteGroups);
                    tvHomeView.onChannelsUpdated();
                    tvHomeView.showOverlay();
                    Toast.makeText(this, "频道订阅已更新", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception ignored) {
                // Preserve the local or last-good playlist while offline.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "channel-refresh").start();
    }

    /**
     * Returns the subscription URL to download. The fallback is the stored channels_url, or else
     * the bundled resource. Only a 200 reply with a URL that passes isTrustedUrl changes it; every
     * other path returns the fallback.
     */
    private String resolveSubscriptionUrl() {
        SharedPreferences remote = getSharedPreferences("remote", MODE_PRIVATE);
        String fallback = remote.getString("channels_url", getString(R.string.channel_subscription_url));
        HttpURLConnection connection = null;
        try {
            String configUrl = getString(R.string.remote_config_url);
            if (!isTrustedUrl(configUrl)) return fallback;
            connection = (HttpURLConnection) new URL(configUrl).openConnection();
            UsageReporter.attachDeviceHeader(this, connection);
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "XiaoXiaoTV/0.5.2");
            String etag = remote.getString("config_etag", "");
            if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            int code = connection.getResponseCode();
            if (code == 403) {
                runOnUiThread(() -> UpdateManager.showAccessBlocked(this));
                return fallback;
            }
            // On 304 the config is unchanged, but the launch ad cache is still checked against the
            // stored startup JSON and the stored announcement is shown again.
            if (code == 304) {
                try { cacheLaunchAd(new JSONObject(remote.getString("startup_json", "{}"))); }
                catch (Exception ignored) {}
                applyCachedAnnouncement(remote);
                return fallback;
            }
            if (code != 200) return fallback;
            JSONObject config = new JSONObject(new String(connection.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8));
            JSONObject data = config.optJSONObject("data");
            // Accepts either a bare config object or one wrapped in a "data" field.
            if (data != null) config = data;
            String channelsUrl = config.optString("channels_url", config.optString("channelsUrl", fallback));
            if (!isTrustedUrl(channelsUrl)) channelsUrl = fallback;
            JSONObject ads = config.optJSONObject("ads");
            JSONObject startup = config.optJSONObject("startup");
            JSONObject announcement = config.optJSONObject("announcement");
            // Missing sections are stored as "{}", or "" for the announcement, so later reads
            // parse cleanly and cached ads and announcements are cleared.
            SharedPreferences.Editor editor = remote.edit()
                    .putString("channels_url", channelsUrl)
                    .putString("ads_json", ads == null ? "{}" : ads.toString())
                    .putString("startup_json", startup == null ? "{}" : startup.toString())
                    .putString("announcement_json", announcement == null ? "" : announcement.toString());
            String newEtag = connection.getHeaderField("ETag");
            if (newEtag != null) editor.putString("config_etag", newEtag);
            editor.apply();
            cacheLaunchAd(startup);
            applyAnnouncement(announcement);
            return channelsUrl;
        } catch (Exception ignored) {
            applyCachedAnnouncement(remote);
            return fallback;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void refreshRemoteConfig() {
        new Thread(() -> {
            // Polls the same config every minute for the ad, startup and announcement. Unlike
            // resolveSubscriptionUrl it does not download the channel list; it only stores a new
            // channels_url for the next channel refresh.
            SharedPreferences remote = getSharedPreferences("remote", MODE_PRIVATE);
            HttpURLConnection connection = null;
            try {
                String configUrl = getString(R.string.remote_config_url);
                if (!isTrustedUrl(configUrl)) return;
                connection = (HttpURLConnection) new URL(configUrl).openConnection();
                UsageReporter.attachDeviceHeader(this, connection);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "XiaoXiaoTV/0.5.2");
                String etag = remote.getString("config_etag", "");
                if (!etag.isEmpty()) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                int code = connection.getResponseCode();
                if (code == 403) {
                    runOnUiThread(() -> UpdateManager.showAccessBlocked(this));
                    return;
                }
                // On 304 only the cached announcement is applied again; the launch ad cache is
                // left as it is.
                if (code == 304) {
                    applyCachedAnnouncement(remote);
                    return;
                }
                if (code != 200) return;
                JSONObject config = new JSONObject(new String(
                        connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject data = config.optJSONObject("data");
                JSONObject effective = data != null ? data : config;
                JSONObject announcement = effective.optJSONObject("announcement");
                JSONObject ads = effective.optJSONObject("ads");
                JSONObject startup = effective.optJSONObject("startup");
                // Only the snake_case key is read here. The stored or bundled URL is the default,
                // and the value is saved only if isTrustedUrl accepts it.
                String remoteChannels = effective.optString("channels_url",
                        remote.getString("channels_url", getString(R.string.channel_subscription_url)));
                SharedPreferences.Editor editor = remote.edit()
                        .putString("announcement_json",
                                announcement == null ? "" : announcement.toString())
                        .putString("ads_json", ads == null ? "{}" : ads.toString())
                        .putString("startup_json", startup == null ? "{}" : startup.toString());
                if (isTrustedUrl(remoteChannels)) editor.putString("channels_url", remoteChannels);
                String newEtag = connection.getHeaderField("ETag");
                if (newEtag != null) editor.putString("config_etag", newEtag);
                editor.apply();
                cacheLaunchAd(startup);
                applyAnnouncement(announcement);
            } catch (Exception ignored) {
                // A temporary metadata refresh failure should not disrupt playback.
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "config-refresh").start();
    }

    private void applyCachedAnnouncement(SharedPreferences remote) {
        try {
            String raw = remote.getString("announcement_json", "");
            // An empty stored value, or one that fails to parse, passes null on, so the
            // announcement that AnnouncementConfig.parse builds for null is shown.
            applyAnnouncement(raw.isEmpty() ? null : new JSONObject(raw));
        } catch (Exception ignored) {
            applyAnnouncement(null);
        }
    }

    private void applyAnnouncement(JSONObject json) {
        // Parsed on the calling thread, then handed to the view on the UI thread; the null check
        // covers calls made before the view exists.
        AnnouncementConfig config = AnnouncementConfig.parse(json);
        runOnUiThread(() -> {
            if (tvHomeView != null) tvHomeView.setAnnouncement(config);
        });
    }

    /**
     * Downloads the launch ad into a temp file and hashes it on the fly. The cache is replaced
     * only when the size and hash checks pass. The channel and config refresh threads both call
     * this, so they take turns on the one temp file.
     */
    private synchronized void cacheLaunchAd(JSONObject config) {
        if (config == null) return;
        StartupPolicy.LaunchAd ad = StartupPolicy.LaunchAd.parse(config.optJSONObject("launch_ad"));
        // Nothing is downloaded unless the ad is enabled and its URL passes isTrustedUrl.
        if (!ad.enabled || !isTrustedUrl(ad.mediaUrl)) return;
        SharedPreferences remote = getSharedPreferences("remote", MODE_PRIVATE);
        File current = new File(getFilesDir(), "launch_ad_cache.bin");
        // Skips the download when the cached file came from the same URL with the same expected
        // hash; a new hash for the same URL forces a new download.
        if (current.isFile() && ad.mediaUrl.equals(remote.getString("launch_ad_cached_url", ""))
                && ad.sha256.equals(remote.getString("launch_ad_cached_sha256", ""))) return;
        File temp = new File(getFilesDir(), "launch_ad_cache.tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ad.mediaUrl).openConnection();
            UsageReporter.attachDeviceHeader(this, connection);
            // Redirects are not followed, so any answer other than a direct 200 ends the attempt.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", "XiaoXiaoTV/0.5.2");
            if (connection.getResponseCode() != 200) return;
            // Rejects a declared length over 40 MiB (41,943,040 bytes); an unknown length of -1
            // passes here and is capped by the loop below.
            if (connection.getContentLengthLong() > 40L * 1024L * 1024L) return;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    total += read;
                    // Throwing here lands in the catch, which deletes the partial temp file.
                    if (total > 40L * 1024L * 1024L) throw new IllegalStateException("launch ad too large");
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            String actual = toHex(digest.digest());
            // With an empty expected hash, any downloaded content is accepted; otherwise the hex
            // digest must match exactly.
            if (!ad.sha256.isEmpty() && !ad.sha256.equals(actual)) {
                temp.delete();
                return;
            }
            // The old cache is deleted before the rename; the cached URL and hash are saved only
            // when the rename succeeds.
            if (current.exists() && !current.delete()) return;
            if (temp.renameTo(current)) {
                remote.edit()
                        .putString("launch_ad_cached_url", ad.mediaUrl)
                        .putString("launch_ad_cached_sha256", ad.sha256)
                        .apply();
            }
        } catch (Exception ignored) {
            temp.delete();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops sign extension: byte -1 becomes 255, giving "ff". A 32-byte
        // SHA-256 digest gives 64 lowercase characters.
        for (byte value : bytes) builder.append(String.format(java.util.Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }

    private boolean isTrustedUrl(String value) {
        try {
            URL url = new URL(value);
            // Needs the https scheme and a host equal to CONTROL_HOST; a malformed or null string
            // fails in the constructor and gives false.
            return "https".equalsIgnoreCase(url.getProtocol())
                    && CONTROL_HOST.equalsIgnoreCase(url.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    private int categoryFor(String name) {
        // "cctv-5" is upper-cased to "CCTV-5" and goes to category 0. A name containing 卫视 goes to
        // 1, and every other name goes to 2.
        String upper = name.toUpperCase();
        if (upper.startsWith("CCTV") || upper.startsWith("CGTN")) return 0;
        if (name.contains("卫视")) return 1;
        return 2;
    }

    private void playChannel(int categoryIndex, int channelIndex, ChannelItem channel) {
        // Placeholders and channels without lines stop here and show the menu instead of playing.
        if (channel.sources.isEmpty()) {
            Toast.makeText(this, channel.name + " 暂无可用直播源", Toast.LENGTH_LONG).show();
            tvHomeView.showOverlay();
            return;
        }
        currentCategoryIndex = categoryIndex;
        currentChannelIndex = channelIndex;
        currentChannel = channel;
        currentSourceIndex = 0;
        // A manual pick ends automatic startup fallback, so a failure now stops at this channel.
        automaticStartupPlayback = false;
        tvHomeView.setVideoPlaying(false);
        updatePlaybackStatus("正在缓冲");
        playCurrentSource();
    }

    private void playSelectedSource(ChannelItem channel, int sourceIndex) {
        // Ignores an index outside the channel's line list. The category and channel indexes stay
        // as they were.
        if (channel.sources.isEmpty() || sourceIndex < 0 || sourceIndex >= channel.sources.size()) return;
        currentChannel = channel;
        currentSourceIndex = sourceIndex;
        updatePlaybackStatus("正在缓冲");
        Toast.makeText(this, "已切换到线路 " + (sourceIndex + 1), Toast.LENGTH_SHORT).show();
        playCurrentSource();
    }

    private void playCurrentSource() {
        // Does nothing when no channel is set or the index is past the last line; playNextSource
        // handles running out of lines.
        if (currentChannel == null || currentSourceIndex >= currentChannel.sources.size()) return;
        updatePlaybackStatus("正在缓冲");
        tvHomeView.setPlayingSource(currentChannel, currentSourceIndex);
        player.setMediaItem(MediaItem.fromUri(currentChannel.sources.get(currentSourceIndex)));
        player.prepare();
        player.play();
        startupHandler.removeCallbacks(sourceTimeout);
        // Arms the stall timer, with a floor of 3 seconds: a timeout of 0 gives 3000 ms and 10
        // gives 10,000 ms. The READY state cancels it.
        startupHandler.postDelayed(sourceTimeout,
                Math.max(3, startupPolicy.lineTimeoutSeconds) * 1000L);
    }

    private void playNextSource() {
        if (currentChannel == null) return;
        currentSourceIndex++;
        if (currentSourceIndex < currentChannel.sources.size()) {
            Toast.makeText(this, "线路失败，正在切换备用线路…", Toast.LENGTH_SHORT).show();
            playCurrentSource();
        } else {
            player.stop();
            startupHandler.removeCallbacks(sourceTimeout);
            // The increment runs only when automatic startup and allowFallback are both true,
            // because of short-circuit evaluation. Once the targets run out, the channel is given
            // up as below.
            if (automaticStartupPlayback && startupPolicy.allowFallback
                    && ++startupFallbackIndex < startupFallbackTargets.size()) {
                playStartupTarget(startupFallbackTargets.get(startupFallbackIndex));
                return;
            }
            automaticStartupPlayback = false;
            tvHomeView.setVideoPlaying(false);
            updatePlaybackStatus("已暂停");
            tvHomeView.showOverlay();
            Toast.makeText(this, currentChannel.name + " 所有线路暂时不可用", Toast.LENGTH_LONG).show();
        }
    }

    /** Runs when a live source has not opened before the configured timeout. */
    private final Runnable sourceTimeout = new Runnable() {
        @Override
        public void run() {
            // Skips the line only if it is still buffering. An errored line is already handled by
            // onPlayerError, and a ready or paused one is left alone.
            if (!brandSplashPlaying && currentChannel != null
                    && player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
                playNextSource();
            }
        }
    };

    private void updatePlaybackStatus(String status) {
        // Player callbacks can arrive before the view exists during onCreate, so the null check
        // covers that case.
        if (tvHomeView == null) return;
        tvHomeView.setPlaybackStatus(currentCategoryIndex, currentChannelIndex, status);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Every key is swallowed while the brand clip plays, so it cannot be skipped.
        if (brandSplashPlaying) return true;
        if (launchAdPlaying) {
            // During the ad, only a Back key press ends it early; all other keys are swallowed.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
                finishLaunchAd();
            }
            return true;
        }
        // Media keys are handled before the home view sees them. Any other key press goes to
        // TvHomeView.onKeyDown and, if not handled there, on to the default dispatch.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && player != null) {
            int key = event.getKeyCode();
            if (key == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || key == android.view.KeyEvent.KEYCODE_SPACE) {
                if (player.isPlaying()) {
                    player.pause();
                    updatePlaybackStatus("已暂停");
                } else if (currentChannel != null) {
                    // The status goes first: play() reports 播放中 at once when the line is ready.
                    updatePlaybackStatus("正在缓冲");
                    player.play();
                }
                return true;
            }
            if (key == android.view.KeyEvent.KEYCODE_MEDIA_PAUSE) {
                player.pause();
                updatePlaybackStatus("已暂停");
                return true;
            }
            if (key == android.view.KeyEvent.KEYCODE_MEDIA_PLAY && currentChannel != null) {
                updatePlaybackStatus("正在缓冲");
                player.play();
                return true;
            }
        }
        if (tvHomeView != null && event.getAction() == android.view.KeyEvent.ACTION_DOWN
                && tvHomeView.onKeyDown(event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again whenever focus returns, since dialogs or the system can bring them
        // back.
        if (hasFocus) hideSystemUi();
    }

    private void hideSystemUi() {
        // From API 30 the insets controller is used; older releases use the immersive-sticky flags
        // on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onStop() {
        // The heartbeat stops while the activity is not visible. The player is paused but keeps
        // its media, so a play key can resume it.
        usageHandler.removeCallbacks(usageHeartbeat);
        super.onStop();
        if (player != null) {
            player.pause();
            updatePlaybackStatus("已暂停");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removes any queued heartbeat before posting, so there is never more than one reschedule
        // chain; the first beat is sent at once.
        usageHandler.removeCallbacks(usageHeartbeat);
        usageHandler.post(usageHeartbeat);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateManager.resumePendingInstall(this);
    }

    @Override
    protected void onDestroy() {
        // Clears all four handlers so no refresh, heartbeat or timeout runs after the player is
        // released.
        refreshHandler.removeCallbacksAndMessages(null);
        configHandler.removeCallbacksAndMessages(null);
        usageHandler.removeCallbacksAndMessages(null);
        startupHandler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        super.onDestroy();
    }
}
