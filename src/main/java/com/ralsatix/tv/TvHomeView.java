/*
 * Draws a full-screen TV home overlay on a Canvas and drives it from remote-control keys and
 * touches. onDraw paints a top bar, a category column, the channel list of the selected category,
 * an optional source panel, a program box and a key-hint strip. What it paints comes from fields
 * that onKeyDown and the public setters change, and each change is followed by invalidate. All
 * helpers share one Paint, so each sets the state it needs and restores FILL style and a null
 * shader after changing them. A main-thread Handler hides the overlay seven seconds after the last
 * interaction, and an announcement banner fades over 360 ms while its text scrolls.
 */
package com.ralsatix.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class TvHomeView extends View {
    private static final int CYAN = Color.rgb(69, 221, 255);
    private static final int BLUE = Color.rgb(25, 179, 255);
    /**
     * One Paint reused by every helper, so a helper that sets a shader or STROKE style puts back
     * FILL and a null shader before the next helper draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bound to the main looper, so autoHide changes overlayVisible on the UI thread that onDraw
     * and onKeyDown also run on.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Bitmap background;
    /**
     * The count of these labels, not channelGroups.size(), drives the category wrap-around in
     * onKeyDown and the row height in drawMenus; currentChannels indexes channelGroups with the
     * same index.
     */
    private final String[] categories = {"央视", "卫视", "地方", "收藏"};
    private final List<List<ChannelItem>> channelGroups;
    private int selectedCategory = 0;
    private int selectedChannel = 0;
    /**
     * True while up/down move through channels, false while they move through categories; it also
     * picks which list gets the laser border.
     */
    private boolean focusChannels = true;
    private boolean sourcePanelVisible = false;
    private int selectedSource = 0;
    /**
     * Source index playing on playingSourceChannel, or -1 for none, in which case the source panel
     * opens on the first source.
     */
    private int playingSourceIndex = -1;
    private final ChannelSelectListener channelSelectListener;
    private boolean overlayVisible = true;
    private boolean videoPlaying = false;
    /**
     * Set together with fadingAnnouncement and cleared together once a fade-out ends; this one
     * feeds the duplicate check, the other is what gets drawn.
     */
    private AnnouncementConfig announcement;
    private AnnouncementConfig fadingAnnouncement;
    private ChannelItem playingSourceChannel;
    private boolean announcementVisible;
    /**
     * Time origin of the marquee scroll, reset only when a new config is accepted.
     */
    private long announcementScrollAt;
    private long announcementAnimationAt;
    /**
     * Banner opacity from 0 to 1, stepped each frame by updateAnnouncementAnimation.
     */
    private float announcementAlpha;

    /**
     * Row whose status text replaces the placeholder symbol; -1 matches no row.
     */
    private int playingCategory = -1;
    private int playingChannel = -1;
    private String playbackStatus = "";
    /**
     * Kept as one instance so removeCallbacks in scheduleAutoHide cancels the pending hide it
     * posted earlier.
     */
    private final Runnable autoHide = () -> { overlayVisible = false; invalidate(); };

    /**
     * Keeps the groups list by reference, so onChannelsUpdated must follow any change the caller
     * makes to it. Focus is requested so D-pad keys reach onKeyDown, and the hide timer starts so
     * the initial overlay goes away after seven seconds.
     */
    public TvHomeView(Context context, List<List<ChannelItem>> groups, ChannelSelectListener channelSelectListener) {
        super(context);
        channelGroups = groups;
        this.channelSelectListener = channelSelectListener;
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // Decoded once here; drawBackground crops it on every frame.
        background = BitmapFactory.decodeResource(getResources(), R.drawable.great_wall_sunset);
        scheduleAutoHide();
    }

    /**
     * While true onDraw skips the background bitmap, so whatever lies under this view shows
     * through.
     */
    public void setVideoPlaying(boolean playing) {
        videoPlaying = playing;
        invalidate();
    }

    public void showOverlay() {
        overlayVisible = true;
        scheduleAutoHide();
        invalidate();
    }

    public interface ChannelSelectListener {
        void onChannelSelected(int categoryIndex, int channelIndex, ChannelItem channel);

        void onSourceSelected(ChannelItem channel, int sourceIndex);
    }

    /**
     * The status is drawn only when the selected category equals category and the row index equals
     * channel; a null status becomes an empty string.
     */
    public void setPlaybackStatus(int category, int channel, String status) {
        playingCategory = category;
        playingChannel = channel;
        playbackStatus = status == null ? "" : status;
        invalidate();
    }

    /**
     * The channel is matched by reference (==) in drawSourcePanel and onKeyDown.
     */
    public void setPlayingSource(ChannelItem channel, int sourceIndex) {
        playingSourceChannel = channel;
        playingSourceIndex = sourceIndex;
        invalidate();
    }

    public void setAnnouncement(AnnouncementConfig config) {
        // A config that is sameAs the current one and still visible returns early, so the scroll
        // position is not restarted on repeated calls.
        if (config != null && config.sameAs(announcement) && announcementVisible) return;
        if (config != null) {
            announcement = config;
            fadingAnnouncement = config;
            announcementVisible = true;
            announcementScrollAt = SystemClock.uptimeMillis();
        } else {
            // Null only starts the fade-out; the texts stay until alpha reaches zero so the banner
            // can still be drawn while fading.
            announcementVisible = false;
        }
        // Restarting the timer in both directions works with the max/min in
        // updateAnnouncementAnimation: if visibility turns on at alpha 0.6, alpha holds at 0.6
        // until elapsed passes 0.6 (216 ms), then rises.
        announcementAnimationAt = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    /**
     * Clamps the selection into the new lists: selectedChannel 7 with 5 channels becomes 4, and an
     * empty group gives 0. The source panel closes because the selected channel's sources may have
     * changed.
     */
    public void onChannelsUpdated() { if (selectedCategory >= channelGroups.size()) selectedCategory = 0; selectedChannel = Math.min(selectedChannel, Math.max(0, currentChannels().size()-1)); sourcePanelVisible = false; invalidate(); }
    private List<ChannelItem> currentChannels() { return channelGroups.get(selectedCategory); }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); requestFocus(); }
    /**
     * A touch-down only reveals the overlay and restarts the timer, selecting nothing; returning
     * true consumes the press.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { if (event.getAction()==MotionEvent.ACTION_DOWN) { overlayVisible=true; scheduleAutoHide(); requestFocus(); invalidate(); return true; } return super.onTouchEvent(event); }
    /**
     * Removing first leaves at most one pending hide, so each interaction pushes hiding to 7000 ms
     * after the latest one.
     */
    private void scheduleAutoHide() { handler.removeCallbacks(autoHide); handler.postDelayed(autoHide, 7000); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (!videoPlaying) drawBackground(canvas, w, h);
        updateAnnouncementAnimation();
        boolean showAnnouncement = announcementAlpha > 0.01f && fadingAnnouncement != null;
        // The top bar also shows under a visible banner when the menus are hidden.
        if (overlayVisible || showAnnouncement) drawTopBar(canvas, w, h);
        if (showAnnouncement) drawAnnouncement(canvas, w, h, fadingAnnouncement);
        if (overlayVisible) {
            drawMenus(canvas, w, h, showAnnouncement);
            drawProgramGuide(canvas, w, h);
            drawRemoteHints(canvas, w, h);
        }
        // Frames keep being requested while the banner is drawn, since the marquee moves every
        // frame, and while a fade-in is short of full alpha. Once hidden and faded to zero the
        // loop stops.
        if (showAnnouncement || announcementAlpha < (announcementVisible ? 0.999f : 0.001f)) {
            postInvalidateOnAnimation();
        }
    }

    private void updateAnnouncementAnimation() {
        // Fraction of the 360 ms fade that has passed, clamped to 0..1; 180 ms after the start it
        // is 0.5.
        float elapsed = Math.min(1f, Math.max(0f, (SystemClock.uptimeMillis() - announcementAnimationAt) / 360f));
        // max while showing and min while hiding, so alpha never jumps back when the direction
        // flips mid-fade.
        announcementAlpha = announcementVisible ? Math.max(announcementAlpha, elapsed) : Math.min(announcementAlpha, 1f - elapsed);
        // Below 0.01 the fade counts as done; clearing the configs stops onDraw from drawing the
        // banner and ends the frame loop.
        if (!announcementVisible && announcementAlpha <= 0.01f) {
            announcementAlpha = 0f;
            announcement = null;
            fadingAnnouncement = null;
        }
    }

    private void drawAnnouncement(Canvas canvas, float w, float h, AnnouncementConfig config) {
        // Everything drawn until restoreToCount is composited at the banner alpha; alpha 0.5 gives
        // round(127.5) = 128.
        int checkpoint = canvas.saveLayerAlpha(0, h * 0.065f, w, h * 0.145f, Math.max(0, Math.min(255, Math.round(announcementAlpha * 255f))));
        float top = h * 0.072f, bottom = h * 0.134f;
        paint.setColor(0xE6191C21); canvas.drawRect(0, top, w, bottom, paint);
        paint.setColor(0xFFD98B22); paint.setStrokeWidth(Math.max(2f, h * 0.002f));
        canvas.drawLine(0, top, w, top, paint);
        canvas.drawLine(0, bottom, w, bottom, paint);
        float titleRight = w * 0.174f;
        paint.setColor(0xFFE69B2D); RectF titleBox = new RectF(w * 0.042f, top + h * 0.008f, titleRight, bottom - h * 0.008f);
        canvas.drawRoundRect(titleBox, h * 0.012f, h * 0.012f, paint);
        // An empty title falls back to a fixed label.
        textCentered(canvas, config.title.isEmpty() ? "重要通知" : config.title, (w * 0.042f + titleRight) / 2f, top + h * 0.041f, h * 0.025f, 0xFF201508, true);
        float bodyLeft = w * 0.198f;
        float bodyRight = w * 0.965f;
        canvas.save();
        // Clips the scrolling text to the body area so it never paints over the title box.
        canvas.clipRect(bodyLeft, top, bodyRight, bottom);
        // Typeface and size are set here so measureText gives the width of the content at the size
        // it will be drawn.
        paint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.NORMAL));
        paint.setTextSize(h * 0.027f);
        float textWidth = paint.measureText(config.content);
        // scrollSpeed is pixels per second at a 1080-pixel-high view, scaled to the real height:
        // 120 on a 720-high view gives 80 px/s.
        float scale = h / 1080f;
        float speed = config.scrollSpeed * scale;
        // Marquee: the text enters from the right edge and wraps around after one full pass
        float distance = ((SystemClock.uptimeMillis() - announcementScrollAt) / 1000f) * speed;
        // The cycle covers body width, text width and a gap, so the text fully leaves the left
        // edge before it re-enters at the right. With w 1920 and text 500 px, travel is about 1473
        // + 500 + 154 = 2127; Math.max keeps the divisor at least 1.
        float travel = bodyRight - bodyLeft + textWidth + w * 0.08f;
        float textStart = bodyRight - (distance % Math.max(1f, travel));
        text(canvas, config.content, textStart, top + h * 0.040f, h * 0.027f, 0xFFFFF3DB, false);
        canvas.restore();
        canvas.restoreToCount(checkpoint);
    }

    private void drawBackground(Canvas canvas, float w, float h) {
        // Center-crops to the view's aspect ratio: a 1600x900 bitmap in a 1280x1024 view gives
        // crop (1600 - 900*1.25)/2 = 237, so source columns 237..1363 at full height.
        float bitmapRatio = (float) background.getWidth() / background.getHeight();
        float viewRatio = w / h;
        Rect src;
        if (bitmapRatio > viewRatio) {
            int crop = (int) ((background.getWidth() - background.getHeight() * viewRatio) / 2f);
            src = new Rect(crop, 0, background.getWidth() - crop, background.getHeight());
        } else {
            int crop = (int) ((background.getHeight() - background.getWidth() / viewRatio) / 2f);
            src = new Rect(0, crop, background.getWidth(), background.getHeight() - crop);
        }
        canvas.drawBitmap(background, src, new RectF(0,0,w,h), paint);
    }

    private void drawTopBar(Canvas canvas, float w, float h) {
        paint.setShader(new LinearGradient(0,0,0,h*0.09f, 0xB80A1626, 0x220A1626, Shader.TileMode.CLAMP));
        canvas.drawRect(0,0,w,h*0.09f,paint); paint.setShader(null);
        float y=h*0.047f; text(canvas,"小小电视",w*0.018f,y,h*0.038f,0xFFFFFFFF,true); text(canvas,"◉ 直播中",w*0.155f,y,h*0.027f,BLUE,false); text(canvas,"Wi-Fi  网络良好",w*0.255f,y,h*0.025f,0xFFFFFFFF,false);
        // Formatted on every draw, so the clock shows the time of the latest redraw.
        String time=new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date()); String date=new SimpleDateFormat("M月d日  E", Locale.CHINA).format(new Date());
        textRight(canvas,time,w*0.860f,y,h*0.041f,0xFFFFFFFF,true); textRight(canvas,date,w*0.975f,y,h*0.025f,0xFFE2E7ED,false);
    }

    private void drawMenus(Canvas canvas, float w, float h, boolean showingAnnouncement) {
        // The menus start lower while the banner shows, just below its layer bottom at 0.145 of
        // the height.
        float top=h*(showingAnnouncement?0.148f:0.103f), bottom=h*0.895f;
        float categoryLeft=w*0.012f,categoryRight=w*0.092f,channelLeft=w*0.102f,channelRight=w*0.375f;
        glass(canvas,categoryLeft,top,categoryRight,bottom,h*0.014f,0x3D07182B); glass(canvas,channelLeft,top,channelRight,bottom,h*0.014f,0x3807182B);
        float catH=(bottom-top)/categories.length;
        for(int i=0;i<categories.length;i++){
            float y=top+i*catH; boolean selected=i==selectedCategory;
            if(selected){paint.setColor(0x331BAFFF);RectF r=new RectF(categoryLeft,y,categoryRight,y+catH);canvas.drawRoundRect(r,h*.012f,h*.012f,paint);if(!focusChannels)laserBorder(canvas,categoryLeft,y,categoryRight,y+catH,h*.012f);} 
            textCentered(canvas,categories[i],(categoryLeft+categoryRight)/2f,y+catH*.58f,h*.031f,selected?CYAN:0xFFE5E8EE,selected);
        }
        // Math.max keeps the row height finite when the group is empty.
        List<ChannelItem> channels=currentChannels(); float itemH=(bottom-top)/Math.max(1,channels.size());
        for(int i=0;i<channels.size();i++){
            ChannelItem c=channels.get(i); float y=top+i*itemH; boolean selected=i==selectedChannel;
            if(selected){paint.setColor(0x35010938);RectF r=new RectF(channelLeft,y,channelRight,y+itemH);canvas.drawRoundRect(r,h*.012f,h*.012f,paint);if(focusChannels)laserBorder(canvas,channelLeft,y,channelRight,y+itemH,h*.012f);} 
            text(canvas,String.valueOf(i+1),channelLeft+w*.026f,y+itemH*.54f,h*.043f,selected?BLUE:0xFFFFFFFF,selected);
            text(canvas,c.name,channelLeft+w*.069f,y+itemH*.39f,h*.030f,0xFFFFFFFF,selected);
            text(canvas,c.subtitle,channelLeft+w*.069f,y+itemH*.70f,h*.020f,0xFFD3D9E1,false);
            // Only the playing row shows playbackStatus, in a smaller font; the right edge is
            // inset by the same margin as the category column's left edge.
            boolean playing=selectedCategory==playingCategory&&i==playingChannel; textRight(canvas,playing?playbackStatus:"♡",channelRight-categoryLeft,y+itemH*.58f,playing?h*.016f:h*.026f,playing||selected?CYAN:0xFFBFC7D0,false);
            // Separators go between rows, not after the last one.
            if(i<channels.size()-1){paint.setColor(0x2EFFFFFF);paint.setStrokeWidth(1);canvas.drawLine(channelLeft+w*.018f,y+itemH,channelRight-w*.018f,y+itemH,paint);} 
        }
        if(sourcePanelVisible) drawSourcePanel(canvas,w,h);
    }

    private void drawSourcePanel(Canvas canvas, float w, float h) {
        ChannelItem channel = currentChannels().get(selectedChannel);
        // At least one row of height is kept so the empty-sources message fits.
        int count = Math.max(1, channel.sources.size());
        float left = w*.390f, top = h*.160f, right = w*.610f, itemH = h*.072f;
        float bottom = top + itemH*count + h*.075f;
        glass(canvas,left,top,right,bottom,h*.014f,0xD10A1828);
        text(canvas,channel.name+" · 选择线路",left+w*.018f,top+h*.046f,h*.026f,0xFFFFFFFF,true);
        if (channel.sources.isEmpty()) {
            text(canvas,"暂无备用线路",left+w*.018f,top+h*.108f,h*.024f,0xFFD3D9E1,false);
            return;
        }
        for (int i=0;i<channel.sources.size();i++) {
            float y=top+h*.075f+i*itemH;
            if (i==selectedSource) {
                paint.setColor(0x552379A8);
                RectF r=new RectF(left+w*.009f,y,right-w*.009f,y+itemH);
                canvas.drawRoundRect(r,h*.009f,h*.009f,paint);
                laserBorder(canvas,left+w*.009f,y,right-w*.009f,y+itemH,h*.009f);
            }
            // Reference equality, so the playing marker shows only on the same ChannelItem object
            // given to setPlayingSource.
            boolean playing = channel == playingSourceChannel && i == playingSourceIndex;
            text(canvas,"线路 "+(i+1)+(playing?"  · 正在播放":""),left+w*.025f,y+itemH*.62f,h*.025f,i==selectedSource?CYAN:0xFFFFFFFF,i==selectedSource);
        }
    }

    private void drawProgramGuide(Canvas canvas, float w, float h) {
        float left=w*.384f, top=h*.690f, right=w*.985f, bottom=h*.884f;
        glass(canvas,left,top,right,bottom,h*.014f,0x68071220);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x773A5267);
        paint.setStrokeWidth(1.5f);
        canvas.drawRoundRect(new RectF(left,top,right,bottom),h*.014f,h*.014f,paint);
        paint.setStyle(Paint.Style.FILL);
        // Only the channel name follows the selection; the times, the next-program label and the
        // 72% progress are constants.
        ChannelItem c=currentChannels().get(selectedChannel);
        float lx = left + w*.021f;
        text(canvas,"正在播放",lx,top+h*.043f,h*.018f,BLUE,false);
        text(canvas,c.name,lx,top+h*.106f,h*.031f,0xFFFFFFFF,true);
        text(canvas,"19:00 – 19:39",lx,top+h*.150f,h*.022f,BLUE,false);
        float progressRight = left + w*.278f, progressY = top + h*.163f;
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(h*.009f); paint.setColor(0xFF6D7783); canvas.drawLine(lx,progressY,progressRight,progressY,paint);
        paint.setColor(BLUE); canvas.drawLine(lx,progressY,lx+(progressRight-lx)*.72f,progressY,paint);
        // The cap goes back to BUTT after the ROUND progress lines so later strokes get square
        // ends.
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setColor(0x6665A6BD); canvas.drawRect(w*.728f,top+h*.038f,w*.729f,bottom-h*.038f,paint);
        float rx=w*.755f; text(canvas,"即将播放",rx,top+h*.057f,h*.021f,0xFFD0D6DD,false); text(canvas,"天气预报",rx,top+h*.120f,h*.029f,0xFFFFFFFF,true); text(canvas,"19:39 – 19:42",rx,progressY,h*.021f,0xFFBFC5CD,false);
    }

    private void drawRemoteHints(Canvas canvas, float w, float h) {
        paint.setShader(new LinearGradient(0,h*.900f,0,h, 0x18051420, 0xC0051420, Shader.TileMode.CLAMP));
        canvas.drawRect(0,h*.890f,w,h,paint);paint.setShader(null);
        // xs holds fractions of the view width, one per hint.
        String[] keys={"上下键  切换频道","OK  播放","右键  备用线路","返回键  收起菜单"}; float[] xs={.100f,.310f,.470f,.720f};
        for(int i=0;i<keys.length;i++) text(canvas,keys[i],w*xs[i],h*.963f,h*.021f,0xFFE5E9EE,false);
    }

    /**
     * Filled rounded panel with a 1.5-pixel outline; the Paint is left in FILL style.
     */
    private void glass(Canvas canvas, float l, float t, float r, float b, float rad, int color) {
        paint.setColor(color); paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(new RectF(l,t,r,b),rad,rad,paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setColor(0x5C7AA1BC);
        canvas.drawRoundRect(new RectF(l,t,r,b),rad,rad,paint); paint.setStyle(Paint.Style.FILL);
    }

    private void laserBorder(Canvas canvas, float l, float t, float r, float b, float rad) {
        paint.setStyle(Paint.Style.STROKE);
        // Four passes at widths 12, 9, 6, 3 with alpha 15, 36, 57, 78, so the glow is widest and
        // faintest at the outside.
        for (int i=12;i>=1;i-=3) {
            paint.setStrokeWidth(i); paint.setColor(Color.argb(15+(12-i)*7,15,169,255));
            canvas.drawRoundRect(new RectF(l+1,t+1,r-1,b-1),rad,rad,paint);
        }
        // A gradient stroke on top; the shader is cleared so later fills use plain colors.
        paint.setShader(new LinearGradient(l,t,r,b,CYAN,Color.rgb(38,96,255),Shader.TileMode.CLAMP));
        paint.setStrokeWidth(3); canvas.drawRoundRect(new RectF(l+1.5f,t+1.5f,r-1.5f,b-1.5f),rad,rad,paint);
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * All three text helpers set the full text state and clear the shadow afterwards so shapes
     * drawn next get no shadow.
     */
    private void text(Canvas c,String s,float x,float y,float size,int color,boolean bold){paint.setTypeface(android.graphics.Typeface.create("sans",bold?android.graphics.Typeface.BOLD:android.graphics.Typeface.NORMAL));paint.setTextSize(size);paint.setColor(color);paint.setTextAlign(Paint.Align.LEFT);paint.setShadowLayer(3,0,1,0x99000000);c.drawText(s,x,y,paint);paint.clearShadowLayer();}
    private void textRight(Canvas c,String s,float x,float y,float size,int color,boolean bold){paint.setTypeface(android.graphics.Typeface.create("sans",bold?android.graphics.Typeface.BOLD:android.graphics.Typeface.NORMAL));paint.setTextSize(size);paint.setColor(color);paint.setTextAlign(Paint.Align.RIGHT);paint.setShadowLayer(3,0,1,0x99000000);c.drawText(s,x,y,paint);paint.clearShadowLayer();}
    private void textCentered(Canvas c,String s,float x,float y,float size,int color,boolean bold){paint.setTypeface(android.graphics.Typeface.create("sans",bold?android.graphics.Typeface.BOLD:android.graphics.Typeface.NORMAL));paint.setTextSize(size);paint.setColor(color);paint.setTextAlign(Paint.Align.CENTER);paint.setShadowLayer(3,0,1,0x99000000);c.drawText(s,x,y,paint);paint.clearShadowLayer();}
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While hidden, any key only reveals the overlay and is consumed without acting on it.
        if (!overlayVisible) { overlayVisible=true; scheduleAutoHide(); invalidate(); return true; }
        // An open source panel takes every key; unlisted keys are consumed without restarting the
        // timer.
        if (sourcePanelVisible) {
            ChannelItem channel = currentChannels().get(selectedChannel);
            int count = channel.sources.size();
            switch (keyCode) {
                // Wraps both ways: up from 0 with 3 sources gives 2. The count check keeps the
                // modulo away from zero.
                case KeyEvent.KEYCODE_DPAD_UP: if (count>0) selectedSource=(selectedSource-1+count)%count; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: if (count>0) selectedSource=(selectedSource+1)%count; break;
                case KeyEvent.KEYCODE_ENTER:
                // OK closes the panel even when there are no sources to pick.
                case KeyEvent.KEYCODE_DPAD_CENTER: if (count>0 && channelSelectListener!=null) channelSelectListener.onSourceSelected(channel, selectedSource); sourcePanelVisible=false; break;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_DPAD_LEFT: sourcePanelVisible=false; break;
                default: return true;
            }
            scheduleAutoHide(); invalidate(); return true;
        }
        switch (keyCode) {
            // Moving between categories resets selectedChannel to 0 so it stays valid in the newly
            // shown group.
            case KeyEvent.KEYCODE_DPAD_UP: if(focusChannels){int count=currentChannels().size();selectedChannel=(selectedChannel-1+count)%count;}else selectedCategory=(selectedCategory-1+categories.length)%categories.length; if(!focusChannels)selectedChannel=0; scheduleAutoHide(); invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: if(focusChannels){selectedChannel=(selectedChannel+1)%currentChannels().size();}else{selectedCategory=(selectedCategory+1)%categories.length;selectedChannel=0;} scheduleAutoHide(); invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_LEFT: focusChannels=false; scheduleAutoHide(); invalidate(); return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right on the channel list opens the source panel, preselecting the playing
                // source when it belongs to this same channel object; right on the categories only
                // moves focus to channels.
                if(focusChannels) { sourcePanelVisible=true; ChannelItem channel=currentChannels().get(selectedChannel); selectedSource=channel==playingSourceChannel&&playingSourceIndex>=0?playingSourceIndex:0; }
                else focusChannels=true; scheduleAutoHide(); invalidate(); return true;
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_DPAD_CENTER:
                // OK keeps the overlay up and restarts the timer after reporting the selection.
                if(channelSelectListener!=null) channelSelectListener.onChannelSelected(selectedCategory,selectedChannel,currentChannels().get(selectedChannel)); overlayVisible=true; scheduleAutoHide(); invalidate(); return true;
            // BACK is consumed here to hide the overlay at once; the pending hide still fires
            // later with no further effect.
            case KeyEvent.KEYCODE_BACK: overlayVisible=false; invalidate(); return true;
            case KeyEvent.KEYCODE_MENU: overlayVisible=false; invalidate(); return true;
            // Keys not handled above go to the default View handling.
            default: return super.onKeyDown(keyCode,event);
        }
    }
}
