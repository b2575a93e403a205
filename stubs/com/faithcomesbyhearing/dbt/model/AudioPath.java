// Stand-in for the DBT SDK's AudioPath: where one chapter's audio file lies on an audio server.
package com.faithcomesbyhearing.dbt.model;

import org.json.JSONObject;

public class AudioPath {
    private final String path;
    private final String chapterId;

    public AudioPath(JSONObject json) {
        path = json.optString("path");
        chapterId = json.optString("chapter_id");
    }

    public String getPath() {
        return path;
    }

    public String getChapterId() {
        return chapterId;
    }
}
