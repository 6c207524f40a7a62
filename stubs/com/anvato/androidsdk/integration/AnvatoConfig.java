// Stand-in for the Anvato player SDK, which can't be had here: its config keeps every setting
// where a caller can read it.
package com.anvato.androidsdk.integration;

import android.content.Context;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class AnvatoConfig {
    public enum DFPClientParam { adTagUrl, userAgent }

    public enum ComscoreParam { c2 }

    private static AnvatoConfig current;

    public final String appKey;
    public final String secKey;
    public final Video video = new Video();
    public final DFP dfp = new DFP();
    public final Plugin comscore = new Plugin();
    public final PAL pal = new PAL();

    private AnvatoConfig(String appKey, String secKey) {
        this.appKey = appKey;
        this.secKey = secKey;
    }

    public static AnvatoConfig createNew(Context context, String appKey, String secKey, JSONObject json, String url) {
        current = new AnvatoConfig(appKey, secKey);
        return current;
    }

    public static AnvatoConfig getInstance() {
        return current;
    }

    public static class Video {
        public boolean isImaSdkEnabled;
    }

    public static class Plugin {
        public boolean enabled;
        public final Map<String, String> params = new HashMap<>();

        public void setPluginEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setParam(String key, String value) {
            params.put(key, value);
        }
    }

    public static class DFP extends Plugin {
        public final Map<DFPClientParam, String> clientParams = new EnumMap<>(DFPClientParam.class);

        public void setDFPClientParam(DFPClientParam key, String value) {
            clientParams.put(key, value);
        }
    }

    public static class PAL extends Plugin {
        public String ppid;
        public String description_url;
    }
}
