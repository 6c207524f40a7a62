// Stand-in for the Anvato player SDK, which can't be had here: the listeners and event names.
package com.anvato.androidsdk.integration;

import android.os.Bundle;

public class AnvatoGlobals {
    public interface AnvatoDataEventListener {
        boolean onDataEvent(DataEvent event, String message, Bundle extra);
    }

    public interface AnvatoVideoEventListener {
        boolean onVideoEvent(VideoEvent event, Bundle extra);
    }

    public enum DataEvent { VIDEO_LOAD_SUCCESS }

    public enum VideoEvent {
        VIDEO_PREPARED, IMA_AD_TAPPED, VIDEOVIEW_TABBED, VIDEO_STARTED, STREAMINFO_ADPOD_STARTED,
        STREAMINFO_AD_STARTED, STREAMINFO_CONTENT_STARTED, VIDEO_PAUSED, VIDEO_RESUMED, VIDEO_ENDED,
        VIDEO_PLAYHEAD, VIDEO_MUTED, VIDEO_UNMUTED, IMA_AD_SKIPPED, STREAMINFO_AD_SKIPPED
    }

    public enum VideoType { VIDEO_TYPE_MCP }
}
