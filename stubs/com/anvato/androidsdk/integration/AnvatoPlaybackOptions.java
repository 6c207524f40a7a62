// Stand-in for the Anvato player SDK, which can't be had here: the options of one load.
package com.anvato.androidsdk.integration;

import org.json.JSONObject;

public class AnvatoPlaybackOptions {
    public final VideoInfo videoInfo = new VideoInfo();
    public JSONObject customData;

    public static AnvatoPlaybackOptions getInstance() {
        return new AnvatoPlaybackOptions();
    }

    public static class VideoInfo {
        public boolean isMute;
        public boolean autoplay;
        public String startFromEventId;
    }
}
