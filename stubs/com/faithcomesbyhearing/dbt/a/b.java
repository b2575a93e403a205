// Stand-in for the DBT SDK's audio-path callback (obfuscated as dbt.a.b): a(Exception) on failure, a(List) on success.
package com.faithcomesbyhearing.dbt.a;

import com.faithcomesbyhearing.dbt.model.AudioPath;

import java.util.List;

public interface b {
    void a(Exception e);

    void a(List<AudioPath> paths);
}
