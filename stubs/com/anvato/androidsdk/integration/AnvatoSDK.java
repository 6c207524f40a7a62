// Stand-in for the Anvato player SDK, which can't be had here: no playback. It keeps what it is
// given and answers each call with the event that the SDK reports for it; a load reads the video's
// metadata from the small catalog catalog.json beside this package.
package com.anvato.androidsdk.integration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.anvato.androidsdk.R;
import com.anvato.androidsdk.integration.AnvatoGlobals.AnvatoDataEventListener;
import com.anvato.androidsdk.integration.AnvatoGlobals.AnvatoVideoEventListener;
import com.anvato.androidsdk.integration.AnvatoGlobals.DataEvent;
import com.anvato.androidsdk.integration.AnvatoGlobals.VideoEvent;
import com.anvato.androidsdk.integration.AnvatoGlobals.VideoType;
import com.anvato.androidsdk.player.AnvatoPlayerUI;
import java.io.InputStream;
import java.util.Scanner;
import org.json.JSONException;
import org.json.JSONObject;

public class AnvatoSDK {
    public final Video video = new Video();
    public final UI ui = new UI();
    public boolean closed;
    private final AnvatoDataEventListener dataListener;
    private final AnvatoVideoEventListener videoListener;

    private AnvatoSDK(AnvatoDataEventListener dataListener, AnvatoVideoEventListener videoListener) {
        this.dataListener = dataListener;
        this.videoListener = videoListener;
    }

    public static AnvatoSDK getInstance(Context context, AnvatoDataEventListener dataListener,
            AnvatoVideoEventListener videoListener) throws AnvatoSDKException {
        AnvatoConfig config = AnvatoConfig.getInstance();
        if (config == null || isEmpty(config.appKey) || isEmpty(config.secKey)) {
            throw new AnvatoSDKException("The config has no app key or secret key");
        }
        return new AnvatoSDK(dataListener, videoListener);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public void close() {
        closed = true;
    }

    private void report(VideoEvent event, Bundle extra) {
        videoListener.onVideoEvent(event, extra);
    }

    public class Video {
        public AnvatoPlayerUI playerUI;
        public String videoId;
        public AnvatoPlaybackOptions options;
        public float volume;
        private long durationMs;

        public void initPlayer(Context context, AnvatoPlayerUI playerUI) {
            this.playerUI = playerUI;
            ViewGroup exo = (ViewGroup) playerUI.getChildAt(0);
            ui.controlBar = ((ViewGroup) exo.getChildAt(2)).getChildAt(0);
            ui.cc.captionView = playerUI.findViewById(R.id.ccRawText);
        }

        public void load(String videoId, VideoType videoType, AnvatoPlaybackOptions options) {
            this.videoId = videoId;
            this.options = options;
            JSONObject metadata = catalog().optJSONObject(videoId);
            if (metadata != null) {
                durationMs = metadata.optLong("duration") * 1000;
                Bundle extra = new Bundle();
                extra.putString("videoJson", metadata.toString());
                dataListener.onDataEvent(DataEvent.VIDEO_LOAD_SUCCESS, "", extra);
            }
            report(VideoEvent.VIDEO_PREPARED, new Bundle());
        }

        public void pause() {
            report(VideoEvent.VIDEO_PAUSED, new Bundle());
        }

        public void resume() {
            report(VideoEvent.VIDEO_RESUMED, new Bundle());
        }

        public void mute() {
            report(VideoEvent.VIDEO_MUTED, new Bundle());
        }

        public void unmute() {
            report(VideoEvent.VIDEO_UNMUTED, new Bundle());
        }

        public void stop() {
            report(VideoEvent.VIDEO_ENDED, new Bundle());
        }

        public void seek(int seconds) {
            Bundle extra = new Bundle();
            extra.putLong("ts", seconds * 1000L);
            extra.putLong("duration", durationMs);
            report(VideoEvent.VIDEO_PLAYHEAD, extra);
        }

        public void setVolume(float volume) {
            this.volume = volume;
        }
    }

    private static JSONObject catalog() {
        try (InputStream in = AnvatoSDK.class.getResourceAsStream("/com/anvato/androidsdk/catalog.json")) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (java.io.IOException | JSONException e) {
            throw new IllegalStateException("The video catalog is unreadable", e);
        }
    }

    public static class UI {
        public View controlBar;
        public final CC cc = new CC();
        public final Player player = new Player();
    }

    public static class CC {
        public TextView captionView;

        public void setClosedCaptionTextSize(int size) {
            captionView.setTextSize(size);
        }

        public void setClosedCaptionVisibitility(int visibility) {
            captionView.setVisibility(visibility);
        }
    }

    public static class Player {
        public int videoWidth;
        public int videoHeight;

        public void setProgressBarIcon(Drawable icon) {
            // No playback here, so there is no progress bar to show it.
        }

        public void setVideoViewSize(int width, int height) {
            videoWidth = width;
            videoHeight = height;
        }
    }
}
