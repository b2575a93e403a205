// Stand-in for the DBT SDK's AudioLocation: a server holding the audio files.
package com.faithcomesbyhearing.dbt.model;

import org.json.JSONObject;

public class AudioLocation {
    private final String protocol;
    private final String baseUrl;

    public AudioLocation(JSONObject json) {
        protocol = json.optString("protocol", "http");
        baseUrl = json.optString("server") + json.optString("root_path");
    }

    public String getProtocol() {
        return protocol;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
